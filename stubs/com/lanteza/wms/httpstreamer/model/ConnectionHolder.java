// Stand-in of the surrounding media server: the kind of connection a session came in on.
package com.lanteza.wms.httpstreamer.model;

public class ConnectionHolder
{
	private int connectionType = 0;

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
