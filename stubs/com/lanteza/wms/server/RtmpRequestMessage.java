// Stand-in of the surrounding media server: one HTTP request as the server hands it to an adapter.
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class RtmpRequestMessage
{
	private int type = 0;
	private String path = null;
	private IVHost vhost = null;
	private long createTime = System.currentTimeMillis();
	private Map<String, String> headers = new HashMap<String, String>();

	public RtmpRequestMessage(int type, String path, IVHost vhost)
	{
		this.type = type;
		this.path = path;
		this.vhost = vhost;
	}

	public int getType()
	{
		return type;
	}

	public String getPath()
	{
		return path;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}
}
