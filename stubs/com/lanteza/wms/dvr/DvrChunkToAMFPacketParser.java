// Stand-in of the surrounding media server: gives back the packets of a DVR chunk.
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	public List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk)
	{
		return new ArrayList<AMFPacket>(chunk.packets);
	}

	public AMFPacket createAMFPacketFromMetadataChunk(DvrChunk chunk)
	{
		return chunk.packets.isEmpty() ? null : chunk.packets.get(0);
	}
}
