// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.urii.ValueSpace;

/** A request: identifier, verb, arguments, requested representation, headers and primary. */
public class RequestImpl implements INKFRequest
{
	/** An argument: an identifier (by reference), a value or a response. */
	static class Argument
	{
		final String mIdentifier;
		final Object mValue;
		final INKFResponseReadOnly mResponse;

		Argument(String aIdentifier, Object aValue, INKFResponseReadOnly aResponse)
		{
			mIdentifier = aIdentifier;
			mValue = aValue;
			mResponse = aResponse;
		}

		boolean isReference()
		{
			return mIdentifier != null;
		}
	}

	private final String mBase;
	private final Map<String, Argument> mArguments = Collections.synchronizedMap(new LinkedHashMap<String, Argument>());
	private final Map<String, Object> mHeaders = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private final List<ValueSpace> mScopes;
	private final Session mSession;
	private String mEndpointId;
	private int mVerb = VERB_SOURCE;
	private Class mRepresentationClass;
	private Object mPrimary;

	/** Parses the +name@value arguments of an active: identifier; values are percent-decoded. */
	public RequestImpl(String aIdentifier, Session aSession, List<ValueSpace> aScopes)
	{
		mSession = aSession;
		mScopes = new ArrayList<ValueSpace>(aScopes);
		String base = aIdentifier;
		if (aIdentifier.startsWith("active:") && aIdentifier.indexOf('+') > 0)
		{
			String[] parts = aIdentifier.split("\\+");
			base = parts[0];
			for (int i = 1; i < parts.length; i++)
			{
				int at = parts[i].indexOf('@');
				String name = at < 0 ? parts[i] : parts[i].substring(0, at);
				String value = at < 0 ? "" : decode(parts[i].substring(at + 1));
				mArguments.put(name, new Argument(value, null, null));
			}
		}
		mBase = base;
	}

	static RequestImpl toEndpoint(String aEndpointId, Session aSession, List<ValueSpace> aScopes)
	{
		RequestImpl result = new RequestImpl("endpoint:" + aEndpointId, aSession, aScopes);
		result.mEndpointId = aEndpointId;
		return result;
	}

	/** Decodes %xx escapes, leaving + as it is. */
	static String decode(String aText)
	{
		return URLDecoder.decode(aText.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static String encode(String aText)
	{
		return aText.replace("%", "%25").replace("+", "%2B").replace("@", "%40").replace(" ", "%20");
	}

	/** The same request aimed at another identifier, keeping verb, representation, primary and headers. */
	RequestImpl redirect(String aIdentifier)
	{
		RequestImpl result = new RequestImpl(aIdentifier, mSession, mScopes);
		result.mVerb = mVerb;
		result.mRepresentationClass = mRepresentationClass;
		result.mPrimary = mPrimary;
		result.mHeaders.putAll(mHeaders);
		return result;
	}

	/** This request as the endpoint sees it: the grammar's captures added as arguments. */
	RequestImpl withCaptures(Map<String, String> aCaptures)
	{
		RequestImpl result = redirect(mBase);
		result.mEndpointId = mEndpointId;
		synchronized (mArguments)
		{
			result.mArguments.putAll(mArguments);
		}
		for (Map.Entry<String, String> e : aCaptures.entrySet())
		{
			result.mArguments.putIfAbsent(e.getKey(), new Argument(e.getValue(), null, null));
		}
		return result;
	}

	String getBase()
	{
		return mBase;
	}

	String getEndpointId()
	{
		return mEndpointId;
	}

	Argument getArgument(String aName)
	{
		return mArguments.get(aName);
	}

	List<String> getArgumentNames()
	{
		synchronized (mArguments)
		{
			return new ArrayList<String>(mArguments.keySet());
		}
	}

	Session getSession()
	{
		return mSession;
	}

	List<ValueSpace> getScopes()
	{
		return mScopes;
	}

	Object getPrimary()
	{
		return mPrimary;
	}

	/** The key under which the response may be cached: only plain SOURCE requests by reference have one. */
	String getCacheKey()
	{
		if (mVerb != VERB_SOURCE || mPrimary != null || !mScopes.isEmpty())
		{
			return null;
		}
		synchronized (mArguments)
		{
			for (Argument a : mArguments.values())
			{
				if (!a.isReference())
				{
					return null;
				}
			}
		}
		return getIdentifier();
	}

	@Override
	public String getIdentifier()
	{
		StringBuilder sb = new StringBuilder(mBase);
		synchronized (mArguments)
		{
			for (Map.Entry<String, Argument> e : mArguments.entrySet())
			{
				Argument a = e.getValue();
				sb.append('+').append(e.getKey()).append('@').append(a.isReference() ? encode(a.mIdentifier) : "pbv:" + e.getKey());
			}
		}
		return sb.toString();
	}

	@Override
	public int getVerb()
	{
		return mVerb;
	}

	@Override
	public String getArgumentValue(String aName)
	{
		Argument a = mArguments.get(aName);
		return a == null ? null : a.isReference() ? a.mIdentifier : "pbv:" + aName;
	}

	@Override
	public boolean argumentExists(String aName)
	{
		return mArguments.containsKey(aName);
	}

	@Override
	public Class getRepresentationClass()
	{
		return mRepresentationClass;
	}

	@Override
	public void addArgument(String aName, String aIdentifier)
	{
		mArguments.put(aName, new Argument(aIdentifier, null, null));
	}

	@Override
	public void addArgumentAsAbsolute(String aName, String aIdentifier)
	{
		addArgument(aName, aIdentifier);
	}

	@Override
	public void addArgumentByValue(String aName, Object aValue)
	{
		mArguments.put(aName, new Argument(null, aValue, null));
	}

	@Override
	public void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse)
	{
		mArguments.put(aName, new Argument(null, aResponse.getRepresentation(), aResponse));
	}

	@Override
	public void setRepresentationClass(Class aClass)
	{
		mRepresentationClass = aClass;
	}

	@Override
	public void setHeader(String aName, Object aValue)
	{
		mHeaders.put(aName, aValue);
	}

	@Override
	public void setVerb(int aVerb)
	{
		mVerb = aVerb;
	}

	@Override
	public void setPrimary(Object aPrimary)
	{
		mPrimary = aPrimary;
	}

	@Override
	public void injectDurableRequestScope(ValueSpace aSpace)
	{
		mScopes.add(0, aSpace);
	}

	@Override
	public String toString()
	{
		return getIdentifier();
	}
}
