// Stand-in of the surrounding media server: URL decoding of request paths.
package com.lanteza.wms.httpstreamer.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class HTTPStreamerUtils
{
	public static String urlDecode(String str)
	{
		try
		{
			return URLDecoder.decode(str, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return str;
		}
	}
}
