/*
 * Checks that the SanJose debug flag for fragment request errors is off on the default test
 * server, and on for a context initialised after the application properties set
 * sanjoseDebugFragmentRequestErrors to true.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.*;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.TestServer;

import org.junit.Test;

public class HTTPStreamerApplicationContextSanJoseStreamerTest
{
	@Test
	public void debugFragmentRequestErrorsComesFromTheProperties()
	{
		TestServer server = new TestServer();
		assertFalse(server.appContext.isSanjoseDebugFragmentRequestErrors());

		server.appInstance.getProperties().setProperty("sanjoseDebugFragmentRequestErrors", true);
		// A new context is built because the flag is expected to be read from the properties
		// during init, and the server's own context was initialised before the property was set.
		HTTPStreamerApplicationContextSanJoseStreamer appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
		appContext.init(server.appInstance, new HTTPStreamerItem());
		assertTrue(appContext.isSanjoseDebugFragmentRequestErrors());
	}
}
