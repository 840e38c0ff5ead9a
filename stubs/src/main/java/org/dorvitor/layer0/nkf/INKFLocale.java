// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.nkf;

/** Writes to the kernel log. Levels: 0 fatal, 1 severe and warning, 2 info, 3 fine, 5 debug. */
public interface INKFLocale
{
	void logRaw(int aLevel, String aMessage);

	boolean shouldLog(int aLevel);
}
