// Stand-in of the surrounding media server: the server's licence information. The stand-in holds no licence.
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}
