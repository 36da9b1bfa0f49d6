// Stand-in of the surrounding media server: bits of FLV audio and video tag bodies.
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	private static final String[] VIDEO_CODECS = { null, "JPEG", "Sorenson H.263", "Screen Video", "VP6", "VP6 Alpha", "Screen Video 2", "H264" };
	private static final String[] AUDIO_CODECS = { "PCM", "ADPCM", "MP3", "PCM LE", "Nellymoser 16kHz", "Nellymoser 8kHz", "Nellymoser", "G.711 A-law", "G.711 mu-law", null, "AAC", "Speex", null, null, "MP3 8kHz", "Device Specific" };

	public static int getAudioCodec(AMFPacket packet)
	{
		return packet.getType() == 8 && packet.getSize() > 0 ? getAudioCodec(packet.getFirstByte()) : -1;
	}

	public static int getAudioCodec(byte firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return packet.getType() == 9 && packet.getSize() > 0 ? getVideoCodec(packet.getFirstByte()) : -1;
	}

	public static int getVideoCodec(byte firstByte)
	{
		return firstByte & 0x0f;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getType() == 9 && packet.getSize() > 0 && ((packet.getFirstByte() >> 4) & 0x0f) == 1;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return getVideoCodec(packet) == 7 && packet.getSize() > 1 && packet.getData()[1] == 0;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		return getAudioCodec(packet) == 10 && packet.getSize() > 1 && packet.getData()[1] == 0;
	}

	public static long getVideoTimecodeOffset(AMFPacket packet)
	{
		if (getVideoCodec(packet) != 7 || packet.getSize() < 5)
			return 0;
		byte[] data = packet.getData();
		// data[2] is left unmasked so the 24-bit composition time offset keeps its sign
		return (data[2] << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
	}

	public static String videoCodecToString(int codec)
	{
		return name(VIDEO_CODECS, codec);
	}

	public static String audioCodecToString(int codec)
	{
		return name(AUDIO_CODECS, codec);
	}

	private static String name(String[] names, int codec)
	{
		String name = codec >= 0 && codec < names.length ? names[codec] : null;
		return name != null ? name : "Unknown";
	}
}
