// Stand-in of the surrounding media server: the media reader classes of a vhost by name.
package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;

public class MediaReaders
{
	private Map<String, String> mediaReaderClasses = new HashMap<String, String>();

	public MediaReaders()
	{
		mediaReaderClasses.put("mp4sanjose", "com.lanteza.wms.stream.file.MediaReaderMP4SanJose");
	}

	public String getMediaReaderClass(String name)
	{
		return mediaReaderClasses.get(name.toLowerCase());
	}
}
