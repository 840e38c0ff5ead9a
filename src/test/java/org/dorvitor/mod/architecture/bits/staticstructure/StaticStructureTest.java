/*
 * Renders static structure SVG diagrams through the explorer and tests the decorators that decide
 * which spaces count as libraries and which edges are drawn. deployChain writes three tiny modules
 * into a temp folder, deploys them in the order c, b, a, and stores their hashes in static fields
 * that the tests build space ids from, so it must run before any test. DefaultDecorator and
 * SSDModuleOnly are called directly with parameter and settings trees built by HDSBuilder.
 */
package org.dorvitor.mod.architecture.bits.staticstructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.dorvitor.container.impl.Converter;
import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.mod.architecture.bits.SSDModuleOnly;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Diagrams of the deployment, plus a chain of test modules: a imports b, b imports c. */
public class StaticStructureTest
{
	/**
	 * Module hashes of urn:test:a, b and c, set once in deployChain.
	 */
	private static String sA, sB, sC;

	@BeforeAll
	public static void deployChain() throws Exception
	{
		File dir = Files.createTempDirectory("chain").toFile();
		// Each pair is a module letter and the letter it imports, empty for none; c comes first so
		// each import names a module already deployed.
		for (String[] m : new String[][] { { "c", "" }, { "b", "c" }, { "a", "b" } })
		{
			File f = new File(dir, m[0] + "/module.xml");
			f.getParentFile().mkdir();
			Files.writeString(f.toPath(), "<module><uri>urn:test:" + m[0] + "</uri><version>1</version><name>Test " + m[0] + "</name><description/><space>"
				+ (m[1].isEmpty() ? "" : "<import>urn:test:" + m[1] + "</import>") + "</space></module>");
			Host.kernel().deploy(f);
		}
		String all = Converter.string(Host.issue("active:moduleListDoc").getRepresentation());
		sA = hash(all, "a");
		sB = hash(all, "b");
		sC = hash(all, "c");
	}

	private static String hash(String aModules, String aName)
	{
		// The +6 skips the six characters of "<hash>"; the value runs up to the next tag.
		int i = aModules.indexOf("<hash>", aModules.indexOf("<id>urn:test:" + aName + "</id>")) + 6;
		return aModules.substring(i, aModules.indexOf('<', i));
	}

	private static String svg(String aLine) throws Exception
	{
		return Converter.string(Host.issue(aLine).getRepresentation());
	}

	@Test
	public void moduleDiagrams() throws Exception
	{
		String mqtt = Host.moduleHash("org/dorvitor/mod/mqtt");
		String d = svg("res:/tools/ae/view/moduleStructure/" + mqtt);
		assertTrue(d.contains("entity=\"" + mqtt + "/s0\"") && d.contains(">mqtt:transport</text>") && d.contains("<line class=\"edge\""), d);
		String explorer = Host.moduleHash("org/dorvitor/mod/architecture");
		d = svg("res:/tools/ae/view/moduleStructure/" + explorer);
		// By default the explorer's own diagram draws no edges.
		assertFalse(d.contains("<line "), d);
		d = svg("res:/tools/ae/view/moduleStructure/" + explorer + "?lib=show");
		// lib=show draws library edges with gradient shading and marks the title as library.
		assertTrue(d.contains("Static Structure Diagrams (library)</text>") && d.contains("<line ") && d.contains("linearGradient"), d);
		d = svg("res:/tools/ae/view/moduleStructure/" + explorer + "?lib=merge&shading=off");
		// lib=merge folds libraries into one Libraries box, and shading=off replaces the gradients
		// with plain white fill.
		assertTrue(d.contains(">Libraries</text>") && !d.contains("(library)") && !d.contains("linearGradient") && d.contains("fill=\"#ffffff\""), d);
	}

