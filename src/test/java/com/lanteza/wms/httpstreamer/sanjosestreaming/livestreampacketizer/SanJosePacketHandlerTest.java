/*
 * Feeds FLV-style packets through SanJosePacketHandler and checks where chunks start and end
 * through the calls the handler makes on its chunk writer. The test class is that writer: each
 * callback appends a short string such as "start 2000" or "video config 2000" to calls, so the
 * tests compare ordered string lists. The constructor sets up the stream and the handler before
 * any packet arrives. Each publish notes the packet's codecs on the stream and only then hands the
 * packet to the handler.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.TestServer;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.MediaStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/*
 * Drives the handler as LiveStreamPacketizerSanJose does, with a chunk writer that records its calls.
 */
public class SanJosePacketHandlerTest implements ISanJoseChunkWriter
{
	private TestServer server = new TestServer();
	private MediaStream stream = new MediaStream();
	private SanJosePacketHandler handler = new SanJosePacketHandler();
	/**
	 * Every writer call, in order, as text. Tests look up entries by exact string, so the formats
	 * built in the callbacks must not change.
	 */
	private List<String> calls = new ArrayList<String>();

	public SanJosePacketHandlerTest()
	{
		stream.init(server.appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("myStream", null, "", null, 0.0, -1, 1);
		// These settings are made before startStream, so the handler starts with a 1000 ms codec
		// wait, a 2000 ms chunk target and this class as its writer.
		handler.setWaitForCodecTime(1000);
		handler.setChunkDurationTarget(2000);
		handler.setChunkWriter(this);
		handler.startStream(stream);
	}

	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode)
	{
		calls.add("start " + timecode);
	}

	public void endChunk(long timecode)
	{
		calls.add("end " + timecode);
	}

	// "video 2000", "video config 2000", "audio 50", "data 0"; the published config packets are dropped, as the packetizer does
	public void addToChunk(SanJosePacketHolder holder)
	{
		if (holder.isCodecConfig())
			return;
		byte[] data = holder.getPacket().getData();
		String type = holder.getType() == 9 ? "video " : holder.getType() == 8 ? "audio " : "data ";
		// A second body byte of 0 marks a codec config, as in AVC and AAC sequence headers. Data
		// packets, type 18, are never marked config, whatever their second byte is.
		calls.add(type + (holder.getType() != 18 && data[1] == 0 ? "config " : "") + holder.getTimecode());
	}

