// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.representation.impl;

import java.util.function.Predicate;

import org.dorvitor.layer0.representation.IHDSNode;

public class HDSPredicateFactory
{
	/** Matches nodes having a child of that name whose value is the given string. */
	public static Predicate<IHDSNode> namedChildStringEquals(String aName, String aValue)
	{
		return n -> aValue.equals(n.getFirstValue(aName));
	}
}