	@Test
	public void spaceRootedDiagramFollowsTheDepth() throws Exception
	{
		String all = svg("res:/tools/ae/view/spaceStructure/" + sA + "/s0");
		assertTrue(all.contains(">Test b</text>") && all.contains(">Test c</text>"), all);
		String one = svg("res:/tools/ae/view/spaceStructure/" + sA + "/s0?depth=1");
		// depth=1 keeps the direct import b but not c, which is reached only through b.
		assertTrue(one.contains(">Test b</text>") && !one.contains(">Test c</text>"), one);
		String moduleOnly = svg("res:/tools/ae/view/spaceStructure/" + sA + "/s0?decorator=org.dorvitor.mod.architecture.bits.SSDModuleOnly");
		assertFalse(moduleOnly.contains(">Test b</text>"), moduleOnly);
	}

	@Test
	public void decoratorRules() throws Exception
	{
		IRepDeployedModules modules = (IRepDeployedModules)Host.issue("active:moduleList").getRepresentation();
		HDSBuilder settings = new HDSBuilder();
		settings.pushNode("explorer");
		settings.pushNode("libraries");
		settings.addNode("library", "urn:test:b");
		settings.addNode("library", "urn:test:a");
		DefaultDecorator d = new DefaultDecorator();
		// Depth all, with settings that list b and a as libraries.
		d.initialise(params("all", null), modules, null, settings.getRoot(), null);
		assertTrue(d.isLibrarySpace(sB + "/s0"));
		assertFalse(d.isLibrarySpace(sA + "/s0"), "a root module is never a library");
		assertFalse(d.isLibrarySpace(sC + "/s0"));
		assertFalse(d.showEdge(sB + "/s0", sC + "/s0", 0), "no edge out of a library");
		assertFalse(d.showEdge(sA + "/s0", sB + "/s0", 0), "no edge into a library unless shown");
		d.initialise(params("2", "show"), modules, null, settings.getRoot(), null);
		// With depth 2 and lib=show, an edge into a library is drawn at level 1 but not at level
		// 2.
		assertTrue(d.showEdge(sA + "/s0", sB + "/s0", 1));
		assertFalse(d.showEdge(sA + "/s0", sB + "/s0", 2));
		assertTrue(d.showLibraries() && !d.mergeLibraries() && d.shade());
		d.initialise(params("module", null), modules, null, new HDSBuilder().getRoot(), null);
		assertTrue(d.isLibrarySpace(sC + "/s0"), "at module depth other modules are libraries");
		assertTrue(d.showEdge(sB + "/s0", sA + "/s0", 0), "edges into a root module are drawn");
		assertFalse(d.showEdge(sA + "/s0", sB + "/s0", 0));
		SSDModuleOnly m = new SSDModuleOnly();
		m.initialise(params("all", null), modules, null, new HDSBuilder().getRoot(), null);
		assertTrue(m.isLibrarySpace(sB + "/s0") && !m.isLibrarySpace(sA + "/s0"));
		assertTrue(m.showEdge(sC + "/s0", sA + "/s0", 3), "inbound");
		assertFalse(m.showEdge(sB + "/s0", sC + "/s0", 0), "neither end in the root module");
		assertFalse(m.showEdge(sA + "/s0", sB + "/s0", 0), "outbound to a library");
		// SSDModuleOnly neither shows libraries nor shows other modules.
		assertEquals(false, m.showLibraries() || m.showModules());
		HDSBuilder one = new HDSBuilder();
		one.addNode("depth", "all");
		one.addNode("root", "m1/s0");
		m.initialise(one.getRoot(), modules, null, new HDSBuilder().getRoot(), null);
		// Membership goes by module, so m10/s0 lies outside root m1/s0 although its id starts with
		// m1, while m1/s1, in the root module, is not a library.
		assertTrue(m.isLibrarySpace("m10/s0") && !m.isLibrarySpace("m1/s1"), "m10 is not part of m1");
		assertFalse(m.showEdge("m2/s0", "m10/s0", 0), "nor is an edge into m10 inbound to m1");
	}

	/**
	 * Builds decorator parameters with depth, lib and a root at space s0 of module a, which sA
	 * holds once deployChain has run.
	 */
	private static org.dorvitor.layer0.representation.IHDSNode params(String aDepth, String aLib)
	{
		HDSBuilder b = new HDSBuilder();
		b.addNode("depth", aDepth);
		b.addNode("lib", aLib);
		b.addNode("root", sA + "/s0");
		return b.getRoot();
	}
}
