// Stand-in of the surrounding media server: base of an HTTP streaming session: id, validation, timeout, stream position and request details.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IOPerformanceCounter;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	protected Object lock = new Object();
	protected IMediaStream stream = new MediaStreamDisconnected();
	protected ConnectionHolder connectionHolder = new ConnectionHolder();

	IApplicationInstance appInstance = null;
	String sessionId = UUID.randomUUID().toString().replace("-", "");
	boolean validated = false;
	private int sessionProtocol = 0;
	private int sessionTimeout = 0;
	private int sessionType = 0;
	private long lastTouch = System.currentTimeMillis();
	private boolean active = true;
	private boolean playLogged = false;
	private long streamPosition = 0;
	private String streamName = null;
	private String streamExt = null;
	private String uri = null;
	private String queryStr = null;
	private String referrer = null;
	private String userAgent = null;
	private String cookieStr = null;
	private String ipAddress = null;
	private String serverIp = null;
	private int serverPort = 0;
	private String liveStreamPacketizer = null;
	private Set<String> streamDomainStrs = new HashSet<String>();
	private Set<String> lockedRepeaterStreams = new HashSet<String>();
	private Map<String, HTTPStreamerFileInfo> fileInfos = new HashMap<String, HTTPStreamerFileInfo>();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	public void shutdown()
	{
		active = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void touch(long time)
	{
		if (sessionTimeout > 0 && time - lastTouch > sessionTimeout)
			active = false;
		lastTouch = time;
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isValidated()
	{
		return validated;
	}

	public boolean isAcceptSession()
	{
		return active;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getUserQueryStr()
	{
		return queryStr;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		streamDomainStrs.add(streamDomainStr);
	}

	public void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		this.streamDomainStrs.addAll(streamDomainStrs);
	}

	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		return streamDomainStrs.contains(streamDomainStr);
	}

	public void setLiveStreamingPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamTypeStr)
	{
		lockedRepeaterStreams.addAll(streamNames);
	}

	public boolean checkAndSetPlayLogged()
	{
		boolean wasLogged = playLogged;
		playLogged = true;
		return wasLogged;
	}

	public void putFileInfo(String name, HTTPStreamerFileInfo fileInfo)
	{
		fileInfos.put(name, fileInfo);
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue("c-ip", ipAddress == null ? "-" : ipAddress);
	}

	public void clearLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue("c-ip", "-");
	}
}
