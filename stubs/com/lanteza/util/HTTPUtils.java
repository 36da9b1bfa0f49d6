// Stand-in of the surrounding media server: query string split and join.
package com.lanteza.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class HTTPUtils
{
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (queryStr == null || queryStr.isEmpty())
			return params;
		for (String pair : queryStr.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), value);
		}
		return params;
	}

	public static String assembleQueryStr(Map<String, String> params)
	{
		StringJoiner joiner = new StringJoiner("&");
		for (Map.Entry<String, String> param : params.entrySet())
		{
			String name = URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8);
			joiner.add(param.getValue() == null ? name : name + "=" + URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
		}
		return joiner.toString();
	}
}
