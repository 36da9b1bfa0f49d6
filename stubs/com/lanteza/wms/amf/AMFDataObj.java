// Stand-in of the surrounding media server: AMF0 object, named values in order.
package com.lanteza.wms.amf;

import java.util.LinkedHashMap;
import java.util.Map;

public class AMFDataObj extends AMFData
{
	final Map<String, AMFData> members = new LinkedHashMap<>();

	public int getType()
	{
		return 3;
	}

	public int getInt(String name)
	{
		return members.get(name) instanceof Item item && item.value instanceof Double number ? number.intValue() : 0;
	}
}
