// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFLocale;

/** The kernel log: lines at or below the configured level go to standard error and are kept. */
public class KernelLogger implements INKFLocale
{
	private static final String[] LEVELS = { "FATAL", "SEVERE", "INFO", "FINE", "FINER", "DEBUG" };
	private static final int KEPT = 1000;
	private volatile int mLevel;
	private final PrintStream mOut;
	private final LinkedList<String> mLines = new LinkedList<String>();

	public KernelLogger(int aLevel, PrintStream aOut)
	{
		mLevel = aLevel;
		mOut = aOut;
	}

	public void setLevel(int aLevel)
	{
		mLevel = aLevel;
	}

	@Override
	public boolean shouldLog(int aLevel)
	{
		return aLevel <= mLevel;
	}

	@Override
	public void logRaw(int aLevel, String aMessage)
	{
		if (shouldLog(aLevel))
		{
			String line = "[" + LEVELS[Math.max(0, Math.min(aLevel, LEVELS.length - 1))] + "] " + aMessage;
			synchronized (mLines)
			{
				mLines.add(line);
				if (mLines.size() > KEPT)
				{
					mLines.removeFirst();
				}
			}
			mOut.println(line);
		}
	}

	/** The most recent lines written, oldest first. */
	public List<String> getLines()
	{
		synchronized (mLines)
		{
			return new ArrayList<String>(mLines);
		}
	}
}
