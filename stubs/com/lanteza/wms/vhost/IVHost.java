// Stand-in of the surrounding media server: a virtual host.
package com.lanteza.wms.vhost;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;

public interface IVHost
{
	public String getName();

	public String getHomePath();

	public MediaReaders getMediaReaders();

	public HTTPStreamerContext getHTTPStreamerContext();

	public LiveStreamTranscoderList getLiveStreamTranscoderList();
}
