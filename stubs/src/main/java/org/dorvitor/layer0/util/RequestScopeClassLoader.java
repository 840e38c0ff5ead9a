// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.util;

import org.dorvitor.request.IRequestScopeLevel;

/** Loads classes visible to the spaces of a request scope; all modules share one classpath here. */
public class RequestScopeClassLoader extends ClassLoader
{
	public RequestScopeClassLoader(IRequestScopeLevel aScope)
	{
		super(RequestScopeClassLoader.class.getClassLoader());
	}
}
