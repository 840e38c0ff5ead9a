// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.mod.hds.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSNode;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.mod.hds.IHDSReader;

public class HDSReaderImpl implements IHDSReader
{
	private final HDSNode mNode;

	public HDSReaderImpl(HDSNode aNode)
	{
		mNode = aNode;
	}

	public Object getFirstValue(String aPath)
	{
		if (!aPath.startsWith("count(") && mNode.select(aPath).isEmpty())
		{
			throw new IllegalArgumentException("HDS path not found: " + aPath);
		}
		return mNode.getFirstValue(aPath);
	}

	public Object getFirstValueOrNull(String aPath)
	{
		return mNode.getFirstValue(aPath);
	}

	public IHDSReader getFirstNode(String aPath)
	{
		IHDSReader r = getFirstNodeOrNull(aPath);
		if (r == null)
		{
			throw new IllegalArgumentException("HDS path not found: " + aPath);
		}
		return r;
	}

	public IHDSReader getFirstNodeOrNull(String aPath)
	{
		IHDSNode n = mNode.getFirstNode(aPath);
		return n == null ? null : new HDSReaderImpl((HDSNode)n);
	}

	public List<IHDSReader> getNodes(String aPath)
	{
		List<IHDSReader> result = new ArrayList<IHDSReader>();
		for (HDSNode n : mNode.select(aPath))
		{
			result.add(new HDSReaderImpl(n));
		}
		return result;
	}

	public IHDSDocument toDocument()
	{
		return mNode.copyAsDocument();
	}
}
