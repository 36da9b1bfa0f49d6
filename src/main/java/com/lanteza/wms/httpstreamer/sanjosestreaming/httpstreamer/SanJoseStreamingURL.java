package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import java.util.Arrays;

/*
 * Splits a request context of the form app[/instance]/stream.../file[?query]. Mode 1 is a manifest or
 * bootstrap file; mode 2 a fragment, one path level deeper (.../media_b..._w....abst/SegN-FragM). The
 * instance is named only when the path has more levels than app, stream and file.
 */
public class SanJoseStreamingURL
{
	public static final String DEFAULT_APPINSTANCE = "_definst_";

	private String appName = null;
	private String appInstanceName = DEFAULT_APPINSTANCE;
	private String streamName = null;
	private String queryStr = null;

	public SanJoseStreamingURL(String uri, int mode)
	{
		int queryPos = uri.indexOf("?");
		if (queryPos >= 0)
		{
			queryStr = uri.substring(queryPos + 1);
			uri = uri.substring(0, queryPos);
		}
		while (uri.startsWith("/"))
			uri = uri.substring(1);

		String[] parts = uri.split("/");
		int streamEnd = parts.length - mode;
		if (streamEnd < 1)
			return;
		appName = parts[0];
		int streamStart = 1;
		if (streamEnd > 2)
		{
			appInstanceName = parts[1];
			streamStart = 2;
		}
		streamName = String.join("/", Arrays.copyOfRange(parts, streamStart, streamEnd));
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
