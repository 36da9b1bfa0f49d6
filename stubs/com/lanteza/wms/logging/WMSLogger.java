// Stand-in of the surrounding media server: a logger handing on to java.util.logging.
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	private Logger logger = null;

	WMSLogger(String name)
	{
		logger = Logger.getLogger(name);
	}

	public void debug(String msg)
	{
		logger.fine(msg);
	}

	public void info(String msg)
	{
		logger.info(msg);
	}

	public void warn(String msg)
	{
		logger.warning(msg);
	}

	public void error(String msg)
	{
		logger.severe(msg);
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	/*
	 * An access-log event: category, event, status and comment, with the stream name where there is a stream.
	 */
	public void info(Object context, IMediaStream stream, String category, String event, int status, String comment)
	{
		logger.info(category + " " + event + " " + status + " " + (stream == null ? "-" : stream.getName()) + " " + comment);
	}
}
