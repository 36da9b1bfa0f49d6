// Stand-in of the surrounding media server: another live packetizer, named here as a logger category.
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class LiveStreamPacketizerSmoothStreaming
{
}
