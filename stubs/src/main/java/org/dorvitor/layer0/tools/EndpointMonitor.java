// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IRequestScopeLevel;

/** Records a trace of every root request, with one capture per request served, while started. */
public class EndpointMonitor
{
	private final List<RequestTrace> mTraces = new CopyOnWriteArrayList<RequestTrace>();
	private volatile boolean mStarted;

	public void start()
	{
		mStarted = true;
	}

	public void stop()
	{
		mStarted = false;
	}

	public boolean isStarted()
	{
		return mStarted;
	}

	public void clear()
	{
		mTraces.clear();
	}

	public List<RequestTrace> getTraces()
	{
		return mTraces;
	}

	public void addTrace(RequestTrace aTrace)
	{
		mTraces.add(aTrace);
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

		public void addCapture(RequestCapture aCapture)
		{
			mCaptures.add(aCapture);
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
