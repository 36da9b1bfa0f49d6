package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.application.IApplicationInstance;

public class LiveStreamPacketizerSanJoseUtils
{
	/*
	 * Fragment number of a fragment file name: "Seg1-Frag12" gives 12, a name that does not parse gives -1.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int pos = filename.lastIndexOf("Frag");
		if (pos < 0)
			return -1;
		try
		{
			return Integer.parseInt(filename.substring(pos + 4));
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/*
	 * The encryption info the application instance holds for the stream in its properties, under
	 * "sanjoseEncInfo:" and the stream name; null where it holds none.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		Object encInfo = appInstance.getProperties().get("sanjoseEncInfo:" + streamName);
		return encInfo instanceof SanJoseEncInfo ? (SanJoseEncInfo)encInfo : null;
	}
}
