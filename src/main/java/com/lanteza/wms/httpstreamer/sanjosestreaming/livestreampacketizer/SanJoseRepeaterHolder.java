/*
 * Each holder carries a sequence number and, set by its constructor, one kind of item. The
 * sequence-only constructor leaves the reset type, the tsHolder one makes data and the timecode
 * one a chunk end. The eight-argument one makes a chunk start, with mode, codecs, encryption URL
 * and repeater key bytes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/*
 * One item of the live repeater feed: chunk start and end markers, chunk data, metadata, codec info
 * and the stream reset marker.
 */
public class SanJoseRepeaterHolder
{
	public static final int REPEATERTYPE_CHUNKSTART = 1;
	public static final int REPEATERTYPE_CHUNKEND = 2;
	public static final int REPEATERTYPE_DATA = 3;
	public static final int REPEATERTYPE_RESET = 4;
	public static final int REPEATERTYPE_CODECINFOVIDEO = 5;
	public static final int REPEATERTYPE_CODECINFOAUDIO = 6;
	public static final int REPEATERTYPE_METADATA = 7;

	private long sequence = 0;
	private int chunkId = 0;
	/**
	 * Reset is the default, so a holder built from a sequence alone is a reset marker.
	 */
	private int repeaterType = REPEATERTYPE_RESET;
	private SanJoseTSHolder tsHolder = null;
	private long timecode = 0;
	private int streamMode = 0;
	/**
	 * Codecs stay -1 on every type but chunk start, the only constructor that sets them.
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = tsHolder;
		this.repeaterType = REPEATERTYPE_DATA;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATERTYPE_CHUNKEND;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATERTYPE_CHUNKSTART;
	}

	/**
	 * Gives a readable name for log text; a value outside 1 to 7 gives unknown(n), e.g.
	 * unknown(9).
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		switch (repeaterType)
		{
			case REPEATERTYPE_CHUNKSTART:
				return "chunkStart";
			case REPEATERTYPE_CHUNKEND:
				return "chunkEnd";
			case REPEATERTYPE_DATA:
				return "data";
			case REPEATERTYPE_RESET:
				return "reset";
			case REPEATERTYPE_CODECINFOVIDEO:
				return "codecInfoVideo";
			case REPEATERTYPE_CODECINFOAUDIO:
				return "codecInfoAudio";
			case REPEATERTYPE_METADATA:
				return "metaData";
		}
		return "unknown(" + repeaterType + ")";
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Types 5 to 7 have no constructor of their own, so a holder gets them here; the codec info
	 * setters then fill in what those types carry.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
