/*
 * Unit checks of the channel layout types run without a kernel: Column badness scores, shuffles
 * and gap merging, LogicalEndpointDefinition delegation paths, and SpaceDefinition.pushDepth
 * lowering dependency depths.
 */
package org.dorvitor.mod.architecture.bits.channel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ChannelLayoutTest
{
	/**
	 * Builds a group that starts at aStart and reaches aEnd inclusive, as the merged output "0->4"
	 * from groups 0-1, 2 and 3-4 shows.
	 */
	private static SpaceGroup group(SpaceDefinition aSpace, int aStart, int aEnd)
	{
		SpaceGroup g = new SpaceGroup(aSpace, aStart);
		g.setEnd(aEnd);
		return g;
	}

	@Test
	public void columnScoresShufflesAndMergesGaps()
	{
		SpaceDefinition a = new SpaceDefinition("m/a", 1);
		SpaceDefinition b = new SpaceDefinition("m/b", 1);
		SpaceGroup channelGap = group(null, 1, 1);
		// The same empty slot as an ordinary gap, but marked as carrying a channel through it.
		channelGap.setHasChannelThrough();

		// An a, gap, b, a column scores 1.05, and the same column with a channel through the gap
		// 1.25, 0.2 worse; a column of one space alone scores 0.
		assertEquals(1.05f, new Column(1, List.of(group(a, 0, 0), group(null, 1, 1), group(b, 2, 2), group(a, 3, 3))).getBadness(), 1e-6);
		assertEquals(1.25f, new Column(1, List.of(group(a, 0, 0), channelGap, group(b, 2, 2), group(a, 3, 3))).getBadness(), 1e-6);
		assertEquals(0f, new Column(1, List.of(group(a, 0, 0), group(a, 1, 1))).getBadness());

		List<Shuffle> shuffles = new Column(1, List.of(group(a, 0, 0), group(null, 1, 1), group(b, 2, 2), group(a, 3, 3))).getShuffles(new Shuffle(new int[] { 0, 1, 2, 3 }));
		assertEquals(4, shuffles.size());
		assertArrayEquals(new int[] { 3, 0, 1, 2 }, shuffles.get(0).getPositions());
		// The first two shuffles rotate the four positions right and left by one.
		assertArrayEquals(new int[] { 1, 2, 3, 0 }, shuffles.get(1).getPositions());
		assertEquals(0, new Column(1, List.of(group(a, 0, 0), group(null, 1, 1), group(b, 2, 2))).getShuffles(new Shuffle(new int[] { 0, 1, 2 })).size(), "no pair of one space");
		Shuffle worse = new Shuffle(new int[] { 3, 0, 1, 2 });
		worse.setBadness(2f);
		// Equality and hashing go by positions only, so a shuffle with a different badness still
		// collapses into one set entry.
		assertEquals(1, new HashSet<Shuffle>(List.of(shuffles.get(0), worse)).size(), "equal positions are one shuffle");

		List<SpaceGroup> merged = new Column(1, List.of(group(a, 0, 1), group(null, 2, 2), group(a, 3, 4), group(b, 5, 6))).getWithGapsMerged().getSpaceGroups();
		// The gap between the two a groups is absorbed, joining 0-1, 2 and 3-4 into 0->4; b stays
		// separate.
		assertEquals("[0->4  m/a, 5->6  m/b]", merged.toString());
	}

	@Test
	public void conflictingDelegationKeepsTheEarlierOne()
	{
		LogicalEndpointDefinition led = new LogicalEndpointDefinition("res:/x");
		led.declareSpace("s1", "s1/p", "s2", null);
		// s1 already delegates to s2, so this later delegation to s9 is dropped.
		led.declareSpace("s1", "s1/p", "s9", null);
		led.declareSpace("s2", "s2/p", "s3", null);
		assertEquals("s1:s2:s3", led.getPathStringFrom("s1"));
		// The origin is the last space on the path, and only s1 starts it.
		assertEquals("s3", led.getOrigin());
		assertEquals(true, led.startsIn("s1"));
		assertEquals(false, led.startsIn("s2"));
	}

	@Test
	public void pushDepthPushesDependenciesBelow()
	{
		SpaceDefinition top = new SpaceDefinition("top", 3);
		SpaceDefinition dependency = new SpaceDefinition("dependency", 5);
		SpaceDefinition deeper = new SpaceDefinition("deeper", 4);
		SpaceDefinition low = new SpaceDefinition("low", 0);
		top.addDependency(dependency);
		dependency.addDependency(deeper);
		dependency.addDependency(low);
		// Each dependency ends one below its dependent unless it is already lower: dependency
		// drops from 5 to 2, deeper from 4 to 1, and low stays 0.
		top.pushDepth(3);
		assertEquals(2, dependency.getDepth());
		assertEquals(1, deeper.getDepth());
		assertEquals(0, low.getDepth());
	}
}
