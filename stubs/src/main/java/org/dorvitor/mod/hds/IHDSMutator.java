// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.mod.hds;

public interface IHDSMutator
{
	IHDSMutator pushNode(String aName);

	IHDSMutator addNode(String aName, Object aValue);

	IHDSMutator popNode();

	/** Moves the cursor to the first node on the path. */
	IHDSMutator setCursor(String aPath);

	IHDSDocument toDocument(boolean aClone);
}
