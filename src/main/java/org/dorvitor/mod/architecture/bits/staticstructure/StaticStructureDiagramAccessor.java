/*
 * Serves an SVG diagram of spaces. It merges request parameters over defaults, picks a decorator
 * and turns the space graph's incoming edges into outgoing ones. It then walks those edges breadth
 * first from the root spaces to build GraphNodes and GraphEdges, assigns each node a column by
 * depth and rows by subtree span, and writes the SVG. The decorator is initialised once with the
 * merged parameters and is then asked which roots and edges to show, whether library spaces share
 * one node, and whether to shade boxes and frame modules. place writes each node's position and
 * bounds, and svg reads them, so placement must finish before the SVG is built.
 */
package org.dorvitor.mod.architecture.bits.staticstructure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.mod.architecture.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IMetaRepresentation;

/**
 * active:StaticStructureDiagramView: an SVG of the spaces reached from the root spaces through
 * their imports (the SpaceGraph), filtered by a decorator and laid out with GraphNode and
 * GraphEdge. The "defaults" tree (title, depth, root*) is overridden by httpRequest:/params:
 * depth (module, all or a number), lib (show or merge), module (show), shading (off), root and
 * decorator (a decorator class name, DefaultDecorator when none is given).
 */
public class StaticStructureDiagramAccessor extends StandardAccessorImpl
{
	/**
	 * Layout sizes in SVG units: box width, column pitch per depth, row pitch per unit of subtree
	 * span, and the outer margin. At depth 2 a node's left edge is 20 + 2*280 = 580.
	 */
	private static final float WIDTH = 200, COLUMN = 280, ROW = 90, MARGIN = 20;
	/**
	 * Key of the single node that all library spaces share when the decorator merges libraries.
	 */
	private static final String LIBRARIES = "libraries";

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		IHDSNode defaults = aContext.source("arg:defaults", IHDSNode.class);
		IHDSNode request = aContext.source("httpRequest:/params", IHDSNode.class);
		HDSBuilder p = new HDSBuilder();
		p.addNode("title", defaults.getFirstValue("title"));
		// For each name the request value wins; a name missing from the request falls back to
		// defaults, which may also give null.
		for (String name : new String[] { "depth", "lib", "module", "shading", "decorator" })
		{
			Object value = request.getFirstValue(name);
			p.addNode(name, value != null ? value : defaults.getFirstValue(name));
		}
		// Roots are replaced as a whole: any root in the request discards all default roots rather
		// than adding to them.
		Object[] roots = request.getValues("root").length > 0 ? request.getValues("root") : defaults.getValues("root");
		for (Object root : roots)
		{
			p.addNode("root", root);
		}
		IHDSNode params = p.getRoot();

		// A null name, given by neither the request nor the defaults, selects DefaultDecorator.
		// Any other name must be an IStaticStructureDiagramDecorator class with a reachable
		// no-argument constructor, or the reflection or the cast throws.
		String decoratorClass = (String)params.getFirstValue("decorator");
		IStaticStructureDiagramDecorator decorator = decoratorClass == null ? new DefaultDecorator()
			: (IStaticStructureDiagramDecorator)Class.forName(decoratorClass).getDeclaredConstructor().newInstance();
		IRepDeployedModules modules = aContext.source("active:moduleList", IRepDeployedModules.class);
		SpaceGraph graph = aContext.source("active:moduleListSpaceGraph", SpaceGraph.class);
		IHDSNode settings = aContext.source("fpds:/etc/system/explorerSettings.xml", IHDSNode.class);
		decorator.initialise(params, modules, graph, settings, aContext);

