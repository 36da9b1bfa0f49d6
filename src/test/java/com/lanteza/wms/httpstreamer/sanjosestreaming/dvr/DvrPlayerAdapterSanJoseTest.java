/*
 * Before each test, records six seconds of synthetic media into a DVR stream store. The tests then
 * ask the DVR adapter for manifests, bootstrap boxes and fragments and check their contents.
 * Bootstrap rows are read back through TestServer.afrtEntries and box sizes through
 * TestServer.boxSize. Fragments are built from the store's video and audio entries and chunks.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.DvrStreamStore;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.httpstreamer.sanjosestreaming.TestServer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DvrPlayerAdapterSanJoseTest
{
	/**
	 * JUnit builds a new instance per test, so each test gets its own server, adapter and
	 * recording.
	 */
	private TestServer server = new TestServer();
	private DvrPlayerAdapterSanJose adapter = new DvrPlayerAdapterSanJose();
	private IDvrStore dvrStore = null;

	// six seconds recorded: key frames every 2 s, video every 200 ms, audio every 100 ms
	@Before
	public void record()
	{
		dvrStore = server.appInstance.getStreams().getDvrStore("myDVR", true);
		DvrStreamStore streamStore = (DvrStreamStore)dvrStore.getStreamStore("myStream", true);
		streamStore.addPacket(TestServer.metaData(0, 320, 240));
		streamStore.addPacket(TestServer.avcConfig(0, TestServer.AVCC));
		streamStore.addPacket(TestServer.aacConfig(0));
		// Sixty steps: audio at each step, video on every second one (30 in all), and key frames
		// at 0, 2000 and 4000.
		for (long timecode = 0; timecode < 6000; timecode += 100)
		{
			if (timecode % 200 == 0)
				streamStore.addPacket(TestServer.video(timecode, timecode % 2000 == 0));
			streamStore.addPacket(TestServer.audio(timecode));
		}
	}

	private String manifest()
	{
		return new String(adapter.getAbsolutePlaylist("live/myStream/manifest.f4m?DVR", server.appInstance, "myDVR", "myStream", 0));
	}

	@Test
	public void manifestDescribesTheRecording()
	{
		String manifest = manifest();

		assertTrue(manifest.contains("<streamType>live</streamType>"));
		assertTrue(manifest.contains("<dvrInfo beginOffset=\"0\" endOffset=\"0\" />"));
		assertTrue(manifest.contains("<width>320</width>"));
		assertTrue(manifest.contains("<height>240</height>"));
		assertTrue(manifest.contains("<media url=\"DVRmyDVR_b125000_w{session-id}.abst/\">"));
		assertTrue(manifest.contains("url=\"playlist_b125000_w{session-id}.abst?DVR=myDVR&amp;time="));
	}

	@Test
	public void manifestFromALaterTimeGivesItsStartInSeconds()
	{
		String manifest = new String(adapter.getAbsolutePlaylist("live/myStream/manifest.f4m", server.appInstance, "myDVR", "myStream", 2000));

		// The 2000 ms start is written in whole seconds, 2, both as beginOffset and as the
		// playlist time parameter.
		assertTrue(manifest.contains("<dvrInfo beginOffset=\"2\""));
		assertTrue(manifest.contains("&amp;time=2\""));
	}

	@Test
	public void bootstrapListsTheVideoEntries()
	{
		byte[] abst = adapter.getAbsolutePlaylist("live/myStream/playlist_b125000_wX.abst", server.appInstance, "myDVR", "myStream", 0);

		// The first box's size equals the whole array, so the bootstrap is one box that holds
		// everything.
		assertEquals(abst.length, TestServer.boxSize(abst, 0));
		List<long[]> entries = TestServer.afrtEntries(abst);
		assertEquals(3, entries.size());
		assertArrayEquals(new long[] {1, 0, 2000}, entries.get(0));
		assertArrayEquals(new long[] {2, 2000, 2000}, entries.get(1));
		// There is one row per key frame, at 0, 2000 and 4000. The last row runs from 4000 to the
		// last video frame at 5800, so its duration is 1800, not 2000.
		assertArrayEquals(new long[] {3, 4000, 1800}, entries.get(2));
	}

	@Test
	public void deltaPlaylistStartsThatFarBeforeTheCurrentTime()
	{
		// current time 5900: three seconds before it, 2900, is closest to the entry starting at 2000
		byte[] abst = adapter.getDeltaPlaylist("live/myStream/playlist_b125000_wX.abst", server.appInstance, "myDVR", "myStream", -3);

		List<long[]> entries = TestServer.afrtEntries(abst);
		// Two rows remain, starting with row 2.
		assertEquals(2, entries.size());
		assertEquals(2, entries.get(0)[0]);
	}

	@Test
	public void fragmentIsAnMdatWithCodecConfigThenPackets()
	{
		// Index 2 of each track is the second chunk, the one starting at the 2000 ms key frame.
		// Track 9 is the video and track 8 the audio, as in TestServer's packets.
		LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)adapter.convertDvrChunks(dvrStore.getDvrEntryByIndex("myStream", 9, 2), dvrStore.getDvrChunkByIndex("myStream", 9, 2), dvrStore.getDvrEntryByIndex("myStream", 8, 2), dvrStore.getDvrChunkByIndex("myStream", 8, 2));

		List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
		assertEquals("mdat", new String(blocks.get(0).getBuffer(), 4, 4));
		assertEquals(chunk.getSize(), TestServer.boxSize(blocks.get(0).getBuffer(), 0));
		// 33 blocks: the mdat header, one AVC config tag, 10 video tags (2000 to 3800 every 200),
		// one AAC config tag and 20 audio tags (2000 to 3900 every 100).
		assertEquals(1 + 1 + 10 + 1 + 20, blocks.size());
		// rebuilt AVC config tag, then the video tags, then the AAC config tag and the audio tags
		assertEquals(0x17, blocks.get(1).getBuffer()[11]);
		// Byte 11 is the first data byte after the 11-byte tag header; byte 12 is 0 on a config
		// tag and 1 on a frame tag, as TestServer builds them.
		assertEquals(0, blocks.get(1).getBuffer()[12]);
		assertEquals(1, blocks.get(2).getBuffer()[12]);
		assertEquals((byte)0xAF, blocks.get(12).getBuffer()[11]);
		assertEquals(0, blocks.get(12).getBuffer()[12]);
		assertEquals(8, blocks.get(13).getBuffer()[0]);
		// The counts include the config tags: 10 + 1 video and 20 + 1 audio.
		assertEquals(11, chunk.getVideoCount());
		assertEquals(21, chunk.getAudioCount());
		assertEquals(2000, chunk.getStartTimecode());
	}

	@Test
	public void fragmentKeepsTheFirstPacketsWhenTheyAreNoCodecConfig()
	{
		// A stream with no config packets: four video, the first a key frame, and four audio, at 0
		// to 300.
		DvrStreamStore streamStore = (DvrStreamStore)dvrStore.getStreamStore("noConfig", true);
		for (long timecode = 0; timecode < 400; timecode += 100)
		{
			streamStore.addPacket(TestServer.video(timecode, timecode == 0));
			streamStore.addPacket(TestServer.audio(timecode));
		}

		LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)adapter.convertDvrChunks(dvrStore.getDvrEntryByIndex("noConfig", 9, 1), dvrStore.getDvrChunkByIndex("noConfig", 9, 1), dvrStore.getDvrEntryByIndex("noConfig", 8, 1), dvrStore.getDvrChunkByIndex("noConfig", 8, 1));

		// All eight packets are kept; none is dropped for not being codec config.
		assertEquals(4, chunk.getVideoCount());
		assertEquals(4, chunk.getAudioCount());
	}

	@Test
	public void unknownStoreStreamOrEntryGivesNull()
	{
		assertNull(adapter.getAbsolutePlaylist("live/myStream/manifest.f4m", server.appInstance, "otherDVR", "myStream", 0));
		assertNull(adapter.getAbsolutePlaylist("live/myStream/manifest.f4m", server.appInstance, "myDVR", "otherStream", 0));
		assertNull(adapter.convertDvrChunks(null, null, null, null));
		assertNull(adapter.getDeltaPlaylist("live/myStream/manifest.f4m", server.appInstance, "otherDVR", "myStream", -3));
		// a stream store with nothing recorded has no video chunk for a manifest
		dvrStore.getStreamStore("emptyStream", true);
		assertNull(adapter.getAbsolutePlaylist("live/emptyStream/manifest.f4m", server.appInstance, "myDVR", "emptyStream", 0));
	}
}
