// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.impl.HDSNode;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The resources the kernel serves itself: its schemes and the host services the modules request. */
class HostSpace
{
	static SpaceImpl create(Kernel aKernel)
	{
		SpaceImpl space = new SpaceImpl("urn:org:dorvitor:host", "DorviTor host", false, aKernel.getModules());
		add(space, new DataAccessor(), "data:{data}");
		add(space, new ResourceAccessor(), "res:/{path}");
		add(space, new FileAccessor(), "file:{path}");
		add(space, new StoreAccessor(), "pds:/{path}", "fpds:/{path}");
		add(space, new HttpRequestAccessor(), "httpRequest:/params", "httpRequest:/param/{name}", "httpRequest:/upload/{name}");
		add(space, new HttpResponseAccessor(), "httpResponse:/redirect", "httpResponse:/header/{name}");
		add(space, new XSLTAccessor(), "active:xslt", "active:xsltc");
		add(space, new XRLAccessor(), "active:xrl2");
		add(space, new DeployedModules.ModuleListAccessor(aKernel), "active:moduleList", "active:moduleListDoc", "active:moduleListProtoMap",
			"active:moduleListRepMap", "active:moduleListSpaceGraph");
		add(space, new DeployedModules.SlsAccessor(aKernel), "active:sls");
		add(space, new TextIndexAccessor(), "active:textIndexBatch", "active:textSearch");
		add(space, new DeployedModules.DocumentationAccessor(aKernel), "active:nkseSearch", "active:documentationEntry", "active:docRendererInner",
			"active:rawDocRenderer");
		return space;
	}

	private static void add(SpaceImpl aSpace, StandardAccessorImpl aEndpoint, String... aGrammars)
	{
		EndpointEntry entry = new EndpointEntry(aSpace, "accessor", aEndpoint.getClass().getName(), null);
		entry.setEndpoint(aEndpoint);
		for (String g : aGrammars)
		{
			entry.addGrammar(g, java.util.Collections.<String, String>emptyMap());
		}
		aSpace.addEntry(entry);
	}

	private static String arg(INKFRequestContext aContext, String aName)
	{
		return aContext.getThisRequest().getArgumentValue(aName);
	}

	/** A response that is never cached, for resources that may change between requests. */
	private static INKFResponse volatileResponse(INKFRequestContext aContext, Object aRep)
	{
		INKFResponse r = aContext.createResponseFrom(aRep);
		r.setNoCache();
		return r;
	}

	private static String mimeFor(String aPath)
	{
		String p = aPath.toLowerCase();
		return p.endsWith(".xml") || p.endsWith(".xsl") ? "text/xml" : p.endsWith(".png") ? "image/png" : p.endsWith(".html") ? "text/html"
			: p.endsWith(".txt") ? "text/plain" : p.endsWith(".jpg") ? "image/jpeg" : p.endsWith(".gif") ? "image/gif" : "application/octet-stream";
	}

	/** data:,text (or data:mime,text): the percent-decoded text. */
	static class DataAccessor extends StandardAccessorImpl
	{
		DataAccessor()
		{
			declareThreadSafe();
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			String data = arg(aContext, "data");
			aContext.createResponseFrom(RequestImpl.decode(data.substring(data.indexOf(',') + 1)));
		}

		public void onExists(INKFRequestContext aContext)
		{
			aContext.createResponseFrom(Boolean.TRUE);
		}
	}

	/** res:/path of a module endpoint resolves first; else the classpath resource at that path. */
	static class ResourceAccessor extends StandardAccessorImpl
	{
		ResourceAccessor()
		{
			declareThreadSafe();
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			String path = arg(aContext, "path");
			InputStream in = HostSpace.class.getClassLoader().getResourceAsStream(path);
			if (in == null)
			{
				throw new NKFException("Resource not found", "res:/" + path);
			}
			try (InputStream i = in)
			{
				aContext.createResponseFrom(new ByteArrayRepresentation(i.readAllBytes())).setMimeType(mimeFor(path));
			}
		}

		public void onExists(INKFRequestContext aContext)
		{
			aContext.createResponseFrom(HostSpace.class.getClassLoader().getResource(arg(aContext, "path")) != null);
		}
	}

	/** file: resources on disk; never cached, as they may change. */
	static class FileAccessor extends StandardAccessorImpl
	{
		FileAccessor()
		{
			declareThreadSafe();
		}

