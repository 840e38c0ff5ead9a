// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.nkf;

/** Called back when an async request completes, with a context that answers the original request. */
public interface INKFAsyncRequestListener
{
	void receiveResponse(INKFResponseReadOnly aResponse, INKFRequestContext aContext) throws Exception;

	void receiveException(NKFException aException, INKFRequest aRequest, INKFRequestContext aContext) throws Exception;
}
