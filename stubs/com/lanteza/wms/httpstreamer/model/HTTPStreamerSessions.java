// Stand-in of the surrounding media server: the HTTP streamer sessions of a vhost by id.
package com.lanteza.wms.httpstreamer.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new ConcurrentHashMap<String, IHTTPStreamerSession>();

	public void addSession(IHTTPStreamerSession session)
	{
		sessions.put(session.getSessionId(), session);
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		return sessions.get(sessionId);
	}
}
