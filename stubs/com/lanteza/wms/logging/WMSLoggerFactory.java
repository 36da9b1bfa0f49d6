// Stand-in of the surrounding media server: loggers by class and by application instance.
package com.lanteza.wms.logging;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WMSLoggerFactory
{
	private static Map<String, String> globalLogValues = new ConcurrentHashMap<String, String>();

	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(cls == null ? "com.lanteza.wms" : cls.getName());
	}

	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		return new WMSLogger(appInstance == null ? "com.lanteza.wms" : "com.lanteza.wms." + appInstance.getContextStr());
	}

	public static void putGlobalLogValue(String name, String value)
	{
		globalLogValues.put(name, value);
	}
}
