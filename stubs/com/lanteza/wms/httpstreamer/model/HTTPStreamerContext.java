// Stand-in of the surrounding media server: HTTP streaming state of a vhost: sessions, application contexts and live encryption keys.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPStreamerContext
{
	private HTTPStreamerSessions sessions = new HTTPStreamerSessions();
	private Map<String, IHTTPStreamerApplicationContext> appContexts = new ConcurrentHashMap<String, IHTTPStreamerApplicationContext>();
	private Map<String, byte[]> encKeys = new ConcurrentHashMap<String, byte[]>();

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/*
	 * Application contexts by "application/instance".
	 */
	public Map<String, IHTTPStreamerApplicationContext> getAppContexts()
	{
		return appContexts;
	}

	/*
	 * The AES-128 key of a live stream, made on first use.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		return encKeys.computeIfAbsent(appInstance.getContextStr() + "/" + streamName, key ->
		{
			byte[] encKey = new byte[16];
			new SecureRandom().nextBytes(encKey);
			return encKey;
		});
	}
}
