/*
 * Serves HTTP fragment streaming for a virtual host. Paths ending in .f4m or .abst get a manifest
 * or bootstrap, paths containing ".abst/" get a media fragment, and crossdomain.xml gets a cached
 * policy file. service() is the entry point and routes through serviceMsg to onPlaylist,
 * onMediaFile or onCrossdomain. Each of these resolves the application, the HTTP session and a
 * data source: a live packetizer, a smil rendition index, a VOD index or a DVR store. When data is
 * not ready yet, the raw request is parked as the connection's pending request, and later type-3
 * calls to service() replay it until it succeeds or outlives requestTimeout. The same type-3 calls
 * close idle or stalled TCP connections and keep the connection's HTTP sessions alive.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * One adapter instance handles every request for its configuration, so the crossdomain cache
 * fields and the DVR player adapter are shared across all connections and requests.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Used as the logger key for most messages in this class.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> CLASS = HTTPStreamerAdapterSanJoseStreamer.class;
    /**
     * Turned on by init when the root logger has debug enabled; it gates the per-request info
     * logging below.
     */
    protected boolean debugLog = false;
	/**
	 * Milliseconds. onCrossdomain rereads the policy file only when the cached copy is older than
	 * this, measured from lastCrossdomainRead.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;
	private static final String CLASSNAME = "HTTPStreamerAdapterSanJoseStreamer";

	// properties
    protected int requestTimeout = 8000;
    /**
     * Milliseconds of idle time after which service() closes a connection whose last request sent
     * "Connection: close".
     */
    protected int tcpTimeToLive = 500;
    /**
     * Milliseconds of idle time after which service() closes a keep-alive connection. It is also
     * how long a nonzero queued-write count may stay unchanged before the connection counts as
     * stalled.
     */
    protected int tcpKeepAliveTimeout = 5000;

    /**
     * These MIME defaults are replaced in init by adapter properties of the same purpose, when
     * those properties are set.
     */
    protected String playlistMimeType = "application/vnd.apple.mpegurl";
    protected String videoMimeType = "video/MP2T";
    protected String audioAACMimeType = "audio/x-aac";
    protected String audioMP3MimeType = "audio/mpeg";
    protected String keyMimeType = "binary/octet-stream";
    
	/**
	 * Holds ${...} placeholders until getCrossdomainFile expands them once against the virtual
	 * host's name and home path.
	 */
	protected String crossdomainPath = "${com.lanteza.wms.context.VHostConfigHome}/conf/crossdomain.xml";

	/**
	 * Once true, crossdomainPath already holds the expanded path and is not expanded again.
	 */
	protected boolean crossdomainResolved = false;	
	/**
	 * Value of -1 means the file has never been read successfully. crossdomainStr stays null until
	 * then.
	 */
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;

	/**
	 * Builds DVR playlists and turns DVR store chunks into fragments. The single instance serves
	 * every request of this adapter.
	 */
	private IDvrPlayerAdapter dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

	/**
	 * Refuses to build the adapter unless a check on shared stream data passes. A string derived
	 * from the "s" and "k" entries of MediaStreamBase.sinfo must contain a marker string from
	 * RTMPRequestAdapter.fN. A missing entry, a wrong type or a missing marker each end in a
	 * LicensingException, so construction fails.
	 */
	public HTTPStreamerAdapterSanJoseStreamer() throws LicensingException
	{
		try
		{
			Map sinfo = MediaStreamBase.sinfo;
			String s = (String) sinfo.get("s");
			BigInteger k = (BigInteger) sinfo.get("k");
			byte[] sigBytes = k.toByteArray();
			String sigString = RTMPRequestAdapter.fS(sigBytes, s);
			String h9Str = RTMPRequestAdapter.fN(ModuleConnect.getN(116));
			int pos = sigString.indexOf(h9Str);
			if (pos < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// The LicensingException thrown inside the try is caught here too, so every failure
			// path throws a new exception with the same message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void init()
	{
		super.init();

		// Each read falls back to the field's current value, so a missing key keeps the default
		// declared above.
		crossdomainPath = properties.getPropertyStr("crossdomainPath", crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr("playlistMimeType", playlistMimeType);
		videoMimeType = getProperties().getPropertyStr("videoMimeType", videoMimeType);
		// The audio MIME types are read from keys named videoAACMimeType and videoMP3MimeType.
		audioAACMimeType = getProperties().getPropertyStr("videoAACMimeType", audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr("videoMP3MimeType", audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr("keyMimeType", keyMimeType);

		requestTimeout = getProperties().getPropertyInt("requestTimeout", requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt("tcpTimeToLive", tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt("tcpKeepAliveTimeout", tcpKeepAliveTimeout);

        // Checked only here, so changing the log level later has no effect on debugLog until init
        // runs again.
        if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
            debugLog = true;
	}

	/**
	 * Drops the query string before matching. Any path the base matcher rejects is still accepted
	 * if it contains ".abst/", the marker of a fragment request. Example:
	 * "/live/s.abst/Seg1-Frag5?x=1" becomes "/live/s.abst/Seg1-Frag5", which contains ".abst/", so
	 * the result is true.
	 */
	public boolean canHandle(String uri)
	{
		int pos = uri.indexOf("?");
		if (pos >= 0)
			uri = uri.substring(0, pos);
		
		boolean canHandle = super.canHandle(uri);
		if (!canHandle)
		{
			pos = uri.indexOf(".abst/");
			canHandle = pos >= 0;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info("HTTPStreamerAdapterSanJoseStreaming.canHandle[" + uri + "]: " + canHandle);
		
		return canHandle;
	}

	/**
	 * Type-3 calls do housekeeping: they replay a parked request or manage connection idleness.
	 * Every other type is handled at once by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long currentTime = System.currentTimeMillis();	
		if (rtmpRequest.getType() == 3)
		{
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
			// The pending request is removed before the replay, so serviceMsg can park it again if
			// the stream is still not ready.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(currentTime, session, pendingRequest, rtmpResponse);

				// When the replay parked the request again, its age is counted from its original
				// creation time. Example: created at 1000 ms, now 9500 ms, age 8500 > 8000, so the
				// request is dropped and the response is set to 404.
				if (sessionInfo.isPendingRequest())
				{
					long stalePendingRequestTime = currentTime - pendingRequest.getCreateTime();
					if (stalePendingRequestTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(null).warn("HTTPStreamerAdapterSanJoseStreaming.service: Request timeout: " + requestTimeout);
						// Clearing the pending slot stops any further replays of the timed-out
						// request.
						pendingRequest = sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// Idle time is measured from the connection's last I/O, not from the last HTTP
				// request.
				long idleTime = currentTime - session.getLastIoTime();

				boolean sessionClosed = false;
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				// Nothing is queued, so the stalled-write tracker is reset to -1. The connection
				// closes after tcpTimeToLive (500 ms by default) if the client asked for
				// Connection: close, and otherwise after tcpKeepAliveTimeout (5000 ms).
				if (bytesToWriteBytes <= 0L)
				{
					sessionInfo.setLastBytesToWriteBytes(-1L);

					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							sessionClosed = true;
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							sessionClosed = true;
							session.close();
						}
					}
				}
				else
				{
					// Bytes are still queued. The count and a timestamp are recorded whenever the
					// count changes, and the connection closes only if the same count persists
					// beyond tcpKeepAliveTimeout. Example: 4096 bytes queued at t=0 and still 4096
					// at t=5001 ms, so the connection is closed.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes == -1L || lastBytesToWriteBytes != bytesToWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(currentTime);
					}
					else
					{
						long bytesToWriteTimeDelta = (currentTime - lastBytesToWriteTimecode);
						if (bytesToWriteTimeDelta > tcpKeepAliveTimeout)
						{
							sessionClosed = true;
							session.close();
						}
					}
				}

				// Touching each HTTP session linked to this connection keeps it from expiring
				// while the TCP connection stays open.
				if (!sessionClosed)
				{
					Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(currentTime);
				}
			}
		}
		else
		{
            serviceMsg(currentTime, session, rtmpRequest, rtmpResponse);
		}	
	}

	/**
	 * Normalises the path, records the Connection header, and dispatches by suffix. A path that
	 * matches no branch is left with the response untouched. Exceptions are logged and not
	 * rethrown, so service() and its caller always return normally.
	 */
	public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

			String uri = rtmpRequest.getPath();
			
			// strip the trailing slash from bootstrap uri's
            if (uri.endsWith(".abst/"))
            	uri = uri.substring(0, uri.length() - 1);
          
            if (debugLog)
            	WMSLoggerFactory.getLogger(null).info("HTTPStreamerAdapterSanJoseStreaming.service: " + uri);

			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
			IVHost vhost = rtmpRequest.getVHost();

			// Stored on every request, so a later keep-alive request on the same connection clears
			// a previous close. service() uses this flag to choose between tcpTimeToLive and
			// tcpKeepAliveTimeout.
			String connectionStr = request.getHeader("connection");
			boolean closeOnIdle = false;
			if (connectionStr != null && connectionStr.equalsIgnoreCase("close"))
				closeOnIdle = true;
			sessionInfo.setCloseOnIdle(closeOnIdle);

			// strip URL parameters
			int urlParamDelim = uri.indexOf("?");
			if (urlParamDelim >= 0)
				uri = uri.substring(0, urlParamDelim);
			
			// The ".abst" suffix is tested before the ".abst/" substring, and the trailing slash
			// was stripped above. Example: "/app/s.abst/" becomes "/app/s.abst", which goes to
			// onPlaylist as a bootstrap with isF4M false, while "/app/s.abst/Seg1-Frag3" goes to
			// onMediaFile.
			if (uri.endsWith(".f4m") || uri.endsWith(".abst"))
				onPlaylist(currentTime, session, vhost, request, response, uri.endsWith(".f4m"));
			else if (uri.indexOf(".abst/") >= 0)
				onMediaFile(currentTime, session, vhost, request, response);
			else if (uri.endsWith("crossdomain.xml"))
		       onCrossdomain(currentTime, session, vhost, request, response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterSanJoseStreaming.service: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a session from request headers, then hands it to the base createSession with the
	 * given id, which may be null. The Host header is split at the first ':'. Example:
	 * "hostA:1935" gives ip "hostA" and port 1935. An unparsable port keeps the request's server
	 * port, but the host is still truncated. The "context" header is URL-decoded and split at its
	 * first '?' only when that index is above 0.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest request, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionSanJose();

		httpStreamerSession.setReferrer(request.getHeader("referrer"));

		String hostStr = request.getHeader("host");
		int serverPort = request.getServerPort();
		if (hostStr != null)
		{
			int c = hostStr.indexOf(":");
			if (c >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(hostStr.substring(c + 1));
				}
				catch (Exception e)
				{
				}
				hostStr = hostStr.substring(0, c);
			}
		}
		httpStreamerSession.setServerIp(hostStr);
		httpStreamerSession.setServerPort(serverPort);

		String uri = request.getHeader("context");
		String queryStr = null;
		if (uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);

			int qPos = uri.indexOf("?");
			if (qPos > 0)
			{
				queryStr = uri.substring(qPos + 1);
				uri = uri.substring(0, qPos);
			}
		}
		httpStreamerSession.setUri(uri);
		httpStreamerSession.setQueryStr(queryStr);
		
    	httpStreamerSession.setUserAgent(request.getHeader("user-agent"));
		httpStreamerSession.setCookieStr(request.getHeader("cookie"));
		httpStreamerSession.setIpAddress(request.getRemoteAddr());
		httpStreamerSession.addStreamDomainStr(streamDomainStr);
		
		createSession(httpStreamerSession, appInstance, sessionId);

		return httpStreamerSession;
	}

	/**
	 * If vhost is null, the unexpanded path is returned and expansion is tried again on the next
	 * call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && vhost != null)
		{
			Map<String, String> contextStrMap = new HashMap<String, String>();
			contextStrMap.put("com.lanteza.wms.context.VHost", vhost.getName());
			contextStrMap.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, contextStrMap);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}

    public void onCrossdomain(long currentTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
    {
		try
    	{
	    	// Rereads when nothing is cached or the cache is older than 5000 ms. If the file does
	    	// not exist, the timestamp is not updated, so the existence check repeats on every
	    	// request and any earlier cached text keeps being served.
	    	if (crossdomainStr == null || ((currentTime - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY))
	    	{
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader br = null;
					try
					{
						// Every line, the last one included, is written back with a trailing "\n".
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(crossdomainFile));
						String str=null;
						while((str = br.readLine()) != null)
							sb.append(str + "\n");
						crossdomainStr = sb.toString();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterSanJoseStreamer.onCrossdomain: " + e.toString());
					}
					finally
					{
						if (br != null)
						{
							try
							{
								br.close();
							} catch (Exception e) {}
						}
					}

					// Set even when the read threw, so a failed read waits the full interval
					// before retrying and keeps the previously cached text.
					lastCrossdomainRead = currentTime;
				}
	    	}

			// A file never read or read as empty gives a 404 instead of an empty body.
			boolean success = true;
			if (crossdomainStr == null)
				success = false;
			else if (crossdomainStr.length() == 0)
				success = false;

			try
	    	{
				if (success)
				{
					response.setHeader("Content-Type", "text/xml");
					response.setHeader("Cache-Control", "no-cache");
					response.setHeader("Connection", "Keep-Alive");
					// getBytes() without a charset uses the platform default encoding.
					byte[] outBuffer = crossdomainStr.getBytes();
					OutputStream os = response.getOutputStream();
					os.write(outBuffer);
				}
	            else
	        		response.setResponseCode(404);
	    	}
			catch (Exception e)
	    	{
				WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterSanJoseStreamer.onCrossdomain: " + e.toString());
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterSanJoseStreamer.onCrossdomain: " + e.toString());
    		e.printStackTrace();
    	}
    }

	/**
	 * Every early exit breaks out of the labelled block "process" to the final section, which
	 * parks the request when isWaiting is set, answers 404 when nothing was written, and otherwise
	 * leaves the response alone. Readiness of repeater and DVR streams is checked before any
	 * session exists, so a request that must wait creates no session. After the session is
	 * resolved and validated, the body comes from the DVR adapter, a live packetizer (single or
	 * smil) or a VOD index, in that order of precedence.
	 */
	public void onPlaylist(long currentTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response, boolean isF4M)
	{
		boolean written = false;
		boolean isWaiting = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		String sessionId = null;
		process:
		{
        try
        {
            // The stream URL comes from the decoded "context" header, not from the request path
            // used for routing.
            String uri = request.getHeader("context");
			String bitrateStr = null;
            if (uri != null)
            {
            	uri = HTTPStreamerUtils.urlDecode(uri);
    			
    			// strip the trailing slash from bootstrap uri's
                if (uri.endsWith(".abst/"))
                	uri = uri.substring(0, uri.length() - 1);

				SanJoseStreamingURL sanjoseStreamingURL = new SanJoseStreamingURL(uri, 1);
				String appName = sanjoseStreamingURL.getAppName();
				String appInstanceName = sanjoseStreamingURL.getAppInstanceName();
				String streamName = sanjoseStreamingURL.getStreamName();
				String queryStr = sanjoseStreamingURL.getQueryStr();
				// The query parameters are reassembled here. The session's user query is appended
				// to this string later, and the result fills the {query} macro of an F4M manifest.
				Map<String, String> queryStrParams = HTTPUtils.splitQueryStr(queryStr);
				String playlistQueryStr = HTTPUtils.assembleQueryStr(queryStrParams);
    			String mappedStreamName = null;
    			String abstStreamName = null;
    			
    			// The DVR id for manifests and bootstraps comes from query parameters. onMediaFile
    			// takes it from a path folder instead.
    			String dvrId = determineDvrId(queryStrParams);

    			// ensure that this application is capable of handling the request
    			IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
    			if (appContext == null)
    				WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreaming.onPlaylist: Application context not loaded [" + uri + "]: " + appName + "/" + appInstanceName);
    			else
    			{
    				IApplicationInstance appInstance = appContext.getAppInstance();
    				setThreadContext(appInstance);
                    String streamDomainStr = getStreamDomainStr(appInstance, streamName);

				    HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

					boolean isDVREnabled = isDvr(appInstance, dvrId);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);

					IHTTPStreamerSession httpSession = null;

					// Only bootstrap URLs carry a session id and bitrate. A .f4m request never
					// parses a session id, so each manifest request creates a new session further
					// down.
					if (!isF4M)
					{
						SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(uri, false);
						if (sanJoseFragmentId != null)
						{
							sessionId = sanJoseFragmentId.getSessionId();
							if (sanJoseFragmentId.getBitrate() > 0)
								bitrateStr = sanJoseFragmentId.getBitrate() + "";
							if (sessionId != null)
								httpSession = httpStreamerContext.getSessions().getSession(sessionId);
						}
					}

					// Checked before a session exists. For a smil stream, every rendition in the
					// index has its repeater started, and the loop keeps going past a missing or
					// unready one so all of them are started. Any such rendition then makes the
					// request wait.
					if (isRepeater && isLive)
					{
						MediaStreamMap streams = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts parts = resolveStreamName(null, appInstance, isRepeater, streamName);
						mappedStreamName = parts.resolvedName;
						if (mappedStreamName == null)
	        				break process;

						if (parts.streamExt.equals("smil"))
						{
			        		List<String> streamNames;
			        		IHTTPStreamerSanJoseIndex index = null;
			        		if (httpSession == null)	// no session yet: build the index without creating one
			        			index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, parts.streamExt, parts.resolvedName);
			        		else
			            		index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
			        		if (index == null)
			        			break process;

							isWaiting = false;

							streamNames = index.getStreamNames();
							for (String l_streamName : streamNames)
							{
								if (isRepeater)
									startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, l_streamName));
								
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(l_streamName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									isWaiting = true;
									continue;
								}

								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
									isWaiting = true;
							}
							if (isWaiting)
								break process;
						}
						else								
						{
							if (isRepeater)
								startLiveStreamRepeat(appContext, parts.repeaterName);
							
							// A single stream waits until its packetizer exists and reports a
							// ready playlist.
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(mappedStreamName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								isWaiting = true;
								break process;
							}

							if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
							{
								isWaiting = true;
								break process;
							}
						}
					}

					// A DVR request waits unless the packetizer exists and the DVR adapter reports
					// a playlist that is both ready and non-empty at the requested offset.
					if (isDVREnabled)
					{
						MediaStreamMap streams = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts parts = resolveStreamName(null, appInstance, isRepeater, streamName);
						mappedStreamName = parts.resolvedName;
						if (mappedStreamName == null)
	        				break process;

						ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(mappedStreamName, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							isWaiting = true;
							break process;
						}

						long offsetDvrSec = 0;
						// When both parameters are given, only a warning is logged. "delta" wins
						// because it is tested first.
						if (queryStrParams.containsKey("delta") && queryStrParams.containsKey("time")) //usage warning
						{
							WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreamer.onPlaylist()  Either 'delta' or 'time' param should be specified.");
						}

						long startTimeDvrSec = 0;
						if (queryStrParams.containsKey("delta"))
							offsetDvrSec = startTimeDvrSec + parseLongQueryParam(queryStrParams, "delta");
						else
						if (queryStrParams.containsKey("time"))
							offsetDvrSec = parseLongQueryParam(queryStrParams, "time");

						if (!dvrPlayerAdapter.isPlaylistReady(uri, appInstance, dvrId, streamName, offsetDvrSec))
						{
							isWaiting = true;
							break process;
						}

						if (dvrPlayerAdapter.isPlaylistEmpty(uri, appInstance, dvrId, streamName, offsetDvrSec))
						{
							isWaiting = true;
							break process;
						}
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info("HTTPStreamerAdapterSanJoseStreaming.onPlaylist: sessionId: " + sessionId);

					// find session by sessionId or create a new one
					boolean newSession = false;
					// A session is created only after every readiness check above has passed.
					if (httpSession == null)
					{
						newSession = true;
						httpSession = createSession(request, appInstance, sessionId, streamDomainStr);
					}

					// The name is resolved again now that a session exists, and the session is
					// passed in this time.
					HTTPStreamerStreamNameParts parts = resolveStreamName(httpSession, appInstance, isRepeater, streamName);
					mappedStreamName = parts.resolvedName;
					if (mappedStreamName == null)
        				break process;

	        		if (httpSession == null)
	        		{
	                    WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreaming.onPlaylist: Should not get here [" + uri + "]: " + appName + "/" + appInstanceName);
	        		}
	        		else
	        		{
	        			// Stream extension and name are set only on a new session, so an existing
	        			// session keeps the values from its first request.
	        			if (newSession)
	        			{
	            			httpSession.setStreamExt(parts.streamExt);
	            			httpSession.setStreamName(mappedStreamName);
	        			}
	        			queryStrParams.put("wowzasessionid", httpSession.getSessionId());

		                // Links the session to this TCP connection, so the housekeeping in
		                // service() touches it.
		                sessionInfo.addHTTPSession(httpSession);
		                
	            		if (httpSession != null)
	            		{
	            			// Validation happens once per session. markSessionValid decides it,
	            			// and the session type is recorded as 1 for live or 2 for VOD.
	            			if (!httpSession.isValidated())
	            			{
	            				httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);

	            				markSessionValid(appInstance, mappedStreamName, parts.streamExt, queryStr, "sanjose", httpSession, request.getRemoteAddr());
	                			httpSession.setSessionType(isLive ? 1 : 2);
	            			}
	
	            			httpSession.touch(currentTime);
	            		}

	            		// A session still unvalidated after markSessionValid is answered 403 as
	            		// over the license limit, and notifySessionCreate is not called.
	            		if (!httpSession.isValidated())
	            		{
		                    WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreaming.onPlaylist: Over license limit");
		                    response.setResponseCode(403);
		                    written = true;
		            		break process;
	            		}

	            		if (newSession)
	            			notifySessionCreate(httpSession, appInstance);
	
	            		// A session marked not accepted, or a stream domain outside the session's
	            		// allowed set, also gets a 403 with written set, so nothing is parked.
	            		if (!httpSession.isAcceptSession())
	            		{
	                        response.setResponseCode(403);
	                        written = true;
	                		break process;
	            		}
	        			
	            		if (!httpSession.isValidStreamDomainStr(streamDomainStr))
	            		{
			                response.setResponseCode(403);
			                written = true;
			        		break process;
	            		}	
	            		
	
	                    // The session's user query is joined with "&" only when the playlist query
	                    // is non-empty. Example: "a=1" plus "u=2" gives "a=1&u=2", and "" plus
	                    // "u=2" gives "u=2".
	                    String userQueryStr = httpSession.getUserQueryStr();
	    				if (userQueryStr != null)
	    				{
	    					if (playlistQueryStr.length() > 0)
	    						playlistQueryStr += "&";
	    					playlistQueryStr += userQueryStr;
	    				}
	
	    				byte[] outBuffer = null;
	    				String resStr = null;
	    				
	    				// A value of -1, or a null chunk range, means the matching debug header is
	    				// not sent.
	    				int bootstrapVersion = -1;
	    				long[] chunkRange = null;

						// DVR takes precedence over live. A manifest is turned into a string so
						// its macros can be replaced, while a bootstrap is sent as raw bytes.
						if (isDVREnabled)
						{
							MediaStreamMap streams = appInstance.getStreams();

							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(mappedStreamName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								isWaiting = true;
								WMSLoggerFactory.getLogger(CLASS).warn("getLiveStreamPacketizer: Stream not found [" + uri + "]: " + mappedStreamName);
								break process;
							}

							long offsetDvrSec = 0;
							if (queryStrParams.containsKey("delta") && queryStrParams.containsKey("time")) //usage warning
							{
								WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreamer.onPlaylist()  Either 'delta' or 'time' param should be specified.");
							}

							long startTimeDvrSec = 0;
							if (queryStrParams.containsKey("delta"))
								offsetDvrSec = startTimeDvrSec + parseLongQueryParam(queryStrParams, "delta");
							else
							if (queryStrParams.containsKey("time"))
								offsetDvrSec = parseLongQueryParam(queryStrParams, "time");

							if (isF4M)
								resStr = new String(dvrPlayerAdapter.getAbsolutePlaylist(uri, appInstance, dvrId, streamName, offsetDvrSec));
							else
								outBuffer = dvrPlayerAdapter.getAbsolutePlaylist(uri, appInstance, dvrId, streamName, offsetDvrSec);
						}
						else if (isLive)
	    				{
							MediaStreamMap streams = appInstance.getStreams();
							
							ILiveStreamPacketizer liveStreamPacketizer = null;
							
							// Adding the smil rendition names to the session's stream domains lets
							// later fragment requests for any rendition pass
							// isValidStreamDomainStr. Repeater streams are locked to the session
							// as well.
							if (parts.streamExt.equals("smil"))
							{
				        		IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);	        		
				        		if (index == null)
				        			break process;
				        		
				        		if (httpSession != null)
				        		{
				            		List<String> streamNames = index.getStreamNames();
				            		httpSession.addStreamDomainStrs(streamNames);

				            		if (isRepeater)
				            			httpSession.lockRepeaterStreams(streamNames, this.liveStreamPacketizer, liveStreamRepeater, appContext.getStreamTypeStr());
				        		}
	
		    					// The multi-bitrate manifest needs every rendition ready. For a
		    					// repeater, a missing packetizer makes the request wait. For any
		    					// other stream it is logged and allReady is cleared without
		    					// waiting, which ends in a 404. An unready playlist makes the
		    					// request wait either way.
		    					if (isF4M)
		    					{
		    						boolean allReady = true;
		    						
		    						Map<String, LiveStreamPacketizerSanJose> extraParams = new HashMap<String, LiveStreamPacketizerSanJose>();
		    						
		    						List<String> streamNames = index.getStreamNames();
		    						for (String l_streamName : streamNames)
		    						{
		    							liveStreamPacketizer = streams.getLiveStreamPacketizer(l_streamName, this.liveStreamPacketizer, false);
		    							if (liveStreamPacketizer == null)
		    							{
		    								allReady = false;
		    								if (isRepeater)
		    								{
					                            isWaiting = true;
					                            continue;
		    								}
		    								else
		    								{
		    					                WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreaming.getAppInstance: Stream not found [" + uri + "]: " + mappedStreamName);
		    					                continue;
		    								}
		    							}
		
		    							LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
		    							if (!liveStreamPacketizerSanJose.isPlaylistReady())
		    							{
		    								allReady = false;
		    								isWaiting = true;
		                                    continue;
		    							}
		
		    							extraParams.put(l_streamName, liveStreamPacketizerSanJose);
		    						}
		    						if (!allReady)
		    							break process;
		        					resStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(mappedStreamName, index, extraParams);
		                        }
		    					else
			    				{
			        				// The bitrate from the bootstrap URL picks the rendition. With
			        				// no match, outBuffer stays null, so the request waits for a
			        				// repeater and gets a 404 otherwise.
			        				String bitrateStreamName = index.bitrateStrToStreamName(bitrateStr);
			        				if (bitrateStreamName != null)
			        				{
							            abstStreamName = bitrateStreamName;
	
							            liveStreamPacketizer = streams.getLiveStreamPacketizer(bitrateStreamName, this.liveStreamPacketizer, false);
								            
							            if (liveStreamPacketizer == null)
							            {
							            	if (isRepeater)
							            	{
							                    isWaiting = true;
							                    break process;
							            	}
							            	else
							            	{
								                WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreaming.getAppInstance: Stream not found [" + uri + "]: " + mappedStreamName);
								                break process;
							            	}
							            }	

	    		    					LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
	    		    					// The first bootstrap request of this session for a stream
	    		    					// gets the start data, later ones the full data. Reading
	    		    					// the bootstrap, chunk range and version under the
	    		    					// packetizer's lock keeps the three consistent with one
	    		    					// another.
	    		    					Object lock = liveStreamPacketizerSanJose.getLock();
	    		    					boolean isFirstRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);
	    	    		        		synchronized (lock)
	    	    		        		{
	    	    		        			outBuffer = isFirstRequest?liveStreamPacketizerSanJose.getABSTStartData():liveStreamPacketizerSanJose.getABSTFullData();
	    	    		        			
	    	    		        			// In fragment-error debug mode, the chunk range and
	    	    		        			// bootstrap version are also sent as response headers.
	    	    		        			if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
	    	    		        			{
		    		        					chunkRange = liveStreamPacketizerSanJose.getChunkRange();
		    		        					bootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
	    	    		        			}
	    	    		        		}
			        				}
			            		}
	    					}
	        				else
	        				{
					            abstStreamName = parts.resolvedName;
					            
					            liveStreamPacketizer = streams.getLiveStreamPacketizer(parts.resolvedName, this.liveStreamPacketizer, false);
						            
					            if (liveStreamPacketizer == null)
					            {
					            	if (isRepeater)
					            	{
					                    isWaiting = true;
					                    break process;
					            	}
					            	else
					            	{
						                WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreaming.getAppInstance: Stream not found [" + uri + "]: " + mappedStreamName);
						                break process;
					            	}
					            }	

	    					    LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
		    					if (!liveStreamPacketizerSanJose.isPlaylistReady())
		    					{
		    						isWaiting = true;
		                            break process;
		    					}
		    					
		    					if (isF4M)
		    						resStr = liveStreamPacketizerSanJose.getPlaylistStr();
		        				else
		    					{
		    	    		        Object lock = liveStreamPacketizerSanJose.getLock();
		    	    		        boolean isFirstRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);
		    	    		        synchronized (lock)
		    	    		        {
		        		        		outBuffer = isFirstRequest?liveStreamPacketizerSanJose.getABSTStartData():liveStreamPacketizerSanJose.getABSTFullData();
		        		        		if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
		        		        		{
		        		        			chunkRange = liveStreamPacketizerSanJose.getChunkRange();
		        		        			bootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
		        		        		}
		    	    		        }
		    					}
	        				}
	    				}
	    				else
	    				{
	    		        	// VOD: the index comes from the session. bitrateStr is null here when
	    		        	// the bootstrap URL carried no positive bitrate.
	    		        	IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
	    		        	if (index == null)
	    		        		break process;

	    		        	if (isF4M)
	    		        		resStr = index.getPlaylistStr();
	    		        	else
		        			{
	    			    		outBuffer = index.getABSTData(bitrateStr);
		        			}
	    				}

	    				if (resStr != null)
	    				{
	    					// "&" is escaped because the query goes into XML. Example: "a=1&b=2"
	    					// makes {query} become "?a=1&amp;b=2", and an empty query makes it
	    					// disappear.
	    					String encodedQuery = playlistQueryStr.replace("&", "&amp;");
	    					// replace macros in the F4M playlist prior to returning it
	    					resStr = resStr.replace("{query}", (encodedQuery.length()>0?"?"+encodedQuery:"")).replace("{session-id}", httpSession.getSessionId());
	    				}    				
	    				
	    				// Manifests are sent as text/xml. Bootstrap bytes are sent as
	    				// binary/octet.
	    				String contentType = "";
	    				if (resStr != null)
	    				{
		    				outBuffer = resStr.getBytes();
		    				contentType = "text/xml";
	    				}
	    				else
	    				{
		    				contentType = "binary/octet";
	    				}

	    				// A null body makes a repeater request wait. For any other stream it ends
	    				// in a 404.
	    				if (outBuffer == null)
	    		        {
	    		        	if (isRepeater)
	    		        		isWaiting = true;
	    		        }
	    		        else
	    		        {
	    		        	if (debugLog)
	    		        		WMSLoggerFactory.getLogger(CLASS).info(contentType + ":\n" + DebugUtils.formatBytes(outBuffer, 0, 32));
	    		        				    		        	
	    		            response.setHeader("Content-Type", contentType);
	    		            response.setHeader("Cache-Control", "no-cache");
	    		            response.setHeader("Date", getHTTPDate());
	    		        	
	    		            if (bootstrapVersion >= 0)
	    		        		response.setHeader("X-Wowza-Boostrap-Version", bootstrapVersion+"");
	    		        	
	    		            if (chunkRange != null)
	    		        		response.setHeader("X-Wowza-Chunk-Range", chunkRange[0] + "-" + chunkRange[1]);
	    		        	
	    		        	OutputStream os = response.getOutputStream();
			                os.write(outBuffer);
			                written = true;
	    		        	
	    		        	// The first-request mark is set only after a bootstrap was written, so
	    		        	// a failed first attempt still gets the start data next time.
	    		        	if (!isF4M && abstStreamName != null)
	    		        		((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(abstStreamName);

    			    		if (outBuffer != null)
    			            {
    			            	if (httpSession != null)
    			            	{
    			            		// The session byte count includes the response header size.
    			            		httpSession.getIOPerformanceCounter().incrementMessagesOut(outBuffer.length + response.getHeaderSize(), 1);
    			            	}
    			            }
	    		        }
	        		}
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterSanJoseStreaming.onPlaylist: " + e.toString());
            e.printStackTrace();
        }
		}
		
        // A request is parked only when nothing was written and a wait was flagged. Any other path
        // that wrote nothing gets a 404.
        if (!written)
        {
        	if (isWaiting)
			{
				// The original message is stored, so a later type-3 call to service() can replay
				// it through serviceMsg.
				RtmpRequestMessage pendingRequest = ((HTTPStreamerRequest)request).getRTMPRequest();
				sessionInfo.setPendingRequest(pendingRequest);
			}
        	else
        		response.setResponseCode(404);
        }
	}

	/**
	 * Serves one media fragment. The fragment is looked up in the DVR store, a VOD index or a live
	 * packetizer, and its blocks are written in order. An unknown session id creates a new session
	 * here too. Validation, accept and stream-domain failures answer 403, and every other
	 * unwritten path answers 404.
	 */
	public void onMediaFile(long currentTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean written = false;
		boolean isWaiting = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		String clientId = "sanjose";
		int bytesWritten = 0;

		process:
		{
		try
		{
			String uri = request.getHeader("context");
			
			if (uri != null)
            {
				uri = HTTPStreamerUtils.urlDecode(uri);
				
	            if (debugLog)
	            	WMSLoggerFactory.getLogger(CLASS).info("onMediaFile: " + uri);

				// Mode 2 parses a fragment URL, where onPlaylist uses mode 1 for manifest and
				// bootstrap URLs.
				SanJoseStreamingURL sanjoseStreamingURL = new SanJoseStreamingURL(uri, 2);
				if (sanjoseStreamingURL != null)
				{
					String appName = sanjoseStreamingURL.getAppName();
					String appInstanceName = sanjoseStreamingURL.getAppInstanceName();
	                String streamName = sanjoseStreamingURL.getStreamName();
	                String queryStr = sanjoseStreamingURL.getQueryStr();

	                // ensure that this application is capable of handling the request
	    			IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
	    			if (appContext == null)
	    				WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreaming.onMediaFile: Application context not loaded [" + uri + "]: " + appName + "/" + appInstanceName);
	    			else
	    			{
	    				IApplicationInstance appInstance = appContext.getAppInstance();
	    				setThreadContext(appInstance);
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	    	            boolean isLive = isLive(appInstance);
	    				boolean isRepeater = isRepeater(appInstance);

	    				// The DVR id comes from the folder just above the fragment name. See
	    				// parseUrlForDvr.
	    				String dvrId = parseUrlForDvr(uri);
    	    			boolean isDVREnabled = isDvr(appInstance, dvrId);

    	    			SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(uri, true);
    	    			
    					// The parse result is used without a null check, so a URL that yields no
    					// fragment id throws, ends in the catch block, and gets a 404.
    					String sessionId = sanJoseFragmentId.getSessionId();
    					// Defaults to "0" instead of null, so a smil lookup below always gets a
    					// bitrate string.
    					String bitrateStr = "0";
    					if (sanJoseFragmentId.getBitrate() > 0)
    						bitrateStr = sanJoseFragmentId.getBitrate()+"";
    					
				        HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

				        IHTTPStreamerSession httpSession = null;
				        if (sessionId != null)
				        	httpSession = httpStreamerContext.getSessions().getSession(sessionId);		        
				        
						boolean newSession = false;
						if (httpSession == null)
						{
							httpSession = createSession(request, appInstance, sessionId, streamDomainStr);
							newSession = true;
						}			
	        
						IMediaStream stream = null;

						HTTPStreamerStreamNameParts parts = resolveStreamName(httpSession, appInstance, isRepeater, streamName);
						String mappedStreamName = parts.resolvedName;
						if (mappedStreamName == null)
	        				break process;

						if (newSession)
						{
	            			httpSession.setStreamExt(parts.streamExt);
	            			httpSession.setStreamName(mappedStreamName);
						}	        

						// These defaults apply until the session supplies its own values. A
						// sessionType of 0 means not yet set.
						boolean isActiveSession = true;
						int sessionType = 0;

	            		if (httpSession != null)
	            		{
	            			if (!httpSession.isValidated())
	            				markSessionValid(appInstance, mappedStreamName, parts.streamExt, queryStr, clientId, httpSession, request.getRemoteAddr());

	            			httpSession.touch(currentTime);

            		        isActiveSession = httpSession.isActive();
            		        sessionType = httpSession.getSessionType();

            		        sessionInfo.addHTTPSession(httpSession);
	            		}

	            		if (!httpSession.isValidated())
	            		{
		                    WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreaming.onMediaFile: Over license limit");
		                    response.setResponseCode(403);
		                    written = true;
		                    break process;
	            		}

	            		if (newSession)
	            			notifySessionCreate(httpSession, appInstance);

	        			if (!httpSession.isValidStreamDomainStr(streamDomainStr))
	        			{
			                response.setResponseCode(403);
			                written = true;
			        		break process;
	        			}

	        			// An inactive session writes nothing and gets a 404.
	        			if (isActiveSession)
	        			{
		            		if (httpSession != null)
		            		{
		            			if (!httpSession.isAcceptSession())
		            			{
			                        response.setResponseCode(403);
			                        written = true;
			        				break process;
		            			}
		            		}
		            		
		            		// A URI with no '/' ends with a 404. The file name keeps only the text
		            		// after the last '/' and before any '?'.
		            		int pos = uri.lastIndexOf("/");
		    				if (pos < 0)
		    					break process;

		    				String fileName = uri.substring(pos + 1);
		    				pos = fileName.indexOf("?");
		    				if (pos >= 0)
		            			fileName = fileName.substring(0, pos);

		    				// session type: 1 = live, 2 = vod
		    				if (sessionType == 0)
		    					sessionType = isLive?1:2;
	
		    				LiveStreamPacketizerSanJoseChunk chunk = null;
		    				long[] chunkRange = null;
	        				
		    				// DVR is checked before the session type. A missing chunk is logged,
		    				// and the request ends in a 404.
		    				if (isDVREnabled)
		    				{
		    					MediaStreamMap streams = appInstance.getStreams();
		    					
		    					chunk = getDvrSanJoseFragments(streams, dvrId, streamName, sanJoseFragmentId.getFragmentId());
		    					if (chunk == null)
		    					{
		    						WMSLoggerFactory.getLogger(CLASS).warn("null chunk id=" + sanJoseFragmentId.getFragmentId());
		    					}
		    				}
		    				else
		    				{
			    				// VOD: the chunk is chosen by bitrate and fragment id from the
			    				// session's index, then logged on the session.
			    				if (sessionType == 2)
			    				{
							        IHTTPStreamerSanJoseIndex index = httpSession==null?null:((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
								    if (index == null)
								        break process;
								      
				    				chunk = index.getChunk(sanJoseFragmentId.getBitrate(), sanJoseFragmentId.getFragmentId());      
				    					
				    				((HTTPStreamerSessionSanJose)httpSession).logVODChunk(chunk);	
			    				}
			    				else
			    				{
	
									MediaStreamMap streams = appInstance.getStreams();
									ILiveStreamPacketizer liveStreamPacketizer = null;
									
									// For smil, the URL bitrate picks the rendition. With no
									// match, the packetizer stays null, no chunk is read, and the
									// result is a 404.
									if (parts.streamExt.equals("smil"))
									{
						        		IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);	        		
						        		if (index == null)
						        			break process;
						        		
					    				String bitrateStreamName = index.bitrateStrToStreamName(bitrateStr);
					    				if (bitrateStreamName != null)
					    				{
								            liveStreamPacketizer = streams.getLiveStreamPacketizer(bitrateStreamName, this.liveStreamPacketizer, false);
									            
								            if (liveStreamPacketizer == null)
								            {
								                WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreaming.getAppInstance: Stream not found [" + uri + "]: " + mappedStreamName);
								                break process;
								            }	
					    				}
									}
									else
									{
							            liveStreamPacketizer = streams.getLiveStreamPacketizer(parts.resolvedName, this.liveStreamPacketizer, false);
								            
							            if (liveStreamPacketizer == null)
							            {
							                WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterSanJoseStreaming.getAppInstance: Stream not found [" + uri + "]: " + mappedStreamName);
							                break process;
							            }	
									}
				    				
				    				if (liveStreamPacketizer != null)
				    				{
				    					boolean isFullDebugMode = ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors();
				    					if (isFullDebugMode)
				    						chunkRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
				    					
						    			// The fragment id is the chunk index in the packetizer. In
						    			// debug mode, a miss is logged with the requested id and
						    			// the available range.
						    			chunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(sanJoseFragmentId.getFragmentId());
						    			if (chunk != null)
						    				((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(chunk);
						    			else
						    			{
						    				if (isFullDebugMode && chunkRange != null)
			            						WMSLoggerFactory.getLogger(ModuleCore.class).info("HTTPStreamerAdapterSanJoseStreaming.onMediaFile["+appInstance.getContextStr() + ":" + streamName + "] Missing chunk: req:" + sanJoseFragmentId.getFragmentId() + " range:" + chunkRange[0] + "-" + chunkRange[1]);
						    			}
				    				}
			    				}
		    				}
		    				
							if (chunk != null)
							{
			    				// The play event is logged only once per session, on its first
			    				// delivered fragment.
			    				if (!httpSession.checkAndSetPlayLogged())
		            	            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, httpSession.getStream(), "stream", "play", 200, httpSession.getStreamName());
			    				
		   		        		response.setHeader("Content-Type", "video/mp4");
		   		        		// Cacheable chunks are marked public, and all others no-cache.
		   		        		response.setHeader("Cache-Control", chunk.isCacheable()?"public":"no-cache");
			   		        	response.setHeader("Date", getHTTPDate());

			    		        if (chunkRange != null)
					        		response.setHeader("X-Wowza-Chunk-Range", chunkRange[0] + "-" + chunkRange[1]);
		    		        	
			                    OutputStream os = response.getOutputStream();
			                    IFasterByteArrayWriteReference fastByteArrayOutputStream = null;
			                    // When the output stream supports the faster write interface,
			                    // blocks go through it with the extra flag set to true. Otherwise
			                    // they are written normally.
			                    if (os instanceof IFasterByteArrayWriteReference)
			                    	fastByteArrayOutputStream = (IFasterByteArrayWriteReference)os;
			                    
			                    List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
			                    for (LiveStreamingSanJoseBlock block : blockList)
			                    {
			                    	if (fastByteArrayOutputStream != null)
			                    		fastByteArrayOutputStream.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
			                    	else
			                    		os.write(block.getBuffer(), block.getOffset(), block.getLen());
				                	// The total of block lengths feeds two counters: the stream's
				                	// media counter without headers, and the session counter with
				                	// the header size added.
				                	bytesWritten += block.getLen();
			                    }

			    		    	if (httpSession != null)
			    		      	{
				    		    	stream = httpSession.getStream();
				    		        if (stream != null)
				    		        	stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);

				    		        httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + response.getHeaderSize(), 1);
			    		      	}
			                    
			                    written = true;
							}
	        			}
	    			}
				}
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterSanJoseStreaming.onMediaFile: " + e.toString());
			e.printStackTrace();
		}
		}

        // Any path that wrote no fragment answers 404.
        if (!written)
        {
        	if (isWaiting)
			{
				RtmpRequestMessage pendingRequest = ((HTTPStreamerRequest)request).getRTMPRequest();
				sessionInfo.setPendingRequest(pendingRequest);
			}
        	else
        		response.setResponseCode(404);
        }
	}

	/**
	 * Looks up the video (type 9) and audio (type 8) manifest entry and chunk at the fragment
	 * index, cast to int. Each missing piece is logged, and its null is passed on to
	 * convertDvrChunks. A missing store passes four nulls. The adapter's result is cast to the
	 * live fragment chunk type.
	 */
	private LiveStreamPacketizerSanJoseChunk getDvrSanJoseFragments(MediaStreamMap streams, String dvrId, String streamName, long sanJoseFragmentId)
	{
		LiveStreamPacketizerSanJoseChunk result;

		IDvrStore dvrStore = streams.getDvrStore(dvrId, false);

		DvrChunk videoChunk = null;
		DvrManifestEntry videoRecord = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioRecord = null;

		if (dvrStore != null)
		{
			// 9 = video, 8 = audio
			videoRecord = dvrStore.getDvrEntryByIndex(streamName, 9, (int)sanJoseFragmentId);
			if (videoRecord == null)
				WMSLoggerFactory.getLogger(CLASS).warn(".getDvrSanJoseFragments: null videoRecord chunkIndex=" + sanJoseFragmentId);
			videoChunk = dvrStore.getDvrChunkByIndex(streamName, 9, (int)sanJoseFragmentId);
			if (videoChunk == null)
				WMSLoggerFactory.getLogger(CLASS).warn(".getDvrSanJoseFragments: null video chunk chunkIndex=" + sanJoseFragmentId);
			
			audioRecord = dvrStore.getDvrEntryByIndex(streamName, 8, (int)sanJoseFragmentId);
			if (audioRecord == null)
				WMSLoggerFactory.getLogger(CLASS).warn(".getDvrSanJoseFragments: null audio record chunkIndex=" + sanJoseFragmentId);
			audioChunk = dvrStore.getDvrChunkByIndex(streamName, 8, (int)sanJoseFragmentId);
			if (audioChunk == null)
				WMSLoggerFactory.getLogger(CLASS).warn(".getDvrSanJoseFragments: null audio chunk chunkIndex=" + sanJoseFragmentId);
		}

		result = (LiveStreamPacketizerSanJoseChunk)dvrPlayerAdapter.convertDvrChunks(videoRecord, videoChunk, audioRecord, audioChunk);

		return result;
	}


	/*
	 * Takes the last folder before the file name; if its part before the first
	 * '_' starts with "DVR", the rest of that part is the dvr id:
	 * .../DVR3_x/fragment -> "3"
	 */
	private String parseUrlForDvr(String sanJoseUrl)
	{
		String dvrId = null;
		
		// A URL with no '/' gives null. A last folder without '_' is tested as a whole. Example:
		// "/app/s.abst/Seg1" gives folder "s.abst", which does not start with "DVR", so the result
		// is null, and "/app/DVR/frag" gives "".
		int pos = sanJoseUrl.lastIndexOf("/");
		if (pos >= 0)
		{
			String s = sanJoseUrl.substring(0, pos);
			String[] urlItems = s.split("[/]");
			if (urlItems.length >= 1)
			{
				pos = urlItems.length-1;
				String[] ss = urlItems[pos].split("[_]");
				if (ss.length >= 1)
				{
					String dvrFolder = ss[0];
					if (dvrFolder.startsWith("DVR"))
					{
						dvrId = dvrFolder.substring(3);
					}
				}
			}
		}				
		return dvrId;
	}
	
}
