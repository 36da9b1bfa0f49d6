// Stand-in of the surrounding media server: ${name} expansion.
package com.lanteza.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils
{
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

	public static String expandEnvironmentVariables(String str, Map<String, String> values)
	{
		return VARIABLE.matcher(str).replaceAll(match ->
		{
			String value = values.get(match.group(1));
			return Matcher.quoteReplacement(value != null ? value : match.group());
		});
	}
}
