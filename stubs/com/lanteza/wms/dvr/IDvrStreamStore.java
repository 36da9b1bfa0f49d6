// Stand-in of the surrounding media server: the recording of one stream.
package com.lanteza.wms.dvr;

public interface IDvrStreamStore
{
	public DvrManifest getManifest();

	public DvrTimeController getTimeController();

	public DvrChunk getDvrChunkAtTime(int type, long timecode);

	public long calculateClosestTime(int type, long timecode);

	public int getDvrStorageWindowSeconds();
}
