// Stand-in of the surrounding media server: the packets of one DVR entry, with their codec info.
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class DvrChunk
{
	List<AMFPacket> packets = new ArrayList<AMFPacket>();
	Object mediaInfoVideo = null;
	Object mediaInfoAudio = null;
	long stopTimecode = 0;

	public Object getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public Object getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}
}
