// Stand-in of the surrounding media server: what an HTTP streamer knows of one application instance.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface IHTTPStreamerApplicationContext
{
	public IApplicationInstance getAppInstance();

	public String getStreamTypeStr();
}
