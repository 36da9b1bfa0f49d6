// Stand-in of the surrounding media server: calls the event handlers of an application's modules.
package com.lanteza.wms.application;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class ModFunctions
{
	/*
	 * The stand-in loads no modules, so the event is only logged.
	 */
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] encKey)
	{
		WMSLoggerFactory.getLogger(ModFunctions.class).info("onHTTPSanJoseEncryptionKeyCreateLive[" + appInstance.getContextStr() + "/" + streamName + "]");
	}
}
