/*
 * Checks three helpers on their own: the fragment name to index parser, the repeater key wrap and
 * unwrap of SanJoseEncInfo, and the way SanJoseStreamingURL splits a request path.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.*;

import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.SanJoseStreamingURL;

import java.util.Arrays;

import org.junit.Test;

/*
 * Rules of the helpers the live packetizer and the HTTP streamer stand on.
 */
public class SanJoseLiveUtilsTest
{
	@Test
	public void fragmentFileNameGivesItsIndex()
	{
		assertEquals(12, LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex("Seg1-Frag12"));
		// Malformed and non-fragment names give a negative index instead of throwing, so callers
		// must check the sign.
		assertTrue(LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex("Seg1-FragX") < 0);
		assertTrue(LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex("playlist.abst") < 0);
	}

	@Test
	public void repeaterKeyRoundTripsOnlyWithTheSharedSecret()
	{
		byte[] key = "0123456789abcdef".getBytes();
		byte[] repeaterKey = SanJoseEncInfo.encryptionKeyToRepeaterKey(key, "secret");

		// The wrapped key must not contain the key text. Unwrapping with another secret may give
		// null or other bytes, but never the key.
		assertFalse(new String(repeaterKey).contains("0123456789abcdef"));
		assertArrayEquals(key, SanJoseEncInfo.repeaterKeyToEncryptionKey(repeaterKey, "secret"));
		byte[] wrong = SanJoseEncInfo.repeaterKeyToEncryptionKey(repeaterKey, "other");
		assertFalse(wrong != null && Arrays.equals(key, wrong));
	}

	@Test
	public void streamingUrlSplitsApplicationInstanceStreamAndQuery()
	{
		SanJoseStreamingURL manifest = new SanJoseStreamingURL("/vod/mp4:sample.mp4/manifest.f4m?DVR=a", 1);
		assertEquals("vod", manifest.getAppName());
		// A path with only the application and the stream gets the default instance name
		// _definst_. The leading slash is optional, since the second path has none.
		assertEquals("_definst_", manifest.getAppInstanceName());
		assertEquals("mp4:sample.mp4", manifest.getStreamName());
		assertEquals("DVR=a", manifest.getQueryStr());

		SanJoseStreamingURL fragment = new SanJoseStreamingURL("live/inst1/myStream/media_b500000_wAbC.abst/Seg1-Frag3", 2);
		assertEquals("live", fragment.getAppName());
		assertEquals("inst1", fragment.getAppInstanceName());
		assertEquals("myStream", fragment.getStreamName());
		// Without a question mark the query is null, not empty.
		assertNull(fragment.getQueryStr());
	}
}
