/*
 * Wraps one packet with the facts chunk writers need: type, codec, codec-config flag, timecode,
 * key flag, codec info and any metadata packet. The data length and the audio play time are
 * derived on demand.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean codecConfig = false;
	private long timecode = 0;
	private boolean key = false;
	private Object codecInfo = null;
	private AMFPacket metaDataPacket = null;

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public Object getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(Object codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	public int getDataLen()
	{
		// A holder without a packet counts as 0 bytes.
		return packet == null ? 0 : packet.getSize();
	}

	/*
	 * Play time of an audio frame in ms, from the samples per frame and the sample rate of its codec info.
	 */
	public long getDuration()
	{
		// Any type but 8, or codec info that is not audio info, gives 0. A sample rate of 0 or
		// less also gives 0, which avoids dividing by zero.
		if (type != 8 || !(codecInfo instanceof MediaCodecInfoAudio))
			return 0;
		MediaCodecInfoAudio info = (MediaCodecInfoAudio)codecInfo;
		if (info.getAudioSampleFrequency() <= 0)
			return 0;
		// The 1000L keeps the product in long; e.g. 1024 samples at 44100 Hz give 1024000 / 44100
		// = 23 ms, with the fraction dropped.
		return (info.getAudioSamplesPerFrame() * 1000L) / info.getAudioSampleFrequency();
	}
}
