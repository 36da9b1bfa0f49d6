// Stand-in of the surrounding media server: an in-memory DVR store.
package com.lanteza.wms.dvr;

import java.util.HashMap;
import java.util.Map;

public class DvrStore implements IDvrStore
{
	private Map<String, DvrStreamStore> streamStores = new HashMap<String, DvrStreamStore>();

	public synchronized IDvrStreamStore getStreamStore(String streamName, boolean create)
	{
		DvrStreamStore streamStore = streamStores.get(streamName);
		if (streamStore == null && create)
		{
			streamStore = new DvrStreamStore();
			streamStores.put(streamName, streamStore);
		}
		return streamStore;
	}

	public DvrManifestEntry getDvrEntryByIndex(String streamName, int type, int index)
	{
		IDvrStreamStore streamStore = getStreamStore(streamName, false);
		return streamStore == null ? null : streamStore.getManifest().getEntryByIndex(type, index);
	}

	public DvrChunk getDvrChunkByIndex(String streamName, int type, int index)
	{
		DvrManifestEntry entry = getDvrEntryByIndex(streamName, type, index);
		return entry == null ? null : entry.chunk;
	}
}
