// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

/** The logical elements of a space: one entry per grammar, each with its physical endpoint. */
public interface ISpaceElements
{
	int size();

	IIdentifier getIdentifier(int aIndex);

	IEndpoint getPhysicalEndpoint(int aIndex);

	/** The space the element delegates to, or null for an element defined in this space. */
	ISpace getDelegatedSpace(int aIndex);
}
