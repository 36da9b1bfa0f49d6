// Stand-in of the surrounding media server: the live stream transcoder definitions of a vhost by name.
package com.lanteza.wms.vhost;

import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

import java.util.LinkedHashMap;
import java.util.Map;

public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new LinkedHashMap<String, LiveStreamTranscoderItem>();

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}
}
