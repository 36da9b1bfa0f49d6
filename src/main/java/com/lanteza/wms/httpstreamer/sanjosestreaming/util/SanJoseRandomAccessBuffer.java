package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;

/*
 * Growable in-memory big-endian writer for building boxes.
 */
public class SanJoseRandomAccessBuffer extends ByteArrayOutputStream
{
	public SanJoseRandomAccessBuffer(int size)
	{
		super(size);
	}

	public long getFilePointer()
	{
		return count;
	}

	/*
	 * Writes the size of the box that starts at pos, up to the current end, into its first 4 bytes.
	 */
	public void writeAtomSize(long pos)
	{
		BufferUtils.longToByteArray(count - pos, buf, (int)pos, 4);
	}

	public byte[] toArray()
	{
		return toByteArray();
	}
}
