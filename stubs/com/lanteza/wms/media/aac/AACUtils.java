// Stand-in of the surrounding media server: AAC AudioSpecificConfig decoding.
package com.lanteza.wms.media.aac;

import java.nio.ByteBuffer;

import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;

public class AACUtils
{
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		try
		{
			// The parser takes a descriptor body: the size (four 7-bit groups) then the config bytes.
			int length = data.length - offset;
			ByteBuffer descriptor = ByteBuffer.allocate(4 + length);
			descriptor.put((byte) (0x80 | (length >>> 21 & 0x7f))).put((byte) (0x80 | (length >>> 14 & 0x7f))).put((byte) (0x80 | (length >>> 7 & 0x7f))).put((byte) (length & 0x7f));
			descriptor.put(data, offset, length).flip();
			AudioSpecificConfig config = new AudioSpecificConfig();
			config.parse(5, descriptor);
			// channel configuration 7 is the 7.1 layout, eight channels
			int channels = config.channelConfiguration == 7 ? 8 : config.channelConfiguration;
			return new AACFrame(config.audioObjectType, config.getSamplingFrequency(), channels, config.frameLengthFlag == 1 ? 960 : 1024);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
