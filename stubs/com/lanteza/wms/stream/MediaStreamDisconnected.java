// Stand-in of the surrounding media server: a stream with no publisher or player connection.
package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStream
{
}
