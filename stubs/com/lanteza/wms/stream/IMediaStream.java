// Stand-in of the surrounding media server: a stream of an application instance.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaStream
{
	public void init(MediaStreamMap streams, int src, WMSProperties properties);

	public void setName(String name, Object oldName, String streamExt, Object queryStr, double start, int duration, int reset);

	public String getName();

	public String getContextStr();

	public MediaStreamMap getStreams();

	public int getPublishVideoCodecId();

	public int getPublishAudioCodecId();

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public IOPerformanceCounter getMediaIOPerformance();
}
