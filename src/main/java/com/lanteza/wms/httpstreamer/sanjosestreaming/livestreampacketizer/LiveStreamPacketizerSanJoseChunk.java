/*
 * Holds one fragment while it is built: an ordered list of byte blocks plus counters and facts
 * about it. Writers add blocks and bump the audio, video, key-frame and data counters as they go.
 * They also set timing, codec info, metadata and encryption facts, and addMDATHeader wraps the
 * blocks present in one box.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private long startTimecode = 0;
	private long duration = 0;
	/**
	 * Blocks stay in insertion order, which is the byte order of the chunk's content; getBlockList
	 * hands out this same list, not a copy.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private long dataSize = 0;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	private boolean cacheable = false;
	private int streamMode = 1;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * The buffer is stored by reference, so changing it after the call changes the chunk's bytes.
	 */
	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
	}

	/*
	 * Puts an mdat box header in front of the blocks; its size covers the whole chunk.
	 */
	public void addMDATHeader()
	{
		// Call this only after the last block is added, because the size is taken once from the
		// blocks present. For example, blocks of 100 and 50 bytes give a header size of 150 + 8 =
		// 158. A second call would add a second header.
		byte[] mdatAtom = new byte[8];
		BufferUtils.longToByteArray(getSize() + mdatAtom.length, mdatAtom, 0, 4);
		System.arraycopy("mdat".getBytes(), 0, mdatAtom, 4, 4);
		// Inserting at index 0 puts the header ahead of the content; its size already counts its
		// own 8 bytes.
		blockList.add(0, new LiveStreamingSanJoseBlock(mdatAtom, 0, mdatAtom.length));
	}

	public long getSize()
	{
		// The size is recomputed from the block lengths on each call, so once the header is in it
		// includes those 8 bytes.
		long size = 0;
		for (LiveStreamingSanJoseBlock block : blockList)
			size += block.getLen();
		return size;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int size)
	{
		dataSize += size;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncUrl(byte[] encUrl)
	{
		// The bytes are decoded with the platform default charset; null clears the URL.
		this.encUrl = encUrl == null ? null : new String(encUrl);
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
}
