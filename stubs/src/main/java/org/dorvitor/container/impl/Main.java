// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.dorvitor.image.rep.ImageAspect;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSNode;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.layer0.util.Layer0Factory;
import org.dorvitor.xml.xda.IXDAReadOnly;
import org.w3c.dom.Node;

/**
 * The start command: boots the kernel with every module.xml (below src/main/resources of the folder named by
 * dorvitor.home, default the current one), then issues each request given as an argument, or one a
 * line from standard input, in one kernel session. A request reads
 * {@code [SOURCE|SINK|EXISTS|DELETE|NEW] identifier[?name=value&name=@file] [primary identifier]}.
 * The response goes to standard output (text as is, binary as raw bytes); its mime type, headers
 * and httpResponse: redirects and headers go to standard error.
 */
public class Main
{
	public static void main(String[] aArgs) throws Exception
	{
		Kernel kernel = Kernel.boot(new File(System.getProperty("dorvitor.home", ".")));
		boolean ok = true;
		if (aArgs.length > 0)
		{
			for (String line : aArgs)
			{
				ok &= run(kernel, line);
			}
		}
		else
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				if (!line.isBlank())
				{
					ok &= run(kernel, line.trim());
				}
			}
		}
		kernel.shutdown();
		System.out.flush();
		System.exit(ok ? 0 : 1);
	}

	private static boolean run(Kernel aKernel, String aLine)
	{
		PrintStream out = System.out;
		try
		{
			ResponseImpl r = issue(aKernel, aLine);
			Object rep = r.getRepresentation();
			System.err.println("mime: " + (r.getMimeType() != null ? r.getMimeType() : mimeOf(rep)));
			for (Map.Entry<String, Object> h : r.getHeaders().entrySet())
			{
				System.err.println("header " + h.getKey() + ": " + h.getValue());
			}
			System.err.flush();
			if (rep instanceof byte[] || rep instanceof IBinaryStreamRepresentation || rep instanceof ImageAspect)
			{
				out.write(Converter.bytes(rep));
			}
			else if (rep != null)
			{
				String text = rep instanceof Node || rep instanceof HDSNode || rep instanceof IXDAReadOnly ? Converter.string(rep) : rep.toString();
				out.print(text.endsWith("\n") ? text : text + "\n");
			}
			out.flush();
			return true;
		}
		catch (Exception e)
		{
			System.err.println("ERROR " + aLine + ": " + e.getMessage());
			return false;
		}
	}

	private static String mimeOf(Object aRep)
	{
		return aRep == null ? "none" : aRep instanceof ImageAspect ? "image/png" : aRep instanceof Node || aRep instanceof HDSNode || aRep instanceof IXDAReadOnly ? "text/xml"
			: aRep instanceof byte[] || aRep instanceof IBinaryStreamRepresentation ? "application/octet-stream" : "text/plain";
	}

	/**
	 * Issues one request line in a new root context. The response's headers include the
	 * httpResponse: redirect and headers that the request sank.
	 */
	public static ResponseImpl issue(Kernel aKernel, String aLine) throws Exception
	{
		String[] tokens = aLine.trim().split("\\s+");
		int i = 0;
		int verb = INKFRequestReadOnly.VERB_SOURCE;
		String[] verbs = { "SOURCE", "SINK", "EXISTS", "DELETE", "NEW" };
		int[] codes = { INKFRequestReadOnly.VERB_SOURCE, INKFRequestReadOnly.VERB_SINK, INKFRequestReadOnly.VERB_EXISTS, INKFRequestReadOnly.VERB_DELETE, INKFRequestReadOnly.VERB_NEW };
		for (int v = 0; v < verbs.length; v++)
		{
			if (tokens[0].equals(verbs[v]) && tokens.length > 1)
			{
				verb = codes[v];
				i = 1;
			}
		}
		String identifier = tokens[i];
		Session session = new Session();
		int q = identifier.indexOf('?');
		if (q >= 0)
		{
			for (String pair : identifier.substring(q + 1).split("&"))
			{
				int eq = pair.indexOf('=');
				String name = RequestImpl.decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : RequestImpl.decode(pair.substring(eq + 1));
				if (value.startsWith("@"))
				{
					File upload = new File(value.substring(1));
					session.addUpload(name, Files.readAllBytes(upload.toPath()));
					value = upload.getName();
				}
				session.addParam(name, value);
			}
			identifier = identifier.substring(0, q);
		}
		ContextImpl root = aKernel.createRootContext(session);
		INKFRequest req = root.createRequest(identifier);
		req.setVerb(verb);
		if (tokens.length > i + 1)
		{
			req.setPrimary(root.source(tokens[i + 1]));
		}
		else if (verb == INKFRequestReadOnly.VERB_SINK || verb == INKFRequestReadOnly.VERB_NEW)
		{
			throw new NKFException("Primary missing", "SINK and NEW take a primary identifier after the request");
		}
		// The monitor the program reads (Layer0Factory's), also when a test boots a second kernel.
		session.setTrace(((EndpointMonitor)Layer0Factory.getMonitorInstance()).newTrace(identifier));
		ResponseImpl r = root.issueForResponse((RequestImpl)req);
		Map<String, Object> sunk = session.getResponseHeaders();
		if (!sunk.isEmpty())
		{
			r = r.copyWith(r.getRepresentation());
			for (Map.Entry<String, Object> h : sunk.entrySet())
			{
				r.setHeader(h.getKey(), h.getValue());
			}
		}
		return r;
	}
}
