/*
 * Parses a fragment request path into session ID, bitrate and start timecode, and optionally
 * segment and fragment numbers. Any field that is missing or fails to parse keeps its default of
 * null or 0, so parseURL never throws on bad numbers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	
	public static SanJoseFragmentId parseURL(String req, boolean forceSegmentInfo)
	{
		SanJoseFragmentId self = new SanJoseFragmentId();
		String URI = null;

		// With forceSegmentInfo, the last path element is split on '-'. The first part minus 3
		// characters gives the segment and the second part minus 4 the fragment, so "Seg12-Frag7"
		// gives 12 and 7.
		if (forceSegmentInfo)
		{
			int lastSlash = req.lastIndexOf("/");
			// A path without any slash returns only the defaults.
			if (lastSlash < 0)
				return self;				
			
			URI = req.substring(lastSlash+1).trim();
			req = req.substring(0, lastSlash);
			
			String parts[] = URI.split("[-]");
			int partIndex = 0;
			if (parts.length >= partIndex+1 && parts[partIndex].length() > 3)
			{
				try
				{
					self.segmentId = Long.parseLong(parts[partIndex].substring(3));
				}
				catch (Exception e) {}
			}
	
			if (parts.length >= partIndex+2 && parts[partIndex+1].length() > 3)
			{
				try
				{
					// A second part of exactly 4 characters leaves an empty string, which fails to
					// parse and keeps 0.
					self.fragmentId = Long.parseLong(parts[partIndex+1].substring(4));
				}
				catch (Exception e) {}
			}
		}
		
		// remove all / at end
		while (req.length() != 0 && req.endsWith("/"))
			req = req.substring(0, req.lastIndexOf("/"));
		
		// get the last slash
		int lastSlash = req.lastIndexOf("/");
		// The manifest name is taken from the element before the fragment element, after trailing
		// slashes are removed.
		if (lastSlash >= 0)
		{
			String manifestSegment = req.substring(lastSlash+1);
			// get the extension
			int lastPeriod = manifestSegment.lastIndexOf(".");
			// Example: "w42_b800000_s1000.ext" gives session ID "42", bitrate 800000 and start
			// 1000. Parts with other prefixes are skipped, and a bad number loses only its own
			// field.
			if (lastPeriod >= 0)
			{
				/** Assumed naming pattern: w[sessionId]_b[bitrate]_s[startTimecode] */
				// remove the extension
				manifestSegment = manifestSegment.substring(0, lastPeriod);
				// split attributes
				String parts[] = manifestSegment.split("_");
				for(int j=0; j < parts.length; j++)
				{
					String part = parts[j].trim();
					if (part.length() <= 0)
						continue;
					try
					{
						if (part.startsWith("w"))
							self.sessionId = part.substring(1);
						else if (part.startsWith("b"))
							self.bitrate = Integer.parseInt(part.substring(1));
						else if (part.startsWith("s"))
							self.startTimecode = Long.parseLong(part.substring(1));
					}
					catch(Exception e) {}
				}
			}
		}
		
		return self;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	/**
	 * Lists all five fields, including the segment and fragment numbers, which have no parse path
	 * unless forceSegmentInfo was set.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append("{SanJoseFragmentId ");
		out.append("sessionId: "+sessionId+",");
		out.append("bitrate: "+bitrate+",");
		out.append("segmentId: "+segmentId+",");
		out.append("fragmentId: "+fragmentId+",");
		out.append("startTimecode: "+startTimecode+",");
		out.append("}");
		return out.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
}
