package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/*
 * The SMIL list of live streams and their bitrates; the streams come from live packetizers, so no
 * media file is opened, indexed or closed.
 */
public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndex
{
	public void open()
	{
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
	}

	public void close()
	{
	}
}
