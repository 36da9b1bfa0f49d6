// Stand-in of the surrounding media server: position of a playlist read, with its write control and results.
package com.lanteza.wms.stream.file;

public class PlaylistCursor
{
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}
}
