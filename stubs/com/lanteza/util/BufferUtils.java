// Stand-in of the surrounding media server: big-endian byte writes and hex.
package com.lanteza.util;

import java.util.HexFormat;

public class BufferUtils
{
	public static void intToByteArray(int value, byte[] dest, int offset, int byteCount)
	{
		longToByteArray(value, dest, offset, byteCount);
	}

	public static void longToByteArray(long value, byte[] dest, int offset, int byteCount)
	{
		for (int i = 0; i < byteCount; i++)
			dest[offset + i] = (byte) (value >>> (8 * (byteCount - 1 - i)));
	}

	public static String encodeHexString(byte[] data)
	{
		return HexFormat.of().formatHex(data);
	}
}
