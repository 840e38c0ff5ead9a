/*
 * Links two GraphNodes and carries the endpoint hash and injected spaces for that link. equals
 * checks that both nodes are the same references in the same order, so two edges between the same
 * nodes are equal even when their endpoints differ.
 */
package org.dorvitor.mod.architecture.bits.staticstructure;

import java.util.Set;

public class GraphEdge
{
	public GraphEdge(GraphNode aNode1, GraphNode aNode2, String aEndpointHash, Set<String> aInjectedSpaces)
	{
		mNode1 = aNode1;
		mNode2 = aNode2;
		mEndpointHash = aEndpointHash;
		mInjectedSpaces = aInjectedSpaces;
	}
	
	@Override
	public int hashCode()
	{
		// XOR makes reversed edges hash alike, but equals still tells them apart.
		return mNode1.hashCode() ^ mNode2.hashCode();
	}
	
	@Override
	public boolean equals(Object aOther)
	{
		return aOther instanceof GraphEdge && ((GraphEdge)aOther).mNode1 == mNode1 && ((GraphEdge)aOther).mNode2 == mNode2;
	}
	
	public final GraphNode mNode1;
	public final GraphNode mNode2;
	public final String mEndpointHash;
	
	public final Set<String> mInjectedSpaces;
}
