// Stand-in of the surrounding media server: a live stream packetizer.
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizer
{
}
