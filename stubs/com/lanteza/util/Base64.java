// Stand-in of the surrounding media server: Base64 text of bytes.
package com.lanteza.util;

import java.util.Arrays;

public class Base64
{
	public static String encodeBytes(byte[] data, int options)
	{
		return encodeBytes(data, 0, data.length, options);
	}

	// Option 8 asks for one unbroken line; without it lines break at 76 characters.
	public static String encodeBytes(byte[] data, int offset, int length, int options)
	{
		java.util.Base64.Encoder encoder = (options & 8) != 0 ? java.util.Base64.getEncoder() : java.util.Base64.getMimeEncoder(76, new byte[] { '\n' });
		return encoder.encodeToString(Arrays.copyOfRange(data, offset, offset + length));
	}
}
