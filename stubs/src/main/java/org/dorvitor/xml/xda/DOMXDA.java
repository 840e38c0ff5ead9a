// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.xml.xda;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** XML document access over a DOM, addressed by XPath. */
public class DOMXDA implements IXDA
{
	private final Document mDocument;

	public DOMXDA(Document aDocument)
	{
		this(aDocument, true);
	}

	/** With aClone the DOM is copied first, so changes leave the given document alone. */
	public DOMXDA(Document aDocument, boolean aClone)
	{
		mDocument = aClone ? (Document)aDocument.cloneNode(true) : aDocument;
	}

	private List<Node> select(String aXPath)
	{
		String xpath = aXPath.length() > 1 && aXPath.endsWith("/") ? aXPath.substring(0, aXPath.length() - 1) : aXPath;
		try
		{
			// A relative path starts at the document element.
			Node context = xpath.startsWith("/") || mDocument.getDocumentElement() == null ? mDocument : mDocument.getDocumentElement();
			NodeList nl = (NodeList)XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
			List<Node> result = new ArrayList<Node>();
			for (int i = 0; i < nl.getLength(); i++)
			{
				result.add(nl.item(i));
			}
			return result;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Bad XPath " + aXPath, e);
		}
	}

	public String getText(String aXPath, boolean aTrim) throws XPathLocationException
	{
		List<Node> nodes = select(aXPath);
		if (nodes.isEmpty())
		{
			throw new XPathLocationException(aXPath);
		}
		String text = nodes.get(0).getTextContent();
		return aTrim ? text.trim() : text;
	}

	public boolean isTrue(String aXPath)
	{
		return !select(aXPath).isEmpty();
	}

	public IXDA getClone()
	{
		return new DOMXDA(mDocument, true);
	}

	public Document toDOMQuick()
	{
		return mDocument;
	}

	public void delete(String aXPath)
	{
		for (Node n : select(aXPath))
		{
			if (n instanceof Attr)
			{
				((Attr)n).getOwnerElement().removeAttributeNode((Attr)n);
			}
			else
			{
				n.getParentNode().removeChild(n);
			}
		}
	}

	public void appendPath(String aTargetXPath, String aName, String aValue) throws XPathLocationException
	{
		for (Node target : targets(aTargetXPath))
		{
			if (aName.startsWith("@"))
			{
				((Element)target).setAttribute(aName.substring(1), aValue);
			}
			else
			{
				Element e = mDocument.createElement(aName);
				if (aValue != null)
				{
					e.setTextContent(aValue);
				}
				target.appendChild(e);
			}
		}
	}

	public void append(IXDAReadOnly aSource, String aSourceXPath, String aTargetXPath) throws XPathLocationException
	{
		List<Node> sources = ((DOMXDA)aSource).select(aSourceXPath);
		for (Node target : targets(aTargetXPath))
		{
			for (Node s : sources)
			{
				target.appendChild(mDocument.importNode(s, true));
			}
		}
	}

	private List<Node> targets(String aXPath) throws XPathLocationException
	{
		List<Node> targets = aXPath.equals("/") ? List.<Node>of(mDocument) : select(aXPath);
		if (targets.isEmpty())
		{
			throw new XPathLocationException(aXPath);
		}
		return targets;
	}
}