		File file(INKFRequestContext aContext) throws Exception
		{
			return new File(new java.net.URI("file:" + arg(aContext, "path")));
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			File f = file(aContext);
			if (!f.isFile())
			{
				throw new NKFException("Resource not found", f.toURI().toString());
			}
			volatileResponse(aContext, new ByteArrayRepresentation(Files.readAllBytes(f.toPath()))).setMimeType(mimeFor(f.getName()));
		}

		public void onSink(INKFRequestContext aContext) throws Exception
		{
			File f = file(aContext);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), aContext.sourcePrimary(byte[].class));
		}

		public void onExists(INKFRequestContext aContext) throws Exception
		{
			volatileResponse(aContext, file(aContext).exists());
		}

		public void onDelete(INKFRequestContext aContext) throws Exception
		{
			volatileResponse(aContext, file(aContext).delete());
		}
	}

	/**
	 * pds:/path, a persistent store in a folder (system property dorvitor.pds.dir, default
	 * var/pds below dorvitor.home); fpds:/path is the same store, falling back to res:/path when absent.
	 */
	static class StoreAccessor extends FileAccessor
	{
		File file(INKFRequestContext aContext)
		{
			String home = System.getProperty("dorvitor.home", ".");
			return new File(System.getProperty("dorvitor.pds.dir", home + "/var/pds"), arg(aContext, "path"));
		}

		private boolean fallback(INKFRequestContext aContext)
		{
			return aContext.getThisRequest().getIdentifier().startsWith("fpds:") && !file(aContext).exists();
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			if (fallback(aContext))
			{
				// Not cached: a later write to the store replaces the fallback.
				volatileResponse(aContext, aContext.sourceForResponse("res:/" + arg(aContext, "path")));
			}
			else
			{
				super.onSource(aContext);
			}
		}

		public void onExists(INKFRequestContext aContext) throws Exception
		{
			volatileResponse(aContext, fallback(aContext) ? aContext.exists("res:/" + arg(aContext, "path")) : file(aContext).exists());
		}
	}

	/** The root request's parameters (as HDS: one child per parameter), single parameters and uploads. */
	static class HttpRequestAccessor extends StandardAccessorImpl
	{
		HttpRequestAccessor()
		{
			declareThreadSafe();
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			Session session = ((ContextImpl)aContext).getSession();
			String id = aContext.getThisRequest().getIdentifier();
			String name = arg(aContext, "name");
			Object rep;
			if (id.startsWith("httpRequest:/params"))
			{
				rep = session.getParams();
			}
			else if (id.startsWith("httpRequest:/param/"))
			{
				rep = session.getParams().getFirstValue(name);
			}
			else
			{
				byte[] b = session.getUpload(name);
				rep = b == null ? null : new ByteArrayRepresentation(b);
			}
			volatileResponse(aContext, rep);
		}
	}

	/** Sinks of a redirect or a header, reported to whoever issued the root request. */
	static class HttpResponseAccessor extends StandardAccessorImpl
	{
		HttpResponseAccessor()
		{
			declareThreadSafe();
		}

		public void onSink(INKFRequestContext aContext) throws Exception
		{
			// Keyed by the identifier as sunk, e.g. httpResponse:/header/Content-Disposition.
			String id = aContext.getThisRequest().argumentExists("name") ? "httpResponse:/header/" + arg(aContext, "name") : "httpResponse:/redirect";
			((ContextImpl)aContext).getSession().setResponseHeader(id, aContext.sourcePrimary(String.class));
		}
	}

	/**
	 * Answers its grammar with the resource that its parameter "to" names, so that a module maps an
	 * outside identifier, such as a DTD's system id, onto a resource it ships.
	 */
	public static class MappingAccessor extends StandardAccessorImpl
	{
		public void onSource(INKFRequestContext aContext) throws Exception
		{
			aContext.createResponseFrom(aContext.sourceForResponse("param:to"));
		}
	}

	/**
	 * active:xslt and active:xsltc: operator (stylesheet) applied to operand; every other argument
	 * is a stylesheet parameter, XML values passed as nodes. A text output method, or one that names
	 * a doctype-system, gives a String; any other a DOM.
	 */
	static class XSLTAccessor extends StandardAccessorImpl
	{
		XSLTAccessor()
		{
			declareThreadSafe();
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			Document operator = aContext.source("arg:operator", Document.class);
			Document operand = aContext.source("arg:operand", Document.class);
			Transformer t = TransformerFactory.newInstance().newTransformer(new DOMSource(operator, "res:/"));
			for (String name : ((ContextImpl)aContext).getRequest().getArgumentNames())
			{
				if (!name.equals("operator") && !name.equals("operand") && !name.equals("activeType"))
				{
					Object value = aContext.source("arg:" + name);
					boolean xml = value instanceof Node || value instanceof HDSNode || value instanceof IXDAReadOnly;
					Object parameter = xml ? aContext.transrept(value, Document.class) : aContext.transrept(value, String.class);
					if (!xml && ((String)parameter).startsWith("<"))
					{
						// XML text, such as a resource read from a store, is passed as nodes too.
						parameter = aContext.transrept(value, Document.class);
					}
					t.setParameter(name, parameter);
				}
			}
			boolean text = "text".equals(t.getOutputProperty(OutputKeys.METHOD));
			if (text || t.getOutputProperty(OutputKeys.DOCTYPE_SYSTEM) != null)
			{
				// Serialised as the stylesheet says: text, or XML that keeps its doctype.
				StringWriter sw = new StringWriter();
				t.transform(new DOMSource(operand), new StreamResult(sw));
				aContext.createResponseFrom(sw.toString()).setMimeType(text ? "text/plain" : "text/xml");
			}
			else
			{
				DOMResult result = new DOMResult();
				t.transform(new DOMSource(operand), result);
				aContext.createResponseFrom(result.getNode()).setMimeType("text/xml");
			}
		}
	}

	/**
	 * active:xrl2: the template with each xrl:include (namespace http://dorvitor.org/xrl) replaced
	 * by the resource its xrl:identifier names, resolved again in turn. xrl:argument children
	 * (with a name attribute) pass their text as an identifier, or their element content by value.
	 */
	static class XRLAccessor extends StandardAccessorImpl
	{
		static final String XRL = "http://dorvitor.org/xrl";

		XRLAccessor()
		{
			declareThreadSafe();
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			Document template = (Document)aContext.source("arg:template", Document.class).cloneNode(true);
			include(template.getDocumentElement(), aContext, 0);
			aContext.createResponseFrom(template).setMimeType("text/xml");
		}

		private static boolean isXRL(Node aNode, String aName)
		{
			return aNode instanceof Element && (aNode.getNodeName().equals("xrl:" + aName) || (XRL.equals(aNode.getNamespaceURI()) && aName.equals(aNode.getLocalName())));
		}

		private void include(Element aElement, INKFRequestContext aContext, int aDepth) throws Exception
		{
			if (aDepth > 32)
			{
				throw new NKFException("XRL include too deep", aElement.getNodeName());
			}
			for (Node n = aElement.getFirstChild(); n != null;)
			{
				Node next = n.getNextSibling();
				if (isXRL(n, "include"))
				{
					org.dorvitor.layer0.nkf.INKFRequest req = null;
					for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
					{
						if (isXRL(c, "identifier"))
						{
							req = aContext.createRequest(c.getTextContent().trim());
						}
					}
					if (req == null)
					{
						throw new NKFException("XRL include has no identifier", aElement.getNodeName());
					}
					for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
					{
						if (isXRL(c, "argument"))
						{
							Element content = null;
							for (Node a = c.getFirstChild(); a != null; a = a.getNextSibling())
							{
								content = a instanceof Element ? (Element)a : content;
							}
							String name = ((Element)c).getAttribute("name");
							if (content == null)
							{
								req.addArgument(name, c.getTextContent().trim());
							}
							else
							{
								Document d = org.dorvitor.layer0.util.XMLUtils.newDocument();
								d.appendChild(d.importNode(content, true));
								req.addArgumentByValue(name, d);
							}
						}
					}
					Object rep = aContext.issueRequest(req);
					Node replacement;
					if (rep instanceof String)
					{
						replacement = aElement.getOwnerDocument().createTextNode((String)rep);
					}
					else
					{
						Document d = aContext.transrept(rep, Document.class);
						replacement = aElement.getOwnerDocument().importNode(d.getDocumentElement(), true);
					}
					aElement.replaceChild(replacement, n);
					if (replacement instanceof Element)
					{
						include((Element)replacement, aContext, aDepth + 1);
					}
				}
				else if (n instanceof Element)
				{
					include((Element)n, aContext, aDepth);
				}
				n = next;
			}
		}
	}
}
