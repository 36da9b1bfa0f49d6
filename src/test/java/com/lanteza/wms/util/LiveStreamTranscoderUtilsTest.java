/*
 * Loads live transcoder definitions from XML into a virtual host and checks the definition map.
 * The map is taken from the vhost once per test instance, before loading, so the tests expect
 * loadConfigFile to change that same map.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.*;

import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.vhost.VHost;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LiveStreamTranscoderUtilsTest
{
	private VHost vhost = new VHost("_defaultVHost_", ".");
	private Map<String, LiveStreamTranscoderItem> defs = vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs();

	@Test
	public void loadsEachDefinitionUnderItsName()
	{
		LiveStreamTranscoderUtils.loadConfigFile(vhost, "src/test/resources/conf/transcoders.xml");

		// the entry without a Name is skipped; the later "transrate" wins
		assertEquals(List.of("transrate", "audio"), List.copyOf(defs.keySet()));
		assertEquals("com.example.LaterTranscoder", defs.get("transrate").getBaseClass());
		assertEquals("later", defs.get("transrate").getDescription());
		LiveStreamTranscoderItem audio = defs.get("audio");
		assertEquals("com.example.AudioTranscoder", audio.getBaseClass());
		assertNull(audio.getDescription());
		// Property values are typed: sampleRate comes back as the Integer 44100, while codec stays
		// a String.
		assertEquals(44100, audio.getProperties().get("sampleRate"));
		assertEquals("aac", audio.getProperties().get("codec"));
	}

	@Test
	public void missingFileLeavesTheDefinitions()
	{
		defs.put("kept", new LiveStreamTranscoderItem("kept", "com.example.Kept"));
		// A file that does not exist leaves existing entries in place instead of clearing the map.
		LiveStreamTranscoderUtils.loadConfigFile(vhost, "src/test/resources/conf/missing.xml");

		assertEquals(List.of("kept"), List.copyOf(defs.keySet()));
	}
}
