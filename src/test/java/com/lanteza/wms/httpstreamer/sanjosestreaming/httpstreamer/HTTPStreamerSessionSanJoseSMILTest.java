/*
 * Builds SanJose indexes from SMIL files of the test server and checks the F4M manifest text, the
 * bootstrap data and the fragment lookups for each listed bitrate. getIndex asks the session with
 * a "smil:" prefixed stream name, the "smil" extension and the bare file name. The live case
 * instead calls the static createIndexLive with no session, as happens before a client session
 * exists.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.*;

import com.lanteza.wms.httpstreamer.sanjosestreaming.TestServer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class HTTPStreamerSessionSanJoseSMILTest
{
	private TestServer server = new TestServer();
	private HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();

	private IHTTPStreamerSanJoseIndex getIndex(String smilName)
	{
		return session.getIndex(server.appContext, session, "smil:" + smilName, "smil", smilName);
	}

	/**
	 * Counts non-overlapping matches, since each find resumes after the previous match, so two
	 * "<media " elements give 2.
	 */
	private static int count(String regex, String text)
	{
		Matcher matcher = Pattern.compile(regex).matcher(text);
		int count = 0;
		while (matcher.find())
			count++;
		return count;
	}

	@Test
	public void vodSetManifestHasOneMediaPerBitrateAndSharesTheBootstrap()
	{
		String manifest = getIndex("set.smil").getPlaylistStr();

		assertEquals(2, count("<media ", manifest));
		// The manifest bitrate is the URL bitrate divided by 1024: 500000 / 1024 = 488.3, written
		// as 488, and 125000 gives 122.
		assertTrue(manifest.contains("bitrate=\"488\" url=\"media_b500000_w{session-id}.abst/\""));
		// the second entry names no bitrate
		assertTrue(manifest.contains("bitrate=\"122\" url=\"media_b125000_w{session-id}.abst/\""));
		// both entries name the same file, so their bootstraps are the same bytes
		assertEquals(1, count("<bootstrapInfo ", manifest));
		// The two media entries refer to the single bootstrapInfo element by its id, so the id
		// text appears twice while the element appears once.
		assertEquals(2, count("bootstrapInfoId=\"bootstrap1\"", manifest));
	}

	@Test
	public void vodSetAnswersBootstrapAndFragmentPerListedBitrate()
	{
		IHTTPStreamerSanJoseIndex index = getIndex("set.smil");

		for (int bitrate : new int[] {500000, 125000})
		{
			// Each listed bitrate, passed as a string, gets a bootstrap with three fragment run
			// entries, and fragment 1 maps to chunk index 0, so fragment numbers start at 1 and
			// chunk indexes start at 0.
			assertEquals(3, TestServer.afrtEntries(index.getABSTData(bitrate + "")).size());
			assertEquals(bitrate + "", 0, index.getChunk(bitrate, 1).getChunkIndex());
		}
		// A bitrate that is not in the SMIL gives null for both lookups instead of falling back to
		// another rendition.
		assertNull(index.getABSTData("123"));
		assertNull(index.getChunk(123, 1));
	}

	@Test
	public void liveSetGivesStreamNamesAndBitrates()
	{
		// as the adapter builds it before there is a session
		IHTTPStreamerSanJoseIndex index = HTTPStreamerSessionSanJose.createIndexLive(server.appContext, null, "smil:live.smil", "smil", "live.smil");

		// Names and bitrates keep the order of the SMIL entries, and bitrates come back as longs
		// in bits per second.
		assertEquals(Arrays.asList("myStream_500", "myStream_250"), index.getStreamNames());
		assertEquals(Arrays.asList(500000L, 250000L), index.getBitrates());
		// The lookup matches the whole bitrate string, so "250000" finds myStream_250 while "1000"
		// finds nothing.
		assertEquals("myStream_250", index.bitrateStrToStreamName("250000"));
		assertNull(index.bitrateStrToStreamName("1000"));
		// the streams are live: no media file was opened for them
		assertNull(index.getChunk(500000, 1));
	}

	@Test
	public void smilWithoutVideoEntriesGivesNoStreams()
	{
		IHTTPStreamerSanJoseIndex index = getIndex("empty.smil");

		// A SMIL without video entries still yields an index, with no stream names and no
		// bootstrap.
		assertTrue(index.getStreamNames().isEmpty());
		assertNull(index.getABSTData("500000"));
	}
}
