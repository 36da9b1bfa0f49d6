// Stand-in of the surrounding media server: creates a random access reader of the named class for a file of the content folder.
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public class RandomAccessReaderFactory
{
	/*
	 * Null where the file does not exist or the class cannot be made.
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String streamName, String streamExt, IMediaStream stream)
	{
		File file = new File(basePath, streamName);
		if (!file.isFile())
			return null;
		try
		{
			return (IRandomAccessReader)Class.forName(className).getDeclaredConstructor(String.class).newInstance(file.getPath());
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
