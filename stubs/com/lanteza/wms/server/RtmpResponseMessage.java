// Stand-in of the surrounding media server: the HTTP response an adapter writes into.
package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class RtmpResponseMessage
{
	private int responseCode = 200;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public ByteArrayOutputStream getBody()
	{
		return body;
	}
}
