/*
 * Stands up the server pieces this module needs outside a running server and reports on each step.
 * A vhost on the given or default folder loads its transcoder definitions and lists them. One live
 * application instance then gets an initialised HTTP streamer context, which is registered on the
 * vhost. Last, each licensed class is constructed in turn, and a refusal is printed rather than
 * thrown.
 */
package com.lanteza.wms.example;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

/*
 * The start: plays the media server's part for this module. It builds a vhost from a folder, loads
 * its transcoder definitions, sets up one application and creates the HTTP streamer and a live
 * packetizer as the server would; both check the server's licence.
 */
public class SanJoseStart
{
	public static void main(String[] args)
	{
		// With no argument the relative folder example/vhost is used, so the default resolves only
		// when run from the folder that holds it.
		String homePath = args.length > 0 ? args[0] : "example/vhost";
		VHost vhost = new VHost("_defaultVHost_", homePath);

		LiveStreamTranscoderUtils.loadConfigFile(vhost, new File(homePath, "conf/LiveStreamTranscoders.xml").getPath());
		for (LiveStreamTranscoderItem item : vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().values())
			System.out.println("Transcoder definition: " + item);

		ApplicationInstance appInstance = new ApplicationInstance(vhost, "live", "_definst_", new File(homePath, "content").getPath());
		HTTPStreamerApplicationContextSanJoseStreamer appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
		appContext.init(appInstance, new HTTPStreamerItem());
		// The context is initialised before it goes into the map, keyed by the instance's context
		// string.
		vhost.getHTTPStreamerContext().getAppContexts().put(appInstance.getContextStr(), appContext);
		System.out.println("Application: " + appInstance.getContextStr() + ", sanjoseDebugFragmentRequestErrors: " + appContext.isSanjoseDebugFragmentRequestErrors());

		// Each construction has its own try, so a refusal of the HTTP streamer still lets the
		// packetizer be tried.
		try
		{
			new HTTPStreamerAdapterSanJoseStreamer();
			System.out.println("HTTP streamer: created");
		}
		catch (LicensingException e)
		{
			System.out.println("HTTP streamer: refused: " + e);
		}

		try
		{
			new LiveStreamPacketizerSanJose();
			System.out.println("Live packetizer: created");
		}
		catch (LicensingException e)
		{
			System.out.println("Live packetizer: refused: " + e);
		}
	}
}
