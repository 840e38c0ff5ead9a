// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.boot;

import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;

public interface IModule
{
	ISpaceWithIdentity[] getPublicSpaces();

	ISpace[] getSpaces();

	IModuleMeta getMeta();
}
