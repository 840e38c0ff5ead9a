// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.module.standard.endpoint;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.meta.impl.SourcedArgumentMetaImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.urii.IEndpoint;

/** Base of every endpoint: declarations, lifecycle and the verb methods the kernel calls. */
public abstract class StandardEndpointImpl implements IEndpoint
{
	private boolean mThreadSafe;
	private Class mSourceRepresentation;
	private final List<SourcedArgumentMetaImpl> mArguments = new ArrayList<SourcedArgumentMetaImpl>();

	protected void declareThreadSafe()
	{
		mThreadSafe = true;
	}

	protected void declareSourceRepresentation(Class aClass)
	{
		mSourceRepresentation = aClass;
	}

	protected void declareArgument(SourcedArgumentMetaImpl aArgument)
	{
		mArguments.add(aArgument);
	}

	public boolean isThreadSafe()
	{
		return mThreadSafe;
	}

	/** Called once the endpoint is deployed, with a context in its space. */
	protected void postCommission(INKFRequestContext aContext) throws Exception
	{
	}

	protected void preDecommission(INKFRequestContext aContext) throws Exception
	{
	}

	public final void commission(INKFRequestContext aContext) throws Exception
	{
		postCommission(aContext);
	}

	public final void decommission(INKFRequestContext aContext) throws Exception
	{
		preDecommission(aContext);
	}

	/** Runs the verb of the context's request on the matching method. */
	public final void onRequest(INKFRequestContext aContext) throws Exception
	{
		switch (aContext.getThisRequest().getVerb())
		{
			case INKFRequestReadOnly.VERB_SINK: onSink(aContext); break;
			case INKFRequestReadOnly.VERB_EXISTS: onExists(aContext); break;
			case INKFRequestReadOnly.VERB_DELETE: onDelete(aContext); break;
			case INKFRequestReadOnly.VERB_NEW: onNew(aContext); break;
			case INKFRequestReadOnly.VERB_TRANSREPT: onTransrept(aContext); break;
			default: onSource(aContext);
		}
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		throw unsupported("SOURCE");
	}

	public void onSink(INKFRequestContext aContext) throws Exception
	{
		throw unsupported("SINK");
	}

	public void onExists(INKFRequestContext aContext) throws Exception
	{
		throw unsupported("EXISTS");
	}

	public void onDelete(INKFRequestContext aContext) throws Exception
	{
		throw unsupported("DELETE");
	}

	public void onNew(INKFRequestContext aContext) throws Exception
	{
		throw unsupported("NEW");
	}

	public void onTransrept(INKFRequestContext aContext) throws Exception
	{
		throw unsupported("TRANSREPT");
	}

	private NKFException unsupported(String aVerb)
	{
		return new NKFException("Verb not supported", aVerb + " on " + getClass().getName());
	}
}
