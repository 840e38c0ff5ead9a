// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.layer0.representation.impl.HDSNode;
import org.dorvitor.layer0.tools.EndpointMonitor;

/**
 * What a root request carries in from outside and reports back: its httpRequest: parameters and
 * uploads, and the httpResponse: headers and redirect that its endpoints sink.
 */
public class Session
{
	private final HDSNode mParams = new HDSNode(null, null);
	private final Map<String, byte[]> mUploads = new LinkedHashMap<String, byte[]>();
	private final Map<String, Object> mResponseHeaders = new LinkedHashMap<String, Object>();
	private volatile EndpointMonitor.RequestTrace mTrace;

	/** The trace that records this session's requests, or null. */
	EndpointMonitor.RequestTrace getTrace()
	{
		return mTrace;
	}

	void setTrace(EndpointMonitor.RequestTrace aTrace)
	{
		mTrace = aTrace;
	}

	public synchronized void addParam(String aName, String aValue)
	{
		mParams.add(aName, aValue);
	}

	public synchronized void addUpload(String aName, byte[] aBytes)
	{
		mUploads.put(aName, aBytes);
	}

	public HDSNode getParams()
	{
		return mParams;
	}

	public synchronized byte[] getUpload(String aName)
	{
		return mUploads.get(aName);
	}

	public synchronized void setResponseHeader(String aName, Object aValue)
	{
		mResponseHeaders.put(aName, aValue);
	}

	public synchronized Map<String, Object> getResponseHeaders()
	{
		return new LinkedHashMap<String, Object>(mResponseHeaders);
	}
}
