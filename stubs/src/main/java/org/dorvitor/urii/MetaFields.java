// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.urii;

import java.util.concurrent.ConcurrentHashMap;

/** Additional fields of a metadata entry, such as isTransport or problem. */
public class MetaFields extends ConcurrentHashMap<String, Object>
{
	public Object getValue(String aKey)
	{
		return get(aKey);
	}
}
