// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IRequestScopeLevel;

/** The request traces the kernel holds, each with one capture per request served. */
public class EndpointMonitor
{
	private final List<RequestTrace> mTraces = new CopyOnWriteArrayList<RequestTrace>();

	public List<RequestTrace> getTraces()
	{
		return mTraces;
	}

	public static class RequestTrace
	{
		private final String mHash;
		private final List<RequestCapture> mCaptures = new CopyOnWriteArrayList<RequestCapture>();

		public RequestTrace(String aHash)
		{
			mHash = aHash;
		}

		public String getHash()
		{
			return mHash;
		}

		public List<RequestCapture> getCaptures()
		{
			return new ArrayList<RequestCapture>(mCaptures);
		}
	}

	public static class RequestCapture
	{
		private final CapturedRequest mRequest;
		private final INKFResponseReadOnly mResponse;

		public RequestCapture(INKFRequestReadOnly aRequest, IRequestScopeLevel aScope, INKFResponseReadOnly aResponse)
		{
			mRequest = new CapturedRequest(aRequest, aScope);
			mResponse = aResponse;
		}

		public CapturedRequest getRequest()
		{
			return mRequest;
		}

		public INKFResponseReadOnly getResponse()
		{
			return mResponse;
		}
	}

	public static class CapturedRequest
	{
		private final INKFRequestReadOnly mRequest;
		private final IRequestScopeLevel mScope;

		CapturedRequest(INKFRequestReadOnly aRequest, IRequestScopeLevel aScope)
		{
			mRequest = aRequest;
			mScope = aScope;
		}

		public INKFRequestReadOnly getRequest()
		{
			return mRequest;
		}

		public IRequestScopeLevel getRequestScope()
		{
			return mScope;
		}
	}
}
