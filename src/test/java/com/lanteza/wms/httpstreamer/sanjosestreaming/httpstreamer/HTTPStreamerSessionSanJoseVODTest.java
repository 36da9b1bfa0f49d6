/*
 * Checks the index built for a single MP4 file: the manifest fields, the base64 bootstrap embedded
 * in it, the fragment served for a request, and what happens when the file is absent. Each test
 * builds a fresh index through getIndex. The fragment test also hands the chunk back to the
 * session and then compares the session's stream position with the chunk duration.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.*;

import com.lanteza.wms.httpstreamer.sanjosestreaming.TestServer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class HTTPStreamerSessionSanJoseVODTest
{
	/**
	 * JUnit 4 creates a new instance for every test, so each test has its own server and session,
	 * and the position check in the fragment test starts from zero.
	 */
	private TestServer server = new TestServer();
	private HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();

	// as the adapter asks for the index of .../vod/mp4:sample.mp4/manifest.f4m
	private IHTTPStreamerSanJoseIndex getIndex()
	{
		return session.getIndex(server.appContext, session, "mp4:sample.mp4", "mp4", "sample.mp4");
	}

	/**
	 * Returns the first capture group of the first match, and fails the test with the regex as its
	 * message when nothing matches, so an absent element fails here and not later as a null.
	 */
	private static String find(String regex, String text)
	{
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void manifestDescribesTheFileAndItsFragments()
	{
		String manifest = getIndex().getPlaylistStr();

		assertEquals("sample.mp4", find("<id>(.*)</id>", manifest));
		assertEquals("160", find("<width>(\\d+)</width>", manifest));
		assertEquals("120", find("<height>(\\d+)</height>", manifest));
		assertEquals(6.0, Double.parseDouble(find("<duration>(.*)</duration>", manifest)), 0.1);
		assertTrue(manifest.contains("<streamType>recorded</streamType>"));
		// The URL bitrate is derived from the file, so the test only requires a positive value.
		String bitrate = find("url=\"media_b(\\d+)_w\\{session-id\\}\\.abst/\"", manifest);
		assertTrue(Long.parseLong(bitrate) > 0);

		// The bootstrap is base64 text of one whole abst box: bytes 4 to 7 hold the box type, and
		// the size field at byte 0 equals the decoded length.
		byte[] abst = Base64.getDecoder().decode(find("<bootstrapInfo profile=\"named\" id=\"bootstrap1\">(.*)</bootstrapInfo>", manifest));
		assertEquals("abst", new String(abst, 4, 4));
		assertEquals(abst.length, TestServer.boxSize(abst, 0));
		// Each entry is read as fragment number, start time and duration. Fragments must be
		// numbered 1, 2, 3, and each must start where the previous one ended: 0, d1, d1 + d2. The
		// durations must sum to about 6000 ms, matching the 6 second duration in the manifest.
		List<long[]> fragments = TestServer.afrtEntries(abst);
		assertEquals(3, fragments.size());
		long start = 0;
		for (int i = 0; i < fragments.size(); i++)
		{
			assertEquals(i + 1, fragments.get(i)[0]);
			assertEquals(start, fragments.get(i)[1]);
			start += fragments.get(i)[2];
		}
		assertEquals(6000, start, 100);
	}

	@Test
	public void bootstrapIsTheOneInTheManifest()
	{
		IHTTPStreamerSanJoseIndex index = getIndex();
		String abst = find("id=\"bootstrap1\">(.*)</bootstrapInfo>", index.getPlaylistStr());
		// For a single file the bitrate argument may be null, and the bytes returned are exactly
		// those base64 encoded in the manifest.
		assertEquals(abst, Base64.getEncoder().encodeToString(index.getABSTData(null)));
	}

	@Test
	public void fragmentIsAnMdatOfFlvTagsWithCodecConfigFirst() throws Exception
	{
		// Bitrate 0 with fragment 1 asks for the first fragment. Logging it through the session is
		// what the later stream position check depends on.
		LiveStreamPacketizerSanJoseChunk chunk = getIndex().getChunk(0, 1);
		session.logVODChunk(chunk);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The fragment bytes are rebuilt by writing each block's offset and length range in list
		// order, since a block may cover only part of its buffer.
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] data = out.toByteArray();
		assertEquals("mdat", new String(data, 4, 4));
		assertEquals(chunk.getSize(), TestServer.boxSize(data, 0));
		// first tag: video (9), AVC sequence header (0x17 0x00); then the AAC config tag (8, 0xAF 0x00)
		assertEquals(9, data[8]);
		// The tag body starts 11 bytes into the tag, after the FLV tag header, and the mdat header
		// takes the first 8 bytes.
		assertEquals(0x17, data[8 + 11]);
		assertEquals(0, data[8 + 12]);
		// The next tag starts after the 8-byte mdat header, the 11-byte tag header, the 24-bit
		// body size read from bytes 9 to 11, and the 4-byte previous tag size. With a 40-byte
		// body, for example, that is 8 + 40 + 15 = 63.
		int second = 8 + ((data[9] & 0xFF) << 16 | (data[10] & 0xFF) << 8 | (data[11] & 0xFF)) + 15;
		assertEquals(8, data[second]);
		assertEquals((byte)0xAF, data[second + 11]);
		assertEquals(0, data[second + 12]);
		// Logging the one chunk moved the session position from zero by exactly the chunk
		// duration.
		assertEquals(chunk.getDuration(), session.getStreamPosition());
		assertTrue(chunk.getDuration() > 0);

		// The file has three fragments, so fragment 4 is out of range and gives null.
		assertNull(getIndex().getChunk(0, 4));
	}

	@Test
	public void missingFileGivesNoFragmentsAndThrowsNothing()
	{
		// A file that does not exist still gives an index and a manifest, only without a bootstrap
		// or any fragments.
		IHTTPStreamerSanJoseIndex index = session.getIndex(server.appContext, session, "mp4:missing.mp4", "mp4", "missing.mp4");
		assertNull(index.getABSTData(null));
		assertNull(index.getChunk(0, 1));
		assertFalse(index.getPlaylistStr().contains("<bootstrapInfo"));
	}
}
