// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFLocale;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds requests from a template: {@code <request><identifier>active:x</identifier>
 * <argument name="a">arg:topic</argument></request>}. An identifier or argument whose text names
 * one of the given arguments takes that argument's value (by value); other arguments are passed by
 * reference. An optional {@code <verb>SINK</verb>} sets the verb, and the argument named primary is
 * then the request's primary.
 */
public class RequestBuilder
{
	private final Document mTemplate;
	private final INKFLocale mLogger;

	public RequestBuilder(Document aTemplate, INKFLocale aLogger)
	{
		mTemplate = aTemplate;
		mLogger = aLogger;
	}

	public INKFRequest buildRequest(INKFRequestContext aContext, Arguments aArguments, ClassLoader aClassLoader) throws NKFException
	{
		Element root = mTemplate.getDocumentElement();
		INKFRequest req = null;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeName().equals("identifier"))
			{
				String identifier = n.getTextContent().trim();
				Object value = aArguments.mValues.get(identifier);
				req = aContext.createRequest(value != null ? value.toString() : identifier);
			}
		}
		if (req == null)
		{
			throw new NKFException("Request template has no identifier");
		}
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeName().equals("argument"))
			{
				String name = ((Element)n).getAttribute("name");
				String text = n.getTextContent().trim();
				if (aArguments.mValues.containsKey(text))
				{
					req.addArgumentByValue(name, aArguments.mValues.get(text));
				}
				else
				{
					req.addArgument(name, text);
				}
			}
			else if (n.getNodeName().equals("verb"))
			{
				req.setVerb(1 << Arrays.asList(VERBS).indexOf(n.getTextContent().trim()));
			}
			else if (n.getNodeName().equals("representation"))
			{
				try
				{
					req.setRepresentationClass(aClassLoader.loadClass(n.getTextContent().trim()));
				}
				catch (ClassNotFoundException e)
				{
					mLogger.logRaw(1, "Request template representation not found: " + e.getMessage());
				}
			}
		}
		return req;
	}

	private static final String[] VERBS = { "SOURCE", "SINK", "EXISTS", "DELETE", "NEW" };

	public static class Arguments
	{
		private final Map<String, Object> mValues = new HashMap<String, Object>();

		public void addArgument(String aName, Object aValue)
		{
			mValues.put(aName, aValue);
		}
	}
}
