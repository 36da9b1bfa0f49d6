// Stand-in of the surrounding media server: base of an HTTP streaming adapter: application contexts, sessions and stream names.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public abstract class HTTPStreamerAdapterBase
{
	protected IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	private String adapterName = "sanjosestreaming";

	public void init()
	{
		liveStreamPacketizer = properties.getPropertyStr("liveStreamPacketizer", "sanjosestreamingpacketizer");
		liveStreamRepeater = properties.getPropertyStr("liveStreamRepeater", "sanjosestreamingrepeater");
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getAdapterName()
	{
		return adapterName;
	}

	public boolean canHandle(String uri)
	{
		return uri.endsWith(".f4m") || uri.endsWith(".abst") || uri.endsWith("crossdomain.xml");
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, false);
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName, boolean create)
	{
		return vhost.getHTTPStreamerContext().getAppContexts().get(appName + "/" + appInstanceName);
	}

	public void setThreadContext(IApplicationInstance appInstance)
	{
		// the stand-in keeps no per-thread context
	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getContextStr() + "/" + streamName;
	}

	public boolean isLive(IApplicationInstance appInstance)
	{
		return appInstance.getProperties().getPropertyStr("streamType", "default").startsWith("live");
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.getProperties().getPropertyStr("streamType", "default").startsWith("liverepeater");
	}

	public boolean isDvr(IApplicationInstance appInstance, String dvrId)
	{
		return dvrId != null && appInstance.getStreams().getDvrStore(dvrId, false) != null;
	}

	public String determineDvrId(Map<String, String> queryParams)
	{
		return queryParams.get("DVR");
	}

	public long parseLongQueryParam(Map<String, String> queryParams, String name)
	{
		try
		{
			return Long.parseLong(queryParams.get(name));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isRepeater, String streamName)
	{
		HTTPStreamerStreamNameParts parts = new HTTPStreamerStreamNameParts();
		String[] nameExt = ModuleUtils.decodeStreamExtension(streamName, "mp4");
		parts.resolvedName = nameExt[0];
		parts.streamExt = nameExt[1];
		parts.repeaterName = nameExt[0];
		return parts;
	}

	protected void createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String sessionId)
	{
		HTTPStreamerSessionBase session = (HTTPStreamerSessionBase)httpSession;
		session.appInstance = appInstance;
		if (sessionId != null)
			session.sessionId = sessionId;
		appInstance.getVHost().getHTTPStreamerContext().getSessions().addSession(httpSession);
	}

	public void markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String queryStr, String clientId, IHTTPStreamerSession httpSession, String remoteAddr)
	{
		((HTTPStreamerSessionBase)httpSession).validated = true;
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).info("HTTP session create[" + appInstance.getContextStr() + "]: " + httpSession.getSessionId());
	}

	public void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		// the stand-in has no origin server to repeat from
		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).warn("startLiveStreamRepeat[" + streamName + "]: no origin server");
	}

	public String getHTTPDate()
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
	}
}
