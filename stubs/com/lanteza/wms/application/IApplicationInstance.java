// Stand-in of the surrounding media server: an instance of an application.
package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public interface IApplicationInstance
{
	public String getName();

	public Application getApplication();

	public String getContextStr();

	public IVHost getVHost();

	public MediaStreamMap getStreams();

	public String getStreamStoragePath();

	public WMSProperties getProperties();

	public WMSProperties getMediaReaderProperties();

	public ModFunctions getModFunctions();
}
