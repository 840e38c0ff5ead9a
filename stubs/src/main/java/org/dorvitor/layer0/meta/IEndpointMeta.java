// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

/** Metadata of a logical endpoint: one grammar of a physical endpoint. */
public interface IEndpointMeta extends IMetaRepresentation
{
	Object getIdentifierGrammar();
}
