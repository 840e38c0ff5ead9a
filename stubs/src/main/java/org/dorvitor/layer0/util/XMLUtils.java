// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLUtils
{
	public static Document newDocument()
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Serialises a node, optionally indented and without the XML declaration. */
	public static String toXML(Node aNode, boolean aIndent, boolean aOmitDeclaration)
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, aIndent ? "yes" : "no");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, aOmitDeclaration ? "yes" : "no");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(withoutXmlBindings(aNode)), new StreamResult(sw));
			return sw.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A copy without the declarations that bind a prefix to the XML namespace, which some DOM
	 * implementations (eXist's) list among an element's attributes and no serialiser may write.
	 */
	private static Node withoutXmlBindings(Node aNode)
	{
		Node root = aNode instanceof Document ? ((Document)aNode).getDocumentElement() : aNode;
		if (!(root instanceof Element))
		{
			return aNode;
		}
		Document d = newDocument();
		d.appendChild(copy(d, root));
		return d;
	}

	private static Node copy(Document aDocument, Node aNode)
	{
		if (!(aNode instanceof Element))
		{
			return aDocument.importNode(aNode, true);
		}
		// Nodes made without namespaces (DOM level 1) keep their names as they are.
		boolean level1 = aNode.getLocalName() == null;
		Element e = level1 ? aDocument.createElement(aNode.getNodeName()) : aDocument.createElementNS(aNode.getNamespaceURI(), aNode.getNodeName());
		NamedNodeMap attributes = aNode.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node a = attributes.item(i);
			if (!(XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && XMLConstants.XML_NS_URI.equals(a.getNodeValue())))
			{
				if (level1 || a.getLocalName() == null)
				{
					e.setAttribute(a.getNodeName(), a.getNodeValue());
				}
				else
				{
					e.setAttributeNS(a.getNamespaceURI(), a.getNodeName(), a.getNodeValue());
				}
			}
		}
		for (Node c = aNode.getFirstChild(); c != null; c = c.getNextSibling())
		{
			e.appendChild(copy(aDocument, c));
		}
		return e;
	}
}
