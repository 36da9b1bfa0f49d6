// Stand-in of the surrounding media server: a requested stream name taken apart.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerStreamNameParts
{
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;
}
