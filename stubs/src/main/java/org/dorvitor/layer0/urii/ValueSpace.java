// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.urii;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.urii.ISpace;

/** A space of fixed resources, served by identifier once commissioned into a kernel. */
public class ValueSpace implements ISpace
{
	private final Map<String, Object> mValues;
	private IKernel mKernel;

	public ValueSpace(int aSize)
	{
		mValues = new LinkedHashMap<String, Object>(aSize * 2);
	}

	public void put(String aIdentifier, Object aRepresentation, Object aMeta)
	{
		mValues.put(aIdentifier, aRepresentation);
	}

	public void onCommissionSpace(IKernel aKernel)
	{
		mKernel = aKernel;
	}

	public boolean isCommissioned()
	{
		return mKernel != null;
	}

	public boolean contains(String aIdentifier)
	{
		return mValues.containsKey(aIdentifier);
	}

	public Object get(String aIdentifier)
	{
		return mValues.get(aIdentifier);
	}
}
