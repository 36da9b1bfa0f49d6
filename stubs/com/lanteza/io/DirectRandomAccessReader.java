// Stand-in of the surrounding media server: reads a file of the local disk.
package com.lanteza.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader
{
	private String path = null;
	private RandomAccessFile file = null;

	public DirectRandomAccessReader(String path)
	{
		this.path = path;
	}

	public void open() throws IOException
	{
		file = new RandomAccessFile(path, "r");
	}

	public long length() throws IOException
	{
		return file.length();
	}

	public int read(byte[] data, int offset, int length) throws IOException
	{
		return file.read(data, offset, length);
	}

	public void close() throws IOException
	{
		if (file != null)
			file.close();
		file = null;
	}
}
