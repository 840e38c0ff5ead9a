/*
 * setUp deletes the embedded database's files, opens the database through XmldbSetup, and writes
 * two small XML files whose file: URIs serve as SINK primaries. The database lives for the whole
 * class, so each test stores under its own collection (/s, /q, /d or /m) and does not see another
 * test's documents. The tests issue SINK, EXISTS, DELETE, plain reads and the xmldbQuery and
 * xmldbUpdate endpoints through Host, and compare XML with the whitespace between tags removed.
 */
package org.dorvitor.mod.xmldb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.impl.HDSNode;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import setup.XmldbSetup;
import org.w3c.dom.Node;

/** On a fresh embedded database (surefire points it at target/xmldb-test), set up as README says. */
public class XmldbTest
{
	/**
	 * file: URIs of the temporary files holding the <a> and <c> documents.
	 */
	private static String sA, sC;

	@BeforeAll
	public static void setUp() throws Exception
	{
		// The property must be set, because new File(null) throws a NullPointerException.
		File dir = new File(System.getProperty("org.exist.db-connection.files"));
		if (dir.exists())
		{
			// Reverse order visits children before their directory, since File.delete fails on a
			// directory that still has entries.
			Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		// Opened only after the wipe, so the database starts empty.
		XmldbSetup.open();
		sA = write("<a><b>one</b></a>");
		sC = write("<c><b>two</b></c>");
	}

	private static String write(String aXml) throws Exception
	{
		File f = File.createTempFile("doc", ".xml");
		Files.writeString(f.toPath(), aXml);
		// Requests take this URI string as their primary or operator.
		return f.toURI().toString();
	}

	private static String xml(String aLine) throws Exception
	{
		// Whitespace between tags is dropped so that indentation in stored documents does not
		// affect comparisons.
		return XMLUtils.toXML((Node)Host.issue(aLine).getRepresentation(), false, true).replaceAll(">\\s+<", "><");
	}

	private static String message(String aLine)
	{
		// Returns the deepest message, which is the text thrown where the error arose.
		return assertThrows(NKFException.class, () -> Host.issue(aLine)).getDeepestMessage();
	}

	@Test
	public void storeReadDescribeExists() throws Exception
	{
		Host.issue("SINK xmldb:/s/a.xml " + sA);
		Host.issue("SINK xmldb:/s/c.xml " + sC);
		assertEquals("<a><b>one</b></a>", xml("xmldb:/s/a.xml"));
		// A collection answers an HDSNode, which is turned into DOM so it can be compared as XML.
		String d = XMLUtils.toXML(((HDSNode)Host.issue("xmldb:/s/").getRepresentation()).toDOM(XMLUtils.newDocument()), false, true);
		assertTrue(d.startsWith("<collection><name>/db/s</name><parentCollection>/db</parentCollection><services>"), d);
		// Resources are listed by name, a.xml before c.xml, with no child collections.
		assertTrue(d.contains("<name>XPathQueryService</name>") && d.endsWith("<childCollections/><resources><resource>a.xml</resource><resource>c.xml</resource></resources></collection>"), d);
		assertEquals(Boolean.TRUE, Host.issue("EXISTS xmldb:/s/a.xml").getRepresentation());
		assertEquals(Boolean.FALSE, Host.issue("EXISTS xmldb:/s/z.xml").getRepresentation());
		// A trailing slash addresses the collection itself.
		assertEquals(Boolean.TRUE, Host.issue("EXISTS xmldb:/s/").getRepresentation());
		// A missing collection answers false rather than throwing.
		assertEquals(Boolean.FALSE, Host.issue("EXISTS xmldb:/none/a.xml").getRepresentation());
	}

	@Test
	public void queryAndUpdate() throws Exception
	{
		Host.issue("SINK xmldb:/q/a.xml " + sA);
		Host.issue("SINK xmldb:/q/c.xml " + sC);
		// /a matches one node and returns that element; //b below matches one b in each document
		// and comes back inside a resultset element.
		assertEquals("<a><b>one</b></a>", xml("active:xmldbQuery+operand@data:,/q+operator@data:,/a"));
		assertEquals("<resultset><b>one</b><b>two</b></resultset>", xml("active:xmldbQuery+operand@data:,/q+operator@data:,//b"));
		String update = "<modifications version='1.0' xmlns:xu='http://www.xmldb.org/xupdate'><xu:update select='/a/b'>changed</xu:update></modifications>";
		// The XUpdate document is written to a file because the operator is given as a URI; the
		// answer is the Long 1.
		assertEquals(1L, Host.issue("active:xmldbUpdate+operand@data:,/q+operator@" + write(update)).getRepresentation());
		assertEquals("<a><b>changed</b></a>", xml("active:xmldbQuery+operand@data:,/q+operator@data:,/a"));
	}

	@Test
	public void deleteResourceThenCollection() throws Exception
	{
		Host.issue("SINK xmldb:/d/a.xml " + sA);
		Host.issue("DELETE xmldb:/d/a.xml");
		assertEquals(Boolean.FALSE, Host.issue("EXISTS xmldb:/d/a.xml").getRepresentation());
		// The collection is deleted once its only resource is gone.
		Host.issue("DELETE xmldb:/d/");
		assertEquals(Boolean.FALSE, Host.issue("EXISTS xmldb:/d/").getRepresentation());
	}

	@Test
	public void mistakesTheCodeChecks() throws Exception
	{
		assertEquals("collection not found", message("active:xmldbQuery+operand@data:,/missing+operator@data:,/a"));
		Host.issue("SINK xmldb:/m/a.xml " + sA);
		assertEquals("resource not found", message("xmldb:/m/z.xml"));
		// SINK is accepted on a resource path but not on a collection path.
		assertEquals("sink to collection not implemented", message("SINK xmldb:/m/ " + sA));
	}
}
