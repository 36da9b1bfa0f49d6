// Stand-in of the surrounding media server: what an AAC AudioSpecificConfig tells.
package com.lanteza.wms.media.aac;

public class AACFrame
{
	private final int profileObjectType;
	private final int sampleRate;
	private final int channels;
	private final int sampleCount;

	AACFrame(int profileObjectType, int sampleRate, int channels, int sampleCount)
	{
		this.profileObjectType = profileObjectType;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.sampleCount = sampleCount;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}
}
