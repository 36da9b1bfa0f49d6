package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

/*
 * A media reader that can index a file into fragments and fill a fragment's chunk.
 */
public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);

	public void fillChunk(IHTTPStreamerSanJoseIndexItem item, LiveStreamPacketizerSanJoseChunk chunk);

	public void close();
}
