// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.mod.hds;

import java.util.List;

/** Reads an HDS tree with the paths of IHDSNode; the plain getters fail when nothing is there. */
public interface IHDSReader
{
	Object getFirstValue(String aPath);

	Object getFirstValueOrNull(String aPath);

	IHDSReader getFirstNode(String aPath);

	IHDSReader getFirstNodeOrNull(String aPath);

	List<IHDSReader> getNodes(String aPath);

	/** A document holding a copy of the tree below this node. */
	IHDSDocument toDocument();
}
