/*
 * Layout node for one space hash, holding its position, its neighbour lists and the hashes of its
 * physical endpoints. For a non-external node, the constructor reads the space metadata to build
 * the endpoint list; external nodes get an empty one. Height and endpoint offsets follow from the
 * endpoint count. Y is the mean of the positions that each parent has proposed.
 */
package org.dorvitor.mod.architecture.bits.staticstructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.urii.IEndpoint;

public class GraphNode
{
	public GraphNode(String aHash, float aX, boolean aExternal, IRepDeployedModules aModules, SpaceGraph aGraph)
	{
		mHash = aHash;
		mX = aX;
		mExternal = aExternal;
		if(!mExternal)
		{
			ISpaceMeta spaceMeta = (ISpaceMeta)aModules.metadataForHash(aHash);
			ISpaceElements spaceElements = spaceMeta.getElements();
			List<String> eps = new ArrayList<String>();
			IEndpoint lastEp = null;
			for(int i = 0; i < spaceElements.size(); i++)
			{
				IEndpoint ep = spaceElements.getPhysicalEndpoint(i);
				// Compares by reference with the previous element only, so a run of repeats is
				// listed once, while a repeat after a different endpoint is listed again.
				if(ep != lastEp)
				{
					String epHash = aModules.hashForComponent(ep);
					eps.add(epHash);
					lastEp = ep;
				}
			}
			
			mPhysicalEndpoints = eps;
		}
		else
		{
			// External nodes have no metadata to read, so they get no endpoints and the minimum
			// height.
			mPhysicalEndpoints = Collections.EMPTY_LIST;
		}
		
	}
	
	public float getXBounds()
	{
		return mXBounds;
	}
	
	public float getYBounds()
	{
		// The Y bound is never less than the node's own height.
		return mYBounds > getHeight() ? mYBounds : getHeight();
	}
	
	public void setBounds(float aX, float aY)
	{
		mXBounds = aX;
		mYBounds = aY;
	}
	
	public void updateYPos(float aYPos, String aParentHash)
	{
		// Parents A at 10 and B at 30 give 20; a later call for A replaces its entry instead of
		// adding another.
		mYComponentsByParent.put(aParentHash, aYPos);
		float ypos = 0.0f;
		for (Float v : mYComponentsByParent.values())
		{
			ypos += v;
		}
		ypos /= mYComponentsByParent.size();
		mY = ypos;
	}
	
	public void addNodeIn(GraphNode aNode)
	{
		mEdgesIn.add(aNode);
	}
	
	public void addNodeOut(GraphNode aNode)
	{
		mEdgesOut.add(aNode);
	}
	
	@Override
	public boolean equals(Object aOther)
	{
		return aOther instanceof GraphNode && ((GraphNode)aOther).mHash.equals(mHash);
	}
	
	@Override
	public int hashCode()
	{
		return mHash.hashCode();
	}
	
	/**
	 * Returns the first matching index, or -1 if no endpoint matches.
	 */
	public int indexOfEndpoint(String aHash)
	{
		int result = -1;
		for(int i = 0; i < mPhysicalEndpoints.size(); i++)
		{
			if(mPhysicalEndpoints.get(i).equals(aHash))
			{
				result = i;
				break;
			}
		}
		return result;
	}
	
	public float getHeight()
	{
		// Nine units per endpoint plus two rows of padding, with a floor of 40: 2 endpoints give
		// 36, raised to 40; 5 give 63.
		float h = (mPhysicalEndpoints.size() + 2) * 9;
		if(h < 40)
		{
			h = 40;
		}
		return h;
	}
	
	public float getYPosOfEndpoint(int aEndpointIndex)
	{
		float h = getHeight();
		// Offset from the node's vertical centre: with 5 endpoints, index 0 gives 18 − 31.5 =
		// −13.5.
		return ((aEndpointIndex + 2) * 9) - (h / 2);
	}
	
	public int getYSpan()
	{
		return recurseGetYSpan(this);
	}
	
	/**
	 * Counts the leaves reached through outgoing links, with a leaf counting 1. A node with two or
	 * more incoming links counts 0, so a shared node adds nothing to any parent's span.
	 */
	private static int recurseGetYSpan(GraphNode aNode)
	{
		int h = 0;
		if(aNode.mEdgesIn.size() < 2)
		{
			for(GraphNode n : aNode.mEdgesOut)
			{
				h += recurseGetYSpan(n);
			}
			if(h == 0)
			{
				h = 1;
			}
		}
		return h;
	}
	
	public float mX;
	
	public float mY;
	
	public Map<String, Float> mYComponentsByParent = new HashMap<String, Float>();
	
	public int mDepth;
	
	public float mXV;
	
	public float mYV;
	
	public List<GraphNode> mEdgesIn = new ArrayList<GraphNode>();
	
	public List<GraphNode> mEdgesOut = new ArrayList<GraphNode>();
	
	public String mHash;
	
	public boolean mExternal;
	
	public List<String> mPhysicalEndpoints;
	
	public List<GraphEdge> mNEdgesOut = new ArrayList<GraphEdge>();
	
	public boolean mHackFlag;
	
	private float mYBounds;
	
	private float mXBounds;
}
