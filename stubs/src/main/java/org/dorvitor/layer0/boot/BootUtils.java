// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.boot;

public class BootUtils
{
	/** Makes a file URI string well formed: spaces escaped and file:// folded to file:/. */
	public static String fixURIString(String aURI)
	{
		String result = aURI.replace(" ", "%20").replace("\\", "/");
		if (result.startsWith("file:///"))
		{
			result = "file:/" + result.substring(8);
		}
		else if (result.startsWith("file://"))
		{
			result = "file:/" + result.substring(7);
		}
		return result;
	}
}
