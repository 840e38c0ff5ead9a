/*
 * Exercises the Evernote endpoints against the stub service started once for the class on port
 * 443. Requests go through issue, which empties the kernel's representation cache first, so a
 * repeated identifier reaches the endpoint again. Notes made by one test stay in the stub for the
 * rest of the class. aFailingStoreCallFailsTheNewNote stops the stub and starts a new one,
 * replacing sService, so stop() shuts down the current instance.
 */
package org.dorvitor.mod.evernote.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import stubs.evernote.EvernoteReplacement;

/** Against the Evernote replacement (stubs/), reached as sandbox.evernote.com through the hosts file. */
public class EvernoteTest
{
	private static EvernoteReplacement sService;

	@BeforeAll
	public static void start() throws Exception
	{
		sService = EvernoteReplacement.start(443);
	}

	@AfterAll
	public static void stop()
	{
		sService.stop();
	}

	/**
	 * Writes aText to a new temp file with an .xml suffix and returns its file URI, used for note
	 * documents and resources alike.
	 */
	private static String file(String aText) throws Exception
	{
		File f = File.createTempFile("note", ".xml");
		Files.writeString(f.toPath(), aText);
		return f.toURI().toString();
	}

	private static Object issue(String aLine) throws Exception
	{
		// Without this, the identical search identifier issued after DELETE could be answered from
		// the cache instead of showing 0 hits.
		Host.kernel().getRepresentationCache().clear();
		return Host.issue(aLine).getRepresentation();
	}

	private static String newNote(String aTitle) throws Exception
	{
		String image = file("png bytes");
		// The note has two space-separated tags and one resource whose bytes are the text "png
		// bytes"; NEW answers with the new note's identifier.
		return (String)issue("NEW active:evernote/Note " + file("<note><title>" + aTitle + "</title><content>milk and bread</content><tags>home food</tags><resource><uri>" + image + "</uri><filename>a.png</filename></resource></note>"));
	}

	@Test
	public void notebooksAndTemplates() throws Exception
	{
		List<Notebook> notebooks = (List<Notebook>)issue("active:evernote/Notebooks");
		// The stub lists My Notebook then Work; the default template uses the first notebook's
		// guid, notebook@Work the second's.
		assertEquals("[My Notebook, Work]", notebooks.stream().map(Notebook::getName).toList().toString());
		assertTrue(issue("active:evernote/Template").toString().contains("<notebookHash>" + notebooks.get(0).getGuid() + "</notebookHash>"));
		assertTrue(issue("active:evernote/Template+notebook@Work+config@res:/etc/EvernoteConfig.xml").toString().contains(notebooks.get(1).getGuid()));
		assertEquals("Notebook 'Nope' could not be found", assertThrows(NKFException.class, () -> issue("active:evernote/Template+notebook@Nope")).getDeepestMessage());
		// The cached client's lock must be free for another thread.
		assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> ((List<Notebook>)Host.issue("active:evernote/Notebooks").getRepresentation()).size()));
	}

	@Test
	public void newNoteIsReadBackWithItsMedia() throws Exception
	{
		String id = newNote("Shopping");
		assertTrue(id.startsWith("active:evernote/Note+id@"), id);
		Note note = (Note)issue(id);
		assertEquals("Shopping", note.getTitle());
		assertEquals(List.of("home", "food"), note.getTagNames());
		String enml = (String)issue(id.replace("/Note", "/ENML"));
		// The resource is referenced by the hex MD5 of its bytes, with type text/xml because
		// file() gives it an .xml name.
		assertTrue(enml.contains("<![CDATA[milk and bread]]>") && enml.contains("<en-media type=\"text/xml\" hash=\"" + org.dorvitor.layer0.util.Utils.toHexString(java.security.MessageDigest.getInstance("MD5").digest("png bytes".getBytes())) + "\"/>"), enml);
		assertEquals(Boolean.TRUE, issue("EXISTS " + id));
		assertEquals(Boolean.FALSE, issue("EXISTS active:evernote/Note+id@unknown"));
	}

	@Test
	public void aFailingStoreCallFailsTheNewNote() throws Exception
	{
		issue("active:evernote/Notebooks");
		sService.stop();
		try
		{
			assertThrows(NKFException.class, () -> Host.issue("NEW active:evernote/Note " + file("<note><title>Lost</title><content>milk</content></note>")));
		}
		finally
		{
			// Restarting in finally keeps a service running for later tests even if the assertion
			// fails.
			sService = EvernoteReplacement.start(443);
		}
	}

	@Test
	public void sinkUpdatesTheTitle() throws Exception
	{
		String id = newNote("Old title");
		issue("SINK " + id + " " + file("<note><title>New title</title><content>milk</content></note>"));
		assertEquals("New title", ((Note)issue(id)).getTitle());
	}

	@Test
	public void searchFindsAWordThenDeleteRemovesTheNote() throws Exception
	{
		String id = newNote("Unusualword list");
		NoteList hits = (NoteList)issue("active:evernote/Search+term@data:,unusualword");
		// The lower-case term finds the note whose title starts with a capital letter.
		assertEquals(1, hits.getTotalNotes());
		// DELETE answers TRUE, after which the same search finds nothing and EXISTS is false.
		assertEquals(Boolean.TRUE, issue("DELETE " + id));
		assertEquals(0, ((NoteList)issue("active:evernote/Search+term@data:,unusualword")).getTotalNotes());
		assertEquals(Boolean.FALSE, issue("EXISTS " + id));
	}

	@Test
	public void validatesENMLAndConvertsXHTML() throws Exception
	{
		String doctype = "<?xml version='1.0'?><!DOCTYPE en-note SYSTEM 'http://xml.evernote.com/pub/enml2.dtd'>";
		assertEquals(Boolean.TRUE, issue("active:evernote/ValidateENML+operand@" + file(doctype + "<en-note><p>Hi</p></en-note>")));
		NKFException e = assertThrows(NKFException.class, () -> issue("active:evernote/ValidateENML+operand@" + file(doctype + "\n<en-note><script/></en-note>")));
		assertEquals("ENML Validation Failure", e.getDeepestId());
		assertTrue(e.getDeepestMessage().startsWith("line: 2 column: 19"), e.getDeepestMessage());
		String xhtml = file("<html xmlns='http://www.w3.org/1999/xhtml'><head><script>x</script></head><body><p onclick='x()'>Some <font>text</font></p><img src='a.png'/></body></html>");
		String enml = (String)issue("active:evernote/XHTMLtoENML+operand@" + xhtml);
		// The head with its script, the onclick attribute, the font tag and the img element are
		// removed, while the font's text stays.
		assertTrue(enml.endsWith("<en-note><p>Some text</p></en-note>"), enml);
		// %2B and %40 escape the inner + and @, so the whole conversion request becomes the
		// operand and its output is validated.
		assertEquals(Boolean.TRUE, issue("active:evernote/ValidateENML+operand@active:evernote/XHTMLtoENML%2Boperand%40" + xhtml));
	}
}
