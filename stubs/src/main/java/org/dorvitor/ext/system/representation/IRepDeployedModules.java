// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.ext.system.representation;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.urii.IMetaRepresentation;

/**
 * The deployed modules. Hashes: a module's hash, "module/space" for a space, "space/identifier"
 * for a logical endpoint and "space/physicalId" for a physical endpoint.
 */
public interface IRepDeployedModules
{
	/** /modules/module with name, id, version, hash and spaces//space with its hash. */
	IHDSNode getHierarchy();

	IMetaRepresentation metadataForHash(String aHash);

	String hashForComponent(Object aComponent);

	Object componentForHash(String aHash);
}
