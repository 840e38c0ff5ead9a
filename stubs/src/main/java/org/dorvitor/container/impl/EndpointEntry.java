// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.MetaFields;

/**
 * A physical endpoint deployed in a space: its instance, grammars, id and parameters. An endpoint
 * that could not be created or commissioned keeps its problem in the additional fields.
 */
public class EndpointEntry implements IEndpoint, IPhysicalEndpointMeta
{
	private final SpaceImpl mSpace;
	private final String mKind;
	private final String mClassName;
	private final String mId;
	private final List<Grammar> mGrammars = new ArrayList<Grammar>();
	private final Map<String, Object> mParams = new LinkedHashMap<String, Object>();
	private final MetaFields mFields = new MetaFields();
	private final ReentrantLock mLock = new ReentrantLock();
	private StandardEndpointImpl mEndpoint;

	public EndpointEntry(SpaceImpl aSpace, String aKind, String aClassName, String aId)
	{
		mSpace = aSpace;
		mKind = aKind;
		mClassName = aClassName;
		mId = aId;
		if (aKind.equals("transport"))
		{
			mFields.put("isTransport", Boolean.TRUE);
		}
	}

	void setEndpoint(StandardEndpointImpl aEndpoint)
	{
		mEndpoint = aEndpoint;
	}

	void addGrammar(String aGrammar, Map<String, String> aArguments)
	{
		mGrammars.add(new Grammar(aGrammar, aArguments));
	}

	void addParam(String aName, Object aValue)
	{
		mParams.put(aName, aValue);
	}

	void setProblem(Throwable aProblem)
	{
		mFields.put("problem", aProblem.toString());
	}

	public StandardEndpointImpl getEndpoint()
	{
		return mEndpoint;
	}

	public SpaceImpl getSpace()
	{
		return mSpace;
	}

	public String getKind()
	{
		return mKind;
	}

	public String getId()
	{
		return mId;
	}

	public List<Grammar> getGrammars()
	{
		return mGrammars;
	}

	Object getParam(String aName)
	{
		return mParams.get(aName);
	}

	ReentrantLock getLock()
	{
		return mLock;
	}

	public String getName()
	{
		return mId != null ? mId : mClassName.substring(mClassName.lastIndexOf('.') + 1);
	}

	public String getDescription()
	{
		return mKind + " " + mClassName;
	}

	public MetaFields getAdditionalFields()
	{
		return mFields;
	}

	public Class<IEndpoint> getImplementation()
	{
		return mEndpoint == null ? null : (Class<IEndpoint>)(Class)mEndpoint.getClass();
	}

	public boolean isThreadSafe()
	{
		return mEndpoint != null && mEndpoint.isThreadSafe();
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
