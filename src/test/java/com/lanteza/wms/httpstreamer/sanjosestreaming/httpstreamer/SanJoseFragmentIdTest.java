/*
 * Checks that SanJoseFragmentId.parseURL reads the session id after "_w", the bitrate after "_b",
 * and the segment and fragment numbers from "SegN-FragM" in a request path. Parts that are absent
 * are left null or zero.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.*;

import org.junit.Test;

public class SanJoseFragmentIdTest
{
	@Test
	public void fragmentUrlGivesSessionBitrateSegmentAndFragment()
	{
		SanJoseFragmentId id = SanJoseFragmentId.parseURL("vod/mp4:sample.mp4/media_b500000_wAbC.abst/Seg1-Frag12", true);

		assertEquals("AbC", id.getSessionId());
		assertEquals(500000, id.getBitrate());
		assertEquals(1, id.getSegmentId());
		assertEquals(12, id.getFragmentId());
	}

	@Test
	public void bootstrapUrlGivesSessionAndBitrateOnly()
	{
		// With the flag false, on a path ending at the .abst name with no Seg-Frag part, the
		// fragment id stays 0.
		SanJoseFragmentId id = SanJoseFragmentId.parseURL("live/myStream/playlist_b250000_wXyZ.abst", false);

		assertEquals("XyZ", id.getSessionId());
		assertEquals(250000, id.getBitrate());
		assertEquals(0, id.getFragmentId());
	}

	@Test
	public void urlWithoutThosePartsGivesTheDefaults()
	{
		SanJoseFragmentId id = SanJoseFragmentId.parseURL("crossdomain.xml", true);

		assertNull(id.getSessionId());
		assertEquals(0, id.getBitrate());
		assertEquals(0, id.getSegmentId());
		assertEquals(0, id.getFragmentId());
	}
}
