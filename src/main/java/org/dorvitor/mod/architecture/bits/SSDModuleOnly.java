package org.dorvitor.mod.architecture.bits;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.mod.architecture.bits.staticstructure.DefaultDecorator;

/**
 * Decorator that limits the diagram to the module owning the root space. Spaces in other modules
 * are treated as libraries, and modules and libraries are not shown separately.
 */
public class SSDModuleOnly extends DefaultDecorator {
	protected String mRootModuleHash;
	@Override
	public void initialise(IHDSNode params, IRepDeployedModules repDeployedModules, SpaceGraph spacegraph, IHDSNode nodes, INKFRequestContext context) throws Exception {
		super.initialise(params, repDeployedModules, spacegraph, nodes, context);
		
		String rootSpaceHash = (String)this.mParams.getFirstValue("root");
		// root must be a space hash containing a slash. "m1/s2" gives mRootModuleHash "m1"; the tests
		// below match it with its slash, so "m10/s0" is not in module "m1".
		int slashIndex = rootSpaceHash.indexOf('/');
		mRootModuleHash = rootSpaceHash.substring(0, slashIndex);
	}
	
	@Override
	public boolean showModules() {
		return false;
	}

	@Override
	public boolean showLibraries() {
		return false;
	}

	@Override
	public boolean mergeLibraries() {
		return true;
	}

	/* Return whether to show this edge. 
	 * Edges into the root module are always shown.
	 * Edges coming out of the root module are shown only if the
	 * default decorator would show them.
	 */
	@Override
	public boolean showEdge(String edgeSpaceHash, String edgeEndpointHash, int analysisDepth) {
		// Inbound edge - always show
		if (edgeEndpointHash.startsWith(this.mRootModuleHash + "/")) {
			// Edges whose endpoint lies in the root module are shown whatever the analysis depth.
			return true;
		}

		// Outbound from our root
		if (edgeSpaceHash.startsWith(this.mRootModuleHash + "/")) {
			return super.showEdge(edgeSpaceHash, edgeEndpointHash, analysisDepth);
		}
		
		// Edges with neither end in the root module are always hidden.
		return false;
	}

	@Override
	public boolean isLibrarySpace(String spaceHash) {
		// A prefix test on the root module hash and its slash.
		return (!spaceHash.startsWith(this.mRootModuleHash + "/"));
	}	
}
