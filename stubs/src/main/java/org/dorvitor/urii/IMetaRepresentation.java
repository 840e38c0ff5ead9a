// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.urii;

/** Metadata of a module, space, endpoint, prototype or representation. */
public interface IMetaRepresentation
{
	String getName();

	String getDescription();

	MetaFields getAdditionalFields();
}
