// Stand-in of the surrounding media server: an application instance with its content folder, properties and streams.
package com.lanteza.wms.application;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class ApplicationInstance implements IApplicationInstance
{
	private IVHost vhost = null;
	private Application application = null;
	private String name = null;
	private String streamStoragePath = null;
	private WMSProperties properties = new WMSProperties();
	private WMSProperties mediaReaderProperties = new WMSProperties();
	private MediaStreamMap streams = new MediaStreamMap(this);
	private ModFunctions modFunctions = new ModFunctions();

	public ApplicationInstance(IVHost vhost, String appName, String name, String streamStoragePath)
	{
		this.vhost = vhost;
		this.application = new Application(appName);
		this.name = name;
		this.streamStoragePath = streamStoragePath;
	}

	/*
	 * The stand-in defines no play aliases, so a name resolves to itself.
	 */
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		return streamName;
	}

	public String getName()
	{
		return name;
	}

	public Application getApplication()
	{
		return application;
	}

	public String getContextStr()
	{
		return application.getName() + "/" + name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public String getStreamStoragePath()
	{
		return streamStoragePath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public ModFunctions getModFunctions()
	{
		return modFunctions;
	}
}
