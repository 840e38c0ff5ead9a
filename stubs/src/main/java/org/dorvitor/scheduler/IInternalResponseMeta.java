// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.scheduler;

import org.dorvitor.request.IResponseMeta;

public interface IInternalResponseMeta extends IResponseMeta
{
	/** Depth of the request scope level in which the request was resolved. */
	int getResolvedScope();
}
