// Stand-in of the surrounding media server: the streams of an application instance, with their live packetizers and DVR stores.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStore;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamMap
{
	private IApplicationInstance appInstance = null;
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	private Map<String, IDvrStore> dvrStores = new HashMap<String, IDvrStore>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	/*
	 * Packetizers are registered by the server as streams are published; the stand-in creates none.
	 */
	public synchronized void putLiveStreamPacketizer(String streamName, String packetizerName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		liveStreamPacketizers.put(packetizerName + "/" + streamName, liveStreamPacketizer);
	}

	public synchronized ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		return liveStreamPacketizers.get(packetizerName + "/" + streamName);
	}

	public synchronized IDvrStore getDvrStore(String storeName, boolean create)
	{
		IDvrStore dvrStore = dvrStores.get(storeName);
		if (dvrStore == null && create)
		{
			dvrStore = new DvrStore();
			dvrStores.put(storeName, dvrStore);
		}
		return dvrStore;
	}
}
