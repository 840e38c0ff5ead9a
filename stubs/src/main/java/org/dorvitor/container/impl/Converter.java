// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.image.rep.ImageAspect;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSNode;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The kernel's built-in conversions between String, bytes and binary streams, numbers and
 * booleans, DOM, HDS, XDA, ImageAspect and IDeterminateStringRepresentation.
 */
public class Converter
{
	/** Returned when no built-in conversion applies. */
	static final Object NONE = new Object();

	static Object convert(Object aRep, Class aTarget) throws NKFException
	{
		if (aRep instanceof IDeterminateStringRepresentation)
		{
			aRep = ((IDeterminateStringRepresentation)aRep).getString();
		}
		if (aTarget.isInstance(aRep))
		{
			return aRep;
		}
		try
		{
			if (aTarget == String.class)
			{
				return string(aRep);
			}
			if (aTarget == IDeterminateStringRepresentation.class)
			{
				String s = string(aRep);
				return s == null ? NONE : (IDeterminateStringRepresentation)() -> s;
			}
			if (aTarget == byte[].class)
			{
				return bytes(aRep);
			}
			if (aTarget.isAssignableFrom(ByteArrayRepresentation.class))
			{
				byte[] b = bytes(aRep);
				return b == null ? NONE : new ByteArrayRepresentation(b);
			}
			if (aTarget == Integer.class || aTarget == Long.class || aTarget == Boolean.class || aTarget == Double.class)
			{
				String s = aRep instanceof Number || aRep instanceof CharSequence || bytes(aRep) != null ? string(aRep).trim() : null;
				if (s == null)
				{
					return NONE;
				}
				return aTarget == Integer.class ? (Object)Integer.valueOf(s) : aTarget == Long.class ? (Object)Long.valueOf(s)
					: aTarget == Double.class ? (Object)Double.valueOf(s) : (Object)Boolean.valueOf(s);
			}
			if (aTarget.isAssignableFrom(Document.class))
			{
				return document(aRep);
			}
			if (aTarget.isAssignableFrom(HDSNode.class))
			{
				Object d = aRep instanceof HDSNode ? aRep : document(aRep);
				return d == NONE ? NONE : aRep instanceof HDSNode ? aRep : HDSNode.fromDOM((Document)d);
			}
			if (aTarget.isAssignableFrom(DOMXDA.class))
			{
				Object d = document(aRep);
				return d == NONE ? NONE : new DOMXDA((Document)d, false);
			}
			if (aTarget == ImageAspect.class)
			{
				byte[] b = bytes(aRep);
				BufferedImage image = b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
				if (image == null)
				{
					throw new NKFException("Image conversion failed", "not a PNG, JPEG or GIF image");
				}
				return new ImageAspect(image);
			}
		}
		catch (NKFException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new NKFException("Conversion failed", aRep.getClass().getName() + " to " + aTarget.getName() + ": " + e, e);
		}
		return NONE;
	}

	/** The text of a representation, or null when it has none. */
	public static String string(Object aRep) throws Exception
	{
		if (aRep instanceof CharSequence || aRep instanceof Number || aRep instanceof Boolean || aRep instanceof Character)
		{
			return aRep.toString();
		}
		if (aRep instanceof Node || aRep instanceof HDSNode || aRep instanceof IXDAReadOnly)
		{
			return XMLUtils.toXML((Node)document(aRep), false, true);
		}
		byte[] b = bytes(aRep);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	/** The bytes of a representation, or null when it has none. */
	static byte[] bytes(Object aRep) throws Exception
	{
		if (aRep instanceof byte[])
		{
			return (byte[])aRep;
		}
		if (aRep instanceof ByteArrayRepresentation)
		{
			return ((ByteArrayRepresentation)aRep).getBytes();
		}
		if (aRep instanceof IBinaryStreamRepresentation)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			((IBinaryStreamRepresentation)aRep).write(baos);
			return baos.toByteArray();
		}
		if (aRep instanceof ImageAspect)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write((RenderedImage)((ImageAspect)aRep).getImageReadOnly(), "png", baos);
			return baos.toByteArray();
		}
		String s = aRep instanceof CharSequence || aRep instanceof Number || aRep instanceof Boolean
			|| aRep instanceof Node || aRep instanceof HDSNode || aRep instanceof IXDAReadOnly ? string(aRep) : null;
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	static Object document(Object aRep) throws Exception
	{
		if (aRep instanceof Document)
		{
			return aRep;
		}
		if (aRep instanceof HDSNode)
		{
			return ((HDSNode)aRep).toDOM(XMLUtils.newDocument());
		}
		if (aRep instanceof org.dorvitor.urii.IMetaRepresentation)
		{
			return DeployedModules.toDocument((org.dorvitor.urii.IMetaRepresentation)aRep);
		}
		if (aRep instanceof IXDAReadOnly)
		{
			return ((IXDAReadOnly)aRep).toDOMQuick();
		}
		if (aRep instanceof Node)
		{
			Document d = XMLUtils.newDocument();
			d.appendChild(d.importNode((Node)aRep, true));
			return d;
		}
		byte[] b = bytes(aRep);
		if (b == null)
		{
			return NONE;
		}
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(b));
	}
}
