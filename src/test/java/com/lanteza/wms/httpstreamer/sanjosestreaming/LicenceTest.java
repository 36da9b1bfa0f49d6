package com.lanteza.wms.httpstreamer.sanjosestreaming;

import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.server.LicensingException;

import org.junit.Test;

/*
 * The stand-in of the server holds no licence: both licensed classes refuse to be created.
 */
public class LicenceTest
{
	@Test(expected = LicensingException.class)
	public void httpStreamerRefusesWithoutLicence() throws Exception
	{
		new HTTPStreamerAdapterSanJoseStreamer();
	}

	@Test(expected = LicensingException.class)
	public void livePacketizerRefusesWithoutLicence() throws Exception
	{
		new LiveStreamPacketizerSanJose();
	}
}
