// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;

public interface IPrototypeMeta extends IMetaRepresentation
{
	Class<IEndpoint> getImplementation();

	IIdentifier getIdentifier();

	IIdentifier getIcon();
}
