// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.mod.hds.IHDSReader;
import org.dorvitor.mod.hds.impl.HDSReaderImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** One HDS node; the unnamed top node of a tree is its document. */
public class HDSNode implements IHDSNode, IHDSDocument
{
	private final String mName;
	private Object mValue;
	private HDSNode mParent;
	private final List<HDSNode> mChildren = new ArrayList<HDSNode>();

	public HDSNode(String aName, Object aValue)
	{
		mName = aName;
		mValue = aValue;
	}

	public HDSNode add(String aName, Object aValue)
	{
		HDSNode child = new HDSNode(aName, aValue);
		child.mParent = this;
		mChildren.add(child);
		return child;
	}

	/** A new document holding a copy of this node, or of the children of an unnamed top node. */
	public HDSNode copyAsDocument()
	{
		HDSNode result = new HDSNode(null, null);
		if (mName == null)
		{
			for (HDSNode c : mChildren)
			{
				c.copyInto(result);
			}
		}
		else
		{
			copyInto(result);
		}
		return result;
	}

	private void copyInto(HDSNode aParent)
	{
		HDSNode copy = aParent.add(mName, mValue);
		for (HDSNode c : mChildren)
		{
			c.copyInto(copy);
		}
	}

	public HDSNode getParent()
	{
		return mParent;
	}

	public HDSNode getTop()
	{
		HDSNode n = this;
		while (n.mParent != null)
		{
			n = n.mParent;
		}
		return n;
	}

	public String getName()
	{
		return mName;
	}

	public Object getValue()
	{
		return mValue;
	}

	public void setValue(Object aValue)
	{
		mValue = aValue;
	}

	public IHDSNode[] getChildren()
	{
		return mChildren.toArray(new IHDSNode[0]);
	}

	public Object getFirstValue(String aPath)
	{
		if (aPath.startsWith("count("))
		{
			return Double.valueOf(select(aPath.substring(6, aPath.length() - 1)).size());
		}
		List<HDSNode> nodes = select(aPath);
		return nodes.isEmpty() ? null : nodes.get(0).mValue;
	}

