package org.dorvitor.test;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/** Fails every request, to show how a fan-out takes a failing sub-request. */
public class FailingAccessor extends StandardAccessorImpl
{
	public FailingAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		// The "op" argument goes into the message, so a caller can tell which sub-request failed.
		throw new NKFException("Deliberate failure", aContext.getThisRequest().getArgumentValue("op"));
	}
}
