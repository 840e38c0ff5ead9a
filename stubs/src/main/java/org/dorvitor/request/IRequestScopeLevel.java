// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/** One level of a request scope: a space and the level it was pushed onto. */
public interface IRequestScopeLevel
{
	ISpace getSpace();

	IRequestScopeLevel getParent();

	int getDepth();
}