	public void setMetaData(SanJosePacketHolder holder)
	{
		calls.add("metadata");
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		calls.add("codecinfo audio");
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		calls.add("codecinfo video");
	}

	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}

	// the server notes the codecs of what is published, then hands the packet to the packetizer
	private void publish(AMFPacket packet)
	{
		stream.notePublishCodecs(packet);
		handler.handlePacket(stream, packet);
	}

	// video every 100 ms with a key frame every keyInterval ms, audio every 50 ms
	private void publish(long from, long to, boolean video, boolean audio, long keyInterval)
	{
		// Steps of 50 ms over [from, to), with video only on multiples of 100. From 0 to 4500 with
		// a keyInterval of 1000, this gives video 0 to 4400 with key frames at 0, 1000, 2000, 3000
		// and 4000.
		for (long timecode = from; timecode < to; timecode += 50)
		{
			if (video && timecode % 100 == 0)
				publish(TestServer.video(timecode, timecode % keyInterval == 0));
			if (audio)
				publish(TestServer.audio(timecode));
		}
	}

	private void publishConfigs(long timecode, boolean video, boolean audio)
	{
		if (video)
			publish(TestServer.avcConfig(timecode, TestServer.AVCC));
		if (audio)
			publish(TestServer.aacConfig(timecode));
	}

	private List<String> callsAfter(String call)
	{
		// Returns the calls after the first occurrence of call. When call is absent, indexOf gives
		// -1, so the whole list is returned.
		return calls.subList(calls.indexOf(call) + 1, calls.size());
	}

	@Test
	public void chunkEndsAtTheFirstKeyFrameAfterTheTargetAndTheNextStartsWithConfigAndMetadata()
	{
		publish(TestServer.metaData(0, 160, 120));
		publishConfigs(0, true, true);
		publish(0, 4500, true, true, 1000);

		assertEquals("start 0", calls.get(0));
		// The first chunk reaches the 2000 ms target at the key frame at 2000. That frame goes
		// into the next chunk, after the end call, the metadata, the video codec info and the
		// replayed video config.
		assertEquals(List.of("end 2000", "start 2000", "metadata", "codecinfo video", "video config 2000", "video 2000"), callsAfter("audio 1950").subList(0, 6));
		assertFalse(calls.subList(0, calls.indexOf("end 2000")).contains("video 2000"));
		// Metadata is written once per chunk: the number of metadata calls equals the number of
		// chunk starts.
		assertEquals(Collections.frequency(calls, "metadata"), calls.stream().filter(call -> call.startsWith("start")).count());
		// The audio config was published at 0 but appears as "audio config 2000", so replayed
		// configs take the new chunk's start time.
		assertTrue(callsAfter("start 2000").contains("audio config 2000"));
	}

	@Test
	public void videoOnlyChunksEndAtKeyFrames()
	{
		publishConfigs(0, true, false);
		publish(0, 4500, true, false, 1000);

		// With no audio published, there is no audio codec info after the start, and there is no
		// metadata because none was published.
		assertEquals(List.of("end 2000", "start 2000", "codecinfo video", "video config 2000", "video 2000"), callsAfter("video 1900").subList(0, 5));
		assertFalse(calls.toString().contains("audio"));
	}

	@Test
	public void audioOnlyChunksEndByDuration()
	{
		publishConfigs(0, false, true);
		publish(0, 4500, false, true, 1000);

		// the frame at 1950 plays until 1996, the one at 2000 reaches the target
		assertEquals(List.of("end 2050", "start 2050"), callsAfter("audio 2000").subList(0, 2));
	}

	@Test
	public void nothingIsWrittenUntilBothCodecsAreKnown()
	{
		publishConfigs(0, true, false);
		publish(0, 500, true, false, 1000);
		// With only the video codec known, nothing is written for the first 500 ms.
		assertTrue(calls.isEmpty());

		publishConfigs(500, false, true);
		publish(500, 600, false, true, 1000);
		// Once audio arrives, writing begins from the earliest video: the first chunk starts at 0
		// and still contains the video at 400.
		assertEquals("start 0", calls.get(0));
		assertTrue(calls.contains("video 400"));
	}

	@Test
	public void timecodesGoingBackAreDroppedAndMoreThanTenResetTheStream()
	{
		publishConfigs(0, true, true);
		publish(0, 1000, true, true, 1000);
		publish(TestServer.metaData(900, 160, 120));
		// Eleven packets, one more than the ten tolerated, each with a timecode earlier than the
		// last written one, 950.
		for (int i = 1; i <= 11; i++)
			publish(TestServer.video(100 + i, false));
		publish(1000, 1200, true, true, 1000);
		publish(TestServer.metaData(500, 160, 120));

		for (int i = 1; i <= 11; i++)
			assertFalse(calls.contains("video " + (100 + i)));
		// after the reset the next key frame opens a new chunk before the duration target
		assertTrue(calls.contains("end 1000"));
		assertTrue(calls.contains("start 1000"));
		// the reset also forgets the last data timecode
		assertTrue(calls.contains("data 500"));
	}

	@Test
	public void codecConfigChangeAtAKeyFrameEndsTheChunk()
	{
		publishConfigs(0, true, true);
		publish(0, 1000, true, true, 1000);
		// Zeroing byte 2 makes the AVC config bytes differ. Published at the key frame time 1000,
		// the new config ends the chunk there, before the 2000 ms target.
		byte[] avcC = TestServer.AVCC.clone();
		avcC[2] = 0;
		publish(TestServer.avcConfig(1000, avcC));
		publish(1000, 1500, true, true, 1000);

		assertTrue(calls.contains("end 1000"));
		assertEquals("start 1000", callsAfter("end 1000").get(0));
	}
}
