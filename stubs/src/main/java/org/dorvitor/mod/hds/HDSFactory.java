// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.mod.hds;

import org.dorvitor.mod.hds.impl.HDSMutatorImpl;

public class HDSFactory
{
	public static IHDSMutator newDocument()
	{
		return new HDSMutatorImpl();
	}
}
