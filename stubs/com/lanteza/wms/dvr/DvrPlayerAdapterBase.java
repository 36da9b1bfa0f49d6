// Stand-in of the surrounding media server: base of a DVR player adapter.
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	/*
	 * The requested time held within the recording: from its first video entry to its current time.
	 */
	protected long determineDvrStartTime(long timecode, IDvrStreamStore dvrStreamStore)
	{
		long startTime = dvrStreamStore.calculateClosestTime(9, 0);
		long currentTime = dvrStreamStore.getTimeController().getCurrentTime();
		return Math.max(startTime, Math.min(timecode, currentTime));
	}

	private IDvrStreamStore getStreamStore(IApplicationInstance appInstance, String storeName, String streamName)
	{
		IDvrStore dvrStore = appInstance.getStreams().getDvrStore(storeName, false);
		return dvrStore == null ? null : dvrStore.getStreamStore(streamName, false);
	}

	/*
	 * Ready once the recording holds a video entry.
	 */
	public boolean isPlaylistReady(String encodeUrl, IApplicationInstance appInstance, String storeName, String streamName, long timecode)
	{
		IDvrStreamStore dvrStreamStore = getStreamStore(appInstance, storeName, streamName);
		return dvrStreamStore != null && !dvrStreamStore.getManifest().getDvrEntriesAtTime(9, 0).isEmpty();
	}

	/*
	 * Empty where no video entry lies at or after the requested time.
	 */
	public boolean isPlaylistEmpty(String encodeUrl, IApplicationInstance appInstance, String storeName, String streamName, long timecode)
	{
		IDvrStreamStore dvrStreamStore = getStreamStore(appInstance, storeName, streamName);
		return dvrStreamStore == null || dvrStreamStore.getManifest().getDvrEntriesAtTime(9, determineDvrStartTime(timecode, dvrStreamStore)).isEmpty();
	}
}
