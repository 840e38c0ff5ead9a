// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.net.URI;

import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.MetaFields;

/** A deployed module: its identity and its one public space. */
public class ModuleImpl implements IModule, IModuleMeta
{
	private final String mIdentifier;
	private final String mVersion;
	private final String mName;
	private final String mDescription;
	private final URI mSource;
	private final MetaFields mFields = new MetaFields();
	private SpaceImpl mSpace;

	public ModuleImpl(String aIdentifier, String aVersion, String aName, String aDescription, URI aSource)
	{
		mIdentifier = aIdentifier;
		mVersion = aVersion;
		mName = aName;
		mDescription = aDescription;
		mSource = aSource;
	}

	void setSpace(SpaceImpl aSpace)
	{
		mSpace = aSpace;
	}

	public SpaceImpl getSpace()
	{
		return mSpace;
	}

	public ISpaceWithIdentity[] getPublicSpaces()
	{
		return new ISpaceWithIdentity[] { mSpace };
	}

	public ISpace[] getSpaces()
	{
		return new ISpace[] { mSpace };
	}

	public IModuleMeta getMeta()
	{
		return this;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getVersion()
	{
		return mVersion;
	}

	public URI getSource()
	{
		return mSource;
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
		return mFields;
	}

	@Override
	public String toString()
	{
		return mIdentifier + " " + mVersion;
	}
}
