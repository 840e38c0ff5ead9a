// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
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
	private List<Element> mElements;

	private final boolean mPrivate;
	/** The kernel's modules, where imports are found. */
	private final List<ModuleImpl> mModules;

	public SpaceImpl(String aIdentifier, String aName, boolean aPrivate, List<ModuleImpl> aModules)
	{
		mIdentifier = aIdentifier;
		mName = aName;
		mPrivate = aPrivate;
		mModules = aModules;
	}

	boolean isPrivate()
	{
		return mPrivate;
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

	/**
	 * The elements, made once all modules are deployed: one logical endpoint per grammar of each
	 * endpoint (e0, e1 …; one for an endpoint without grammar), pointing at its physical endpoint
	 * (p0 …); one per declared representation (r0 …, physical pr0 …); one per import (i0 …,
	 * physical pi0 …), delegating to the imported module's space.
	 */
	synchronized List<Element> elements()
	{
		if (mElements == null)
		{
			List<Element> result = new ArrayList<Element>();
			for (int j = 0; j < mEntries.size(); j++)
			{
				EndpointEntry e = mEntries.get(j);
				List<Object> grammars = new ArrayList<Object>(e.getGrammars());
				if (grammars.isEmpty())
				{
					grammars.add("");
				}
				for (Object g : grammars)
				{
					result.add(new Element("e" + result.size(), new Logical(e, g.toString()), e, "p" + j, null));
				}
			}
			for (int k = 0; k < mRepresentations.size(); k++)
			{
				String[] r = mRepresentations.get(k);
				Part p = new Part(r[0] + " representation", "representation " + r[1]);
				result.add(new Element("r" + k, new Representation(r[0], r[1]), p, "pr" + k, null));
			}
			for (int k = 0; k < mImports.size(); k++)
			{
				SpaceImpl imported = null;
				for (ModuleImpl m : mModules)
				{
					imported = m.getIdentifier().equals(mImports.get(k)) ? m.getSpace() : imported;
				}
				Part p = new Part("import " + mImports.get(k), "imports module " + mImports.get(k));
				result.add(new Element("i" + k, p, p, "pi" + k, imported));
			}
			mElements = result;
		}
		return mElements;
	}

	public int size()
	{
		return elements().size();
	}

	public IIdentifier getIdentifier(int aIndex)
	{
		String id = elements().get(aIndex).mId;
		return new IIdentifier()
		{
			@Override
			public String toString()
			{
				return id;
			}
		};
	}

	public IEndpoint getPhysicalEndpoint(int aIndex)
	{
		return elements().get(aIndex).mPhysical;
	}

	public ISpace getDelegatedSpace(int aIndex)
	{
		return elements().get(aIndex).mDelegated;
	}

	/** An element: its id (free of '/'), metadata, physical endpoint with its id, delegated space. */
	static class Element
	{
		final String mId;
		final IMetaRepresentation mMeta;
		final IEndpoint mPhysical;
		final String mPhysicalId;
		final SpaceImpl mDelegated;

		Element(String aId, IMetaRepresentation aMeta, IEndpoint aPhysical, String aPhysicalId, SpaceImpl aDelegated)
		{
			mId = aId;
			mMeta = aMeta;
			mPhysical = aPhysical;
			mPhysicalId = aPhysicalId;
			mDelegated = aDelegated;
		}
	}

	/** A logical endpoint: one grammar of a physical endpoint. */
	static class Logical implements IEndpointMeta
	{
		final EndpointEntry mEntry;
		private final String mGrammar;

		Logical(EndpointEntry aEntry, String aGrammar)
		{
			mEntry = aEntry;
			mGrammar = aGrammar;
		}

		public Object getIdentifierGrammar()
		{
			return mGrammar;
		}

		public String getName()
		{
			return mEntry.getName();
		}

		public String getDescription()
		{
			return mGrammar.isEmpty() ? mEntry.getDescription() : mGrammar;
		}

		public MetaFields getAdditionalFields()
		{
			return mEntry.getAdditionalFields();
		}
	}

	static class Representation implements IRepresentationMeta
	{
		private final String mName;
		final String mClassName;

		Representation(String aName, String aClassName)
		{
			mName = aName;
			mClassName = aClassName;
		}

		public Class getImplementation()
		{
			try
			{
				return Class.forName(mClassName);
			}
			catch (ClassNotFoundException e)
			{
				return null;
			}
		}

		public String getName()
		{
			return mName;
		}

		public String getDescription()
		{
			return "representation " + mClassName;
		}

		public MetaFields getAdditionalFields()
		{
			return new MetaFields();
		}
	}

	/** The physical side of a representation or an import: it serves no request itself. */
	static class Part implements IEndpoint, IPhysicalEndpointMeta
	{
		private final String mName;
		private final String mDescription;

		Part(String aName, String aDescription)
		{
			mName = aName;
			mDescription = aDescription;
		}

		public Class<IEndpoint> getImplementation()
		{
			return null;
		}

		public boolean isThreadSafe()
		{
			return true;
		}

		public String getName()
		{
			return mName;
		}

		public String getDescription()
		{
			return mDescription;
		}

		public MetaFields getAdditionalFields()
		{
			return new MetaFields();
		}

		@Override
		public String toString()
		{
			return mName;
		}
	}

	@Override
	public String toString()
	{
		return mIdentifier;
	}
}
