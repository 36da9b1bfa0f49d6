// Stand-in of the surrounding media server: a stream, with the codecs its publisher sends.
package com.lanteza.wms.stream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;

public class MediaStream implements IMediaStream
{
	private MediaStreamMap streams = null;
	private String name = null;
	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		this.streams = streams;
	}

	public void setName(String name, Object oldName, String streamExt, Object queryStr, double start, int duration, int reset)
	{
		this.name = name;
	}

	/*
	 * Notes the codec of a published audio or video packet, as the server does before handing it on.
	 */
	public void notePublishCodecs(AMFPacket packet)
	{
		if (packet.getType() == 9 && publishVideoCodecId == -1)
			publishVideoCodecId = FLVUtils.getVideoCodec(packet);
		else if (packet.getType() == 8 && publishAudioCodecId == -1)
			publishAudioCodecId = FLVUtils.getAudioCodec(packet);
	}

	public String getName()
	{
		return name;
	}

	public String getContextStr()
	{
		return streams.getAppInstance().getContextStr() + "/" + name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		// no module of the stand-in provides metadata
		return null;
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}
}
