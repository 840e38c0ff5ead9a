// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.nkf;

public interface INKFAsyncRequestHandle
{
	void setListener(INKFAsyncRequestListener aListener);

	/** Waits for the response and returns its representation; a failure is thrown. */
	Object join() throws NKFException;
}
