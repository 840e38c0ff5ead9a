// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.representation;

import java.util.function.Predicate;

public interface IHDSNodeList extends Iterable<IHDSNode>
{
	IHDSNodeList filter(Predicate<IHDSNode> aPredicate);

	/** The first value found on the path, evaluated from each node of the list in turn. */
	Object getFirstValue(String aPath);
}
