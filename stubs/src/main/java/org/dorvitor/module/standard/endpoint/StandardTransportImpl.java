// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/** An endpoint that receives events from outside and issues requests into its space. */
public abstract class StandardTransportImpl extends StandardEndpointImpl
{
	private INKFRequestContext mTransportContext;
	private IKernel mKernel;

	public final void setTransportContext(INKFRequestContext aContext, IKernel aKernel)
	{
		mTransportContext = aContext;
		mKernel = aKernel;
	}

	protected INKFRequestContext getTransportContext()
	{
		return mTransportContext;
	}

	protected IKernel getKernel()
	{
		return mKernel;
	}
}
