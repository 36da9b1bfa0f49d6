// Stand-in of the surrounding media server: its hidden module strings. The stand-in holds none and decodes nothing.
package com.lanteza.wms.module;

public class ModuleConnect
{
	public static String getN(int index)
	{
		return null;
	}
}
