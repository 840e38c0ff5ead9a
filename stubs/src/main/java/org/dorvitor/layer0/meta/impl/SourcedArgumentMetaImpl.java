// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.meta.impl;

/** Declares an argument of an endpoint: name, description, default and accepted representations. */
public class SourcedArgumentMetaImpl
{
	private final String mName;
	private final String mDescription;
	private final String mDefault;
	private final Class[] mRepresentations;

	public SourcedArgumentMetaImpl(String aName, String aDescription, String aDefault, Class[] aRepresentations)
	{
		mName = aName;
		mDescription = aDescription;
		mDefault = aDefault;
		mRepresentations = aRepresentations;
	}
}
