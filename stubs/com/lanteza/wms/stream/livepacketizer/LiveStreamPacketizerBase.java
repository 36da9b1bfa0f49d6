// Stand-in of the surrounding media server: base of a live stream packetizer.
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer
{
	private String streamName = null;
	private IApplicationInstance appInstance = null;
	private WMSProperties properties = new WMSProperties();
	private long lastTouch = 0;

	public void init(String streamName, String uniqueKey, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;
		if (packetizerItem != null)
			properties.putAll(packetizerItem.getProperties());
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		return appInstance.getContextStr() + "/" + streamName;
	}

	public void touch(long time)
	{
		lastTouch = time;
	}

	public boolean isPacketizeAudio()
	{
		return properties.getPropertyBoolean("packetizeAudio", true);
	}

	public boolean isPacketizeVideo()
	{
		return properties.getPropertyBoolean("packetizeVideo", true);
	}

	public boolean isPacketizeData()
	{
		return properties.getPropertyBoolean("packetizeData", true);
	}
}
