// Stand-in of the surrounding media server: the configuration entry of an HTTP streamer.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerItem
{
}
