package org.dorvitor.test;

import java.io.File;
import java.nio.file.Files;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Main;
import org.dorvitor.container.impl.ResponseImpl;

/** One kernel for the whole test run, booted as the start command boots it, with a fresh store. */
public class Host
{
	private static Kernel sKernel;

	/**
	 * Synchronized so that tests running in parallel still boot only one kernel.
	 */
	public static synchronized Kernel kernel() throws Exception
	{
		if (sKernel == null)
		{
			// Set before booting, so the store goes to a fresh temp folder on every run.
			System.setProperty("dorvitor.pds.dir", Files.createTempDirectory("pds").toString());
			sKernel = Kernel.boot(new File("."));
		}
		return sKernel;
	}

	/** The module hash that the explorer gives the module whose module.xml lies in the folder named. */
	public static String moduleHash(String aFolder) throws Exception
	{
		String all = org.dorvitor.container.impl.Converter.string(issue("res:/tools/ae/view/all/allModules").getRepresentation());
		// The nearest entity attribute before the module's path; adding 8 skips the characters of
		// entity=" to reach the hash.
		int i = all.lastIndexOf("entity=\"", all.indexOf(aFolder + "/module.xml")) + 8;
		return all.substring(i, all.indexOf('"', i));
	}

	/** Issues one request line as the start command does. */
	public static ResponseImpl issue(String aLine) throws Exception
	{
		return Main.issue(kernel(), aLine);
	}
}
