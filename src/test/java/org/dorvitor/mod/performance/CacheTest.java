/*
 * Checks the cache benchmark resources on the shared kernel. It checks the length and letters of
 * generated items, that a cachable item comes back as the very same object until the kernel's
 * RepresentationCache is cleared, and that data-set requests answer without being cached under
 * their own identifier.
 */
package org.dorvitor.mod.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dorvitor.container.impl.RepresentationCache;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.Test;

public class CacheTest
{
	@Test
	public void itemsHaveKbTimes1024BytesOrLetters() throws Exception
	{
		// The first number in the path is the size in kilobytes: /2/1 gives 2 × 1024 = 2048 bytes,
		// whether the item is cachable or not.
		assertEquals(2048, ((byte[])Host.issue("res:/cache/CachableItem/2/1").getRepresentation()).length);
		assertEquals(2048, ((byte[])Host.issue("res:/cache/UncachableItem/2/1").getRepresentation()).length);
		String compute = (String)Host.issue("res:/cache/CachableComputeItem/1/3").getRepresentation();
		assertEquals(1024, compute.length());
		assertTrue(compute.matches("[a-z]+"));
		// Compute items are lowercase letters cycling from a to z, so the first 28 are the
		// alphabet followed by ab.
		assertEquals("abcdefghijklmnopqrstuvwxyzab", ((String)Host.issue("res:/cache/CachableComputeLightItem/1/9").getRepresentation()).substring(0, 28));
	}

	@Test
	public void cachableItemIsServedFromCacheUntilCleared() throws Exception
	{
		RepresentationCache cache = Host.kernel().getRepresentationCache();
		Object first = Host.issue("res:/cache/CachableItem/1/5").getRepresentation();
		// assertSame checks identity, so a recomputed but equal array would fail and only a cache
		// hit passes.
		assertSame(first, Host.issue("res:/cache/CachableItem/1/5").getRepresentation());
		cache.clear();
		assertEquals(0, cache.size());
		// Once the cache is empty, the same identifier yields a fresh array.
		assertNotSame(first, Host.issue("res:/cache/CachableItem/1/5").getRepresentation());
	}

	@Test
	public void dataSetsAnswerAnItemAndExpireAtOnce() throws Exception
	{
		RepresentationCache cache = Host.kernel().getRepresentationCache();
		for (String set : new String[] { "CachableDataSet", "CachableComputeDataSet", "CachableComputeLightDataSet", "CachableComputeLightNormalDataSet", "CachableComputeLightMultiImpulseNormalDataSet" })
		{
			String id = "res:/cache/" + set + "/1/4";
			assertNotNull(Host.issue(id).getRepresentation(), set);
			// Each set answers, but nothing is cached under the set's own identifier.
			assertNull(cache.get(id), set);
		}
		assertEquals(1024, ((byte[])Host.issue("res:/cache/CachableDataSet/1/1").getRepresentation()).length);
		// After these data-set requests, the item with index 0 is found in the cache.
		assertNotNull(cache.get("res:/cache/CachableItem/1/0"));
	}
}
