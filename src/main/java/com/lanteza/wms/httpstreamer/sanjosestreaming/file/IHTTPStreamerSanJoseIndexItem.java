package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/*
 * One fragment of a VOD file: its start and stop timecodes in ms.
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();

	public long getStopTimecode();
}
