/*
 * Drives the benchmark harness on the shared kernel: the result slots under
 * pds:/tools/nkmark10/test, the countTest and timeTest runners, a full run, and the chart built
 * from stored results. text turns any answer into a String through a root context made with a
 * fresh Session.
 */
package org.dorvitor.mod.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.Test;

public class HarnessTest
{
	private static String text(String aLine) throws Exception
	{
		// transrept goes through the kernel's conversion, so DOM, HDS or byte answers all compare
		// as text.
		return Host.kernel().createRootContext(new org.dorvitor.container.impl.Session()).transrept(Host.issue(aLine).getRepresentation(), String.class);
	}

	@Test
	public void commissionFillsTheResultSlots() throws Exception
	{
		// Both slots hold the empty <null/> document before anything is stored in them.
		assertEquals("<null/>", text("pds:/tools/nkmark10/test/sync"));
		assertEquals("<null/>", text("pds:/tools/nkmark10/test/async"));
	}

	@Test
	public void singleTestsRunForTheirPeriod() throws Exception
	{
		long t0 = System.currentTimeMillis();
		// The period is given in milliseconds, and the runner answers a Long count.
		long count = (Long)Host.issue("active:countTest+identifier@data:,res:/cache/CachableItem/1/1+period@data:,100").getRepresentation();
		assertTrue(count > 0);
		// The elapsed wall time must be at least the 100 ms period.
		assertTrue(System.currentTimeMillis() - t0 >= 100);
		assertTrue((Long)Host.issue("active:timeTest+identifier@data:,res:/cache/CachableItem/1/1+period@data:,100").getRepresentation() > 0);
		// An activeType the runner does not know ends in this message at the deepest level of the
		// exception.
		NKFException e = assertThrows(NKFException.class, () -> Host.issue("active:countTest+identifier@data:,res:/cache/CachableItem/1/1+period@data:,1+activeType@speedTest"));
		assertEquals("unknown type: speedTest", e.getDeepestMessage());
	}

	@Test
	public void runStoresItsResultAndRestoresThePool() throws Exception
	{
		// The run may change the pool size, so the size is recorded here and must be the same
		// afterwards.
		int threads = Host.kernel().getPoolSize();
		assertEquals("<load/>", text("res:/tools/nkmark10/run/load"));
		// The run's result is also stored in the matching pds slot.
		assertEquals("<load/>", text("pds:/tools/nkmark10/test/load"));
		assertEquals(threads, Host.kernel().getPoolSize());
	}

	@Test
	public void chartShowsTheStoredRowsUntilRefreshed() throws Exception
	{
		// Stores a cache result with one set, X, whose count is 1 and throughput 5; the chart
		// below renders it as one row.
		Host.issue("SINK pds:/tools/nkmark10/test/cache data:,%3Ccache%3E%3CX%3E%3Ctest%3E%3Ccount%3E1%3C/count%3E%3Cthroughput%3E5%3C/throughput%3E%3C/test%3E%3C/X%3E%3C/cache%3E");
		assertEquals("<table class=\"nkmark10-chart\"><tr><th>set</th><th>count</th><th>throughput</th></tr><tr><td>X</td><td>1</td><td>5</td></tr></table>", text("res:/tools/nkmark10/chart/cache"));
		// Refresh answers an empty chart and removes the stored slot.
		assertEquals("<table class=\"nkmark10-chart\"/>", text("res:/tools/nkmark10/refresh/cache"));
		assertFalse(Host.kernel().createRootContext(new org.dorvitor.container.impl.Session()).exists("pds:/tools/nkmark10/test/cache"));
	}
}
