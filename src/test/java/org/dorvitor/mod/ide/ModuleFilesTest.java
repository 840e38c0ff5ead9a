/*
 * Tests the IDE's moduleFiles page on a scratch module holding a text file, a png and a class
 * file. deploy writes and deploys that module and stores the page identifier, module hash
 * included, in sPage; each test appends a path or a query parameter to it. The folder is shared,
 * so loadSaveAndLoadBack leaves a.txt changed for any test that runs after it.
 */
package org.dorvitor.mod.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.dorvitor.container.impl.Converter;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** On a temporary module folder deployed into the test kernel. */
public class ModuleFilesTest
{
	private static File sDir;
	private static String sPage;

	@BeforeAll
	public static void deploy() throws Exception
	{
		sDir = Files.createTempDirectory("scratchmodule").toFile();
		new File(sDir, "src").mkdir();
		Files.writeString(new File(sDir, "module.xml").toPath(), "<module><uri>urn:test:files</uri><version>1</version><name>Files</name><description/><space/></module>");
		Files.writeString(new File(sDir, "src/a.txt").toPath(), "hello");
		Files.write(new File(sDir, "src/b.png").toPath(), new byte[] { 1 });
		Files.write(new File(sDir, "src/C.class").toPath(), new byte[] { 2 });
		Host.kernel().deploy(new File(sDir, "module.xml"));
		String all = Converter.string(Host.issue("active:moduleListDoc").getRepresentation());
		// The +6 skips "<hash>"; the hash runs up to the next tag.
		int i = all.indexOf("<hash>", all.indexOf("<id>urn:test:files</id>")) + 6;
		sPage = "res:/tools/ide/moduleFiles/" + all.substring(i, all.indexOf('<', i));
	}

	private static String text(String aLine) throws Exception
	{
		return Converter.string(Host.issue(aLine).getRepresentation());
	}

	@Test
	public void listMarksExcludedFilesAndWritable() throws Exception
	{
		// A path after the page names the file opened first.
		String list = text(sPage + "/src/a.txt");
		assertTrue(list.contains("<span class=\"writable\">true</span>") && list.contains("<span class=\"initialFile\">src/a.txt</span>"), list);
		assertTrue(list.contains("<li class=\"res\" id=\"src/a.txt\">a.txt</li>"), list);
		// The png and class files are listed but marked as excluded.
		assertTrue(list.contains("<li class=\"res excluded\" id=\"src/b.png\">b.png (excluded)</li>") && list.contains("C.class (excluded)"), list);
	}

	@Test
	public void loadSaveAndLoadBack() throws Exception
	{
		assertEquals("hello", text(sPage + "?loadResource=src/a.txt"));
		Host.issue(sPage + "?saveResource=src/a.txt&contents=changed%20text");
		assertEquals("changed text", text(sPage + "?loadResource=src/a.txt"));
	}

	@Test
	public void newThenDelete() throws Exception
	{
		assertEquals("{}", text(sPage + "?newResource=new.txt"));
		assertTrue(new File(sDir, "new.txt").isFile());
		// Creating a name that exists answers with a JSON error instead of {}.
		assertEquals("{\"error\": \"File with that name exists\"}", text(sPage + "?newResource=new.txt"));
		assertEquals("{}", text(sPage + "?deleteResource=new.txt"));
		// Deleting the now absent file reports the same permissions error as a refused delete.
		assertEquals("{\"error\": \"File cannot be deleted - please check permissions\"}", text(sPage + "?deleteResource=new.txt"));
	}

	@Test
	public void pathsLeavingTheModuleAreRefused() throws Exception
	{
		// Three escapes: a plain ../, %252E which decodes twice to a dot, and backslash
		// separators; each must fail with the same message.
		for (String path : new String[] { "../x", "%252E%252E/x", "src\\..\\..\\x" })
		{
			NKFException e = assertThrows(NKFException.class, () -> Host.issue(sPage + "?loadResource=" + path));
			assertTrue(e.getDeepestMessage().startsWith("Resource path must stay within the module"), e.getDeepestMessage());
		}
	}
}
