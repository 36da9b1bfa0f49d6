// Stand-in of the surrounding media server: reads a media file of the content folder.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.List;

public interface IMediaReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public void close();

	public void seek(int timecode, int mode);

	public void writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioCurPos, Object playlistItem);
}
