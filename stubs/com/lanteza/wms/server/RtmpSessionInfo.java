// Stand-in of the surrounding media server: state of one client connection.
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.HashSet;
import java.util.Set;

public class RtmpSessionInfo
{
	private RtmpRequestMessage pendingRequest = null;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private boolean closeOnIdle = false;

	public RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		httpSessions.add(httpSession);
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		return httpSessions;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}
}
