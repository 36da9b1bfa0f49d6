// Stand-in of the surrounding media server: base of decoded AMF0 values.
package com.lanteza.wms.amf;

public abstract class AMFData
{
	// AMF0 type marker: 0 number, 1 boolean, 2 string, 3 object, 5 null, 8 ECMA array, 10 strict array
	public abstract int getType();

	// A number, boolean, string, null or strict array held as its Java value.
	static final class Item extends AMFData
	{
		final int type;
		final Object value;

		Item(int type, Object value)
		{
			this.type = type;
			this.value = value;
		}

		public int getType()
		{
			return type;
		}
	}
}
