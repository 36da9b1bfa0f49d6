// Stand-in of the surrounding media server: audio codec description of a stream.
package com.lanteza.wms.media.model;

import java.util.Arrays;
import java.util.Objects;

public class MediaCodecInfoAudio
{
	private int codecId = -1;
	private int audioObjectType;
	private int audioSamplesPerFrame;
	private int audioChannels;
	private int audioSampleFrequency;
	private byte[] codecConfig;

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public boolean equals(Object other)
	{
		return other instanceof MediaCodecInfoAudio o && codecId == o.codecId && audioObjectType == o.audioObjectType
			&& audioSamplesPerFrame == o.audioSamplesPerFrame && audioChannels == o.audioChannels
			&& audioSampleFrequency == o.audioSampleFrequency && Arrays.equals(codecConfig, o.codecConfig);
	}

	public int hashCode()
	{
		return Objects.hash(codecId, audioObjectType, audioSamplesPerFrame, audioChannels, audioSampleFrequency, Arrays.hashCode(codecConfig));
	}
}
