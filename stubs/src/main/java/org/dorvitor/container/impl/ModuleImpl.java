// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.MetaFields;

/** A deployed module: its identity and its spaces, public and private. */
public class ModuleImpl implements IModule, IModuleMeta
{
	private final String mIdentifier;
	private final String mVersion;
	private final String mName;
	private final String mDescription;
	private final URI mSource;
	private final MetaFields mFields = new MetaFields();
	private final List<SpaceImpl> mSpaces = new ArrayList<SpaceImpl>();

	public ModuleImpl(String aIdentifier, String aVersion, String aName, String aDescription, URI aSource)
	{
		mIdentifier = aIdentifier;
		mVersion = aVersion;
		mName = aName;
		mDescription = aDescription;
		mSource = aSource;
	}

	void addSpace(SpaceImpl aSpace)
	{
		mSpaces.add(aSpace);
	}

	/** The public space that other modules import. */
	public SpaceImpl getSpace()
	{
		return mSpaces.stream().filter(s -> !s.isPrivate()).findFirst().orElse(null);
	}

	public ISpaceWithIdentity[] getPublicSpaces()
	{
		return mSpaces.stream().filter(s -> !s.isPrivate()).toArray(ISpaceWithIdentity[]::new);
	}

	public SpaceImpl[] getSpaces()
	{
		return mSpaces.toArray(new SpaceImpl[0]);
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
