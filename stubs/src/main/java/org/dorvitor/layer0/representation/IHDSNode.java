// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.representation;

/**
 * A node of a hierarchical data structure: a name, a value and children. Attributes are children
 * whose names start with "@". Paths: "a/b", "/a/b" from the top, "a//b" for descendants, "*",
 * "x[1]" (1-based), "count(path)".
 */
public interface IHDSNode
{
	String getName();

	Object getValue();

	IHDSNode[] getChildren();

	/** The value of the first node on the path, or null when none is there. */
	Object getFirstValue(String aPath);

	IHDSNode getFirstNode(String aPath);

	IHDSNodeList getNodes(String aPath);

	Object[] getValues(String aPath);
}
