// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.scheduler.IInternalResponseMeta;

/** A response: representation, mime type, headers and whether it may be cached. */
public class ResponseImpl implements INKFResponse, IInternalResponseMeta
{
	private final Object mRepresentation;
	private final Map<String, Object> mHeaders = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private final Map<Class, Object> mConversions = new ConcurrentHashMap<Class, Object>();
	private String mMimeType;
	private volatile boolean mExpired;
	private volatile boolean mNoCache;
	private int mResolvedScope;

	public ResponseImpl(Object aRepresentation)
	{
		mRepresentation = aRepresentation;
	}

	/** A response with another representation and the same mime type, headers and expiry. */
	public ResponseImpl copyWith(Object aRepresentation)
	{
		ResponseImpl result = new ResponseImpl(aRepresentation);
		result.mMimeType = mMimeType;
		result.mHeaders.putAll(getHeaders());
		result.mExpired = mExpired;
		result.mNoCache = mNoCache;
		result.mResolvedScope = mResolvedScope;
		return result;
	}

	/** A copy of another response, as createResponseFrom makes when given one. */
	static ResponseImpl from(INKFResponseReadOnly aResponse)
	{
		if (aResponse instanceof ResponseImpl)
		{
			return ((ResponseImpl)aResponse).copyWith(aResponse.getRepresentation());
		}
		ResponseImpl result = new ResponseImpl(aResponse.getRepresentation());
		result.mMimeType = aResponse.getMimeType();
		result.mHeaders.putAll(aResponse.getHeaders());
		return result;
	}

	Object getConversion(Class aClass)
	{
		return mConversions.get(aClass);
	}

	void putConversion(Class aClass, Object aValue)
	{
		mConversions.put(aClass, aValue);
	}

	void setResolvedScope(int aDepth)
	{
		mResolvedScope = aDepth;
	}

	@Override
	public Object getRepresentation()
	{
		return mRepresentation;
	}

	@Override
	public String getMimeType()
	{
		return mMimeType;
	}

	@Override
	public Object getHeader(String aName)
	{
		return mHeaders.get(aName);
	}

	@Override
	public Map<String, Object> getHeaders()
	{
		synchronized (mHeaders)
		{
			return new LinkedHashMap<String, Object>(mHeaders);
		}
	}

	/** Expired responses are never cached, and make the responses built from them expired too. */
	@Override
	public boolean isExpired()
	{
		return mExpired || mNoCache;
	}

	void expire()
	{
		mExpired = true;
	}

	@Override
	public IResponseMeta getMeta()
	{
		return this;
	}

	@Override
	public int getResolvedScope()
	{
		return mResolvedScope;
	}

	@Override
	public void setExpiry(int aMode)
	{
		mExpired = aMode == 0;
	}

	@Override
	public void setNoCache()
	{
		mNoCache = true;
	}

	@Override
	public void setMimeType(String aMimeType)
	{
		mMimeType = aMimeType;
	}

	@Override
	public void setHeader(String aName, Object aValue)
	{
		mHeaders.put(aName, aValue);
	}

	@Override
	public String toString()
	{
		return "response of " + (mRepresentation == null ? "null" : mRepresentation.getClass().getName());
	}
}
