// Stand-in of the surrounding media server: the current time of a recording, the timecode of its newest packet.
package com.lanteza.wms.dvr;

public class DvrTimeController
{
	long currentTime = 0;

	public long getCurrentTime()
	{
		return currentTime;
	}
}
