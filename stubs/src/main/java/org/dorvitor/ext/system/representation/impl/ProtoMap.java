// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.ext.system.representation.impl;

import java.util.Map;

/** Which prototype each endpoint class comes from, and the endpoint instances of each prototype. */
public class ProtoMap
{
	private final Map<Class, String> mPrototypes;
	private final Map<String, String[]> mInstances;

	public ProtoMap(Map<Class, String> aPrototypes, Map<String, String[]> aInstances)
	{
		mPrototypes = aPrototypes;
		mInstances = aInstances;
	}

	public String getPrototypeHashFor(Class aImplementation)
	{
		return mPrototypes.get(aImplementation);
	}

	public String[] getEndpointInstancesOf(String aPrototypeHash)
	{
		String[] result = mInstances.get(aPrototypeHash);
		return result == null ? new String[0] : result;
	}
}
