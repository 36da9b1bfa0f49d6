// Stand-in of the surrounding media server: maps a stream name to the name its media caster pulls.
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public class MediaStreamMediaCasterUtils
{
	/*
	 * The stand-in defines no media caster name maps, so the stream name is the caster name.
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, Object mediaCaster, String streamName)
	{
		return streamName;
	}
}
