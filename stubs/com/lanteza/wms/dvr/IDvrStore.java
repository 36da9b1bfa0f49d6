// Stand-in of the surrounding media server: a DVR store, holding the recordings of its streams.
package com.lanteza.wms.dvr;

public interface IDvrStore
{
	public IDvrStreamStore getStreamStore(String streamName, boolean create);

	public DvrManifestEntry getDvrEntryByIndex(String streamName, int type, int index);

	public DvrChunk getDvrChunkByIndex(String streamName, int type, int index);
}
