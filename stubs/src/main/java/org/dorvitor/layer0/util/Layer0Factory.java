// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.util;

import org.dorvitor.layer0.tools.EndpointMonitor;

public class Layer0Factory
{
	private static volatile EndpointMonitor sMonitor;

	/** The monitor of the running kernel, or null before a kernel has booted. */
	public static Object getMonitorInstance()
	{
		return sMonitor;
	}

	public static void setMonitorInstance(EndpointMonitor aMonitor)
	{
		sMonitor = aMonitor;
	}
}
