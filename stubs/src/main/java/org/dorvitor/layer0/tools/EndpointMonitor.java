// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IRequestScopeLevel;

/**
 * The request traces the kernel holds. While started, each root request whose identifier contains
 * the filter gets a trace, with one capture per request served for it, sub-requests included.
 */
public class EndpointMonitor
{
	private final List<RequestTrace> mTraces = new CopyOnWriteArrayList<RequestTrace>();
	private final AtomicInteger mNextHash = new AtomicInteger(0x100);
	private volatile boolean mStarted;
	private volatile String mFilter = "";

	public List<RequestTrace> getTraces()
	{
		return mTraces;
	}

	public void setStarted(boolean aStarted)
	{
		mStarted = aStarted;
	}

	public boolean isStarted()
	{
		return mStarted;
	}

	public void setFilter(String aFilter)
	{
		mFilter = aFilter;
	}

	public String getFilter()
	{
		return mFilter;
	}

	/** A new trace for a root request, or null when not started or filtered out. */
	public RequestTrace newTrace(String aIdentifier)
	{
		if (!mStarted || !aIdentifier.contains(mFilter))
		{
			return null;
		}
		RequestTrace t = new RequestTrace(Integer.toHexString(mNextHash.getAndIncrement()), aIdentifier);
		mTraces.add(t);
		return t;
	}

	public static class RequestTrace
	{
		private final String mHash;
		private final String mIdentifier;
		private final long mTimestamp = System.currentTimeMillis();
		private final long mStart = System.nanoTime();
		private volatile long mDuration;
		private final List<RequestCapture> mCaptures = new CopyOnWriteArrayList<RequestCapture>();

		public RequestTrace(String aHash, String aIdentifier)
		{
			mHash = aHash;
			mIdentifier = aIdentifier;
		}

		public String getHash()
		{
			return mHash;
		}

		public String getIdentifier()
		{
			return mIdentifier;
		}

		public long getTimestamp()
		{
			return mTimestamp;
		}

		/** Milliseconds from the root request's start to its end. */
		public long getDuration()
		{
			return mDuration;
		}

		public List<RequestCapture> getCaptures()
		{
			return new ArrayList<RequestCapture>(mCaptures);
		}

		/** Records a request as it starts; the index of its capture, under the parent's index (-1 for the root). */
		public synchronized int begin(INKFRequestReadOnly aRequest, Object aPrimary, IRequestScopeLevel aScope, int aParent, String aEndpoint)
		{
			mCaptures.add(new RequestCapture(aRequest, aPrimary, aScope, aParent, aEndpoint));
			return mCaptures.size() - 1;
		}

		public void end(int aIndex, INKFResponseReadOnly aResponse)
		{
			RequestCapture c = mCaptures.get(aIndex);
			c.mResponse = aResponse;
			c.mTime = (System.nanoTime() - c.mStart) / 1000000.0;
			if (c.mParent < 0)
			{
				mDuration = (System.nanoTime() - mStart) / 1000000;
			}
		}
	}

	public static class RequestCapture
	{
		private final CapturedRequest mRequest;
		private final int mParent;
		private final String mEndpoint;
		private final Object mPrimary;
		private final long mStart = System.nanoTime();
		private volatile INKFResponseReadOnly mResponse;
		private volatile double mTime;

		public RequestCapture(INKFRequestReadOnly aRequest, Object aPrimary, IRequestScopeLevel aScope, int aParent, String aEndpoint)
		{
			mRequest = new CapturedRequest(aRequest, aScope);
			mPrimary = aPrimary;
			mParent = aParent;
			mEndpoint = aEndpoint;
		}

		public CapturedRequest getRequest()
		{
			return mRequest;
		}

		/** The response, or null while the request runs or when it failed. */
		public INKFResponseReadOnly getResponse()
		{
			return mResponse;
		}

		/** The request's primary (what a SINK or NEW carries), or null. */
		public Object getPrimary()
		{
			return mPrimary;
		}

		public int getParent()
		{
			return mParent;
		}

		public String getEndpoint()
		{
			return mEndpoint;
		}

		/** Milliseconds the request took. */
		public double getTime()
		{
			return mTime;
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
