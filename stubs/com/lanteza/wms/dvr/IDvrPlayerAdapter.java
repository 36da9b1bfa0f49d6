// Stand-in of the surrounding media server: plays DVR recordings in one HTTP streaming format.
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrPlayerAdapter
{
	public byte[] getAbsolutePlaylist(String encodeUrl, IApplicationInstance appInstance, String storeName, String streamName, long timecode);

	public byte[] getDeltaPlaylist(String encodeUrl, IApplicationInstance appInstance, String storeName, String streamName, long offset);

	public boolean isPlaylistReady(String encodeUrl, IApplicationInstance appInstance, String storeName, String streamName, long timecode);

	public boolean isPlaylistEmpty(String encodeUrl, IApplicationInstance appInstance, String storeName, String streamName, long timecode);

	public Object convertDvrChunks(DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk);
}
