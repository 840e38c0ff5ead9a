// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.meta;

import java.net.URI;

import org.dorvitor.urii.IMetaRepresentation;

public interface IModuleMeta extends IMetaRepresentation
{
	String getIdentifier();

	String getVersion();

	/** The file: URI of the folder holding the module definition, ending in a slash. */
	URI getSource();
}
