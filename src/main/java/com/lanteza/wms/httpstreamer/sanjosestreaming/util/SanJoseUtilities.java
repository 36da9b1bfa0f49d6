package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	/*
	 * Bytes of the string plus its NUL terminator.
	 */
	public static int getABSTStringLength(String str)
	{
		return str.getBytes().length + 1;
	}

	/*
	 * One whole FLV tag: 11-byte tag header, the packet data and the 4-byte previous tag size.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;

		int dataSize = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] block = new byte[11 + dataSize + 4];
		BufferUtils.intToByteArray(holder.getType(), block, 0, 1);
		BufferUtils.intToByteArray(dataSize, block, 1, 3);
		BufferUtils.longToByteArray(timecode, block, 4, 3);
		BufferUtils.longToByteArray(timecode >> 24, block, 7, 1);
		// stream id 0 in bytes 8 to 10
		System.arraycopy(packet.getData(), 0, block, 11, dataSize);
		BufferUtils.intToByteArray(11 + dataSize, block, 11 + dataSize, 4);
		return block;
	}
}
