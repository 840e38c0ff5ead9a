// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.xml.util;

import java.io.ByteArrayInputStream;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Resolves external entities, such as DTDs, by sourcing their system id through the kernel. */
public class NKFEntityResolver implements EntityResolver
{
	private final INKFRequestContext mContext;

	public NKFEntityResolver(INKFRequestContext aContext)
	{
		mContext = aContext;
	}

	@Override
	public InputSource resolveEntity(String aPublicId, String aSystemId)
	{
		try
		{
			byte[] bytes = mContext.source(aSystemId, byte[].class);
			InputSource result = new InputSource(new ByteArrayInputStream(bytes));
			result.setSystemId(aSystemId);
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
