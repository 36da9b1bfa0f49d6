// Stand-in of the surrounding media server: the mp4sanjose media reader: indexes an MP4 file into fragments and writes them as FLV tags.
package com.lanteza.wms.stream.file;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndexItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IMediaReaderSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.iso14496.part15.AvcDecoderConfigurationRecord;
import org.mp4parser.boxes.sampleentry.AbstractSampleEntry;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;

public class MediaReaderMP4SanJose implements IMediaReader, IMediaReaderSanJose
{
	/*
	 * One fragment: the samples from a video key frame to the next one, in ms.
	 */
	class Fragment implements IHTTPStreamerSanJoseIndexItem
	{
		long startTimecode = 0;
		long stopTimecode = 0;

		public long getStartTimecode()
		{
			return startTimecode;
		}

		public long getStopTimecode()
		{
			return stopTimecode;
		}
	}

	private Movie movie = null;
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private AMFPacket videoConfigPacket = null;
	private AMFPacket audioConfigPacket = null;
	private long duration = 0;
	private long dataSize = 0;
	private int seekPos = 0;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String basePath, String mediaName)
	{
	}

	/*
	 * Reads the samples of the file's first video and audio tracks into FLV packet bodies, in timecode order.
	 */
	public void open(String basePath, String mediaName)
	{
		try
		{
			movie = MovieCreator.build(new File(basePath, mediaName).getPath());
			for (Track track : movie.getTracks())
			{
				if (track.getHandler().equals("vide") && videoConfigPacket == null)
					readVideoTrack(track);
				else if (track.getHandler().equals("soun") && audioConfigPacket == null)
					readAudioTrack(track);
				duration = Math.max(duration, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
			}
			packets.sort(Comparator.comparingLong(AMFPacket::getAbsTimecode));
		}
		catch (Exception e)
		{
			throw new RuntimeException("MediaReaderMP4SanJose.open[" + mediaName + "]: " + e.toString(), e);
		}
	}

	private void readVideoTrack(Track track)
	{
		AvcConfigurationBox avcC = ((AbstractSampleEntry)track.getSampleEntries().get(0)).getBoxes(AvcConfigurationBox.class).get(0);
		AvcDecoderConfigurationRecord record = avcC.getavcDecoderConfigurationRecord();
		ByteBuffer config = ByteBuffer.allocate(5 + (int)record.getContentSize());
		config.put(new byte[] {0x17, 0, 0, 0, 0});
		record.getContent(config);
		videoConfigPacket = newPacket(9, 0, config.array());

		long[] syncSamples = track.getSyncSamples();
		long[] ctsOffsets = expandCompositionTimes(track);
		long timescale = track.getTrackMetaData().getTimescale();
		List<Sample> samples = track.getSamples();
		long[] durations = track.getSampleDurations();
		long time = 0;
		for (int i = 0; i < samples.size(); i++)
		{
			boolean isKey = syncSamples == null || Arrays.binarySearch(syncSamples, i + 1) >= 0;
			long cts = ctsOffsets == null ? 0 : ctsOffsets[i] * 1000 / timescale;
			ByteBuffer sample = samples.get(i).asByteBuffer();
			ByteBuffer body = ByteBuffer.allocate(5 + sample.remaining());
			body.put((byte)((isKey ? 0x10 : 0x20) | 7)).put((byte)1);
			body.put((byte)(cts >> 16)).put((byte)(cts >> 8)).put((byte)cts);
			body.put(sample);
			packets.add(newPacket(9, time * 1000 / timescale, body.array()));
			time += durations[i];
		}
	}

	private long[] expandCompositionTimes(Track track)
	{
		List<CompositionTimeToSample.Entry> entries = track.getCompositionTimeEntries();
		if (entries == null || entries.isEmpty())
			return null;
		long[] offsets = new long[track.getSamples().size()];
		int pos = 0;
		for (CompositionTimeToSample.Entry entry : entries)
		{
			for (int i = 0; i < entry.getCount() && pos < offsets.length; i++)
				offsets[pos++] = entry.getOffset();
		}
		return offsets;
	}

	private void readAudioTrack(Track track)
	{
		ESDescriptorBox esds = ((AbstractSampleEntry)track.getSampleEntries().get(0)).getBoxes(ESDescriptorBox.class).get(0);
		byte[] asc = esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo().getConfigBytes();
		byte[] config = new byte[2 + asc.length];
		config[0] = (byte)0xAF;
		System.arraycopy(asc, 0, config, 2, asc.length);
		audioConfigPacket = newPacket(8, 0, config);

		long timescale = track.getTrackMetaData().getTimescale();
		List<Sample> samples = track.getSamples();
		long[] durations = track.getSampleDurations();
		long time = 0;
		for (int i = 0; i < samples.size(); i++)
		{
			ByteBuffer sample = samples.get(i).asByteBuffer();
			ByteBuffer body = ByteBuffer.allocate(2 + sample.remaining());
			body.put((byte)0xAF).put((byte)1).put(sample);
			packets.add(newPacket(8, time * 1000 / timescale, body.array()));
			time += durations[i];
		}
	}

	private AMFPacket newPacket(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		dataSize += data.length;
		return packet;
	}

	/*
	 * Fills in the file's size, duration, bitrate and AVC settings and adds a fragment for each run of
	 * samples from a video key frame to the next (one fragment for a file without video).
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		indexItem.setDuration(duration);
		if (duration > 0)
			indexItem.setCalculatedBitrate(dataSize * 8 * 1000 / duration);
		if (indexItem.getBitrate() <= 0)
			indexItem.setBitrate(indexItem.getCalculatedBitrate());
		if (videoConfigPacket != null)
		{
			H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(videoConfigPacket.getData(), 5);
			if (h264Info != null)
			{
				indexItem.setWidth(h264Info.width);
				indexItem.setHeight(h264Info.height);
				indexItem.setDisplayWidth(h264Info.displayWidth);
				indexItem.setDisplayHeight(h264Info.displayHeight);
				indexItem.setAvcProfile(h264Info.profileIDC);
				indexItem.setAvcLevel(h264Info.levelIDC);
			}
		}

		Fragment fragment = new Fragment();
		indexItem.addIndexItem(fragment);
		for (AMFPacket packet : packets)
		{
			if (FLVUtils.isVideoKeyFrame(packet) && packet.getAbsTimecode() > fragment.startTimecode)
			{
				fragment.stopTimecode = packet.getAbsTimecode();
				fragment = new Fragment();
				fragment.startTimecode = packet.getAbsTimecode();
				indexItem.addIndexItem(fragment);
			}
		}
		fragment.stopTimecode = duration;
	}

	/*
	 * Writes the fragment's samples as FLV tags, the codec config tags first.
	 */
	public void fillChunk(IHTTPStreamerSanJoseIndexItem item, LiveStreamPacketizerSanJoseChunk chunk)
	{
		chunk.setStartTimecode(item.getStartTimecode());
		chunk.setDuration(item.getStopTimecode() - item.getStartTimecode());
		List<AMFPacket> chunkPackets = new ArrayList<AMFPacket>();
		if (videoConfigPacket != null)
			chunkPackets.add(videoConfigPacket);
		if (audioConfigPacket != null)
			chunkPackets.add(audioConfigPacket);
		for (AMFPacket packet : packets)
		{
			if (packet.getAbsTimecode() >= item.getStartTimecode() && packet.getAbsTimecode() < item.getStopTimecode())
				chunkPackets.add(packet);
		}
		for (AMFPacket packet : chunkPackets)
		{
			long timecode = Math.max(packet.getAbsTimecode(), item.getStartTimecode());
			byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, packet.getType(), -1, false, timecode));
			chunk.addBlock(tag, 0, tag.length);
			if (packet.getType() == 9)
				chunk.incVideoCount();
			else
				chunk.incAudioCount();
			chunk.incDataSize(packet.getSize());
		}
	}

	public void seek(int timecode, int mode)
	{
		seekPos = 0;
		while (seekPos < packets.size() && packets.get(seekPos).getAbsTimecode() < timecode)
			seekPos++;
	}

	/*
	 * Adds the codec config packets, then the packets from the seek position up to the write control's maximum timecode.
	 */
	public void writePackets(List<AMFPacket> outPackets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioCurPos, Object playlistItem)
	{
		if (videoConfigPacket != null)
			outPackets.add(videoConfigPacket);
		if (audioConfigPacket != null)
			outPackets.add(audioConfigPacket);
		while (seekPos < packets.size() && (writeControl.getMaxTC() < 0 || packets.get(seekPos).getAbsTimecode() <= writeControl.getMaxTC()))
			outPackets.add(packets.get(seekPos++));
	}

	public void close()
	{
		try
		{
			if (movie != null)
			{
				for (Track track : movie.getTracks())
					track.close();
			}
		}
		catch (Exception e)
		{
		}
		movie = null;
	}
}