		// The graph gives the edges into each space; the walk needs the edges out of it.
		Map<String, List<SpaceGraph.Edge>> out = new HashMap<String, List<SpaceGraph.Edge>>();
		// Only spaces listed under the deployed modules are scanned. Each incoming edge from X
		// into space, through endpoint E, is re-filed under X as an edge carrying E and pointing
		// to space.
		for (Object space : modules.getHierarchy().getValues("/modules/module/spaces/space/hash"))
		{
			SpaceGraph.Edge[] in = graph.getEdgesIn((String)space);
			// A space with no incoming edges may come back as null, and the loop guard skips it.
			for (int i = 0; in != null && i < in.length; i++)
			{
				out.computeIfAbsent(in[i].getSpaceHash(), k -> new ArrayList<SpaceGraph.Edge>()).add(new SpaceGraph.Edge(in[i].getPhysicalEndpointHash(), (String)space));
			}
		}

		// Insertion order fixes output order (roots first, then nodes in the order the walk finds
		// them), and with it the s0, s1, ... ids in the SVG.
		Map<String, GraphNode> nodes = new LinkedHashMap<String, GraphNode>();
		List<GraphNode> rootNodes = new ArrayList<GraphNode>();
		List<GraphEdge> edges = new ArrayList<GraphEdge>();
		for (Object root : roots)
		{
			// Roots the decorator hides and repeated roots are dropped; each kept root starts at
			// depth 0.
			if (decorator.showRoot((String)root) && !nodes.containsKey(root))
			{
				GraphNode n = new GraphNode((String)root, 0, false, modules, graph);
				nodes.put(n.mHash, n);
				rootNodes.add(n);
			}
		}
		// The walk is breadth first, so a node's depth is its fewest shown hops from any root. A
		// node met again by a longer path keeps its first depth.
		Deque<GraphNode> queue = new ArrayDeque<GraphNode>(rootNodes);
		while (!queue.isEmpty())
		{
			GraphNode from = queue.poll();
			for (SpaceGraph.Edge e : out.getOrDefault(from.mHash, Collections.<SpaceGraph.Edge>emptyList()))
			{
				String to = e.getSpaceHash();
				if (!decorator.showEdge(from.mHash, to, from.mDepth))
				{
					continue;
				}
				// When libraries merge, every library space maps to the one LIBRARIES key. The
				// shared node's depth is set by the first library reached.
				boolean merged = decorator.isLibrarySpace(to) && decorator.mergeLibraries();
				String key = merged ? LIBRARIES : to;
				GraphNode target = nodes.get(key);
				if (target == null)
				{
					target = new GraphNode(key, 0, merged, modules, graph);
					target.mDepth = from.mDepth + 1;
					nodes.put(key, target);
					queue.add(target);
					// Only edges to new nodes shape the layout, so a cycle cannot recurse.
					from.addNodeOut(target);
				}
				// Edges to nodes already known are still drawn, including the back edges of
				// cycles. Repeats are dropped only as far as GraphEdge's equals treats two edges
				// as the same, and each check scans the whole list.
				GraphEdge edge = new GraphEdge(from, target, e.getPhysicalEndpointHash(), Collections.<String>emptySet());
				if (!edges.contains(edge))
				{
					edges.add(edge);
					from.mNEdgesOut.add(edge);
					target.addNodeIn(from);
				}
			}
		}

