/*
 * Per-request index of a stream: init hands it the application context, session and names, and
 * open, indexFile and close look after any media file behind it. The other methods give stream
 * names, bitrates, the playlist text, bootstrap bytes per bitrate string and a chunk by bitrate
 * and fragment number.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpStreamerSession, String mediaType, String streamExt, String streamName);

	public void open();

	public void indexFile(IHTTPStreamerSession httpStreamerSession);

	public void close();

	public List<String> getStreamNames();

	public List<Long> getBitrates();

	public String bitrateStrToStreamName(String bitrateStr);

	public String getPlaylistStr();

	public byte[] getABSTData(String bitrateStr);

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId);
}
