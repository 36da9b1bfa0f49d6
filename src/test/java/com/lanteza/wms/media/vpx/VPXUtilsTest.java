/*
 * Checks the byte layout of the VPXUtils headers by reading them back little-endian: the 32-byte
 * file header and the 12-byte frame header.
 */
package com.lanteza.wms.media.vpx;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class VPXUtilsTest
{
	@Test
	public void fileHeaderIsTheIvfHeader()
	{
		ByteBuffer header = ByteBuffer.wrap(VPXUtils.getFileHeader(640, 360, 1, 30, 300)).order(ByteOrder.LITTLE_ENDIAN);

		assertEquals(32, header.capacity());
		assertEquals("DKIF", new String(header.array(), 0, 4));
		assertEquals(0, header.getShort(4));
		assertEquals(32, header.getShort(6));
		assertEquals("VP80", new String(header.array(), 8, 4));
		assertEquals(640, header.getShort(12));
		assertEquals(360, header.getShort(14));
		// getFileHeader(640, 360, 1, 30, 300) puts 30 at offset 16 and 1 at offset 20, so the
		// fourth argument is written before the third, and 300 goes at offset 24.
		assertEquals(30, header.getInt(16));
		assertEquals(1, header.getInt(20));
		assertEquals(300, header.getInt(24));
	}

	@Test
	public void frameHeaderSplitsThePtsLowThenHigh()
	{
		ByteBuffer header = ByteBuffer.wrap(VPXUtils.getFrameHeader(1234, 0x500000007L)).order(ByteOrder.LITTLE_ENDIAN);

		assertEquals(12, header.capacity());
		assertEquals(1234, header.getInt(0));
		// 0x500000007 splits into the low word 7 at offset 4 and the high word 5 at offset 8,
		// after the 1234 at offset 0.
		assertEquals(7, header.getInt(4));
		assertEquals(5, header.getInt(8));
	}
}
