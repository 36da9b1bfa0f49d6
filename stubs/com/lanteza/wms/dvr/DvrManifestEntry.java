// Stand-in of the surrounding media server: one entry of a DVR manifest: index, start and stop timecodes in ms and its chunk.
package com.lanteza.wms.dvr;

public class DvrManifestEntry
{
	private int index = 0;
	private long startTimecode = 0;
	DvrChunk chunk = new DvrChunk();

	DvrManifestEntry(int index, long startTimecode)
	{
		this.index = index;
		this.startTimecode = startTimecode;
		chunk.stopTimecode = startTimecode;
	}

	public int getIndex()
	{
		return index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getStopTimecode()
	{
		return chunk.stopTimecode;
	}

	public long getDuration()
	{
		return getStopTimecode() - startTimecode;
	}
}
