// Stand-in of the surrounding media server: the configuration entry of a live packetizer.
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamPacketizerItem
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
