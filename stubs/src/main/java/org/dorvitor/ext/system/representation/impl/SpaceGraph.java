// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.ext.system.representation.impl;

import java.util.Map;

/** Import edges between spaces: for each space, the edges coming into it. */
public class SpaceGraph
{
	private final Map<String, Edge[]> mEdgesIn;

	public SpaceGraph(Map<String, Edge[]> aEdgesIn)
	{
		mEdgesIn = aEdgesIn;
	}

	public Edge[] getEdgesIn(String aSpaceHash)
	{
		return mEdgesIn.get(aSpaceHash);
	}

	/** An importing space reaching a space through one of its physical endpoints. */
	public static class Edge
	{
		private final String mPhysicalEndpointHash;
		private final String mSpaceHash;

		public Edge(String aPhysicalEndpointHash, String aSpaceHash)
		{
			mPhysicalEndpointHash = aPhysicalEndpointHash;
			mSpaceHash = aSpaceHash;
		}

		public String getPhysicalEndpointHash()
		{
			return mPhysicalEndpointHash;
		}

		public String getSpaceHash()
		{
			return mSpaceHash;
		}
	}
}
