// Stand-in of the surrounding media server: counts the messages and bytes sent.
package com.lanteza.wms.stream;

public class IOPerformanceCounter
{
	private long messagesOut = 0;
	private long bytesOut = 0;

	public synchronized void incrementMessagesOut(int bytes, int count)
	{
		bytesOut += bytes;
		messagesOut += count;
	}
}
