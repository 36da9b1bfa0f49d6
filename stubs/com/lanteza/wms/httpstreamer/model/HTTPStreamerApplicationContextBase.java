// Stand-in of the surrounding media server: base of an HTTP streamer's application context.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private IApplicationInstance appInstance = null;
	private WMSProperties properties = new WMSProperties();

	/*
	 * The context's properties are those of its application instance.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem config)
	{
		this.appInstance = appInstance;
		properties.putAll(appInstance.getProperties());
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamTypeStr()
	{
		return properties.getPropertyStr("streamType", "default");
	}
}
