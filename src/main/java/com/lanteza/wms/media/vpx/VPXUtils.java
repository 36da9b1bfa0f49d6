/*
 * Builds little-endian byte headers: a 32-byte file header and a 12-byte per-frame header, both
 * filled through the two helpers that store the low 2 or 4 bytes of a value at an offset.
 */
package com.lanteza.wms.media.vpx;

public class VPXUtils
{
	public static final int DEFAULT_FOURCC = 0x30385056;
	
	public static final int DEFAULT_TIMEBASE_NUM = 1;
	public static final int DEFAULT_TIMEBASE_DEN = 30;
	
	/**
	 * Keeps only the low 16 bits, low byte first, so 0x12345 is stored as 0x45, 0x23.
	 */
	static void mem_put_le16(byte[] mem, int offset, final long val)
	{ 
	  mem[offset+0] = (byte) (val >> 0 & 0xff);
	  mem[offset+1] = (byte) (val >> 8 & 0xff);
	}

	static void mem_put_le32(byte[] mem, int offset, final long val)
	{
	  mem[offset+0] = (byte) (val >> 0 & 0xff);
	  mem[offset+1] = (byte) (val >> 8 & 0xff);
	  mem[offset+2] = (byte) (val >> 16 & 0xff);
	  mem[offset+3] = (byte) (val >> 24 & 0xff);
	}
	
	public static byte[] getFileHeader(int width,int height,int timebase_num,int timebase_den,int frameCount)
	{
		byte[] fileHeader = new byte[32];
		int pos = 0;
		
		fileHeader[pos++] = 'D';
		fileHeader[pos++] = 'K';
		fileHeader[pos++] = 'I';
		fileHeader[pos++] = 'F';
		mem_put_le16(fileHeader, pos, 0); pos += 2;
		// The header length 32 is recorded at offset 6.
		mem_put_le16(fileHeader, pos, 32); pos += 2;
		mem_put_le32(fileHeader, pos, VPXUtils.DEFAULT_FOURCC); pos += 4;
		// Width and height above 65535 are truncated to their low 16 bits.
		mem_put_le16(fileHeader, pos, width); pos += 2;
		mem_put_le16(fileHeader, pos, height); pos += 2;
		// Denominator lands at offset 16 and numerator at 20, the reverse of the parameter order.
		mem_put_le32(fileHeader, pos, timebase_den); pos += 4;
		mem_put_le32(fileHeader, pos, timebase_num); pos += 4;
		mem_put_le32(fileHeader, pos, frameCount); pos += 4;
		mem_put_le32(fileHeader, pos, 0); pos += 4;
		
		return fileHeader;
	}
	
	public static byte[] getFrameHeader(int frameSize,long pts)
	{
		byte []header = new byte[12];		
		int pos = 0;
		
		mem_put_le32(header, pos, frameSize); pos += 4;
		// The 64-bit pts is split low word first, so pts 0x100000002 writes 2 then 1.
		mem_put_le32(header, pos, pts & 0xffffffffL); pos += 4;
		mem_put_le32(header, pos, pts >> 32); pos += 4;
		
		return header;
	}
}
