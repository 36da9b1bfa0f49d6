// Stand-in of the surrounding media server: an output stream that can take a byte range without copying.
package com.lanteza.util;

import java.io.IOException;

public interface IFasterByteArrayWriteReference
{
	void write(byte[] buffer, int offset, int length, boolean flag) throws IOException;
}