	public IHDSNode getFirstNode(String aPath)
	{
		List<HDSNode> nodes = select(aPath);
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	public IHDSNodeList getNodes(String aPath)
	{
		return new NodeList(new ArrayList<IHDSNode>(select(aPath)));
	}

	public Object[] getValues(String aPath)
	{
		List<HDSNode> nodes = select(aPath);
		Object[] result = new Object[nodes.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = nodes.get(i).mValue;
		}
		return result;
	}

	/** Evaluates a path: steps separated by "/", "//" for descendants, "*" and "[n]" (1-based). */
	public List<HDSNode> select(String aPath)
	{
		List<HDSNode> current = new ArrayList<HDSNode>();
		String path = aPath;
		if (path.startsWith("/"))
		{
			current.add(getTop());
			path = path.substring(1);
		}
		else
		{
			current.add(this);
		}
		boolean descendants = path.startsWith("/");
		for (String step : path.split("/"))
		{
			if (step.isEmpty())
			{
				descendants = true;
				continue;
			}
			int index = 0;
			int bracket = step.indexOf('[');
			if (bracket > 0)
			{
				index = Integer.parseInt(step.substring(bracket + 1, step.indexOf(']')));
				step = step.substring(0, bracket);
			}
			List<HDSNode> next = new ArrayList<HDSNode>();
			for (HDSNode n : current)
			{
				List<HDSNode> matches = new ArrayList<HDSNode>();
				n.collect(step, descendants, matches);
				if (index == 0)
				{
					next.addAll(matches);
				}
				else if (index <= matches.size())
				{
					next.add(matches.get(index - 1));
				}
			}
			current = next;
			descendants = false;
		}
		return current;
	}

	private void collect(String aName, boolean aDescendants, List<HDSNode> aResult)
	{
		for (HDSNode c : mChildren)
		{
			boolean attribute = c.mName != null && c.mName.startsWith("@");
			if (aName.equals(c.mName) || (aName.equals("*") && !attribute))
			{
				aResult.add(c);
			}
			if (aDescendants)
			{
				c.collect(aName, true, aResult);
			}
		}
	}

	@Override
	public IHDSReader getReader()
	{
		return new HDSReaderImpl(this);
	}

	/** Writes this tree as DOM: one top node is the document element, several are wrapped in hds. */
	public Document toDOM(Document aDocument)
	{
		HDSNode top = this;
		List<HDSNode> elements = new ArrayList<HDSNode>();
		if (mName == null)
		{
			for (HDSNode c : mChildren)
			{
				if (!c.mName.startsWith("@"))
				{
					elements.add(c);
				}
			}
			if (elements.size() != 1)
			{
				top = new HDSNode("hds", null);
				top.mChildren.addAll(mChildren);
				elements.clear();
			}
			else
			{
				top = elements.get(0);
			}
		}
		aDocument.appendChild(top.toElement(aDocument));
		return aDocument;
	}

	private Node toElement(Document aDocument)
	{
		if (mValue instanceof Document)
		{
			return aDocument.importNode(((Document)mValue).getDocumentElement(), true);
		}
		Element e = aDocument.createElement(mName);
		if (mValue instanceof IHDSNode)
		{
			Document d = ((HDSNode)mValue).toDOM(org.dorvitor.layer0.util.XMLUtils.newDocument());
			e.appendChild(aDocument.importNode(d.getDocumentElement(), true));
		}
		else if (mValue != null)
		{
			e.setTextContent(mValue.toString());
		}
		for (HDSNode c : mChildren)
		{
			if (c.mName.startsWith("@"))
			{
				e.setAttribute(c.mName.substring(1), c.mValue == null ? "" : c.mValue.toString());
			}
			else
			{
				e.appendChild(c.toElement(aDocument));
			}
		}
		return e;
	}

	/** Reads DOM into HDS: attributes become "@" children, text-only elements carry their text. */
	public static HDSNode fromDOM(Node aNode)
	{
		HDSNode root = new HDSNode(null, null);
		Node start = aNode instanceof Document ? ((Document)aNode).getDocumentElement() : aNode;
		if (start != null)
		{
			root.read(start);
		}
		return root;
	}

	private void read(Node aElement)
	{
		boolean hasElements = false;
		for (Node c = aElement.getFirstChild(); c != null; c = c.getNextSibling())
		{
			hasElements |= c.getNodeType() == Node.ELEMENT_NODE;
		}
		HDSNode n = add(aElement.getNodeName(), hasElements ? null : aElement.getTextContent());
		NamedNodeMap attributes = aElement.getAttributes();
		for (int i = 0; attributes != null && i < attributes.getLength(); i++)
		{
			Attr a = (Attr)attributes.item(i);
			n.add("@" + a.getName(), a.getValue());
		}
		for (Node c = aElement.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c.getNodeType() == Node.ELEMENT_NODE)
			{
				n.read(c);
			}
		}
	}

	@Override
	public String toString()
	{
		return org.dorvitor.layer0.util.XMLUtils.toXML(toDOM(org.dorvitor.layer0.util.XMLUtils.newDocument()), true, true);
	}

	private static class NodeList implements IHDSNodeList
	{
		private final List<IHDSNode> mNodes;

		NodeList(List<IHDSNode> aNodes)
		{
			mNodes = aNodes;
		}

		public Iterator<IHDSNode> iterator()
		{
			return mNodes.iterator();
		}

		public IHDSNodeList filter(Predicate<IHDSNode> aPredicate)
		{
			List<IHDSNode> result = new ArrayList<IHDSNode>();
			for (IHDSNode n : mNodes)
			{
				if (aPredicate.test(n))
				{
					result.add(n);
				}
			}
			return new NodeList(result);
		}

		public Object getFirstValue(String aPath)
		{
			for (IHDSNode n : mNodes)
			{
				Object v = n.getFirstValue(aPath);
				if (v != null)
				{
					return v;
				}
			}
			return null;
		}
	}
}
