/*
 * A chunk is bracketed by startChunk, with stream mode, codecs and start timecode, and endChunk at
 * its end timecode. Packets come through addToChunk, metadata through setMetaData and codec info
 * through its two setters. The three isPacketize flags tell which media kinds the writer takes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/*
 * Receives the chunks that SanJosePacketHandler cuts from a live stream.
 */
public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(SanJosePacketHolder holder);

	public void setMetaData(SanJosePacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
