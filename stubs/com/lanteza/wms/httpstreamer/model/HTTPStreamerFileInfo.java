// Stand-in of the surrounding media server: name, size and duration of a file a session read.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String name = null;
	private long length = 0;
	private double duration = 0.0;

	public HTTPStreamerFileInfo(String name, long length, double duration)
	{
		this.name = name;
		this.length = length;
		this.duration = duration;
	}
}
