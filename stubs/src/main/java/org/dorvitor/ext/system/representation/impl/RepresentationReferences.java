// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.ext.system.representation.impl;

import java.util.Map;

/** The logical endpoints that declare each representation, keyed by representation hash. */
public class RepresentationReferences
{
	private final Map<String, String[]> mReferences;

	public RepresentationReferences(Map<String, String[]> aReferences)
	{
		mReferences = aReferences;
	}

	public String[] getReferencesTo(String aRepresentationHash)
	{
		return mReferences.get(aRepresentationHash);
	}
}
