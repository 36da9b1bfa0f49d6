// Stand-in of the surrounding media server: adds metadata packets when a stream starts.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List<AMFPacket> metaDataPackets, long timecode);
}
