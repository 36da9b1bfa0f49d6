package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	protected IApplicationInstance appInstance = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected IMediaStream stream = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected long maxFileSize = 64 * 1024;

	public HTTPStreamerSanJoseIndexBase()
	{
	}

	/*
	 * mediaType is the stream name of the request URL, streamName the resolved name; the session may be null.
	 */
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpStreamerSession, String mediaType, String streamExt, String streamName)
	{
		this.appInstance = httpStreamerAppContext.getAppInstance();
		this.httpStreamerSession = httpStreamerSession;
		this.streamExt = streamExt;
		this.streamName = streamName;
	}

	public void init()
	{
		// all set up by the five-argument init
	}

	/*
	 * The name a live packetizer is looked up by: play alias resolved, stream extension prefix and
	 * query string removed, as HTTPStreamerSanJoseIndexItem.open does; null where nothing resolves.
	 */
	protected String adjustStreamName(String name)
	{
		if (name == null)
			return null;
		name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, httpStreamerSession);
		if (name == null)
			return null;
		String mediaName = ModuleUtils.decodeStreamExtension(name, "mp4")[0];
		int queryPos = mediaName.indexOf("?");
		if (queryPos >= 0 && mediaName.indexOf("://") < 0)
			mediaName = mediaName.substring(0, queryPos);
		return mediaName;
	}

	protected String xmlCleanStr(String str)
	{
		return LiveStreamPacketizerSanJose.xmlCleanStr(str);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
