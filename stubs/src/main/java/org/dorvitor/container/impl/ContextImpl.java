// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFAsyncRequestHandle;
import org.dorvitor.layer0.nkf.INKFAsyncRequestListener;
import org.dorvitor.layer0.nkf.INKFKernelContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * The context in which an endpoint serves one request. The request is answered when the endpoint
 * returns, unless it called setNoResponse: then an async listener callback answers it later.
 */
public class ContextImpl implements INKFRequestContext, INKFKernelContext, IRequestScopeLevel
{
	/** Shared by the endpoint call and its listener callbacks: the answer, and whether it may be cached. */
	private static class State
	{
		final CompletableFuture<ResponseImpl> mFuture = new CompletableFuture<ResponseImpl>();
		final AtomicBoolean mExpired = new AtomicBoolean();
		final String mCacheKey;

		State(String aCacheKey)
		{
			mCacheKey = aCacheKey;
		}
	}

	private final Kernel mKernel;
	private final RequestImpl mRequest;
	private final EndpointEntry mEntry;
	private final ContextImpl mFrom;
	private final State mState;
	private volatile ResponseImpl mResponse;
	private volatile boolean mNoResponse;

	ContextImpl(Kernel aKernel, RequestImpl aRequest, EndpointEntry aEntry, ContextImpl aFrom, String aCacheKey)
	{
		mKernel = aKernel;
		mRequest = aRequest;
		mEntry = aEntry;
		mFrom = aFrom;
		mState = new State(aCacheKey);
	}

	/** A fresh context for a listener callback, answering the same request. */
	private ContextImpl(ContextImpl aOriginal)
	{
		mKernel = aOriginal.mKernel;
		mRequest = aOriginal.mRequest;
		mEntry = aOriginal.mEntry;
		mFrom = aOriginal.mFrom;
		mState = aOriginal.mState;
	}

	CompletableFuture<ResponseImpl> getFuture()
	{
		return mState.mFuture;
	}

	EndpointEntry getEntry()
	{
		return mEntry;
	}

	ContextImpl getFrom()
	{
		return mFrom;
	}

	private volatile int mCaptureIndex = -1;

	/** This request's capture in the session's trace, -1 when none. */
	int getCaptureIndex()
	{
		return mCaptureIndex;
	}

	void setCaptureIndex(int aIndex)
	{
		mCaptureIndex = aIndex;
	}

	Session getSession()
	{
		return mRequest.getSession();
	}

	RequestImpl getRequest()
	{
		return mRequest;
	}

	/** Runs the endpoint on this thread, holding its lock unless it is thread safe. */
	void invoke()
	{
		boolean lock = !mEntry.getEndpoint().isThreadSafe();
		if (lock)
		{
			mEntry.getLock().lock();
		}
		try
		{
			mEntry.getEndpoint().onRequest(this);
		}
		catch (Throwable t)
		{
			fail(t);
			return;
		}
		finally
		{
			if (lock)
			{
				mEntry.getLock().unlock();
			}
		}
		answer();
	}

	/** After the endpoint or a callback returns: its response, no response yet, or null. */
	private void answer()
	{
		ResponseImpl response = mResponse;
		if (response == null && mNoResponse)
		{
			return;
		}
		if (response == null)
		{
			response = new ResponseImpl(null);
			response.expire();
		}
		if (mState.mExpired.get())
		{
			response.expire();
		}
		if (mState.mCacheKey != null && !response.isExpired())
		{
			mKernel.getRepresentationCache().put(mState.mCacheKey, response);
		}
		mState.mFuture.complete(response);
	}

	private void fail(Throwable aError)
	{
		mState.mFuture.completeExceptionally(Kernel.toNKFException(aError, mRequest));
	}

	/** A response that expires makes the response this context gives expire too. */
	void noteDependency(INKFResponseReadOnly aResponse)
	{
		if (aResponse == null || aResponse.isExpired())
		{
			mState.mExpired.set(true);
		}
	}

	/** Runs a listener on the async response or failure, answering this context's request. */
	void callback(INKFAsyncRequestListener aListener, RequestImpl aRequest, ResponseImpl aResponse, Throwable aError)
	{
		ContextImpl cb = new ContextImpl(this);
		try
		{
			if (aError == null)
			{
				cb.noteDependency(aResponse);
				aListener.receiveResponse(mKernel.forRequester(aResponse, aRequest.getRepresentationClass(), cb), cb);
			}
			else
			{
				aListener.receiveException(Kernel.toNKFException(aError, aRequest), aRequest, cb);
			}
		}
		catch (Throwable t)
		{
			cb.fail(t);
			return;
		}
		cb.answer();
	}

	ResponseImpl issueForResponse(RequestImpl aRequest) throws NKFException
	{
		ResponseImpl r = Kernel.await(mKernel.start(aRequest, this));
		noteDependency(r);
		return mKernel.forRequester(r, aRequest.getRepresentationClass(), this);
	}

