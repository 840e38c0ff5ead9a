// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.MetaFields;

/** A space: its endpoints in order, the representation classes it declares and the modules it imports. */
public class SpaceImpl implements ISpaceWithIdentity, ISpaceMeta, ISpaceElements
{
	private final String mIdentifier;
	private final String mName;
	private final List<EndpointEntry> mEntries = new ArrayList<EndpointEntry>();
	private final List<String[]> mRepresentations = new ArrayList<String[]>();
	private final List<String> mImports = new ArrayList<String>();
	private final MetaFields mFields = new MetaFields();

	public SpaceImpl(String aIdentifier, String aName)
	{
		mIdentifier = aIdentifier;
		mName = aName;
	}

	void addEntry(EndpointEntry aEntry)
	{
		mEntries.add(aEntry);
	}

	void addRepresentation(String aName, String aClassName)
	{
		mRepresentations.add(new String[] { aName, aClassName });
	}

	void addImport(String aModuleIdentifier)
	{
		mImports.add(aModuleIdentifier);
	}

	public List<EndpointEntry> getEntries()
	{
		return mEntries;
	}

	public List<String[]> getRepresentations()
	{
		return mRepresentations;
	}

	public List<String> getImports()
	{
		return mImports;
	}

	public IIdentifier getIdentifier()
	{
		return new IIdentifier()
		{
			@Override
			public String toString()
			{
				return mIdentifier;
			}
		};
	}

	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return "space " + mIdentifier;
	}

	public MetaFields getAdditionalFields()
	{
		return mFields;
	}

	public ISpaceElements getElements()
	{
		return this;
	}

	/** One element per grammar of each endpoint. */
	private Object[] element(int aIndex)
	{
		int i = aIndex;
		for (EndpointEntry e : mEntries)
		{
			if (i < e.getGrammars().size())
			{
				return new Object[] { e, e.getGrammars().get(i) };
			}
			i -= e.getGrammars().size();
		}
		throw new IndexOutOfBoundsException("element " + aIndex);
	}

	public int size()
	{
		int n = 0;
		for (EndpointEntry e : mEntries)
		{
			n += e.getGrammars().size();
		}
		return n;
	}

	public IIdentifier getIdentifier(int aIndex)
	{
		Object grammar = element(aIndex)[1];
		return new IIdentifier()
		{
			@Override
			public String toString()
			{
				return grammar.toString();
			}
		};
	}

	public IEndpoint getPhysicalEndpoint(int aIndex)
	{
		return ((EndpointEntry)element(aIndex)[0]).getEndpoint();
	}

	public ISpace getDelegatedSpace(int aIndex)
	{
		return null;
	}

	@Override
	public String toString()
	{
		return mIdentifier;
	}
}
