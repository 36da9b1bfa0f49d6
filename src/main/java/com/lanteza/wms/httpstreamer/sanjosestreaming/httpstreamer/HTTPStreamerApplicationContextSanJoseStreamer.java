/*
 * Application context for this streamer. After the base init, it reads the boolean property
 * sanjoseDebugFragmentRequestErrors.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{

    private boolean sanjoseDebugFragmentRequestErrors = false;

    public HTTPStreamerApplicationContextSanJoseStreamer()
    {
        super();
    }

    @Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem config)
    {
        super.init(appInstance, config);
        // When the property is absent the current field value is kept, which is false unless the
        // setter ran before init().
        sanjoseDebugFragmentRequestErrors = getProperties().getPropertyBoolean("sanjoseDebugFragmentRequestErrors", sanjoseDebugFragmentRequestErrors);
    }

    public boolean isSanjoseDebugFragmentRequestErrors()
    {
        return sanjoseDebugFragmentRequestErrors;
    }

    public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
    {
        this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
    }

}
