// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.mod.hds.impl;

import java.util.List;

import org.dorvitor.layer0.representation.impl.HDSNode;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.mod.hds.IHDSMutator;

public class HDSMutatorImpl implements IHDSMutator
{
	private final HDSNode mRoot = new HDSNode(null, null);
	private HDSNode mCursor = mRoot;

	public IHDSMutator pushNode(String aName)
	{
		mCursor = mCursor.add(aName, null);
		return this;
	}

	public IHDSMutator addNode(String aName, Object aValue)
	{
		mCursor.add(aName, aValue);
		return this;
	}

	public IHDSMutator popNode()
	{
		mCursor = mCursor.getParent();
		return this;
	}

	public IHDSMutator setCursor(String aPath)
	{
		List<HDSNode> nodes = mCursor.select(aPath);
		if (nodes.isEmpty())
		{
			throw new IllegalArgumentException("HDS path not found: " + aPath);
		}
		mCursor = nodes.get(0);
		return this;
	}

	public IHDSDocument toDocument(boolean aClone)
	{
		return aClone ? mRoot.copyAsDocument() : mRoot;
	}
}