		// Root subtrees are stacked top to bottom, each taking at least one row. For example,
		// spans 3 and 1 give tops of 20 and 20 + 3*90 = 290.
		float top = MARGIN;
		Set<GraphNode> placed = new HashSet<GraphNode>();
		for (GraphNode root : rootNodes)
		{
			place(root, top, "", placed);
			top += Math.max(1, root.getYSpan()) * ROW;
		}
		aContext.createResponseFrom(svg(params, decorator, modules, nodes, edges)).setMimeType("image/svg+xml");
	}

	/** Puts a node in the column of its depth, centred on the rows its subtree spans, then its children below each other. */
	private static void place(GraphNode aNode, float aTop, String aParent, Set<GraphNode> aPlaced)
	{
		// A span of 0 still takes one row. With aTop 20 and span 2 the node's centre is at 20 +
		// 180/2 = 110.
		float span = Math.max(1, aNode.getYSpan()) * ROW;
		aNode.mX = MARGIN + aNode.mDepth * COLUMN;
		aNode.updateYPos(aTop + span / 2, aParent);
		aNode.setBounds(aNode.mX + WIDTH, aNode.mY + aNode.getHeight() / 2);
		// Position and bounds are set before this check, so a node reached again from a later
		// parent takes that later position. The set only stops its children being placed a second
		// time.
		if (aPlaced.add(aNode))
		{
			float top = aTop;
			for (GraphNode child : aNode.mEdgesOut)
			{
				place(child, top, aNode.mHash, aPlaced);
				top += Math.max(1, child.getYSpan()) * ROW;
			}
		}
	}

	private static IHDSNode svg(IHDSNode aParams, IStaticStructureDiagramDecorator aDecorator, IRepDeployedModules aModules, Map<String, GraphNode> aNodes, List<GraphEdge> aEdges)
	{
		// Canvas size is the largest right and bottom bound plus the margin, and 0 by 0 when there
		// are no nodes.
		float width = 0, height = 0;
		for (GraphNode n : aNodes.values())
		{
			width = Math.max(width, n.getXBounds() + MARGIN);
			height = Math.max(height, n.getYBounds() + MARGIN);
		}
		// A unique prefix per call keeps node, edge and gradient ids distinct when several
		// diagrams share a page.
		String id = "ssd" + Utils.getUniqueId();
		HDSBuilder b = new HDSBuilder();
		b.pushNode("svg");
		b.addNode("@xmlns", "http://www.w3.org/2000/svg");
		b.addNode("@id", id);
		b.addNode("@width", width);
		b.addNode("@height", height);
		b.addNode("title", aParams.getFirstValue("title"));
		String fill = "#ffffff";
		// The gradient runs top to bottom (x fixed, y from 0 to 1), from white to blue-grey, and
		// every space box is filled with it.
		if (aDecorator.shade())
		{
			fill = "url(#" + id + "-shade)";
			b.pushNode("defs");
			b.pushNode("linearGradient");
			b.addNode("@id", id + "-shade");
			b.addNode("@x1", "0");
			b.addNode("@y1", "0");
			b.addNode("@x2", "0");
			b.addNode("@y2", "1");
			for (String[] stop : new String[][] { { "0", "#ffffff" }, { "1", "#c8d6e8" } })
			{
				b.pushNode("stop");
				b.addNode("@offset", stop[0]);
				b.addNode("@stop-color", stop[1]);
				b.popNode();
			}
			b.popNode();
			b.popNode();
		}
		if (aDecorator.showModules())
		{
			modules(b, aModules, aNodes);
		}
		int i = 0;
		for (GraphNode n : aNodes.values())
		{
			String nodeId = id + "-s" + i++;
			float y = n.mY - n.getHeight() / 2;
			b.pushNode("g");
			b.addNode("@id", nodeId);
			// External nodes skip the lookup. A null result leaves the group without entity
			// classes and labels it Libraries.
			IMetaRepresentation meta = n.mExternal ? null : aModules.metadataForHash(n.mHash);
			if (meta != null)
			{
				b.addNode("@class", "el " + Utils.menuClassForEntity(meta) + " " + Utils.iconClassForEntity(meta));
				b.addNode("@entity", n.mHash);
			}
			rect(b, n.mX, y, WIDTH, n.getHeight(), fill);
			text(b, n.mX + 8, y + 10, meta == null ? "Libraries" : meta.getName() + (aDecorator.isLibrarySpace(n.mHash) ? " (library)" : ""), null);
			// Endpoint labels sit inside the box at the vertical offset GraphNode gives each
			// endpoint index.
			for (int k = 0; k < n.mPhysicalEndpoints.size(); k++)
			{
				String ep = n.mPhysicalEndpoints.get(k);
				IMetaRepresentation epMeta = aModules.metadataForHash(ep);
				b.pushNode("text", epMeta.getName());
				b.addNode("@class", "el " + Utils.menuClassForEntity(epMeta) + " " + Utils.iconClassForEntity(epMeta));
				b.addNode("@entity", ep);
				b.addNode("@x", n.mX + 12);
				b.addNode("@y", n.mY + n.getYPosOfEndpoint(k) + 3);
				b.addNode("@font-size", "7");
				b.popNode();
			}
			aDecorator.decorateSpace(b, n, nodeId);
			b.popNode();
		}
		i = 0;
		for (GraphEdge e : aEdges)
		{
			String edgeId = id + "-e" + i++;
			b.pushNode("line");
			b.addNode("@id", edgeId);
			b.addNode("@class", "edge");
			b.addNode("@x1", e.mNode1.mX + WIDTH);
			// An edge starts at the right side of its source box, level with its endpoint's row,
			// and ends at the left side of its target, at the target's centre.
			b.addNode("@y1", e.mNode1.mY + e.mNode1.getYPosOfEndpoint(e.mNode1.indexOfEndpoint(e.mEndpointHash)));
			b.addNode("@x2", e.mNode2.mX);
			b.addNode("@y2", e.mNode2.mY);
			b.addNode("@stroke", "#335");
			aDecorator.decorateEdge(b, e, edgeId);
			b.popNode();
		}
		// The decorator runs last, after all nodes and edges are written, and receives the diagram
		// id so its own ids can share the prefix.
		aDecorator.decorateSVG(b, id);
		return b.getRoot();
	}

	/** A frame around the spaces of each module, with the module's name. */
	private static void modules(HDSBuilder b, IRepDeployedModules aModules, Map<String, GraphNode> aNodes)
	{
		Map<String, float[]> frames = new LinkedHashMap<String, float[]>();
		for (GraphNode n : aNodes.values())
		{
			if (!n.mExternal)
			{
				// The module key is the part of the hash before the first slash; for example, m1/a
				// gives m1. A frame holds minX, minY, maxX and maxY and starts at extremes so the
				// first node sets all four.
				float[] f = frames.computeIfAbsent(n.mHash.substring(0, n.mHash.indexOf('/')), k -> new float[] { Float.MAX_VALUE, Float.MAX_VALUE, 0, 0 });
				// Padding is 10 on the left, right and bottom, and 20 on top to leave room for the
				// module name.
				f[0] = Math.min(f[0], n.mX - 10);
				f[1] = Math.min(f[1], n.mY - n.getHeight() / 2 - 20);
				f[2] = Math.max(f[2], n.mX + WIDTH + 10);
				f[3] = Math.max(f[3], n.mY + n.getHeight() / 2 + 10);
			}
		}
		for (Map.Entry<String, float[]> m : frames.entrySet())
		{
			float[] f = m.getValue();
			IMetaRepresentation meta = aModules.metadataForHash(m.getKey());
			b.pushNode("g");
			b.addNode("@class", "el " + Utils.menuClassForEntity(meta) + " " + Utils.iconClassForEntity(meta));
			b.addNode("@entity", m.getKey());
			rect(b, f[0], f[1], f[2] - f[0], f[3] - f[1], "none");
			text(b, f[0] + 4, f[1] + 12, meta.getName(), "italic");
			b.popNode();
		}
	}

	private static void rect(HDSBuilder b, float aX, float aY, float aWidth, float aHeight, String aFill)
	{
		b.pushNode("rect");
		b.addNode("@x", aX);
		b.addNode("@y", aY);
		b.addNode("@width", aWidth);
		b.addNode("@height", aHeight);
		b.addNode("@rx", "6");
		b.addNode("@fill", aFill);
		b.addNode("@stroke", "#557");
		b.popNode();
	}

	private static void text(HDSBuilder b, float aX, float aY, String aText, String aStyle)
	{
		b.pushNode("text", aText);
		b.addNode("@x", aX);
		b.addNode("@y", aY);
		b.addNode("@font-size", "8");
		// A null style gives a bold label; any other style is written as font-style, such as
		// italic for module names.
		b.addNode(aStyle == null ? "@font-weight" : "@font-style", aStyle == null ? "bold" : aStyle);
		b.popNode();
	}
}
