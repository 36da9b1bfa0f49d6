/*
 * Runs the example start with its output captured, then checks that a transcoder definition and
 * both licence refusals were printed.
 */
package com.lanteza.wms.example;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SanJoseStartTest
{
	@Test
	public void startPrintsTheDefinitionsAndBothRefusals()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			SanJoseStart.main(new String[] {"example/vhost"});
		}
		finally
		{
			// Restored in finally, so later tests still print to the console even if main throws.
			System.setOut(out);
		}

		String text = printed.toString();
		// Relies on the example vhost's transcoder file holding a definition that prints as
		// transrate.
		assertTrue(text.contains("Transcoder definition: LiveStreamTranscoder{name: transrate"));
		assertTrue(text.contains("HTTP streamer: refused: com.lanteza.wms.server.LicensingException"));
		assertTrue(text.contains("Live packetizer: refused: com.lanteza.wms.server.LicensingException"));
	}
}
