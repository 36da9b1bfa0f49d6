// Stand-in of the surrounding media server: splits a stream name into media name and stream extension.
package com.lanteza.wms.util;

public class ModuleUtils
{
	/*
	 * "mp4:sample.mp4" gives {"sample.mp4", "mp4"}, "clip.flv" gives {"clip.flv", "flv"} and a name
	 * with neither gives the default extension.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		int colon = streamName.indexOf(":");
		if (colon > 0 && streamName.indexOf("://") != colon)
			return new String[] {streamName.substring(colon + 1), streamName.substring(0, colon).toLowerCase()};
		String fileName = streamName.substring(streamName.lastIndexOf("/") + 1);
		int period = fileName.lastIndexOf(".");
		if (period > 0)
			return new String[] {streamName, fileName.substring(period + 1).toLowerCase()};
		return new String[] {streamName, defaultExt};
	}
}
