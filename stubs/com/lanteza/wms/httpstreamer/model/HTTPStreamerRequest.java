// Stand-in of the surrounding media server: an HTTP request over the server's request message.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	public String getHeader(String name)
	{
		return rtmpRequest.getHeaders().get(name.toLowerCase());
	}

	public String getRemoteAddr()
	{
		return getHeader("remote-addr");
	}

	public int getServerPort()
	{
		return 80;
	}
}
