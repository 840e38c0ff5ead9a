// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/** Rows of a fixed number of columns. */
public class TupleList
{
	private final int mWidth;
	private final List<Object[]> mRows;

	public TupleList(int aWidth, int aCapacity)
	{
		mWidth = aWidth;
		mRows = new ArrayList<Object[]>(aCapacity);
	}

	public void put(Object[] aRow)
	{
		if (aRow.length != mWidth)
		{
			throw new IllegalArgumentException("row must have " + mWidth + " columns");
		}
		mRows.add(aRow);
	}

	public Object getValue(int aRow, int aColumn)
	{
		return mRows.get(aRow)[aColumn];
	}

	public int size()
	{
		return mRows.size();
	}
}
