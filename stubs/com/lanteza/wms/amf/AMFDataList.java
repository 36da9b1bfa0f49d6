// Stand-in of the surrounding media server: AMF0 values decoded one after the other.
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AMFDataList
{
	private final List<AMFData> items = new ArrayList<>();

	// Truncated data ends in a BufferUnderflowException, an unknown marker in an IllegalArgumentException.
	public AMFDataList(byte[] data, int offset, int length)
	{
		ByteBuffer in = ByteBuffer.wrap(data, offset, length);
		while (in.hasRemaining())
			items.add(read(in));
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public int getType(int index)
	{
		return items.get(index).getType();
	}

	public String getString(int index)
	{
		return items.get(index) instanceof AMFData.Item item && item.value instanceof String s ? s : null;
	}

	public void remove(int index)
	{
		items.remove(index);
	}

	public int size()
	{
		return items.size();
	}

	private static AMFData read(ByteBuffer in)
	{
		int marker = in.get() & 0xff;
		switch (marker)
		{
			case 0:
				return new AMFData.Item(0, in.getDouble());
			case 1:
				return new AMFData.Item(1, in.get() != 0);
			case 2:
				return new AMFData.Item(2, readString(in));
			case 3:
				return readMembers(in, new AMFDataObj());
			case 5:
			case 6:
				return new AMFData.Item(5, null);
			case 8:
				in.getInt(); // count hint; the pairs end with the object end marker
				return readMembers(in, new AMFDataMixedArray());
			case 10:
				List<AMFData> values = new ArrayList<>();
				for (long count = in.getInt() & 0xffffffffL; count > 0; count--)
					values.add(read(in));
				return new AMFData.Item(10, values);
			default:
				throw new IllegalArgumentException("Unsupported AMF0 type marker: " + marker);
		}
	}

	private static AMFDataObj readMembers(ByteBuffer in, AMFDataObj obj)
	{
		while (true)
		{
			String name = readString(in);
			if (name.isEmpty() && in.get(in.position()) == 9)
			{
				in.get();
				return obj;
			}
			obj.members.put(name, read(in));
		}
	}

	private static String readString(ByteBuffer in)
	{
		byte[] bytes = new byte[in.getShort() & 0xffff];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
