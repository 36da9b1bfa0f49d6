/*
 * Serves DVR recordings as an F4M XML manifest, a binary abst bootstrap box, or an mdat fragment.
 * getAbsolutePlaylist looks up the store and stream and picks a start time. It then writes either
 * the manifest or the bootstrap, depending on whether the URL ends in .f4m. getDeltaPlaylist turns
 * a relative offset into an absolute time and reuses that path. convertDvrChunks parses one video
 * chunk, plus an optional audio chunk, into AMF packets and converts each one to a holder. It
 * appends their blocks to a fragment chunk behind an mdat header whose size is filled in last. The
 * only per-instance state is the bootstrap version counter, which goes up with every bootstrap
 * written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * Holds a bootstrap byte array together with the first and last fragment index it lists; -1
	 * means no range was recorded.
	 */
	class ABSTData
	{
		byte[] buffer = null;
		long rangeStart = -1;
		long rangeStop = -1;
	}

	private static final Class<DvrPlayerAdapterSanJose> CLASS = DvrPlayerAdapterSanJose.class;
	private static final String CLASSNAME = "DvrPlayerAdapterSanJose";

	/**
	 * Written into each bootstrap box and then post-incremented, so each bootstrap from this
	 * adapter instance carries the next value; as an int it wraps after Integer.MAX_VALUE boxes.
	 */
	private int bootstrapVersion = 0;

	public DvrPlayerAdapterSanJose()
	{
	}

	/**
	 * Returns null, not an empty array, when the store or the stream store does not exist, or a
	 * manifest finds no video chunk, so callers must treat null as no playlist.
	 */
	@Override
	public byte[] getAbsolutePlaylist(String encodeUrl, IApplicationInstance appInstance, String storeName, String streamName, long currentTimecode)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
		byte[] playlistBytes = null;

		// Drops the query string so the .f4m suffix test below sees only the path, e.g.
		// "live/manifest.f4m?DVR" becomes "live/manifest.f4m".
		int optPos = encodeUrl.indexOf("?");
		if (optPos >= 0)
			encodeUrl = encodeUrl.substring(0, optPos);

		IDvrStore dvrStore = appInstance.getStreams().getDvrStore(storeName, false);
		if (dvrStore == null)
		{
			logger.warn(String.format("%s.getAbsolutePlaylist() dvr Store '%s' not found.  Returning empty playlist.", CLASSNAME, storeName));
			return playlistBytes;
		}

		IDvrStreamStore dvrStreamStore = dvrStore.getStreamStore(streamName, false);
		if (dvrStreamStore == null)
		{
			logger.warn(String.format("%s.getAbsolutePlaylist() dvr stream Store '%s/%s' not found.  Returning empty playlist.", CLASSNAME, storeName, streamName));
			return playlistBytes;
		}
		// The requested timecode is replaced by the start time the base class chooses, so both
		// output forms start from the same point.
		currentTimecode = determineDvrStartTime(currentTimecode,dvrStreamStore);
		// Any other URL, including the .abst bootstrap URL that the manifest itself points to,
		// gets the binary bootstrap.
		if(encodeUrl.endsWith(".f4m"))
		{
			String playlistF4M = getPlaylistF4M(streamName,storeName, dvrStreamStore, currentTimecode);
			if (playlistF4M != null)
				playlistBytes = playlistF4M.getBytes();
		}
		else
			playlistBytes = getPlaylistAbst(streamName, storeName, dvrStreamStore, currentTimecode);

		return playlistBytes;
		
	}

	// type 8 = audio, 9 = video
	private void addToChunk(LiveStreamPacketizerSanJoseChunk chunk,SanJosePacketHolder holder)
	{
		// Audio and video codec-config packets are dropped here; convertDvrChunks adds its own
		// rebuilt config packets with the config flag false so that they pass these checks.
		SanJoseTSHolder tsHolder = null;

		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{	
				
				byte data[] = SanJoseUtilities.holderToRTMPBlock(holder);
				if (data != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), data, 0, data.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					encryptAndAddToTS(chunk,tsHolder);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				byte data[] = SanJoseUtilities.holderToRTMPBlock(holder);
				if (data != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), data, 0, data.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					// Only video copies the key flag, which addToChunkTS uses to count key frames.
					tsHolder.setKey(holder.isKey());
					encryptAndAddToTS(chunk,tsHolder);
				}
			}
		}
		else
		{
			// Any other type is appended without a codec-config check.
			byte data[] = SanJoseUtilities.holderToRTMPBlock(holder);
			if (data != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), data, 0, data.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				encryptAndAddToTS(chunk,tsHolder);
			}
		}
	}

	/**
	 * Does not change the data: it skips a null holder and forwards every other holder to
	 * addToChunkTS.
	 */
	private void encryptAndAddToTS(LiveStreamPacketizerSanJoseChunk chunk,SanJoseTSHolder holder)
	{
		if (holder != null)
		{
			addToChunkTS(chunk,holder);
		}
	}

	/**
	 * Updates the chunk's per-type counters and appends the block. The size added is the holder's
	 * dataLen, which addToChunk copies from the source packet, not the length of the appended
	 * block.
	 */
	private void addToChunkTS(LiveStreamPacketizerSanJoseChunk chunk,SanJoseTSHolder holder)
	{
		if (chunk == null)
			return;

		byte data[] = holder.getBlock();

		// Types other than 8 and 9, such as the type 18 mdat header, change no counter.
		switch (holder.getType())
		{
			case 8:
				chunk.incAudioCount();
				break;

			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;

			default:
				break;
		}

		chunk.addBlock(data, holder.getOffset(), holder.getLen());
		chunk.incDataSize(holder.getDataLen());
	}
	
	private byte[] getPlaylistAbst(String streamId,String dvrName, IDvrStreamStore dvrStreamStore,long currentTimecode)
	{

		// Takes the type 9 (video) entries at the given time; the stream name becomes the
		// bootstrap's server name.
		List<DvrManifestEntry> entries = dvrStreamStore.getManifest().getDvrEntriesAtTime(9, currentTimecode);

		return getPlaylistAbst(entries, streamId);
	}
	
    /**
     * Writes the whole bootstrap box into a buffer sized in advance and returns its bytes. Returns
     * null for a null or empty entry list, because the buffer is only created when there is at
     * least one entry, and also when an exception occurs before the buffer exists.
     */
    public byte[] getPlaylistAbst(List<DvrManifestEntry> entries, String serverName)
    {
        if(entries == null)
        	return null;
        
        SanJoseRandomAccessBuffer rab = null;
        
        int i;
        
        int nServer = 1;
        int nQualityEntry = 1;
        
        String sQualityEntry = "low";
        String sDrmData = "";
        String sMetadata = "";
        String sSegQualityEntry = "";
        String sFragQualityEntry = "";
        long rangeStart = -1;
        long rangeStop = -1;
        
        int numFrames = entries.size();
        
        // One segment run is written, so every fragment is described as belonging to a single
        // segment numbered from firstFrameNum.
        int nSegRuns = 1;
  		try 
  		{
  			if(numFrames>0)
  			{  
  				DvrManifestEntry firstFrame = entries.get(0);
  				DvrManifestEntry lastFrame = entries.get(entries.size()-1);
 
  				int firstFrameNum = 1;
             
  				// size of the bootstrap box without the fragment entries
  				int onBS = 0;
  				// Each addend matches one write below: 8 for size and type, 4 for version and
  				// flags, 4 for the bootstrap version, 1 for the profile byte, 4 for the timescale,
  				// then 8 each for the two 8-byte times.
  				onBS += 8;
  				onBS += 4;
  				onBS += 4;
  				onBS += 1;
  				onBS += 4;
  				onBS += 8;
  				onBS += 8;
  				onBS += SanJoseUtilities.getABSTStringLength(serverName);

  				// One byte each for the server count, the zero byte after it and the quality
  				// count, followed by the three strings written after them.
  				onBS += 1;
  				onBS += 1;
  				onBS += 1;
  				onBS += SanJoseUtilities.getABSTStringLength(sQualityEntry);
  				onBS += SanJoseUtilities.getABSTStringLength(sDrmData);
  				onBS += SanJoseUtilities.getABSTStringLength(sMetadata);
              
            	// Segment run table: the count byte written before the box, its 8-byte header,
            	// version and flags, quality count, quality string, run count and 8 bytes per run.
            	onBS += 1;
            	onBS += 8;
            	onBS += 4;
            	onBS += 1;
            	onBS += SanJoseUtilities.getABSTStringLength(sSegQualityEntry);
            	onBS += 4;
            	onBS += 8 * nSegRuns;

	            // Fragment run table: the same pattern plus a 4-byte timescale; its 16-byte rows
	            // are added in the allocation below, e.g. 3 entries add 48 bytes.
	            onBS += 1;
	            onBS += 8;
	            onBS += 4;
	            onBS += 4;
	            onBS += 1;
	            onBS += SanJoseUtilities.getABSTStringLength(sFragQualityEntry);
	            onBS += 4;

  				// 16 bytes per fragment entry
  				rab = new SanJoseRandomAccessBuffer(onBS + numFrames * 16);
  				byte[] tmp4 = new byte[4];
  				byte[] tmp8 = new byte[8];
  			
  				// abst: bootstrap info box
  				long posBootstrapFilePos = rab.getFilePointer();
  				rab.write(tmp4);
  				rab.write("abst".getBytes());

  				// One version byte followed by three zero flag bytes.
  				BufferUtils.longToByteArray(1, tmp4, 0, 1);
  				rab.write(tmp4, 0, 1);

  				BufferUtils.longToByteArray(0, tmp4, 0, 3);
  				rab.write(tmp4, 0, 3);
  				// Post-increment, so the first bootstrap from this adapter carries 0 and the next
  				// carries 1.
  				BufferUtils.intToByteArray(bootstrapVersion++, tmp4, 0, 4);
  				rab.write(tmp4);

  				boolean bIsUpdate = true;
  				boolean bIsProfile = true;
  				int nProfile = 0;
  				// With profile 0, the profile flag set and the update flag set, this packs to
  				// (0<<6)+32+16 = 48 in one byte.
  				BufferUtils.intToByteArray((nProfile << 6) + (bIsProfile ? (1 << 5) : 0) + (bIsUpdate ? (1 << 4) : 0), tmp4, 0, 1);
  				rab.write(tmp4, 0, 1);

  				// A timescale of 1000, matching the millisecond timecodes of the manifest entries,
  				// which the F4M code divides by 1000 to get seconds.
  				BufferUtils.longToByteArray(1000, tmp8, 0, 4);
  				rab.write(tmp8, 0, 4);

  				// The current time written is the stop timecode of the last entry, the end of the
  				// listed range.
  				BufferUtils.longToByteArray(lastFrame.getStopTimecode(), tmp8, 0, 8);
  				rab.write(tmp8);

  				BufferUtils.longToByteArray(0, tmp8, 0, 8);
  				rab.write(tmp8);

  				// Strings go out as getBytes() in the platform default charset, followed by a zero
  				// terminator.
  				rab.write(serverName.getBytes());
  				rab.write(0);
             
  				rab.write(nServer);
  				rab.write(0);

  				rab.write(nQualityEntry);
  				rab.write(sQualityEntry.getBytes());
  				rab.write(0);
  				rab.write(sDrmData.getBytes());
  				rab.write(0);
  				rab.write(sMetadata.getBytes());
  				rab.write(0);

  				// asrt: segment run table
  				rab.write(1);
  				// The count byte written just before this lies outside the asrt box, so its size
  				// placeholder starts here.
  				long asrtFilePos = rab.getFilePointer();
  				rab.write(tmp4);
  				rab.write("asrt".getBytes());

  				BufferUtils.longToByteArray(1, tmp4, 0, 1);
  				rab.write(tmp4, 0, 1);

  				// The flag bytes carry 1 because bIsUpdate is always true here.
  				BufferUtils.longToByteArray(bIsUpdate ? 1 : 0, tmp4, 0, 3);
  				rab.write(tmp4, 0, 3);

  				rab.write(nQualityEntry);
  				rab.write(sSegQualityEntry.getBytes());
  				rab.write(0);

  				BufferUtils.longToByteArray(nSegRuns, tmp4, 0, 4);
  				rab.write(tmp4);
  				int nFirstSeg = firstFrameNum;
  				// Each run row is the first segment number and then the fragment count; with one
  				// run and 5 entries the single row is (1, 5).
  				for(i=0; i <nSegRuns; i++)
  				{ 
  					BufferUtils.longToByteArray(nFirstSeg, tmp4, 0, 4);
  					rab.write(tmp4);
  					BufferUtils.longToByteArray(numFrames, tmp4, 0, 4);
  					rab.write(tmp4);
  					nFirstSeg++;
  				}
  				// Fills in the asrt size at asrtFilePos once its last byte is written, before the
  				// afrt box starts.
  				rab.writeAtomSize(asrtFilePos);

  				// afrt: fragment run table
  				rab.write(1);
  				long afrtFilePos = rab.getFilePointer();
  				rab.write(tmp4);
  				rab.write("afrt".getBytes());

  				BufferUtils.longToByteArray(1, tmp4, 0, 1);
  				rab.write(tmp4, 0, 1);
  				BufferUtils.longToByteArray(bIsUpdate ? 1 : 0, tmp4, 0, 3);
  				rab.write(tmp4, 0, 3);
  				BufferUtils.longToByteArray(1000, tmp4, 0, 4);
  				rab.write(tmp4);
  				rab.write(nQualityEntry);
  				rab.write(sFragQualityEntry.getBytes());
  				rab.write(0);

  				BufferUtils.longToByteArray(numFrames, tmp4, 0, 4);
  				rab.write(tmp4);

  				long totalDur = 0;
  				for (i = 0; i < numFrames; i++) 
  				{
  					// Each row is a 4-byte index, an 8-byte start timecode and a 4-byte duration,
  					// 16 bytes as allocated. An entry with index 12, start 24000 and duration 2000
  					// writes 12, 24000, 2000.
  					DvrManifestEntry e = entries.get(i);
  					int idx = e.getIndex();
  					long timemS = e.getStartTimecode();
  					long dur = e.getDuration();
  					// rangeStart keeps the first entry's index and rangeStop ends at the last
  					// entry's index.
  					if(rangeStart<0)
  						rangeStart = idx;
  					rangeStop = idx;
  					BufferUtils.longToByteArray(idx, tmp4, 0, 4);
  					rab.write(tmp4);
  					BufferUtils.longToByteArray(timemS, tmp8, 0, 8);
  					rab.write(tmp8);

  					BufferUtils.longToByteArray(dur, tmp4, 0, 4);
  					rab.write(tmp4);
  					totalDur += dur;
  				}

  				// Inner boxes are sized first and the enclosing abst last, because its size covers
  				// everything from posBootstrapFilePos onward.
  				rab.writeAtomSize(afrtFilePos);

  				rab.writeAtomSize(posBootstrapFilePos);
  				rab.close();
  			}
  		} 
  		catch (Exception e)
  		{
  			WMSLoggerFactory.getLogger(CLASS).error("LiveStreamPacketizerSanJose.getPlaylistAbst: " + e.toString()); 	
  			e.printStackTrace();
  		}
  		
  		if(rab != null)
  		{
  			ABSTData abstData = new ABSTData();
  			abstData.buffer = rab.toArray();
  			abstData.rangeStart = rangeStart;
  			abstData.rangeStop = rangeStop;
  		}
        return rab != null ? rab.toArray() : null;
    }
    
	/**
	 * Treats currentTimecode as a seconds offset from the time controller's current time: current
	 * time 60000 and offset -10 give 50000, and a negative result clamps to 0. That value, in ms
	 * like the current time, goes to calculateClosestTime for type 9, and the result becomes the
	 * absolute request time.
	 */
	@Override
	public byte[] getDeltaPlaylist(String encodeUrl, IApplicationInstance appInstance, String storeName, String streamName, long currentTimecode)
	{
		IDvrStore dvrStore = appInstance.getStreams().getDvrStore(storeName, false);
		IDvrStreamStore dvrStreamStore = dvrStore == null ? null : dvrStore.getStreamStore(streamName, false);
		if (dvrStreamStore == null)
			return null;
		long newTS = dvrStreamStore.getTimeController().getCurrentTime() + (1000 * currentTimecode);
		if (newTS < 0)
			newTS = 0;

		return getAbsolutePlaylist(encodeUrl, appInstance, storeName, streamName, dvrStreamStore.calculateClosestTime(9, newTS));
	}

	/**
	 * Builds one fragment chunk in this order: the mdat header block, then video packets, then
	 * audio packets, and finally the mdat size. Returns null without a video entry or video chunk,
	 * while audio is optional. The fragment takes the video entry's index as its number and its
	 * start timecode as its start.
	 */
	@Override
	public Object convertDvrChunks(DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk)
	{
		if(videoEntry == null || videoChunk == null)
			return null;
		byte[] encUrl = null;
		byte[] repBytes = null;
		int streamMode = 1;
		long chunkTime = videoEntry.getStartTimecode();
		int fragmentIndex = videoEntry.getIndex();
        LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(fragmentIndex);
        chunk.setStartTimecode(chunkTime);
        chunk.setCacheable(false);
        chunk.setEncUrl(encUrl);
        chunk.setEncRepeaterBytes(repBytes);
        chunk.setStreamMode(streamMode);

        // Duration runs from the video entry's start to the video chunk's stop, e.g. start 10000
        // and stop 12000 give 2000.
        long duration = videoChunk.getStopTimecode() - chunkTime;
        chunk.setDuration(duration);

        if (audioChunk != null)
        	chunk.setCodecInfoAudio((MediaCodecInfoAudio) audioChunk.getMediaInfoAudio());
        chunk.setCodecInfoVideo((MediaCodecInfoVideo) videoChunk.getMediaInfoVideo());

		// mdat header; its size is filled in once the chunk is complete
		byte[] mdatAtom = new byte[8];
		// Bytes 0 to 3 stay zero until the end of this method writes the size there; as type 18
		// the header changes no audio or video counter.
		System.arraycopy("mdat".getBytes(), 0, mdatAtom, 4, 4);
		encryptAndAddToTS(chunk, new SanJoseTSHolder(18, -1, mdatAtom, 0, mdatAtom.length, chunkTime));

		DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();

		// first marks the leading packet of each list, the only one inspected for codec config.
		boolean first = true;
		List<AMFPacket> videoPacketList = parser.createAMFPacketsFromAVChunk(videoChunk);
		for (AMFPacket amfPacket : videoPacketList)
		{
			SanJosePacketHolder holder = packetToHolder(amfPacket);

			if (!first)
			{
				addToChunk(chunk,holder);
				continue;
			}

			// Only the first packet is checked for H.264 codec info; when that info is present, a
			// rebuilt config packet is appended in its place.
			first = false;
			addToChunk(chunk, holder);
			
			// codec 7 = H.264
			if (holder.getCodec() != 7)
				continue;
			
			// getCodecInfo is non-null only when packetToHolder decoded an AVCC from a
			// codec-config packet, so an ordinary first frame stops here.
			MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
			if (videoCodecInfo == null)
				continue;
			
			byte[] codecSpecificData = videoCodecInfo.getCodecConfig();
			
			if (codecSpecificData == null)
				continue;

			// A 5-byte prefix: 0x17, a zero, and three bytes left zero by allocation, with the
			// config at offset 5, the offset packetToHolder reads an AVCC from.
			byte[] data = new byte[codecSpecificData.length + 5];
			data[0] = 0x17;
			data[1] = 0;
			System.arraycopy(codecSpecificData, 0, data, 5, codecSpecificData.length);

			AMFPacket amfCodecPacket = new AMFPacket(9, 0, data.length);
			amfCodecPacket.setAbsTimecode(chunkTime);
			amfCodecPacket.addData(data, 0, data.length);

			// Marked as not codec config so addToChunk keeps it, and stamped with the chunk start
			// time.
			addToChunk(chunk, new SanJosePacketHolder(amfCodecPacket, 9, 7, false, chunkTime));
		}

		if(audioChunk != null)
		{
			// The audio list gets the same first-packet handling, checking for AAC and using a
			// 2-byte prefix.
			first = true;
			List<AMFPacket> audioPacketList = parser.createAMFPacketsFromAVChunk(audioChunk);
			for (AMFPacket amfPacket : audioPacketList)
			{
				SanJosePacketHolder holder = packetToHolder(amfPacket);

				if (!first)
				{
					addToChunk(chunk,holder);
					continue;
				}

				first = false;
				addToChunk(chunk, holder);
				// codec 10 = AAC
				if (holder.getCodec() != 10)
					continue;
				
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				if (audioCodecInfo == null)
					continue;
				
				byte[] codecSpecificData = audioCodecInfo.getCodecConfig();
				if (codecSpecificData == null)
					continue;

				// Prefix of 0xaf and a zero, with the config at offset 2, the offset
				// packetToHolder reads AAC config from.
				byte[] data = new byte[codecSpecificData.length + 2];
				data[0] = (byte) 0xaf;
				data[1] = 0;
				System.arraycopy(codecSpecificData, 0, data, 2, codecSpecificData.length);

				AMFPacket amfCodecPacket = new AMFPacket(8, 0, data.length);
				amfCodecPacket.setAbsTimecode(chunkTime);
				amfCodecPacket.addData(data, 0, data.length);

				addToChunk(chunk, new SanJosePacketHolder(amfCodecPacket, 8, 10, false, chunkTime));
			}						
		}

		// The first block is the mdat header added above, so it must stay the first block added;
		// the chunk's size is written into its first 4 bytes.
		LiveStreamingSanJoseBlock block = chunk.getBlockList().get(0);
		BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		
		return chunk;
	}
	
	

	/**
	 * Wraps an AMF packet in a holder carrying its type, codec, config and key flags and its
	 * absolute timecode. For codec-config packets it also decodes the config into a codec info
	 * object attached to the holder. The codec stays 0 for types other than 8 and 9.
	 */
	private SanJosePacketHolder packetToHolder(AMFPacket amfPacket)
	{
		long chunkTime = amfPacket.getAbsTimecode();
		int codec = 0;

		boolean codecConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		boolean keyFrame = FLVUtils.isVideoKeyFrame(amfPacket);

		int type = amfPacket.getType();

		if (type == 8)
			codec = FLVUtils.getAudioCodec(amfPacket); 
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(amfPacket); 

		SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, type, codec, codecConfig, chunkTime);
		holder.setKey(keyFrame);

		if (codecConfig)
		{
			if (type == 9)
			{
				H264CodecConfigInfo h264CodecConfigInfo = null;
				// The AVCC starts after the 5-byte video prefix; a packet of 5 bytes or fewer has
				// nothing to decode.
				if (amfPacket.getSize() > 5)
					h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);

				if (h264CodecConfigInfo != null)
				{
					// The copy keeps only the AVCC bytes, so convertDvrChunks can put its own
					// 5-byte prefix back in front of them.
					byte avccData[] = new byte[amfPacket.getSize() - 5];
					System.arraycopy(amfPacket.getData(), 5, avccData, 0, avccData.length);

					MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
					videoCodecInfo.setCodecId(7);
					videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
					videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
					videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
					videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
					videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
					videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
					videoCodecInfo.setCodecConfig(avccData);

					holder.setCodecInfo(videoCodecInfo);
				}
			}
			else if (type == 8)
			{
				if (codec == 10)
				{
					AACFrame aacFrame = null;

					// The AAC config starts after a 2-byte prefix; at least 4 bytes are needed
					// before decoding is tried.
					if (amfPacket.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);

					if (aacFrame != null)
					{
						byte aacConfig[] = new byte[amfPacket.getSize() - 2];
						System.arraycopy(amfPacket.getData(), 2, aacConfig, 0, aacConfig.length);

						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(aacConfig);

						holder.setCodecInfo(audioCodecInfo);
					}
				}
				else if (codec == 2)
				{
					if (amfPacket.getSize() >= 5)
					{
						// Reads the 4-byte MP3 frame header after the 1-byte prefix, which is why
						// at least 5 bytes are required.
						byte mp3Data[] = new byte[4];
						MP3HeaderData mp3 = new MP3HeaderData();
						System.arraycopy(amfPacket.getData(), 1, mp3Data, 0, 4);

						int hdr = MP3BufferedDecoder.syncHeader((byte) 0, mp3Data, mp3);
						// syncHeader returns 0 when it finds no usable header, and then nothing
						// more is decoded.
						if (hdr != 0)
						{
							MP3BufferedDecoder.decodeHeader(hdr, 0, mp3);

							// mode 3 is single channel
							int channelCount = 2;
							switch (mp3.h_mode)
							{
								case 0:
									channelCount = 2;
									break;
								case 1:
									channelCount = 2;
									break;
								case 2:
									channelCount = 2;
									break;
								case 3:
									channelCount = 1;
									break;
								default:
									break;
							}

							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(34);
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3));
							audioCodecInfo.setAudioChannels(channelCount);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3));
						}
					}
				}
			}
		}

		return holder;
	}
   
    /**
     * Collects the type 9 chunk and entries at the requested time, plus the metadata chunk (type
     * 0) in effect then, and builds the XML from them. Returns null if the stream name, DVR name
     * or store is null.
     */
    public String getPlaylistF4M(String streamId,String dvrName, IDvrStreamStore dvrStreamStore,long currentTimecode)
    {
    	if(streamId == null || dvrName == null || dvrStreamStore == null)
    		return null;
    	
    	DvrChunk videoChunk = null;
    	DvrChunk mdChunk = null;

		videoChunk = dvrStreamStore.getDvrChunkAtTime(9,currentTimecode);
		List<DvrManifestEntry> entries = dvrStreamStore.getManifest().getDvrEntriesAtTime(9,currentTimecode);
		int dvrDuration = dvrStreamStore.getDvrStorageWindowSeconds();
		DvrManifestEntry mdEntry = dvrStreamStore.getManifest().getMetadataEntryForTime(currentTimecode);
		if (mdEntry != null)
			mdChunk = dvrStreamStore.getDvrChunkAtTime(0, mdEntry.getStartTimecode());

		return getPlaylistF4M(entries, videoChunk, mdChunk, streamId, dvrName, currentTimecode, dvrDuration);
    }

    /**
     * Builds the F4M XML. Returns null when entries or the video chunk is null, or when an
     * exception stops the building.
     */
    public String getPlaylistF4M(List<DvrManifestEntry> entries,DvrChunk videoChunk,DvrChunk mdChunk,String streamId,String dvrName, long currentTimecode,int dvrDuration)
    {
    	if(entries == null || videoChunk == null)
    		return null;    	
    
		int frameCount = 0;
		long startTimeS= 0;
		long stopTimeS = 0;
		long currentTimecodeS = currentTimecode / 1000;
    	
    	// With fewer than two entries, start and stop stay 0. Entries running from 30500 to 90999
    	// give start 30 and stop 90 by integer division.
    	if(entries.size() > 1)
    	{
			startTimeS = entries.get(0).getStartTimecode() / 1000;
	       	stopTimeS = entries.get(entries.size()-1).getStopTimecode() / 1000;
	       	frameCount = (int) (stopTimeS - startTimeS);
    	}
    	
		StringBuffer xml = new StringBuffer();
    	try {
        	
        	int videoWidth = 0;
        	int videoHeight = 0;
        	// Defaults to "named" and is replaced by the numeric H.264 profile when the chunk
        	// reports one above zero, e.g. 100 becomes "100".
        	String playerProfile  = "named";
        	MediaCodecInfoVideo videoCodecInfoH264 = (MediaCodecInfoVideo) videoChunk.getMediaInfoVideo();
        	if(videoCodecInfoH264 != null && videoCodecInfoH264.isVideo())
        	{
        		videoWidth = videoCodecInfoH264.getVideoWidth();
        		videoHeight = videoCodecInfoH264.getVideoHeight();
        		int videoProfile = videoCodecInfoH264.getVideoProfile();
        		if(videoProfile > 0)
        			playerProfile = videoProfile + "";
        	}   

        	String metadata = null;
        	byte[] metadataBA = null;
        	int offset = 0;
        	int length = 0;
        	// Width and height read from metadata replace those taken from the codec info.
        	if(mdChunk != null)
        	{
            	DvrChunkToAMFPacketParser dvrChunkParser = new DvrChunkToAMFPacketParser();
            	AMFPacket amfPacketMetaData = dvrChunkParser.createAMFPacketFromMetadataChunk(mdChunk);
            	if (amfPacketMetaData != null)
        		{
        			metadataBA = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(amfPacketMetaData, 18, -1, false, currentTimecode));
                	// skip the 11 byte tag header and the trailing 4 byte tag size
                	offset = 11;
                	// For a 100-byte block this gives the 85 bytes from 11 to 95.
                	length = metadataBA.length - 15;
            		int h = 0;
            		if(metadataBA[offset + h] == 0)
            			h++;
            		AMFDataList amfList = null;
            		try
            		{
            			// A parse failure is swallowed and leaves amfList null, so width and
            			// height keep the codec values.
            			amfList = new AMFDataList(metadataBA, offset, length);
            		}catch(Exception e){}
                   	
                   	// Only the second list item is read for width and height.
                   	if(amfList != null && amfList.size() >= 2)
                   	{
                		// 3 = object, 8 = mixed array
                		int mdType = amfList.getType(1);
                		if(mdType == 3)
                		{
                			AMFDataObj amfObj = (AMFDataObj) amfList.get(1);
                			videoWidth = amfObj.getInt("width");
                			videoHeight = amfObj.getInt("height");
                		}
                		else if(mdType == 8)
                		{	
                			AMFDataMixedArray amfMixed = (AMFDataMixedArray) amfList.get(1);
                			videoWidth = amfMixed.getInt("width");
                			videoHeight = amfMixed.getInt("height");
                		}
                	}                   	
        		} 
        	}
            
        	// Encodes the same slice that was parsed, without the tag header and trailing size.
        	if(metadataBA != null)
        		metadata = Base64.encodeBytes(metadataBA, offset, length, 8);
    		
    		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\n");
    		xml.append("<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\">" + "\n");
    		if(streamId != null)
    			xml.append("\t<id>" + xmlCleanStr(streamId) + "</id>" + "\n");
    		// Size elements are written only when both values are positive.
    		if(videoWidth > 0 && videoHeight > 0)
    		{
    			xml.append("\t<width>" + videoWidth + "</width>" + "\n");
    			xml.append("\t<height>" + videoHeight + "</height>" + "\n");
    		}
    		xml.append("\t<duration>" + stopTimeS + "</duration>" + "\n");
    		xml.append("\t<mimeType>video/mp4</mimeType>" + "\n");
    		xml.append("\t<streamType>live</streamType>" + "\n");
    		xml.append("\t<deliveryType>streaming</deliveryType>" + "\n");
    		
    		// beginOffset is the first entry's start in seconds; endOffset is always 0.
    		xml.append(String.format("\t<dvrInfo beginOffset=\"%d\" endOffset=\"%d\" />",startTimeS,0L) + "\n");

    		// For dvrName "mystore" the media URL becomes DVRmystore_b125000_w{session-id}.abst/,
    		// with the session-id placeholder left in the text.
    		xml.append("\t<media url=\"" + xmlCleanStr(modifyMediaUrl("media_b{bitrate}_w{session-id}.abst/", dvrName)) + "\">" + "\n");

    		
    		if(metadata != null)
    			xml.append("\t\t<metadata>" + metadata + "</metadata>" + "\n");
    		xml.append("\t</media>" + "\n");
    		
    		xml.append("\t<bootstrapInfo profile=\"" + xmlCleanStr(playerProfile) + "\" url=\"" + xmlCleanStr(modifyPlaylistUrl("playlist_b{bitrate}_w{session-id}.abst{query}", dvrName, startTimeS)) + "\"/>" + "\n");

    		xml.append("</manifest>" + "\n");

    		
     } 
     catch (Exception e)
     {
  	   WMSLoggerFactory.getLogger(CLASS).error("LiveStreamPacketizerSanJose.updatePlaylistF4M: " + e.toString()); 	
    	 e.printStackTrace();   	 
    	 return null;
     }
    	
     return xml.toString();
     
    }


    /**
     * Fills {bitrate} with the fixed 125000 and {query} with the DVR name and the time in seconds,
     * so 2 with segment "mystore" gives playlist_b125000_w{session-id}.abst?DVR=mystore&time=2.
     */
    private String modifyPlaylistUrl(String liveKey, String segment, long seconds)
    {
		String s = liveKey.replace("{bitrate}", "125000");
		s = s.replace("{query}", "?DVR=" + segment + "&time=" + seconds);
		return s;
    }
    
    private String  modifyMediaUrl(String liveKey,String dvrName)
    {
		String s = liveKey.replace("{bitrate}", "125000");
		// String.replace changes every "media_" in the template, not only the first.
		s =  s.replace("media_", "DVR" + dvrName + "_");
		return s;
	}
	
	/**
	 * Escapes the five XML special characters so values can go in element text and double-quoted
	 * attributes, e.g. a&b becomes a&amp;b; null is returned as null.
	 */
	private String xmlCleanStr(String s)
	{
		if (s == null)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
    

}
