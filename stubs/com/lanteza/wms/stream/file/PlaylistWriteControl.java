// Stand-in of the surrounding media server: how far a media reader writes packets.
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	private int maxTC = -1;

	public int getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(int maxTC)
	{
		this.maxTC = maxTC;
	}
}
