// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequestScopeLevel;

public interface INKFKernelContext
{
	IKernel getKernel();

	IRequestScopeLevel getRequestScope();
}
