// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;

public interface IPhysicalEndpointMeta extends IMetaRepresentation
{
	Class<IEndpoint> getImplementation();

	boolean isThreadSafe();
}
