/*
 * Strategy consulted while a static-structure diagram is built. It is initialised once with the
 * parameters, deployed modules, space graph, settings and context. Its boolean queries then decide
 * which spaces and edges appear, whether libraries are shown or merged, and whether to shade. Its
 * decorate hooks can add content through the HDSBuilder for each edge, each space and the whole
 * SVG.
 */
package org.dorvitor.mod.architecture.bits.staticstructure;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

public interface IStaticStructureDiagramDecorator
{
	void initialise(IHDSNode aParams, IRepDeployedModules aModules, SpaceGraph aSpaceGraph, IHDSNode aSettings, INKFRequestContext aContext) throws Exception;
	
	boolean isLibrarySpace(String aSpaceHash);
	
	boolean showLibraries();
	
	boolean mergeLibraries();
	
	boolean showRoot(String aSpaceHash);
	
	boolean showEdge(String aFromSpaceHash, String aToSpaceHash, int aDepth);
	
	boolean showModules();
	
	boolean shade();
	
	void decorateEdge(HDSBuilder aBuilder, GraphEdge aEdge, String aId);
	
	void decorateSpace(HDSBuilder aBuilder, GraphNode aSpace, String aId);
	
	void decorateSVG(HDSBuilder aBuilder, String aId);
}
