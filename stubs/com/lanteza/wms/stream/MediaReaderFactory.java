// Stand-in of the surrounding media server: creates the media reader registered under a name.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.MediaReaders;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaders mediaReaders, String name)
	{
		String className = mediaReaders.getMediaReaderClass(name);
		if (className == null)
			return null;
		try
		{
			return (IMediaReader)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
