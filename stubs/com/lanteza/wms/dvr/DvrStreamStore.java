// Stand-in of the surrounding media server: the in-memory recording of one stream, filled from its packets.
package com.lanteza.wms.dvr;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.Arrays;
import java.util.List;

public class DvrStreamStore implements IDvrStreamStore
{
	private DvrManifest manifest = new DvrManifest();
	private DvrTimeController timeController = new DvrTimeController();
	private int dvrStorageWindowSeconds = 0;
	private AMFPacket videoConfigPacket = null;
	private AMFPacket audioConfigPacket = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private DvrManifestEntry videoEntry = null;
	private DvrManifestEntry audioEntry = null;

	/*
	 * Records a packet: each video key frame opens a video entry and an audio entry of the same index,
	 * each starting with the latest codec config; each data packet is a metadata entry (type 0).
	 */
	public synchronized void addPacket(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		timeController.currentTime = Math.max(timeController.currentTime, timecode);
		if (packet.getType() == 18)
			addToEntry(manifest.addEntry(0, timecode), packet);
		else if (FLVUtils.isVideoCodecConfig(packet))
		{
			videoConfigPacket = packet;
			H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(packet.getData(), 5);
			codecInfoVideo = new MediaCodecInfoVideo();
			codecInfoVideo.setCodecId(7);
			codecInfoVideo.setCodecConfig(Arrays.copyOfRange(packet.getData(), 5, packet.getSize()));
			if (h264Info != null)
			{
				codecInfoVideo.setVideoProfile(h264Info.profileIDC);
				codecInfoVideo.setVideoLevel(h264Info.levelIDC);
				codecInfoVideo.setVideoWidth(h264Info.width);
				codecInfoVideo.setVideoHeight(h264Info.height);
			}
		}
		else if (FLVUtils.isAudioCodecConfig(packet))
		{
			audioConfigPacket = packet;
			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(10);
			codecInfoAudio.setCodecConfig(Arrays.copyOfRange(packet.getData(), 2, packet.getSize()));
			if (aacFrame != null)
			{
				codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				codecInfoAudio.setAudioChannels(aacFrame.getChannels());
			}
		}
		else if (packet.getType() == 9)
		{
			if (FLVUtils.isVideoKeyFrame(packet))
			{
				videoEntry = startEntry(9, timecode, videoConfigPacket);
				audioEntry = startEntry(8, timecode, audioConfigPacket);
			}
			if (videoEntry != null)
				addToEntry(videoEntry, packet);
		}
		else if (packet.getType() == 8 && audioEntry != null)
			addToEntry(audioEntry, packet);
	}

	private DvrManifestEntry startEntry(int type, long timecode, AMFPacket configPacket)
	{
		List<DvrManifestEntry> entries = manifest.getEntries(type);
		if (!entries.isEmpty())
			entries.get(entries.size() - 1).chunk.stopTimecode = timecode;
		DvrManifestEntry entry = manifest.addEntry(type, timecode);
		entry.chunk.mediaInfoVideo = codecInfoVideo;
		entry.chunk.mediaInfoAudio = codecInfoAudio;
		if (configPacket != null)
			entry.chunk.packets.add(configPacket);
		return entry;
	}

	private void addToEntry(DvrManifestEntry entry, AMFPacket packet)
	{
		entry.chunk.packets.add(packet);
		entry.chunk.stopTimecode = Math.max(entry.chunk.stopTimecode, packet.getAbsTimecode());
	}

	public DvrManifest getManifest()
	{
		return manifest;
	}

	public DvrTimeController getTimeController()
	{
		return timeController;
	}

	public DvrChunk getDvrChunkAtTime(int type, long timecode)
	{
		List<DvrManifestEntry> entries = manifest.getEntries(type);
		return entries.isEmpty() ? null : entries.get(manifest.indexAtTime(type, timecode)).chunk;
	}

	/*
	 * Start timecode of the entry that starts closest to the timecode; the timecode itself where there is none.
	 */
	public long calculateClosestTime(int type, long timecode)
	{
		List<DvrManifestEntry> entries = manifest.getEntries(type);
		if (entries.isEmpty())
			return timecode;
		long closest = entries.get(0).getStartTimecode();
		for (DvrManifestEntry entry : entries)
		{
			if (Math.abs(entry.getStartTimecode() - timecode) < Math.abs(closest - timecode))
				closest = entry.getStartTimecode();
		}
		return closest;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrStorageWindowSeconds;
	}
}
