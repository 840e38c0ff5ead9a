// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An identifier pattern. "active:name" matches active identifiers of that type (their +name@value
 * arguments come with the request) and captures activeType; otherwise {name} placeholders capture
 * the text they stand for, e.g. res:/cache/{Kb}/{item}.
 */
public class Grammar
{
	private final String mPattern;
	private final boolean mActive;
	private final Pattern mRegex;
	private final List<String> mNames = new ArrayList<String>();
	/** Arguments the grammar adds, e.g. action="viewRequest" entity="{trace}/{index}". */
	private final Map<String, String> mArguments = new LinkedHashMap<String, String>();

	public Grammar(String aPattern, Map<String, String> aArguments)
	{
		mArguments.putAll(aArguments);
		mPattern = aPattern.trim();
		mActive = mPattern.startsWith("active:");
		StringBuilder regex = new StringBuilder();
		Matcher m = Pattern.compile("\\{([^}]+)\\}").matcher(mPattern);
		int last = 0;
		while (m.find())
		{
			regex.append(Pattern.quote(mPattern.substring(last, m.start()))).append("(.+?)");
			mNames.add(m.group(1));
			last = m.end();
		}
		regex.append(Pattern.quote(mPattern.substring(last)));
		mRegex = Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	/** True when the pattern has no placeholders; a literal match wins over a placeholder match. */
	public boolean isLiteral()
	{
		return mNames.isEmpty();
	}

	/** The captured arguments, or null when the identifier does not match. */
	public Map<String, String> match(String aIdentifier)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (mActive && isLiteral())
		{
			if (!aIdentifier.equals(mPattern))
			{
				return null;
			}
			result.put("activeType", mPattern.substring(7));
			return result;
		}
		Matcher m = mRegex.matcher(aIdentifier);
		if (!m.matches())
		{
			return null;
		}
		for (int i = 0; i < mNames.size(); i++)
		{
			result.put(mNames.get(i), m.group(i + 1));
		}
		for (Map.Entry<String, String> a : mArguments.entrySet())
		{
			String value = a.getValue();
			for (int i = 0; i < mNames.size(); i++)
			{
				value = value.replace("{" + mNames.get(i) + "}", m.group(i + 1));
			}
			result.put(a.getKey(), value);
		}
		return result;
	}

	@Override
	public String toString()
	{
		return mPattern;
	}
}
