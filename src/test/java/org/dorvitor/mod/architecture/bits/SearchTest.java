/*
 * Queries the explorer search view and parses its HTML table into ranked "kind name" strings. A
 * search builds an index file in the system temp directory, and aSecondSearchReusesTheIndex counts
 * those files to show a later search reuses it.
 */
package org.dorvitor.mod.architecture.bits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.container.impl.Converter;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.Test;

/** Explorer search over the test run's deployment, in one kernel session. */
public class SearchTest
{
	/**
	 * Group 1 is the kind after "el-", group 3 the displayed name and group 4 the score in a
	 * hidden cell; a row of kind ep named Cachable with score 1.5 yields "ep Cachable" and "1.5".
	 */
	private static final Pattern ROW = Pattern.compile("<tr><td class=\"el el-(\\w+)\" entity=\"([^\"]*)\"[^>]*><span[^>]*/><span>([^<]*)</span></td>.*?display: none;\">([0-9.E-]+)<");

	/** The hits as "kind name", best score first. */
	private static List<String> search(String aText) throws Exception
	{
		Matcher m = ROW.matcher(Converter.string(Host.issue("res:/aebits/view/searchResults/" + aText).getRepresentation()));
		List<String[]> rows = new ArrayList<String[]>();
		while (m.find())
		{
			rows.add(new String[] { m.group(1) + " " + m.group(3), m.group(4) });
		}
		// Comparing b before a sorts descending: scores 0.5 and 2.0 come out with 2.0 first.
		rows.sort((a, b) -> Float.compare(Float.parseFloat(b[1]), Float.parseFloat(a[1])));
		List<String> result = new ArrayList<String>();
		rows.forEach(r -> result.add(r[0]));
		return result;
	}

	private static int indexes()
	{
		// Counts temp directory entries whose names start with the index prefix.
		return new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("ExplorerSearchIndex")).length;
	}

	@Test
	public void pageHasTheSearchBoxAndResultsArea() throws Exception
	{
		String page = Converter.string(Host.issue("res:/aebits/view/searchPage").getRepresentation());
		assertTrue(page.contains("<input name=\"search\"") && page.contains("id=\"explorersearchresults\""), page);
	}

	@Test
	public void resultsAreRankedByTheCodesWeights() throws Exception
	{
		assertEquals("module Barcode", search("Barcode").get(0));
		List<String> cachable = search("Cachable");
		assertTrue(cachable.size() > 10 && cachable.get(0).startsWith("ep Cachable"), cachable.toString());
		assertTrue(search("QR").contains("ep barcode:encodeQR"));
		assertTrue(search("Physical").contains("ep ae:entityDetails"), "the camel-case part of physicalDetails");
		assertEquals("rep ClientConnection", search("ClientConnection").get(0));
	}

	@Test
	public void aWordWithNoHitGivesAnEmptyTable() throws Exception
	{
		assertEquals(List.of(), search("zzyzx"));
	}

	@Test
	public void aSecondSearchReusesTheIndex() throws Exception
	{
		search("Barcode");
		int built = indexes();
		search("MQTT");
		// An unchanged count shows the MQTT search built no new index.
		assertEquals(built, indexes());
	}
}
