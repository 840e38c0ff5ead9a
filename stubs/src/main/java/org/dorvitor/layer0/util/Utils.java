// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.List;

public class Utils
{
	/** Splits at each occurrence of the separator, dropping empty pieces: "/a//b/" gives a, b. */
	public static String[] splitString(String aString, String aSeparator)
	{
		List<String> result = new ArrayList<String>();
		int start = 0;
		while (start <= aString.length())
		{
			int i = aString.indexOf(aSeparator, start);
			if (i < 0)
			{
				i = aString.length();
			}
			if (i > start)
			{
				result.add(aString.substring(start, i));
			}
			start = i + aSeparator.length();
		}
		return result.toArray(new String[0]);
	}

	/** The items joined by commas, cut off after aMaxLength characters. */
	public static String arrayToString(Object[] aArray, int aMaxLength)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aArray.length && sb.length() < aMaxLength; i++)
		{
			sb.append(i > 0 ? "," : "").append(aArray[i]);
		}
		return sb.length() > aMaxLength ? sb.substring(0, aMaxLength) : sb.toString();
	}

	public static String toHexString(byte[] aBytes)
	{
		StringBuilder sb = new StringBuilder(aBytes.length * 2);
		for (byte b : aBytes)
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** The heap pool that holds long-lived objects, or the largest heap pool. */
	public static MemoryPoolMXBean getOldGen()
	{
		MemoryPoolMXBean result = null;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
		{
			if (pool.getType() == MemoryType.HEAP && (pool.getName().contains("Old") || pool.getName().contains("Tenured")))
			{
				return pool;
			}
			if (pool.getType() == MemoryType.HEAP && (result == null || pool.getUsage().getMax() > result.getUsage().getMax()))
			{
				result = pool;
			}
		}
		return result;
	}

	public static void pipeNoClose(InputStream aIn, OutputStream aOut) throws IOException
	{
		aIn.transferTo(aOut);
	}
}
