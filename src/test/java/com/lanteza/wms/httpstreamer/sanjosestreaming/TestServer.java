package com.lanteza.wms.httpstreamer.sanjosestreaming;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.vhost.VHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/*
 * Plays the server's part for the tests: a vhost, one application instance on the test content
 * folder and its HTTP streamer context; and builders and readers of the bytes the jobs exchange.
 */
public class TestServer
{
	public static final String CONTENT = "src/test/resources/content";

	// avcC of a 160x120 baseline stream, level 1.0
	public static final byte[] AVCC = HexFormat.of().parseHex("0142c00affe100176742c00ad902847e5c0440000003004000000503c4899201000568cb83cb20");
	// AudioSpecificConfig: AAC LC, 22050 Hz, mono
	public static final byte[] ASC = HexFormat.of().parseHex("1388");

	public final VHost vhost = new VHost("_defaultVHost_", ".");
	public final ApplicationInstance appInstance = new ApplicationInstance(vhost, "vod", "_definst_", CONTENT);
	public final HTTPStreamerApplicationContextSanJoseStreamer appContext = new HTTPStreamerApplicationContextSanJoseStreamer();

	public TestServer()
	{
		appContext.init(appInstance, new HTTPStreamerItem());
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	public static AMFPacket avcConfig(long timecode, byte[] avcC)
	{
		return packet(9, timecode, ByteBuffer.allocate(5 + avcC.length).put(new byte[] {0x17, 0, 0, 0, 0}).put(avcC).array());
	}

	public static AMFPacket video(long timecode, boolean key)
	{
		return packet(9, timecode, new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 9, 16});
	}

	public static AMFPacket aacConfig(long timecode)
	{
		return packet(8, timecode, new byte[] {(byte)0xAF, 0, ASC[0], ASC[1]});
	}

	public static AMFPacket audio(long timecode)
	{
		return packet(8, timecode, new byte[] {(byte)0xAF, 1, 33, 16, 4});
	}

	// onMetaData with an object (AMF0 type 3) of width and height
	public static AMFPacket metaData(long timecode, int width, int height)
	{
		ByteBuffer body = ByteBuffer.allocate(64);
		body.put((byte)2).putShort((short)10).put("onMetaData".getBytes()).put((byte)3);
		body.putShort((short)5).put("width".getBytes()).put((byte)0).putDouble(width);
		body.putShort((short)6).put("height".getBytes()).put((byte)0).putDouble(height);
		body.put(new byte[] {0, 0, 9});
		return packet(18, timecode, Arrays.copyOf(body.array(), body.position()));
	}

	/*
	 * Rows of the afrt box of a bootstrap: fragment number, start and duration.
	 */
	public static List<long[]> afrtEntries(byte[] abst)
	{
		ByteBuffer buffer = ByteBuffer.wrap(abst);
		int pos = new String(abst, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("afrt");
		buffer.position(pos + 4 + 4 + 4);
		int qualityCount = buffer.get();
		for (int i = 0; i < qualityCount; i++)
			while (buffer.get() != 0);
		int count = buffer.getInt();
		List<long[]> entries = new ArrayList<long[]>();
		for (int i = 0; i < count; i++)
			entries.add(new long[] {buffer.getInt(), buffer.getLong(), buffer.getInt()});
		return entries;
	}

	public static long boxSize(byte[] data, int offset)
	{
		return ByteBuffer.wrap(data, offset, 4).getInt() & 0xFFFFFFFFL;
	}
}
