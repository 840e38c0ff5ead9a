// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.mod.hds;

public interface IHDSDocument
{
	IHDSReader getReader();
}
