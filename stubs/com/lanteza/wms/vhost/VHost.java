// Stand-in of the surrounding media server: a virtual host with its home folder, media readers, HTTP streamer context and transcoder definitions.
package com.lanteza.wms.vhost;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;

public class VHost implements IVHost
{
	private String name = null;
	private String homePath = null;
	private MediaReaders mediaReaders = new MediaReaders();
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();

	public VHost(String name, String homePath)
	{
		this.name = name;
		this.homePath = homePath;
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public MediaReaders getMediaReaders()
	{
		return mediaReaders;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
}
