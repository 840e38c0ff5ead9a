// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSNode;

/** Builds an HDS tree under an unnamed root, with a cursor that push and pop move. */
public class HDSBuilder
{
	private final HDSNode mRoot = new HDSNode(null, null);
	private HDSNode mCursor = mRoot;

	public void pushNode(String aName)
	{
		pushNode(aName, null);
	}

	public void pushNode(String aName, Object aValue)
	{
		mCursor = mCursor.add(aName, aValue);
	}

	public void addNode(String aName, Object aValue)
	{
		mCursor.add(aName, aValue);
	}

	public void popNode()
	{
		mCursor = mCursor.getParent();
	}

	public IHDSNode getRoot()
	{
		return mRoot;
	}
}
