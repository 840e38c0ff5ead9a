// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils
{
	public static String throwableToString(Throwable aThrowable)
	{
		StringWriter sw = new StringWriter();
		aThrowable.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
