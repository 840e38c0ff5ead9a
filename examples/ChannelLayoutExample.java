/*
 * Builds a column of space groups with one gap and prints its groups, badness, the shuffles it
 * yields from the seven-position order 0..6, and its gap-merged form. It then declares two spaces
 * on a logical endpoint and prints its origin and its path from m1/s1. Finally it pushes a depth
 * of 3 into a three-level dependency chain and prints all three definitions.
 */
import java.util.List;

import org.dorvitor.mod.architecture.bits.channel.Column;
import org.dorvitor.mod.architecture.bits.channel.LogicalEndpointDefinition;
import org.dorvitor.mod.architecture.bits.channel.Shuffle;
import org.dorvitor.mod.architecture.bits.channel.SpaceDefinition;
import org.dorvitor.mod.architecture.bits.channel.SpaceGroup;

/** The channel layout classes on a small column, a delegation chain and a dependency push. */
public class ChannelLayoutExample
{
	public static void main(String[] aArgs)
	{
		SpaceDefinition a = new SpaceDefinition("m1/a", 1);
		SpaceDefinition b = new SpaceDefinition("m1/b", 1);
		// A 0-1, gap 2, B 3-4, A 5-6
		Column column = new Column(1, List.of(group(a, 0, 1), group(null, 2, 2), group(b, 3, 4), group(a, 5, 6)));
		System.out.println("column: " + column.getSpaceGroups());
		System.out.println("badness: " + column.getBadness());
		// The starting shuffle lists positions 0 to 6, matching the seven positions the column's
		// groups cover.
		for (Shuffle s : column.getShuffles(new Shuffle(new int[] { 0, 1, 2, 3, 4, 5, 6 })))
		{
			System.out.println("shuffle: " + s);
		}
		System.out.println("gaps merged: " + column.getWithGapsMerged().getSpaceGroups());

		LogicalEndpointDefinition led = new LogicalEndpointDefinition("res:/x");
		led.declareSpace("m1/s1", "m1/s1/p1", "m2/s2", null);
		led.declareSpace("m2/s2", "m2/s2/p2", "m3/s3", null);
		System.out.println("origin: " + led.getOrigin() + ", path from m1/s1: " + led.getPathStringFrom("m1/s1"));

		SpaceDefinition top = new SpaceDefinition("top", 3);
		SpaceDefinition dependency = new SpaceDefinition("dependency", 5);
		SpaceDefinition deeper = new SpaceDefinition("deeper", 4);
		top.addDependency(dependency);
		dependency.addDependency(deeper);
		// Called on top only; dependency and deeper are printed afterwards to show what the push
		// left on them.
		top.pushDepth(3);
		System.out.println("after pushDepth(3): " + top + ", " + dependency + ", " + deeper);
	}

	/**
	 * Creates a group at aStart and sets its end to aEnd; a null space is how the column marks the
	 * gap at 2.
	 */
	private static SpaceGroup group(SpaceDefinition aSpace, int aStart, int aEnd)
	{
		SpaceGroup g = new SpaceGroup(aSpace, aStart);
		g.setEnd(aEnd);
		return g;
	}
}
