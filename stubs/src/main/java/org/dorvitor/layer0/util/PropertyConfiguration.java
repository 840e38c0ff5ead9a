// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.util;

import java.util.Properties;

/** The kernel configuration: named string properties. */
public class PropertyConfiguration
{
	private final Properties mProperties = new Properties();

	public void setProperty(String aName, String aValue)
	{
		mProperties.setProperty(aName, aValue);
	}

	public String getString(String aName, String aDefault)
	{
		return mProperties.getProperty(aName, aDefault);
	}

	public int getInt(String aName)
	{
		return Integer.parseInt(mProperties.getProperty(aName).trim());
	}
}
