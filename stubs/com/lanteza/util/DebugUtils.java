// Stand-in of the surrounding media server: hex dump of a byte range.
package com.lanteza.util;

import java.util.HexFormat;

public class DebugUtils
{
	public static String formatBytes(byte[] data, int offset, int length)
	{
		return HexFormat.ofDelimiter(" ").formatHex(data, offset, Math.min(data.length, offset + length));
	}
}
