// Stand-in of the surrounding media server: its licence string helpers. The stand-in decodes nothing.
package com.lanteza.wms.request;

public class RTMPRequestAdapter
{
	public static String fS(byte[] sig, String s)
	{
		return null;
	}

	public static String fN(String n)
	{
		return null;
	}
}
