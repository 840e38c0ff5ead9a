package org.teldafen.dorvitor.visualizer;

import java.util.List;

import org.dorvitor.layer0.tools.EndpointMonitor;

/**
 * Access to the request traces that the kernel's endpoint monitor holds.
 */
public class VisualizerAccessor
{
	/**
	 * The monitor's trace with that hash, or null when it holds none.
	 */
	public static EndpointMonitor.RequestTrace innerGetTraceForHash(EndpointMonitor aMonitor, String aHash)
	{
		for (EndpointMonitor.RequestTrace trace : aMonitor.getTraces())
		{
			if (trace.getHash().equals(aHash))
			{
				return trace;
			}
		}
		return null;
	}

	/**
	 * The capture at that index of the trace, in the order the requests were captured.
	 */
	public static EndpointMonitor.RequestCapture getRequestCapture(EndpointMonitor.RequestTrace aTrace, int aIndex)
	{
		List<EndpointMonitor.RequestCapture> captures = aTrace.getCaptures();
		return captures.get(aIndex);
	}
}
