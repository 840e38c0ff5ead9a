package org.dorvitor.mod.architecture;

import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.meta.IPrototypeMeta;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;

public class Utils
{
	/**
	 * Builds a hidden div (class contextMenu, id aMenuId) holding a ul with one item per view
	 * configured for aEntityType, and leaves the builder's cursor where it was, because each push
	 * is matched by a pop.
	 */
	public static void generateContextMenu(HDSBuilder b, INKFRequestContext aContext, String aMenuId, String aEntityType) throws Exception
	{
		//Generate menu scaffold
		b.pushNode("div");
		b.addNode("@style", "display: none;");
		b.addNode("@class", "contextMenu");
		b.addNode("@id", aMenuId);
		
		//Populate with the configured views for this entity type
		b.pushNode("ul");

		ISERep config = aContext.source("active:seConfig", ISERep.class);
		IHDSNodeList rootViews = config.getViewsFor(aEntityType);
		for (IHDSNode view : rootViews)
		{
			// A view with a separator child becomes an hr instead of a list item; its name and id
			// are not read.
			if (view.getFirstNode("separator") != null)
			{
				b.addNode("hr", null);
			}
			else
			{
				// Every other view must have name and id values, since toString is called on them
				// directly; the name becomes the li text and the id its @id attribute.
				String name = view.getFirstValue("name").toString();
				String id   = view.getFirstValue("id").toString();
				b.pushNode("li", name);
				b.addNode("@id", id);
				b.popNode();
			}
		}
		b.popNode();

		//Close menu definition
		b.popNode();
	}
	
	/**
	 * Shared by all callers; the atomic counter keeps concurrent calls from getting the same
	 * number.
	 */
	private static AtomicInteger sUniqueId = new AtomicInteger();
	
	public static String getUniqueId()
	{
		// Returns "0", "1", "2" and so on for the life of the class; after Integer.MAX_VALUE the
		// counter wraps to negative values.
		return Integer.toString(sUniqueId.getAndIncrement());
	}
	
	public static String iconClassForEntity(IMetaRepresentation meta)
	{
		String icon = "";
        // The first matching branch wins, so a meta implementing several of these interfaces gets
        // the earliest one's icon; anything unmatched gets an empty string.
        if      (meta instanceof IRepresentationMeta) { icon = "ui-icon-ae ui-icon-ae-rep"; }
		else if (meta instanceof IPrototypeMeta)      { icon = "ui-icon-ae ui-icon-ae-proto"; }
		else if (meta instanceof IEndpointMeta)       { icon = "ui-icon-ae ui-icon-ae-ep"; }
		else if (meta instanceof ISpaceMeta)          { icon = "ui-icon-ae ui-icon-ae-space"; }
		else if (meta instanceof IModuleMeta)         { icon = "ui-icon-ae ui-icon-ae-module"; }
		else if (meta instanceof IPhysicalEndpointMeta){ icon = "ui-icon-ae ui-icon-ae-physical"; }
		return icon;
	}
	
	public static String menuClassForEntity(IMetaRepresentation meta)
	{
		String entityClass = null;
        // Same order as iconClassForEntity, but an unmatched meta yields null rather than an empty
        // string.
        if      (meta instanceof IRepresentationMeta) { entityClass = "el-rep";   }
		else if (meta instanceof IPrototypeMeta)      { entityClass = "el-proto";  }
		else if (meta instanceof IEndpointMeta)       { entityClass = "el-ep";     }
		else if (meta instanceof ISpaceMeta)          { entityClass = "el-space";  }
		else if (meta instanceof IModuleMeta)         { entityClass = "el-module";  }
		else if (meta instanceof IPhysicalEndpointMeta){ entityClass = "el-physical";  }
		return entityClass;
	}
	
	public static String findOriginatingPhysicalEndpoint(String aElementHash, IRepDeployedModules aModules)
	{
        // The hash must contain a slash: for "abc/123" the element id is "123" and the starting
        // space hash is "abc".
        int slashIndex = aElementHash.lastIndexOf('/');
        String elementId = aElementHash.substring(slashIndex+1);
        String spaceHash = aElementHash.substring(0, slashIndex);
        String resultSpaceHash = spaceHash;
        String resultPhysicalHash = null;
        do
        {
        	ISpaceMeta spaceMeta = (ISpaceMeta)aModules.metadataForHash(spaceHash);
        	// Cleared so that the loop ends unless a matching element delegates to another space.
        	spaceHash = null;
        	
        	ISpaceElements spaceElements = spaceMeta.getElements();
        	for (int i=0; i<spaceElements.size(); i++)
        	{
        		IIdentifier eid = spaceElements.getIdentifier(i);
        		// Elements with no identifier are skipped.
        		if (eid != null && eid.toString().equals(elementId))
        		{
        			IEndpoint physicalEp = spaceElements.getPhysicalEndpoint(i);
        			// Each match overwrites the result, so the returned hash comes from the last
        			// match along the delegation chain, or is null if nothing matched.
        			resultPhysicalHash = aModules.hashForComponent(physicalEp);
        			ISpace delegatedSpace = spaceElements.getDelegatedSpace(i);
        			if (delegatedSpace != null)
        			{
        				// The same element id is then looked up again in the delegated space on
        				// the next pass of the outer loop.
        				resultSpaceHash = aModules.hashForComponent(delegatedSpace);
        				spaceHash = resultSpaceHash;
        			}
        			else
        			{
        				// A match without delegation ends the search in this space, and the outer
        				// loop then stops.
        				break;
        			}
        		}
        	}
        } while (spaceHash != null);
        return resultPhysicalHash;
	}
}
