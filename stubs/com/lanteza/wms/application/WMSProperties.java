// Stand-in of the surrounding media server: named settings with typed reads.
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	public boolean getPropertyBoolean(String name, boolean def)
	{
		Object value = get(name);
		if (value instanceof Boolean b)
			return b;
		if (value instanceof String s && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false")))
			return Boolean.parseBoolean(s.trim());
		return def;
	}

	public int getPropertyInt(String name, int def)
	{
		Object value = get(name);
		if (value instanceof Number n)
			return n.intValue();
		if (value instanceof String s)
		{
			try
			{
				return Integer.parseInt(s.trim());
			}
			catch (NumberFormatException e)
			{
				return def;
			}
		}
		return def;
	}

	public String getPropertyStr(String name, String def)
	{
		Object value = get(name);
		return value == null ? def : value.toString();
	}

	public void setProperty(String name, Object value)
	{
		put(name, value);
	}
}
