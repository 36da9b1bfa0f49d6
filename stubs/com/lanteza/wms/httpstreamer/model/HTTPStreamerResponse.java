// Stand-in of the surrounding media server: an HTTP response over the server's response message.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;

	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public void setHeader(String name, String value)
	{
		rtmpResponse.getHeaders().put(name, value);
	}

	public void setResponseCode(int responseCode)
	{
		rtmpResponse.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return rtmpResponse.getBody();
	}

	public int getHeaderSize()
	{
		int size = 0;
		for (String name : rtmpResponse.getHeaders().keySet())
			size += name.length() + rtmpResponse.getHeaders().get(name).length() + 4;
		return size;
	}
}
