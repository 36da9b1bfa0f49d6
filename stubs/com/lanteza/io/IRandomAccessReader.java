// Stand-in of the surrounding media server: random access to a file.
package com.lanteza.io;

import java.io.IOException;

public interface IRandomAccessReader
{
	public void open() throws IOException;

	public long length() throws IOException;

	public int read(byte[] data, int offset, int length) throws IOException;

	public void close() throws IOException;
}
