/*
 * Before any test, captures five root requests with the visualizer and scrapes their trace ids
 * into sDetails as URLs of each trace's first request detail. The tests rely on the page listing
 * traces in the order they were issued: indices 0 and 1 are the two CachableItem/1/7 requests, 2
 * is /1/8, 3 is active:visualizerData and 4 is the data set. Each test sends two of these URLs to
 * the cachability page and reads its rows back as "name: pass" or "name: fail".
 */
package org.dorvitor.mod.visualizertools.cachability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.container.impl.Converter;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Compares requests captured by the visualizer in the test kernel. */
public class CachabilityTest
{
	private static final String VISUALIZER = "res:/tools/ae/view/visualizer";
	private static final List<String> sDetails = new ArrayList<String>();

	@BeforeAll
	public static void capture() throws Exception
	{
		// An empty match clears every trace, including any left on the shared kernel by other test
		// classes.
		Host.issue(VISUALIZER + "?action2=clear&match=");
		Host.issue(VISUALIZER + "?action2=start");
		for (String r : new String[] { "res:/cache/CachableItem/1/7", "res:/cache/CachableItem/1/7", "res:/cache/CachableItem/1/8", "active:visualizerData", "res:/cache/CachableDataSet/1/4" })
		{
			Host.issue(r);
		}
		Host.issue(VISUALIZER + "?action2=stop");
		Matcher m = Pattern.compile("<tr class=\"trace\" id=\"(\\w+)\">").matcher(Converter.string(Host.issue(VISUALIZER).getRepresentation()));
		while (m.find())
		{
			// detail/0 is the root request of each captured trace.
			sDetails.add("/tools/ae/view/visualizer/" + m.group(1) + "/detail/0");
		}
	}

	/** The result column of each test row. */
	private static List<String> results(int aOne, int aTwo) throws Exception
	{
		return results("res:/tools/ae/view/cachability?request1=" + sDetails.get(aOne) + "&request2=" + sDetails.get(aTwo));
	}

	private static List<String> results(String aLine) throws Exception
	{
		List<String> result = new ArrayList<String>();
		// Each row's class is pass or fail, and its first cell names the test.
		Matcher m = Pattern.compile("<tr class=\"(pass|fail)\"><td>([^<]*)</td>").matcher(Converter.string(Host.issue(aLine).getRepresentation()));
		while (m.find())
		{
			result.add(m.group(2) + ": " + m.group(1));
		}
		return result;
	}

	@Test
	public void theSameRequestTwicePassesEveryTest() throws Exception
	{
		List<String> r = results(0, 1);
		// Six rows are expected, and the list is printed when the check fails.
		assertEquals(6, r.size(), r.toString());
		assertTrue(r.stream().allMatch(t -> t.endsWith(": pass")), r.toString());
	}

	@Test
	public void differentRequestsFailTheIdentifierTest() throws Exception
	{
		assertTrue(results(0, 2).contains("Compare identifiers: fail"));
		// detail/1 is the second request inside the data-set trace.
		String item = sDetails.get(4).replace("detail/0", "detail/1");
		assertTrue(results("res:/tools/ae/view/cachability?request1=" + sDetails.get(0) + "&request2=" + item).contains("Resolved scope[0] equals: fail"), "issued from the data set's space");
	}

	@Test
	public void anExpiredResponseFailsIsExpired() throws Exception
	{
		List<String> r = results(3, 3);
		// Comparing this response with itself still fails isExpired, while the identifiers pass.
		assertTrue(r.contains("isExpired: fail") && r.contains("Compare identifiers: pass"), r.toString());
	}

	@Test
	public void otherURLsGiveTheError() throws Exception
	{
		// Paths that are not visualizer detail URLs give this error paragraph.
		String error = Converter.string(Host.issue("res:/tools/ae/view/cachability?request1=/a/b&request2=/c/d").getRepresentation());
		assertTrue(error.contains("<p class=\"error\">The requests must be URLs to visualizer request details</p>"), error);
	}

	@Test
	public void noParamsGiveTheEmptyPage() throws Exception
	{
		String empty = Converter.string(Host.issue("res:/tools/ae/view/cachability").getRepresentation());
		// Without request parameters the page shows neither a results table nor an error.
		assertTrue(!empty.contains("<table") && !empty.contains("error"), empty);
	}
}
