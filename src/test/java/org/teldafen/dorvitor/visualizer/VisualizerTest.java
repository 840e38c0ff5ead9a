/*
 * Before each test, clears the visualizer and captures two root requests between start and stop: a
 * QR-code encode and a SINK to pds. After each test it clears again. traces reads the list page
 * into a map from root identifier to trace id. The tests use those ids to open the trace, detail,
 * response, primary, callstack, save and delete pages. They also drive start with a match filter,
 * clear and cache through the page's action2 query.
 */
package org.teldafen.dorvitor.visualizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.container.impl.Converter;
import org.dorvitor.container.impl.ResponseImpl;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Capture in the test kernel, through the visualizer's pages. */
public class VisualizerTest
{
	private static final String PAGE = "res:/tools/ae/view/visualizer";

	@BeforeEach
	public void captureTwoRequests() throws Exception
	{
		// Clearing first drops traces left by other test classes, since Host keeps one kernel for
		// the whole run.
		Host.issue(PAGE + "?action2=clear&match=");
		Host.issue(PAGE + "?action2=start");
		Host.issue("active:encodeQRCode+operand@data:,hi");
		Host.issue("SINK pds:/visualizer/test data:,stored");
		// Requests issued after stop are not captured, as startCapturesUntilStop checks.
		Host.issue(PAGE + "?action2=stop");
	}

	@AfterEach
	public void clear() throws Exception
	{
		Host.issue(PAGE + "?action2=clear&match=");
	}

	private static String text(String aLine) throws Exception
	{
		return Converter.string(Host.issue(aLine).getRepresentation());
	}

	/** The traces the page lists: root request to hash. */
	private static Map<String, String> traces() throws Exception
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		// Group 1 is the trace id; group 2 is the text of the row's first link, the root request.
		Matcher m = Pattern.compile("<tr class=\"trace\" id=\"(\\w+)\"><td><a [^>]*>([^<]*)</a>").matcher(text(PAGE));
		while (m.find())
		{
			// LinkedHashMap keeps page order; when two traces share a root identifier, only the
			// later id is kept.
			result.put(m.group(2), m.group(1));
		}
		return result;
	}

	@Test
	public void startCapturesUntilStop() throws Exception
	{
		Map<String, String> traces = traces();
		// A SINK trace is listed without its verb: "SINK pds:/visualizer/test".substring(5) is
		// "pds:/visualizer/test".
		assertTrue(traces.containsKey("active:encodeQRCode+operand@data:,hi") && traces.containsKey("SINK pds:/visualizer/test".substring(5)), traces.toString());
		Host.issue("res:/cache/CachableItem/1/1");
		// This request was issued after stop, so it must not appear.
		assertTrue(!traces().containsKey("res:/cache/CachableItem/1/1"));
		// The widget's count equals the number of traces listed.
		assertTrue(text(PAGE + "/widget").contains("<span class=\"count\">" + traces.size() + "</span>"));
	}

	@Test
	public void viewsOfATrace() throws Exception
	{
		String qr = traces().get("active:encodeQRCode+operand@data:,hi"), sink = traces().get("pds:/visualizer/test");
		String trace = text(PAGE + "/" + qr + "/trace");
		// The trace view nests the root request, linked to detail/0, above its sub-request for
		// data:,hi.
		assertTrue(Pattern.compile("<ul><li><a href=\"/tools/ae/view/visualizer/" + qr + "/detail/0\">SOURCE active:encodeQRCode\\+operand@data:,hi</a>[^<]*<ul><li><a [^>]*>SOURCE data:,hi</a>").matcher(trace).find(), trace);
		// trace/0 marks the node at that index with the highlight class.
		assertTrue(text(PAGE + "/" + qr + "/trace/0").contains("<li class=\"highlight\">"));
		String detail = text(PAGE + "/" + qr + "/detail/0");
		assertTrue(detail.contains("<th>identifier</th><td>active:encodeQRCode+operand@data:,hi</td>") && detail.contains("<th>verb</th><td>SOURCE</td>"), detail);
		Object image = Host.issue(PAGE + "/" + qr + "/response/0").getRepresentation();
		// The response of node 0 is the encoder's image, held as an ImageAspect.
		assertTrue(image instanceof org.dorvitor.image.rep.ImageAspect, String.valueOf(image));
		// The sink's primary is the data:,stored value given during capture.
		assertEquals("stored", text(PAGE + "/" + sink + "/primary/0"));
		assertTrue(text(PAGE + "/" + qr + "/callstack/0").contains("<ol class=\"callstack\"><li>"));
	}

	@Test
	public void savedTraceLoadsBackAndViewsTheSame() throws Exception
	{
		String qr = traces().get("active:encodeQRCode+operand@data:,hi");
		ResponseImpl saved = Host.issue(PAGE + "/" + qr + "/save");
		// The save page answers a zip download named after the trace id.
		assertEquals("attachment; filename=dorvitor_trace_" + qr + ".zip", saved.getHeaders().get("httpResponse:/header/Content-Disposition"));
		File zip = File.createTempFile("trace", ".zip");
		Files.write(zip.toPath(), ((ByteArrayRepresentation)saved.getRepresentation()).getBytes());
		// Rendered before the upload, to compare with the loaded copy.
		String original = text(PAGE + "/" + qr + "/trace");
		// Uploads the zip by its file path; the matching row has the same root identifier and ends
		// with a loaded cell.
		Matcher m = Pattern.compile("id=\"(\\w+)\"><td><a [^>]*>active:encodeQRCode\\+operand@data:,hi</a></td><td>[^<]*</td><td>[^<]*</td><td>loaded</td>").matcher(text(PAGE + "?action2=upload&uploaded=@" + zip));
		assertTrue(m.find());
		String loaded = m.group(1);
		// The loaded trace must render exactly the same tree as the original.
		assertEquals(original, text(PAGE + "/" + loaded + "/trace"));
	}

	@Test
	public void filterClearAndCache() throws Exception
	{
		// Only requests matching Cachable are captured, so CachableItem/1/2 is kept and
		// data:,skipped is not.
		Host.issue(PAGE + "?action2=start&match=Cachable");
		Host.issue("res:/cache/CachableItem/1/2");
		Host.issue("data:,skipped");
		Host.issue(PAGE + "?action2=stop");
		Map<String, String> traces = traces();
		assertTrue(traces.containsKey("res:/cache/CachableItem/1/2") && !traces.containsKey("data:,skipped"), traces.toString());
		// Clear without a match parameter empties the whole list.
		Host.issue(PAGE + "?action2=clear");
		assertEquals(0, traces().size());
		// Clearing traces leaves the representation cache untouched.
		assertTrue(Host.kernel().getRepresentationCache().get("res:/cache/CachableItem/1/2") != null);
		// The cache action removes the item from the kernel's representation cache.
		Host.issue(PAGE + "?action2=cache");
		assertEquals(null, Host.kernel().getRepresentationCache().get("res:/cache/CachableItem/1/2"));
	}

	@Test
	public void deleteRedirectsToTheVisualizer() throws Exception
	{
		String qr = traces().get("active:encodeQRCode+operand@data:,hi");
		// Delete answers with a redirect header back to the visualizer page.
		assertEquals("/tools/ae/view/visualizer", Host.issue(PAGE + "/" + qr + "/delete").getHeaders().get("httpResponse:/redirect"));
		assertTrue(!traces().containsValue(qr));
	}
}
