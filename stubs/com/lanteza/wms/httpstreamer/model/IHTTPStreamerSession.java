// Stand-in of the surrounding media server: one HTTP streaming session.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IOPerformanceCounter;

import java.util.List;

public interface IHTTPStreamerSession
{
	public String getSessionId();

	public void touch(long time);

	public boolean isActive();

	public boolean isValidated();

	public boolean isAcceptSession();

	public int getSessionType();

	public void setSessionType(int sessionType);

	public IMediaStream getStream();

	public String getStreamName();

	public void setStreamName(String streamName);

	public void setStreamExt(String streamExt);

	public void setUri(String uri);

	public void setQueryStr(String queryStr);

	public String getUserQueryStr();

	public void setReferrer(String referrer);

	public void setUserAgent(String userAgent);

	public void setCookieStr(String cookieStr);

	public void setIpAddress(String ipAddress);

	public void setServerIp(String serverIp);

	public void setServerPort(int serverPort);

	public void addStreamDomainStr(String streamDomainStr);

	public void addStreamDomainStrs(List<String> streamDomainStrs);

	public boolean isValidStreamDomainStr(String streamDomainStr);

	public void setLiveStreamingPacketizer(String liveStreamPacketizer);

	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamTypeStr);

	public boolean checkAndSetPlayLogged();

	public void putFileInfo(String name, HTTPStreamerFileInfo fileInfo);

	public IOPerformanceCounter getIOPerformanceCounter();
}
