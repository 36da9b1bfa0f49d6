// Stand-in of the surrounding media server: video codec description of a stream.
package com.lanteza.wms.media.model;

import java.util.Arrays;
import java.util.Objects;

public class MediaCodecInfoVideo
{
	private int codecId = -1;
	private int videoLevel;
	private int videoProfile;
	private int videoWidth;
	private int videoHeight;
	private int displayWidth;
	private int displayHeight;
	private byte[] codecConfig;

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public boolean isVideo()
	{
		return codecId >= 0;
	}

	public boolean equals(Object other)
	{
		return other instanceof MediaCodecInfoVideo o && codecId == o.codecId && videoLevel == o.videoLevel && videoProfile == o.videoProfile
			&& videoWidth == o.videoWidth && videoHeight == o.videoHeight && displayWidth == o.displayWidth && displayHeight == o.displayHeight
			&& Arrays.equals(codecConfig, o.codecConfig);
	}

	public int hashCode()
	{
		return Objects.hash(codecId, videoLevel, videoProfile, videoWidth, videoHeight, displayWidth, displayHeight, Arrays.hashCode(codecConfig));
	}
}
