// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Responses kept by request identifier; the garbage collector may drop them under memory pressure. */
public class RepresentationCache
{
	private final Map<String, SoftReference<ResponseImpl>> mEntries = new ConcurrentHashMap<String, SoftReference<ResponseImpl>>();

	public void clear()
	{
		mEntries.clear();
	}

	public ResponseImpl get(String aKey)
	{
		SoftReference<ResponseImpl> ref = mEntries.get(aKey);
		return ref == null ? null : ref.get();
	}

	public void put(String aKey, ResponseImpl aResponse)
	{
		mEntries.put(aKey, new SoftReference<ResponseImpl>(aResponse));
	}

	public int size()
	{
		return mEntries.size();
	}
}