	private RequestImpl request(String aIdentifier, int aVerb, Class aClass, Object aPrimary)
	{
		RequestImpl r = (RequestImpl)createRequest(aIdentifier);
		r.setVerb(aVerb);
		r.setRepresentationClass(aClass);
		r.setPrimary(aPrimary);
		return r;
	}

	@Override
	public INKFRequestReadOnly getThisRequest()
	{
		return mRequest;
	}

	@Override
	public INKFKernelContext getKernelContext()
	{
		return this;
	}

	@Override
	public IKernel getKernel()
	{
		return mKernel;
	}

	@Override
	public IRequestScopeLevel getRequestScope()
	{
		return this;
	}

	@Override
	public ISpace getSpace()
	{
		// A root request, such as one of the start command's, is issued from the host's space.
		return mEntry == null ? mKernel.getHostSpace() : mEntry.getSpace();
	}

	@Override
	public IRequestScopeLevel getParent()
	{
		return mFrom;
	}

	@Override
	public int getDepth()
	{
		return mFrom == null ? 0 : mFrom.getDepth() + 1;
	}

	@Override
	public INKFRequest createRequest(String aIdentifier)
	{
		return new RequestImpl(aIdentifier, mRequest.getSession(), mRequest.getScopes());
	}

	@Override
	public INKFRequest createRequestToEndpoint(String aEndpointId)
	{
		return RequestImpl.toEndpoint(aEndpointId, mRequest.getSession(), mRequest.getScopes());
	}

	@Override
	public Object issueRequest(INKFRequest aRequest) throws NKFException
	{
		return issueForResponse((RequestImpl)aRequest).getRepresentation();
	}

	@Override
	public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException
	{
		return issueForResponse((RequestImpl)aRequest);
	}

	@Override
	public INKFAsyncRequestHandle issueAsyncRequest(INKFRequest aRequest)
	{
		return mKernel.issueAsync((RequestImpl)aRequest, this);
	}

	@Override
	public Object source(String aIdentifier) throws NKFException
	{
		return issueRequest(request(aIdentifier, INKFRequestReadOnly.VERB_SOURCE, null, null));
	}

	@Override
	public <T> T source(String aIdentifier, Class<T> aClass) throws NKFException
	{
		return (T)issueRequest(request(aIdentifier, INKFRequestReadOnly.VERB_SOURCE, aClass, null));
	}

	@Override
	public INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException
	{
		return issueForResponse(request(aIdentifier, INKFRequestReadOnly.VERB_SOURCE, null, null));
	}

	@Override
	public <T> INKFResponseReadOnly<T> sourceForResponse(String aIdentifier, Class<T> aClass) throws NKFException
	{
		return issueForResponse(request(aIdentifier, INKFRequestReadOnly.VERB_SOURCE, aClass, null));
	}

	@Override
	public <T> T sourcePrimary(Class<T> aClass) throws NKFException
	{
		// A request built from a template names its primary as the argument "primary".
		if (mRequest.getPrimary() == null && mRequest.argumentExists("primary"))
		{
			return source("arg:primary", aClass);
		}
		return (T)mKernel.convert(mRequest.getPrimary(), aClass, this);
	}

	@Override
	public void sink(String aIdentifier, Object aPrimary) throws NKFException
	{
		issueRequest(request(aIdentifier, INKFRequestReadOnly.VERB_SINK, null, aPrimary));
	}

	@Override
	public boolean exists(String aIdentifier) throws NKFException
	{
		return Boolean.TRUE.equals(issueRequest(request(aIdentifier, INKFRequestReadOnly.VERB_EXISTS, Boolean.class, null)));
	}

	@Override
	public boolean delete(String aIdentifier) throws NKFException
	{
		return Boolean.TRUE.equals(issueRequest(request(aIdentifier, INKFRequestReadOnly.VERB_DELETE, Boolean.class, null)));
	}

	@Override
	public <T> T transrept(Object aRepresentation, Class<T> aClass) throws NKFException
	{
		return (T)mKernel.convert(aRepresentation, aClass, this);
	}

	@Override
	public INKFResponse createResponseFrom(Object aRepresentation)
	{
		ResponseImpl r;
		if (aRepresentation instanceof INKFResponseReadOnly)
		{
			noteDependency((INKFResponseReadOnly)aRepresentation);
			r = ResponseImpl.from((INKFResponseReadOnly)aRepresentation);
		}
		else
		{
			r = new ResponseImpl(aRepresentation);
		}
		r.setResolvedScope(getDepth());
		mResponse = r;
		return r;
	}

	@Override
	public void setNoResponse()
	{
		mNoResponse = true;
	}

	@Override
	public String getRuntimeSourceIdentifier()
	{
		return mRequest.getIdentifier();
	}

	@Override
	public void setCWU(String aIdentifier)
	{
	}

	@Override
	public void logRaw(int aLevel, String aMessage)
	{
		mKernel.getLogger().logRaw(aLevel, aMessage);
	}

	@Override
	public boolean shouldLog(int aLevel)
	{
		return mKernel.getLogger().shouldLog(aLevel);
	}
}
