// Stand-in of the surrounding media server: one RTMP message body (audio, video or data).
package com.lanteza.wms.amf;

import java.util.Arrays;

public class AMFPacket
{
	private final int type;
	private byte[] data = new byte[0];
	private long absTimecode;

	// streamId and size are not needed here; the data grows as it is added.
	public AMFPacket(int type, int streamId, int size)
	{
		this.type = type;
	}

	public void addData(byte[] src, int offset, int len)
	{
		int start = data.length;
		data = Arrays.copyOf(data, start + len);
		System.arraycopy(src, offset, data, start, len);
	}

	public byte[] getData()
	{
		return data;
	}

	public int getSize()
	{
		return data.length;
	}

	public int getType()
	{
		return type;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public byte getFirstByte()
	{
		return data.length > 0 ? data[0] : 0;
	}
}
