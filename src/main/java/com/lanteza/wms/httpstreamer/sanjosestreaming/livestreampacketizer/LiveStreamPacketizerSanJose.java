/*
 * Turns a live stream's audio, video and metadata packets into numbered fragments and publishes a
 * playlist (an F4M manifest) and bootstrap (ABST box) data describing the newest of them. Packets
 * enter through internalHandlePacket and go to a SanJosePacketHandler. That handler calls back
 * through the ISanJoseChunkWriter methods in the order startChunk, then addToChunk, setMetaData or
 * setCodecInfo calls, then endChunk. Inside a chunk, audio and video items are interleaved by
 * timecode in sortTS, then held back one item in encryptTS before being appended to the pending
 * chunk. Each step is also recorded as a sequenced repeater item. The chunk map, the repeater list
 * and the published playlist state are shared with reader threads under a single lock object.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	/**
	 * Upper bound on finished chunks kept in the chunks map; trim drops the lowest ids beyond it.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true once at least this many chunks exist.
	 */
	private int minChunkCount = 1;
	/**
	 * endChunkTS logs a chunk's counts only while its index is at most this value; 0 logs every
	 * chunk.
	 */
	private int maxChunkLogCount = 10;
	/**
	 * Number of chunks listed in the start bootstrap; the full bootstrap lists one more.
	 */
	private int playlistChunkCount = 4;
	/**
	 * How many chunks back repeater items are retained; see trim.
	 */
	private int repeaterChunkCount = 4;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean forceH264BaselineProfile = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private String sanjoseEncryptionBaseURL = null;
	private String sanjoseEncryptionLiveRepeaterSharedSecret = null;
	private boolean relativePlaylistItems = true;
	private boolean sanjoseDebugPacketizationOverhead = false;

	private String titleStr = null;
	private boolean allowCaching = false;
	/**
	 * Guards chunks, repeaterItems and the published playlist fields; exposed through getLock so
	 * callers can read several of them consistently.
	 */
	private Object lock = new Object();

	/**
	 * Keyed by chunk index, so firstKey is the oldest chunk. Keys are consecutive because
	 * startChunk increments nextChunkId for each chunk and trim only removes from the front;
	 * updatePlaylistABST relies on this when it looks chunks up by firstKey plus an offset.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented before use, so the first chunk gets index 1.
	 */
	private int nextChunkId = 0;
	
	private String playListStr = "";
	private String playListFragmentStr = "";
	private ABSTData playListFullABST = new ABSTData();
	private ABSTData playListStartABST = new ABSTData();
	/**
	 * Stays -1 until the first playlist is built from a non-empty chunk map.
	 */
	private int playListBoostrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	private boolean encInfoRepeaterSet = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	/**
	 * Sequence number for the next repeater item. It is incremented on each append, so the list
	 * holds consecutive sequences, which getRepeaterItemsSanJose uses to index directly.
	 */
	private long repeaterSeq = 0;
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
	
	private int streamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	
	/**
	 * Chunk being filled between startChunkTS and endChunkTS; null outside that window.
	 */
	private LiveStreamPacketizerSanJoseChunk pendingChunk = null;
	/**
	 * One-item holdback used by encryptTS so the final item of a chunk can be flagged as last.
	 */
	private SanJoseTSHolder pendingTS = null;
	private SanJoseEncryptor encryptor = null;
	
	/**
	 * Per-track queues that sortTS merges by timecode when both an audio and a video codec are
	 * set.
	 */
	private List<SanJoseTSHolder> audioTSs = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSs = new ArrayList<SanJoseTSHolder>();

	private String streamName = null;
	private int bootstrapVersion = 0;

	/** Debug Info */
	private int debugRepeaterItemsSize = 0;
	
	
	/**
	 * Construction fails with LicensingException unless the check below passes. Any exception in
	 * the check, including the one thrown inside the try block, is caught and replaced by the same
	 * LicensingException.
	 */
	public LiveStreamPacketizerSanJose() throws LicensingException
	{
		try
		{
			String s = (String)MediaStreamBase.sinfo.get("s");
			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get("k");
			String s2 = RTMPRequestAdapter.fS(k.toByteArray(), s);
			if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	@SuppressWarnings("deprecation")
	public void init(String streamName, String uniqueKey, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base init must run first, since getProperties below reads the packetizer's
		// properties set up by it.
		super.init(streamName, uniqueKey, appInstance, packetizerItem);
		// packetizer properties
		WMSProperties props = this.getProperties();
		// application instance properties
		WMSProperties appProps = appInstance.getProperties();
		this.streamName = streamName;
		
		// title str
		titleStr = props.getPropertyStr("sanjoseTitleStr", titleStr);
		// Defaults the title to the stream name. The title is written as the movie identifier in
		// each ABST box.
		if (titleStr == null)
			titleStr = streamName;

		// relative playlist
		relativePlaylistItems = props.getPropertyBoolean("relativePlaylistItems", relativePlaylistItems);
		// Each setting is read first under its generic name and then under its "sanjose" prefixed
		// name, with the later read winning. For this flag and the encryption settings,
		// application instance properties are read last and override the packetizer's own.
		relativePlaylistItems = props.getPropertyBoolean("sanjoseRelativePlaylistItems", relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean("relativePlaylistItems", relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean("sanjoseRelativePlaylistItems", relativePlaylistItems);
		
		// playlist items
		maxChunkCount = props.getPropertyInt("maxChunkCount", maxChunkCount);
		maxChunkCount = props.getPropertyInt("sanjoseMaxChunkCount", maxChunkCount);
		minChunkCount = props.getPropertyInt("minChunkCount", minChunkCount);
		minChunkCount = props.getPropertyInt("sanjoseMinChunkCount", minChunkCount);
		maxChunkLogCount = props.getPropertyInt("maxChunkLogCount", maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt("sanjoseMaxChunkLogCount", maxChunkLogCount);
		playlistChunkCount = props.getPropertyInt("playlistChunkCount", playlistChunkCount);
		playlistChunkCount = props.getPropertyInt("sanjosePlaylistChunkCount", playlistChunkCount);
		repeaterChunkCount = props.getPropertyInt("repeaterChunkCount", repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt("sanjoseRepeaterChunkCount", repeaterChunkCount);

		// chunks
		chunkDurationTarget = props.getPropertyInt("chunkDurationTarget", chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt("sanjoseChunkDurationTarget", chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt("chunkDurationTolerance", chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt("sanjoseChunkDurationTolerance", chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt("waitForCodecTime", waitForCodecTime);
		waitForCodecTime = props.getPropertyInt("sanjoseWaitForCodecTime", waitForCodecTime);
		
		maxSaveHolderSize = props.getPropertyInt("maxSaveHolderSize", maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt("sanjoseMaxSaveHolderSize", maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt("maxChunkKeyCount", maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt("sanjoseMaxChunkKeyCount", maxChunkKeyCount);
		chunkBreakOnPTS = props.getPropertyBoolean("chunkBreakOnPTS", chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean("sanjoseChunkBreakOnPTS", chunkBreakOnPTS);
		
		forceH264BaselineProfile = props.getPropertyBoolean("forceH264BaselineProfile", forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean("sanjoseForceH264BaselineProfile", forceH264BaselineProfile);

		// debug
		debugAACTimecodes = props.getPropertyBoolean("debugAACTimecodes", debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean("sanjoseDebugAACTimecodes", debugAACTimecodes);
		sanjoseDebugPacketizationOverhead = props.getPropertyBoolean("sanjoseDebugPacketizationOverhead", sanjoseDebugPacketizationOverhead);
		
		// Caching
		allowCaching = props.getPropertyBoolean("allowCaching", allowCaching);
		allowCaching = props.getPropertyBoolean("sanjoseAllowCaching", allowCaching);

		// Encryption
		sanjoseEncryptionBaseURL = props.getPropertyStr("sanjoseEncryptionBaseURL", sanjoseEncryptionBaseURL);
		sanjoseEncryptionBaseURL = appProps.getPropertyStr("sanjoseEncryptionBaseURL", sanjoseEncryptionBaseURL);
		sanjoseEncryptionLiveRepeaterSharedSecret = props.getPropertyStr("sanjoseEncryptionLiveRepeaterSharedSecret", sanjoseEncryptionLiveRepeaterSharedSecret);
		sanjoseEncryptionLiveRepeaterSharedSecret = appProps.getPropertyStr("sanjoseEncryptionLiveRepeaterSharedSecret", sanjoseEncryptionLiveRepeaterSharedSecret);
		
		// packet handler
		initPacketHandler();
		
		String contextStr = this.getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("LiveStreamPacketizerSanJose.init["+contextStr+"]: chunkDurationTarget: "+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("LiveStreamPacketizerSanJose.init["+contextStr+"]: chunkDurationTolerance: "+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("LiveStreamPacketizerSanJose.init["+contextStr+"]: playlistChunkCount:"+playlistChunkCount);

		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("LiveStreamPacketizerSanJose.init["+contextStr+"]: Forcing H.264 profile to Baseline");
		
		// encryption

		if (sanjoseEncryptionBaseURL != null)
		{
			// With a base URL configured, the key comes from the virtual host's HTTP streamer
			// context. The key URL is the base plus a slash if missing, then
			// application/instance/stream/key.m3u8key; for example, app "live", instance
			// "_definst_" and stream "s1" end in "live/_definst_/s1/key.m3u8key". If no key is
			// returned, encInfo stays null and chunks are not tagged with a key URL.
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKeyBytes != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
				String url = sanjoseEncryptionBaseURL;
				if (!url.endsWith("/"))
					url += "/";
				url +=  appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName + "/key.m3u8key";
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, url);
				encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		
		// When a shared secret is configured, a repeater form of the key is derived and stored.
		// startChunkTS can later turn it back into the key when a chunk starts with repeaterStart
		// set.
		if (encInfo != null)
		{
			byte[] repeaterKey = null;
			if (sanjoseEncryptionLiveRepeaterSharedSecret != null)
			{
				repeaterKey = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), sanjoseEncryptionLiveRepeaterSharedSecret);
			}
			if (repeaterKey != null)
				encInfo.setEncRepeaterBytes(repeaterKey);
			// Logs only the key text after its first 28 characters, behind an asterisk; a
			// 32-character hex key would show just its last 4.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("LiveStreamPacketizerSanJose.init["+contextStr+"]: Encrypt SanJose stream: key: "+"*"+encInfo.getEncKey().substring(28));

			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("LiveStreamPacketizerSanJose.init["+contextStr+"]: Encrypt SanJose stream: url: "+encInfo.getEncUrl());
		}

	}
	
	/**
	 * Copies the chunking and debug settings into the current packetHandler and registers this
	 * object as its chunk writer. It is called again after each reset, because a reset replaces
	 * the handler.
	 */
	private void initPacketHandler()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	// encryption
	
	/*
	 * URL for the encryption key
	 */
	public String getEncryptionURL()
	{
		// Null when no encryption was configured or no key could be obtained in init.
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	/*
	 * Key used to decrypt the encrypted TS chunks.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	/*
	 * Encryption results
	 */
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	// ILiveStreamPacketizer interface functions
	
	/**
	 * Implements method as part of the ILiveStreamPacketizer interface
	 *
	 * @param stream 
	 * 
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Implements method as part of the ILiveStreamPacketizer interface
	 * 
	 * @param stream 
	 * 
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info("SanJosePacketHandler.resetStream["+stream.getContextStr()+"]");
		// A fresh handler discards all chunking state held for the old stream; the settings are
		// then reapplied before the packetizer's own state is cleared.
		packetHandler = new SanJosePacketHandler();
		initPacketHandler();
		resetStream();
	}

	
	/**
	 * Drops the chunk in progress, the queued and held-back items, the encryptor and all finished
	 * chunks. It then appends a repeater item marking the reset. Because chunks is now empty,
	 * updatePlaylistStr builds nothing new.
	 */
	public void resetStream()
	{
		pendingChunk = null;
		pendingTS = null;
		audioTSs.clear();
		videoTSs.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized(lock)
		{
			chunks.clear();
			updatePlaylistStr();
		}

		// The holder is built with the current sequence, but repeaterSeq only advances if the
		// holder is actually appended. This keeps sequences consecutive when back-to-back resets
		// collapse into one item.
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSeq);
		synchronized(lock)
		{
			boolean add = true;

			int i = repeaterItems.size();
			if (i > 0)
			{
				SanJoseRepeaterHolder lastItem = repeaterItems.get(i - 1);
				if (lastItem.getRepeaterType() == holder.getRepeaterType())
					add = false;
			}
			
			if (add) 
			{
				repeaterSeq++;
				repeaterItems.add(holder);
			}
		}
	}
	
	
	/**
	 * Implements method as part of the ILiveStreamPacketizer interface
	 * 
	 * @param stream 
	 * 
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Records activity time before handing the packet on, so the packetizer counts as active
		// even when the packet does not yet complete a chunk.
		this.touch(System.currentTimeMillis());
		
		packetHandler.handlePacket(stream, packet);
	}

	// ISanJoseChunkWriter interface methods
	
	/**
	 * Implements function for the ISanJoseChunkWriter interface.
	 * 
	 */
	public void setMetaData(SanJosePacketHolder holder)
	{
		// Converts the packet to a block and delegates to the TS holder overload; a null
		// conversion drops the metadata.
		byte[] buffer = SanJoseUtilities.holderToRTMPBlock(holder);
		if (buffer != null)
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), buffer, 0, buffer.length, holder.getTimecode()));
	}

	/**
	 * Implements function for the ISanJoseChunkWriter interface.
	 * 
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		this.touch(System.currentTimeMillis());

		// The latest metadata set while a chunk is open replaces that chunk's metadata holder;
		// getMetaDataChunk later reads it from the oldest chunk.
		if (pendingChunk != null)
			pendingChunk.setMetaDataHolder(holder);
		
		// Metadata repeater items carry chunk id 0. trim therefore removes them once the current
		// chunk id exceeds repeaterChunkCount and they reach the front of the list.
		SanJoseRepeaterHolder metaHolder = new SanJoseRepeaterHolder(repeaterSeq, 0, holder);
		// metadata repeater item
		metaHolder.setRepeaterType(7);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(metaHolder);
		}
	}
	
	/**
	 * Implements function for the ISanJoseChunkWriter interface.
	 * 
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.touch(System.currentTimeMillis());
		
		// Codec info reaches the open chunk here; addToChunk skips codec-config packets, so this
		// is the only path for them.
		if (pendingChunk != null)
			pendingChunk.setCodecInfoAudio(codecInfoAudio);
		
		SanJoseRepeaterHolder hdrHolder = new SanJoseRepeaterHolder(repeaterSeq);
		// audio codec info repeater item
		hdrHolder.setRepeaterType(6);
		hdrHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(hdrHolder);
		}
	}
	
	/**
	 * Implements function for the ISanJoseChunkWriter interface.
	 * 
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.touch(System.currentTimeMillis());
		
		if (pendingChunk != null)
			pendingChunk.setCodecInfoVideo(codecInfoVideo);
		
		SanJoseRepeaterHolder hdrHolder = new SanJoseRepeaterHolder(repeaterSeq);
		// video codec info repeater item
		hdrHolder.setRepeaterType(5);
		hdrHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(hdrHolder);
		}
	}
	

	/**
	 * debug dump of the repeaters items
	 * 
	 */
	public void debugDumpRepeater()
	{
		// Prints one line per run of same-typed repeater items, so consecutive items of one type
		// appear once. It reads repeaterItems without taking the lock.
		System.out.println("************** debugDumpRepeater ********************");
		int lastRepeaterType = -1;
		for (SanJoseRepeaterHolder holder : repeaterItems)
		{
			if (holder.getRepeaterType() == lastRepeaterType)
				continue;
			lastRepeaterType = holder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}

	/**
	 * Implements function for the ISanJoseChunkWriter interface.
	 * 
	 */
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode)
	{
		// Advances the chunk id before starting, so ids run 1, 2, 3 and so on. The codec values
		// saved here decide in sortTS whether audio and video are interleaved.
		this.nextChunkId++;
		
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		
		// Without encryption, the chunk and its repeater item get an empty key URL rather than
		// null.
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		
		startChunkTS(nextChunkId, false, streamMode, videoCodec, audioCodec, timecode, encUrl, encRepeaterBytes);

		// mdat box header; the size is filled in by endChunk
		byte[] holderData = new byte[8];
		// Bytes 0 to 3 stay zero for now; endChunk writes the chunk size there. The holder is
		// queued before any media, so after the one-item holdback in encryptTS it becomes the
		// first block of the chunk.
		System.arraycopy("mdat".getBytes(), 0, holderData, 4, 4);
		sortTS(new SanJoseTSHolder(18, -1, holderData, 0, holderData.length, timecode), false);
	}
	
	/**
	 * Implements function for the ISanJoseChunkWriter interface.
	 * 
	 */
	public void endChunk(long timecode)
	{
		// Flushes every queued and held-back item into the chunk before its size is read, so the
		// size written next covers all blocks.
		sortTS(null, true);
		
		// Requires a prior startChunk, since pendingChunk is dereferenced directly.
		if (pendingChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = pendingChunk.getBlockList().get(0);
			// Writes the chunk's total size as 4 bytes over the zero size field of the mdat header
			// block added by startChunk.
			BufferUtils.longToByteArray(pendingChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		
		// Publishes the chunk and refreshes the playlists. This happens only after the size is
		// patched, because readers may fetch the chunk as soon as it is in the map.
		endChunkTS(timecode);
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	
	/**
	 * Merges audio and video into timecode order. Without a flush, items are emitted only while
	 * both queues are non-empty, so an item waits until the other track has something to compare
	 * against. Example: audio [100, 140] and video [120] emit audio 100, then video 120, and audio
	 * 140 stays queued. With flush, both queues are drained completely.
	 */
	public void sortTS(SanJoseTSHolder ts, boolean flush)
	{
		// If either codec is unset (one-track stream), items pass straight through in arrival
		// order, with no queuing.
		if (videoCodec == -1 || audioCodec == -1)
		{
			if (ts != null)
				encryptTS(ts);
			if (flush)
				encryptTS(null);
			return;
		}
		

		if (ts != null)
		{
			// 8: audio, 9: video
			switch(ts.getType())
			{
				case 8:
					audioTSs.add(ts);
					break;
					
				case 9:
					videoTSs.add(ts);
					break;

				// Items that are neither audio nor video, such as the mdat header, bypass the
				// queues and go out at once, ahead of any queued media.
				default:
					encryptTS(ts);
					break;
			}
		}
		
		boolean needsSort = false;
		if (flush)
		{
			if (audioTSs.size() > 0 || videoTSs.size() > 0)
				needsSort = true;
		}
		else
		{
			if (audioTSs.size() > 0 && videoTSs.size() > 0)
				needsSort = true;
		}
		
		while (needsSort)
		{
			long minAudioTimecode = Long.MAX_VALUE;
			if (audioTSs.size() > 0)
			{
				SanJoseTSHolder audioTS = audioTSs.get(0);
				minAudioTimecode = audioTS.getTimecode();
			}
			
			long minVideoTimecode = Long.MAX_VALUE;
			if (videoTSs.size() > 0)
			{
				SanJoseTSHolder videoTS = videoTSs.get(0);
				minVideoTimecode = videoTS.getTimecode();
			}
			
			// Ties go to audio because the comparison is strict; an empty queue's head counts as
			// Long.MAX_VALUE, so the other track drains.
			if (minVideoTimecode < minAudioTimecode)
			{
				SanJoseTSHolder videoTS = videoTSs.remove(0);
				encryptTS(videoTS);
			}
			else
			{
				SanJoseTSHolder audioTS = audioTSs.remove(0);
				encryptTS(audioTS);
			}
			
			if (flush)
			{
				if (audioTSs.size() <= 0 && videoTSs.size() <= 0)
					needsSort = false;
			}
			else
			{
				if (audioTSs.size() <= 0 || videoTSs.size() <= 0)
					needsSort = false;
			}
		}
		
		// The null pushes the held-back item out with its last flag set, ending the chunk's item
		// stream.
		if (flush)
			encryptTS(null);
	}

	
	/**
	 * Holds each item back by one call and emits the previous one, so that when the encryptor runs
	 * it knows whether a piece is the chunk's last. The last flag is true only when the call
	 * passes null, as endChunk's flush does. Encrypted output replaces the item's block, offset
	 * and length before it is appended.
	 */
	public void encryptTS(SanJoseTSHolder ts)
	{
		if (pendingTS != null)
		{
			if (encryptor != null)
			{
				byte[] encData = encryptor.encryptChunk(pendingTS.getBlock(), pendingTS.getOffset(), pendingTS.getLen(), ts == null);
				if (encData != null)
				{
					pendingTS.setBlock(encData);
					pendingTS.setOffset(0);
					pendingTS.setLen(encData.length);
				}
			}
			addToChunkTS(pendingTS);
			pendingTS = null;
		}
		pendingTS = ts;
	}
	
	
	/**
	 * Implements function for the ISanJoseChunkWriter interface.
	 * 
	 */
	public void addToChunk(SanJosePacketHolder holder)
	{
		// Audio and video codec-config packets are dropped here; their codec info arrives through
		// setCodecInfoAudio and setCodecInfoVideo instead. Other packet types are always
		// converted. A null conversion drops the packet in each branch.
		byte[] buffer = null;
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				buffer = SanJoseUtilities.holderToRTMPBlock(holder);
				if (buffer != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), buffer, 0, buffer.length, holder.getTimecode());
					// The data length is the payload size before conversion. It feeds the chunk's
					// data size and the overhead figure in endChunkTS.
					tsHolder.setDataLen(holder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				buffer = SanJoseUtilities.holderToRTMPBlock(holder);
				if (buffer != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), buffer, 0, buffer.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			buffer = SanJoseUtilities.holderToRTMPBlock(holder);
			if (buffer != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), buffer, 0, buffer.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	

	// ISanJoseChunkWriter holder functions
	
	public void startChunkTS(int chunkIndex, boolean repeaterStart, int streamMode, int videoCodec, int audioCodec, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		this.touch(System.currentTimeMillis());
		
		// When repeaterStart is set, the key is recovered from the repeater bytes using the shared
		// secret. This happens at most once, because encInfoRepeaterSet is set even if nothing
		// could be derived.
		if (repeaterStart && !encInfoRepeaterSet)
		{
			if (encRepeaterBytes != null && sanjoseEncryptionLiveRepeaterSharedSecret != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, sanjoseEncryptionLiveRepeaterSharedSecret);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			encInfoRepeaterSet = true;
		}
		pendingChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		pendingChunk.setStartTimecode(timecode);
		// Cacheability comes from the allowCaching setting and is fixed when the chunk is created.
		pendingChunk.setCacheable(allowCaching);
		
		pendingChunk.setEncUrl(encUrl);
		pendingChunk.setEncRepeaterBytes(encRepeaterBytes);

		pendingChunk.setStreamMode(streamMode);

		// repeater
		SanJoseRepeaterHolder startHolder = new SanJoseRepeaterHolder(repeaterSeq, chunkIndex, streamMode, videoCodec, audioCodec, encUrl, timecode, encRepeaterBytes);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(startHolder);
		}
	}
	
	/**
	 * Closes the pending chunk in three separately guarded steps: a stop item for the repeater,
	 * the duration and logging, then publishing to the map with trim and playlist rebuild. A
	 * failure in one step is logged and does not skip the later ones. pendingChunk is cleared at
	 * the end in every case.
	 */
	public void endChunkTS(long timecode)
	{
		this.touch(System.currentTimeMillis());
		
		// repeater
		if (pendingChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder stopHolder = new SanJoseRepeaterHolder(repeaterSeq, pendingChunk.getChunkIndex(), timecode);
				
				repeaterSeq++;
				synchronized(lock)
				{
					repeaterItems.add(stopHolder);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.endChunkTS["+this.getContextStr()+",1]: "+e.toString());
			}
		}
		
		long duration = 0;
		if (pendingChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the chunk's start timecode; for example, a
				// start of 20000 and an end of 30010 give 10010.
				duration = timecode - pendingChunk.getStartTimecode();
				pendingChunk.setDuration(duration);
				
				if (maxChunkLogCount == 0 || pendingChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("LiveStreamPacketizerSanJose.endChunkTS["+this.getContextStr()+"]: Add chunk: id:"+pendingChunk.getChunkIndex()+" a/v/k:"+pendingChunk.getAudioCount()+"/"+pendingChunk.getVideoCount()+"/"+pendingChunk.getVideoKeyCount()+" duration:"+duration);

				if (sanjoseDebugPacketizationOverhead)
				{
					// DEBUG transport overhead
					long totalPacketSize = 0;
					long totalDataSize = pendingChunk.getDataSize();
					List<LiveStreamingSanJoseBlock> blocks = pendingChunk.getBlockList();
					for (LiveStreamingSanJoseBlock b : blocks)
						totalPacketSize += b.getLen();
					long diff = totalPacketSize - totalDataSize;
					// Overhead is computed in integer hundredths of a percent, then divided by
					// 100.0. Example: 1050 packet bytes over 1000 data bytes gives diff 50, then
					// 500000 / 1000 = 500, then 5.0%.
					double overhead = (diff * 10000) / totalDataSize / 100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("LiveStreamPacketizerSanJose.endChunkTS["+this.getContextStr()+"]: id:"+pendingChunk.getChunkIndex()+" overhead["+totalPacketSize+":"+totalDataSize+"]:"+overhead+"%");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.endChunkTS["+this.getContextStr()+",2]: "+e.toString());
			}
		}
		
		try
		{
			// Falls back to the last issued id when no chunk is pending, so trim still has a
			// reference point for aging repeater items.
			int chunkIndex = this.nextChunkId;
			synchronized(lock)
			{
				if (pendingChunk != null)
				{
					chunks.put(pendingChunk.getChunkIndex(), pendingChunk);
					chunkIndex = pendingChunk.getChunkIndex();
				}
				// Trim and playlist rebuild run inside the same lock as the insert, so readers
				// never see the new chunk without matching playlist data.
				trim(chunkIndex);
				updatePlaylistStr();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.endChunkTS["+this.getContextStr()+",3]: "+e.toString());
		}
		
		pendingChunk = null;
	}
	
	public void addToChunkTS(SanJoseTSHolder holder)
	{
		this.touch(System.currentTimeMillis());
		
		// repeater
		SanJoseRepeaterHolder metaHolder = new SanJoseRepeaterHolder(repeaterSeq, pendingChunk.getChunkIndex(), holder);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(metaHolder);
		}
		
		if (pendingChunk != null)
		{
			byte[] buffer = holder.getBlock();
			// 8: audio, 9: video
			switch(holder.getType())
			{
				case 8:
					pendingChunk.incAudioCount();
					break;
					
				case 9:
					pendingChunk.incVideoCount();
					if (holder.isKey())
						pendingChunk.incVideoKeyCount();
					break;
			}
			
			pendingChunk.addBlock(buffer, holder.getOffset(), holder.getLen());
			pendingChunk.incDataSize(holder.getDataLen());
		}
	}

	
	// Repeater
	
	/**
	 * Get the current repeater last sequence #
	 *  
	 * @return repeater last sequence #, -1 if there are no items
	 */
	public long getRepeaterLastSeqence()
	{
		// Reads the newest item's sequence under the lock.
		long lastSequence = 0;

		synchronized(lock)
		{
			int item_count = repeaterItems.size();
			if (item_count > 0)
			{
				SanJoseRepeaterHolder lastHolder = repeaterItems.get(item_count - 1);
				lastSequence = lastHolder.getSequence();
			}
			else
				lastSequence = -1;
		}
		
		return lastSequence;
	}
	
	/**
	 * Get the current repeater items from the lastSequence to the current
	 * 
	 * @param items - list the items are added to
	 * @param lastSequence - the low end of items to get, all items if negative
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long lastSequence)
	{
		synchronized(lock)
		{
			
			if (lastSequence < 0)
			{
				items.addAll(repeaterItems);
			}
			else
			{
				int item_count = repeaterItems.size();
				if (item_count > 0)
				{
					SanJoseRepeaterHolder firstHolder = repeaterItems.get(0);
					int baseIndex = (int)(lastSequence - firstHolder.getSequence());
					if (baseIndex >= 0)
					{
						for (int i = baseIndex; i < item_count; i++)
						{
							SanJoseRepeaterHolder item = repeaterItems.get(i);
							items.add(item);
						}
					}
				}
			}
		}		
	}
	
	
	// chunks

	/**
	 * Trim off chunks that exceed maxChunkCount and repeater items older than repeaterChunkCount chunks
	 */
	private void trim(int chunkId)
	{
		// Removes the lowest ids first, so the newest maxChunkCount chunks remain.
		while(this.chunks.size() > this.maxChunkCount)
			this.chunks.remove(this.chunks.firstKey());

		int item_count = repeaterItems.size();
		
		// Removes items from the front while their chunk id is below chunkId minus
		// repeaterChunkCount. It stops at the first item kept, even if older-tagged items follow
		// it. Example: chunkId 10 with repeaterChunkCount 4 removes leading items whose chunk id
		// is below 6.
		while(item_count > 0)
		{
			SanJoseRepeaterHolder holder = repeaterItems.get(0);
			if (holder.getChunkId() < (chunkId - repeaterChunkCount))
			{
				this.repeaterItems.remove(0);
				item_count--;
			}
			else
				break;
		}
		
		if (this.repeaterItems.size() > this.debugRepeaterItemsSize)
			this.debugRepeaterItemsSize = repeaterItems.size();
	}

	/**
	 * Get the media chunk from the associated file name.
	 * @param filename
	 * @return media chunk requested
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// The filename is mapped to a chunk index by the utility; a negative result or a parse
			// exception yields null.
			int index = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (index >= 0)
			{
				synchronized(lock)
				{
					chunk = this.chunks.get(index);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.getChunkByFilename: "+e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Get the media chunk ranges.
	 * <p>
	 * @return media chunk ranges (index 0 is the start and index 1 is the end) - both 0 if no chunks
	 */
	public long[] getChunkRange()
	{
		long[] chunkRange = new long[2];
		try
		{
			synchronized(lock)
			{
				// On an empty map firstKey throws; the catch logs it and leaves both entries at 0.
				chunkRange[0] = this.chunks.firstKey();
				chunkRange[1] = this.chunks.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.getChunkByIndex: "+e.toString());
		}
		
		return chunkRange;
	}

	/**
	 * Get the media chunk from the associated index
	 * @param index chunk index
	 * @return media chunk requested
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (index >= 0)
			{
				synchronized(lock)
				{
					// The long index is narrowed to int to match the map's keys.
					chunk = this.chunks.get((int)index);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.getChunkByIndex: "+e.toString());
		}
		
		return chunk;
	}
	
	
	// playlist
	
	/**
	 * Get the playlist ready status.
	 * @return true if the minimum number of chunks have been cached.
	 */
	public boolean isPlaylistReady()
	{
		synchronized(lock)
		{
			return(chunks.size() >= minChunkCount);
		}
	}

	/**
	 * Get the playlist string.
	 * @return playlist string
	 */
	public String getPlaylistStr()
	{
		synchronized(lock)
		{
			return playListStr;
		}
	}
	
	public String getPlaylistFragmentStr()
	{
		synchronized(lock)
		{
			return playListFragmentStr;
		}
	}

	/**
	 * Returns the shared array itself; later rebuilds replace the field with a new object rather
	 * than changing this array.
	 */
	public byte[] getABSTFullData()
	{
		synchronized(lock)
		{
			return playListFullABST.buffer;
		}
	}

	public byte[] getABSTStartData()
	{
		synchronized(lock)
		{
			return playListStartABST.buffer;
		}
	}
	
	public int getABSTBoostrapVersion()
	{
		synchronized(lock)
		{
			return playListBoostrapVersion;
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	
	/**
	 * Must be called with the lock held. It rebuilds the manifest text and both ABST boxes, and
	 * only when chunks exist. Each rebuild bumps the bootstrap version, and both boxes carry the
	 * same version number.
	 */
	private void updatePlaylistStr()
	{
		try
		{
			if (chunks.size() > 0)
			{
				// updatePlaylistF4M takes the same lock again, which Java monitors allow for the
				// thread that already holds it.
				updatePlaylistF4M();
				bootstrapVersion++;
				this.playListBoostrapVersion = this.bootstrapVersion;
				playListFullABST = updatePlaylistABST(true, bootstrapVersion);
				playListStartABST = updatePlaylistABST(false, bootstrapVersion);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.updatePlaylistStr: "+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Escapes the five XML special characters; for example "a<b&c" becomes "a&lt;b&amp;c". A null
	 * input returns null.
	 */
	public static String xmlCleanStr(String src)
	{
		if (src == null)
			return null;

		StringBuffer cleanStr = new StringBuffer();
		// escape the XML special characters
		for (int i = 0; i < src.length(); i++)
		{
			char c = src.charAt(i);
			switch(c)
			{
				case '&':
					cleanStr.append("&amp;");
					break;
					
				case '<':
					cleanStr.append("&lt;");
					break;

				case '>':
					cleanStr.append("&gt;");
					break;
					
				case '"':
					cleanStr.append("&quot;");
					break;
					
				case '\'':
					cleanStr.append("&apos;");
					break;
					
				default:
					cleanStr.append(c);
					break;
				
			}
		}
		
		return cleanStr.toString();
	}

	/**
	 * Builds one manifest covering several packetizers. The width and height come from whichever
	 * packetizer's metadata has the largest width. Each packetizer's fragment text then has its
	 * placeholders filled with its bitrate.
	 */
	public static String getMultibitratePlaylistF4M(String srcName, IHTTPStreamerSanJoseIndex vodIndex, Map<String, LiveStreamPacketizerSanJose> packetizers)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			int maxWidth = 0;
			int maxHeight = 0;
			
			List<Long> srcBitrates = vodIndex.getBitrates();
			
			Set<String> set = packetizers.keySet();
			for(String key : set)
			{
				LiveStreamPacketizerSanJose packetizer = packetizers.get(key);
				SanJoseTSHolder tsHolder = packetizer.getMetaDataChunk();
				if (tsHolder == null)
					continue;
				
				byte[] buffer = tsHolder.getBlock();
				
				// Parses the metadata block after skipping its first 11 bytes, with 15 bytes
				// removed from its length in total. updatePlaylistF4M uses the same offsets.
				int offset = tsHolder.getOffset() + 11;
				int len = tsHolder.getLen() - 15;
				AMFDataList amfDataList = null;
				try
				{
					amfDataList = new AMFDataList(buffer, offset, len);
				}
				catch (Exception e)
				{
				}
				// An unparsable block or one with fewer than two AMF values stops the size scan at
				// this packetizer.
				if (amfDataList == null || amfDataList.size() < 2)
					break;
				
				int cellWidth = 0;
				int cellHeight = 0;
				// Element 1 of the AMF list holds the properties; both object and mixed-array
				// forms are read for width and height.
				int cellType = amfDataList.getType(1);
				// 3: object, 8: mixed array
				if (cellType == 3)
				{
					AMFDataObj amfDataObj = (AMFDataObj)amfDataList.get(1);
					cellWidth = amfDataObj.getInt("width");
					cellHeight = amfDataObj.getInt("height");
				}
				else if (cellType == 8)
				{
					AMFDataMixedArray amfDataMixedArray = (AMFDataMixedArray)amfDataList.get(1);
					cellWidth = amfDataMixedArray.getInt("width");
					cellHeight = amfDataMixedArray.getInt("height");
				}
				
				if (cellWidth > maxWidth)
				{
					maxWidth = cellWidth;
					maxHeight = cellHeight;
				}
			}
			
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			sb.append("<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\">\n");
			
			if (srcName != null)
				sb.append("\t<id>"+xmlCleanStr(srcName)+"</id>"+"\n");
			
			// single level bit rate
			if (maxWidth > 0 && maxHeight > 0)
			{
				sb.append("\t<width>"+maxWidth+"</width>"+"\n");
				sb.append("\t<height>"+maxHeight+"</height>"+"\n");
			}
			
			sb.append("\t<mimeType>video/mp4</mimeType>\n");
			sb.append("\t<streamType>live</streamType>\n");
			sb.append("\t<deliveryType>streaming</deliveryType>\n");

			int index = 0;
			Iterator<String> iter = packetizers.keySet().iterator();
			while(iter.hasNext())
			{
				LiveStreamPacketizerSanJose packetizer = packetizers.get(iter.next());
				// Bitrates are taken from the index's list by position in the map's key order, so
				// the two must line up. A shorter list throws; the exception is logged and the
				// text built so far is returned.
				long srcBitrate = srcBitrates.get(index);
				// The k value divides by 1024 and is at least 1; for example 1000000 gives 976,
				// and 500 gives 1.
				long kSrcBitrate = srcBitrate / 1024;
				if (kSrcBitrate <= 0)
					kSrcBitrate = 1;
				
				String srcBitrateStr = srcBitrate+"";
				String kSrcBitrateStr = kSrcBitrate+"";				
				
				
				// Fragments come from updatePlaylistF4M with {bitrate}, {kbitrate} and
				// {bootstrapId} left open; the bootstrap id is filled with the full bitrate value.
				String fragmentStr = packetizer.getPlaylistFragmentStr();
				fragmentStr = fragmentStr.replace("{bitrate}", srcBitrateStr);
				fragmentStr = fragmentStr.replace("{kbitrate}", kSrcBitrateStr);
				fragmentStr = fragmentStr.replace("{bootstrapId}", srcBitrateStr);
				
				sb.append(fragmentStr);
				index++;
			}
			
			sb.append("</manifest>\n");
			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.updatePlaylistF4M: "+e.toString());
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds two texts from the oldest chunk's metadata and video profile. One is a complete
	 * single-bitrate manifest, and the other is a fragment that getMultibitratePlaylistF4M fills
	 * in and joins. Both are published together under the lock at the end, even if building failed
	 * partway.
	 */
	private void updatePlaylistF4M()
	{
		StringBuffer sb = new StringBuffer();
		StringBuffer fragmentBuffer = new StringBuffer();
		byte[] metaData = null;
		int metaDataOffset = 0;
		int metaDataLen = 0;
		int width = 0;
		int height = 0;
		
		try
		{
			SanJoseTSHolder tsHolder = getMetaDataChunk();
			if (tsHolder != null)
			{
				byte[] buffer = tsHolder.getBlock();
				metaData = buffer;
				int offset = tsHolder.getOffset();
				int len = tsHolder.getLen();
				
				metaDataOffset = offset + 11;
				metaDataLen = len - 15;
				
				int index = 0;
				if (buffer[metaDataOffset + index] == 0)
				{
					index++;
				}
				
				AMFDataList amfDataList = null;
				try
				{
					amfDataList = new AMFDataList(buffer, metaDataOffset, metaDataLen);
				}
				catch (Exception e)
				{
				}
				// Without parseable metadata, width and height stay 0 and the size elements are
				// left out.
				if (amfDataList == null || amfDataList.size() < 2)
					;
				else
				{
					int cellType = amfDataList.getType(1);
					// 3: object, 8: mixed array
					if (cellType == 3)
					{
						AMFDataObj amfDataObj = (AMFDataObj)amfDataList.get(1);
						
						width = amfDataObj.getInt("width");
						height = amfDataObj.getInt("height");
					}
					else if (cellType == 8)
					{
						AMFDataMixedArray amfDataMixedArray = (AMFDataMixedArray)amfDataList.get(1);
						width = amfDataMixedArray.getInt("width");
						height = amfDataMixedArray.getInt("height");
					}
				}	
			}
			
			// A fixed 125000 goes into this manifest's URLs; for example the media URL becomes
			// "media_b125000_w{session-id}.abst/".
			int srcBitrate = 1 * 1000 * 1000 / 8;

			String encodedMetaData = null;
			
			// option 8: no line breaks
			if (metaData != null)
				encodedMetaData = Base64.encodeBytes(metaData, metaDataOffset, metaDataLen, 8);			
			
			String profileStr = "named";
			// The video profile from the oldest chunk is used when positive; otherwise the profile
			// attribute is "named".
			int profileIDC = this.getProfileIDC();
			if (profileIDC > 0)
				profileStr = profileIDC+"";
			
			String srcName = streamName;
			
			// header
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			sb.append("<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\">\n");
			
			if (srcName != null)
				sb.append("\t<id>"+xmlCleanStr(srcName)+"</id>"+"\n");

			// single level bit rate
			if (width > 0 && height > 0)
			{
				sb.append("\t<width>"+width+"</width>"+"\n");
				sb.append("\t<height>"+height+"</height>"+"\n");
			}
			
			sb.append("\t<mimeType>video/mp4</mimeType>\n");
			sb.append("\t<streamType>live</streamType>\n");
			sb.append("\t<deliveryType>streaming</deliveryType>\n");
			
			// {session-id} is left in the URL, and {query} in the bootstrap URL below, for later
			// substitution.
			String fileName = "media_b{bitrate}_w{session-id}.abst/";
			fileName = fileName.replace("{bitrate}", srcBitrate+"");

			// media
			sb.append("\t<media url=\""+fileName+"\">"+"\n");

			if (encodedMetaData != null)
			{
				sb.append("\t\t<metadata>"+encodedMetaData+"</metadata>"+"\n");
			}
			sb.append("\t</media>\n");
			
			// bootstrap bootstrapInfo
			String bootstrapFileName = "playlist_b{bitrate}_w{session-id}.abst{query}";
			bootstrapFileName = bootstrapFileName.replace("{bitrate}", srcBitrate+"");

			sb.append("\t<bootstrapInfo profile=\""+profileStr+"\" url=\""+bootstrapFileName+"\"/>"+"\n");
			
			// footer
			sb.append("</manifest>\n");
			
			// fragment
			String fragmentBootstrapFileName = "playlist_b{bitrate}_w{session-id}.abst{query}";
			fragmentBootstrapFileName = fragmentBootstrapFileName.replace("{bitrate}", "{bitrate}"); // replaced later
			fragmentBuffer.append("\t<bootstrapInfo id=\"bootstrap{bootstrapId}\" profile=\""+profileStr+"\" url=\""+fragmentBootstrapFileName+"\"/>"+"\n");
			
			String fragmentFileName = "media_b{bitrate}_w{session-id}.abst/";
			fragmentFileName = fragmentFileName.replace("{bitrate}", "{bitrate}"); // replaced later
			
			fragmentBuffer.append("\t<media bootstrapInfoId=\"bootstrap{bootstrapId}\" bitrate=\"{kbitrate}\" url=\""+fragmentFileName+"\">"+"\n");
			if (encodedMetaData != null)
			{
				fragmentBuffer.append("\t\t<metadata>"+encodedMetaData+"</metadata>"+"\n");
			}
			fragmentBuffer.append("\t</media>\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.updatePlaylistF4M: "+e.toString());
			e.printStackTrace();
		}
		
		synchronized(lock)
		{
			playListStr = sb.toString();
			playListFragmentStr = fragmentBuffer.toString();
		}
	}
	
	class FlushResults
	{
		
		int lastVideoIndex = -1;
		int lastAudioIndex = -1;
	}
	
	/**
	 * Holds one built ABST box and the first and last chunk ids it lists, or -1 for each when none
	 * were listed.
	 */
	class ABSTData
	{
		byte[] buffer = null;
		long rangeStart = -1;
		long rangeStop = -1;
	}
	
	/**
	 * Serializes a bootstrap box with one segment-run table and one fragment-run table that lists
	 * the newest chunks. The full variant lists playlistChunkCount + 1 chunks, and the start
	 * variant lists playlistChunkCount. Example: with 6 chunks and a count of 4, the full variant
	 * starts at position 1 and lists 5, and the start variant starts at 2 and lists 4. Must be
	 * called with the lock held.
	 */
	private ABSTData updatePlaylistABST(boolean fullList, int bootstrapVersion)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer rabst = null;
		int size = 0;
		
		long rangeStart = -1;
		long rangeStop = -1;
		
		try
		{
			int chunkCount = chunks.size();
			if (chunkCount <= 0)
				return abstData;
			
			
			int segmentRunCount = 1;
			int isLive = 1;
			String movieIdentifier = this.titleStr;
			String qualityEntryTable = "low";
			String drmData = "";
			String metaData = "";
			String urlQueryString = "";
			String events = "";
			
			int startIndex = 0;
			if (fullList)
			{
				startIndex = chunkCount - (playlistChunkCount + 1);
			}
			else
			{
				startIndex = chunkCount - playlistChunkCount;
			}
			
			// With fewer chunks than requested, the list starts at the oldest chunk.
			if (startIndex < 0)
				startIndex = 0;
			
			Integer key = chunks.firstKey();
			LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(key);
			int fragmentListCount =  chunkCount - startIndex;
			// Positions are turned into chunk ids by adding them to the first key; this works
			// because keys are consecutive.
			int manifestChunkId = firstChunk.getChunkIndex();
			int headerSize = 0;
			
			headerSize += 8; 							//  8, atom size and type
			headerSize += 4;							//  4, version, flags
			headerSize += 4;							//  4, bootstrap info version
			headerSize += 1;							//  1, profile, live, update
			headerSize += 4;							//  4, timescale
			headerSize += 8;							//  8, currentMediaTime
			headerSize += 8;							//  8, smpteTimeCodeOffset
			headerSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);	//  movieIdentifier
			headerSize += 1;							//  1, serverBaseUrl (count)
			headerSize += 1;							//  1, serverBaseUrl
			headerSize += 1;							//  1, qualityEntryTable (count)
			headerSize += SanJoseUtilities.getABSTStringLength(qualityEntryTable);	//  qualityEntryTable
			headerSize += SanJoseUtilities.getABSTStringLength(drmData);			//  drmData
			headerSize += SanJoseUtilities.getABSTStringLength(metaData);			//  metaData
			headerSize += 1;							//  1, segmentCount
			
			headerSize += 8;							//  8, type, size
			headerSize += 4;							//  4, version, flags
			headerSize += 1;							//  1, qualitySegmentUrlModifiers (count)
			headerSize += SanJoseUtilities.getABSTStringLength(urlQueryString);	//  qualitySegmentUrlModifiers
			headerSize += 4;							//  4, segmentRunCount
				headerSize += segmentRunCount * 8;			//  8, segmentRunEntryTable
			headerSize += 1;							//  1, fragmentCount
			headerSize += 8;							//  8, type, size
			headerSize += 4;							//  4, version, flags
			headerSize += 4;							//  4, timescale
			headerSize += 1;							//  1, qualityEntryTable (count)
			headerSize += SanJoseUtilities.getABSTStringLength(events);				//  events
			headerSize += 4;							//  4, fragmentRunCount
			
			// The buffer is sized ahead of time: the fixed header fields plus 16 bytes per
			// fragment entry (4-byte index, 8-byte timestamp, 4-byte duration).
			size = headerSize + fragmentListCount * 16;
			rabst = new SanJoseRandomAccessBuffer(size);
			
			long abstStartOffset = 0;

			byte[] buffer4 = new byte[4];
			byte[] buffer8 = new byte[8];
			
			// [box header]
			abstStartOffset = rabst.getFilePointer();
			// Writes a zero size placeholder; writeAtomSize later fills in each box's size from
			// its recorded start offset.
			rabst.write(buffer4);
			rabst.write("abst".getBytes());
			
			// [version]
			BufferUtils.longToByteArray(1, buffer4, 0, 1);
			rabst.write(buffer4, 0, 1);
			
			// [flags]
			BufferUtils.longToByteArray(0, buffer4, 0, 3);
			rabst.write(buffer4, 0, 3);

			// Bootstrap info version
			BufferUtils.intToByteArray(bootstrapVersion, buffer4, 0, 4);
			rabst.write(buffer4);
			
			// profile(0), liveInfo(1), update(1)
			int profile = 0;
			int liveInfo = isLive;
			int update = 1;
			
			// Packs profile into bits 7 and 6, the live flag as 0x20 and the update flag as 0x10;
			// with profile 0, live and update this gives 0x30.
			BufferUtils.intToByteArray((profile << 6) + ((liveInfo != 0) ? 0x20 : 0) + ((update != 0) ? 0x10 : 0), buffer4, 0, 1);
			rabst.write(buffer4, 0, 1);
			
			// Time scale
			BufferUtils.longToByteArray(1000, buffer8, 0, 4);
			rabst.write(buffer8, 0, 4);
			
			// Time code: start of the first listed chunk
			long currentMediaTime = 5000;
			long timeCode = currentMediaTime;
			LiveStreamPacketizerSanJoseChunk chunk = chunks.get(manifestChunkId + startIndex);
			if (chunk != null)
				timeCode = chunk.getStartTimecode();
			
			BufferUtils.longToByteArray(timeCode, buffer8, 0, 8);
			rabst.write(buffer8);
			
			
			
			BufferUtils.longToByteArray(0, buffer8, 0, 8);
			rabst.write(buffer8);
			
			// movieIdentifier
			rabst.write(movieIdentifier.getBytes());
			rabst.write('\0'); 
			

			// serverBaseUrl
			rabst.write(1);
			rabst.write(0);
			
			// qualityEntryTable
			rabst.write(1);
			rabst.write(qualityEntryTable.getBytes());
			rabst.write('\0');

			// drmData
			rabst.write(drmData.getBytes());
			rabst.write('\0');

			// metaData
			rabst.write(metaData.getBytes());
			rabst.write('\0');
			
			// segmentCount
			rabst.write(1);
			
			// [box header]
			long asrtStartOffset = rabst.getFilePointer();
			rabst.write(buffer4);
			rabst.write("asrt".getBytes());
			
			// [version]
			BufferUtils.longToByteArray(1, buffer4, 0, 1);
			rabst.write(buffer4, 0, 1);
			
			// [flags]
			BufferUtils.longToByteArray(update != 0 ? 1 : 0, buffer4, 0, 3);
			rabst.write(buffer4, 0, 3);

			// qualitySegmentUrlModifiers
			rabst.write(1);
			rabst.write(urlQueryString.getBytes());
			rabst.write('\0');

			// segmentRunCount
			BufferUtils.longToByteArray(segmentRunCount, buffer4, 0, 4);
			rabst.write(buffer4);

			// segmentRunEntryTable
			for (int i = 0; i < segmentRunCount; i++)
			{
				// firstSegment
				BufferUtils.longToByteArray((i + 1), buffer4, 0, 4);
				rabst.write(buffer4);
				
				// fragmentsPerSegment
				BufferUtils.longToByteArray(-1, buffer4, 0, 4);
				rabst.write(buffer4);
			}
			
			// The inner asrt box size is written before the outer abst size, which still spans
			// everything written after it.
			rabst.writeAtomSize(asrtStartOffset); 
	
			// fragmentCount
			rabst.write(1);
			
			// [box header]
			long afrtStartOffset = rabst.getFilePointer();
			rabst.write(buffer4);
			rabst.write("afrt".getBytes());
			
			// [version]
			BufferUtils.longToByteArray(1, buffer4, 0, 1);
			rabst.write(buffer4, 0, 1);
			
			// [flags]
			BufferUtils.longToByteArray((update != 0) ? 1 : 0, buffer4, 0, 3);
			rabst.write(buffer4, 0, 3);
			
			// time scale
			BufferUtils.longToByteArray(1000, buffer4, 0, 4);
			rabst.write(buffer4);

			// qualityEntryTable
			rabst.write(1);
			rabst.write(events.getBytes());
			rabst.write('\0');

			// fragmentRunCount
			BufferUtils.longToByteArray(fragmentListCount, buffer4, 0, 4);
			rabst.write(buffer4);

			for (int i = startIndex; i < chunkCount; i++)
			{
				int index = manifestChunkId + i;
				if (rangeStart < 0)
					rangeStart = index;
				rangeStop = index;
				// first fragment
				chunk = chunks.get(manifestChunkId + i);
				// Each entry is written as the chunk id, its start timecode and its duration in
				// milliseconds, matching the 1000 timescale written above.
				long fragDuration = chunk.getDuration();
				long fragTimestamp = chunk.getStartTimecode();
				
				BufferUtils.longToByteArray(index, buffer4, 0, 4);
				rabst.write(buffer4);
				
				// fragmentTimeStamp
				BufferUtils.longToByteArray(fragTimestamp, buffer8, 0, 8);
				rabst.write(buffer8);

				// fragmentDuration
				BufferUtils.longToByteArray(fragDuration, buffer4, 0, 4);
				rabst.write(buffer4);
				
				timeCode = fragTimestamp + fragDuration;
			}
			
	
			// Inner afrt box size first, then the enclosing abst size over the whole buffer.
			rabst.writeAtomSize(afrtStartOffset); 
			rabst.writeAtomSize(abstStartOffset); 
			
			rabst.close();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.updatePlaylistABST: "+e.toString());
			e.printStackTrace();
		}

		// A box is returned whenever the buffer was created, even if writing stopped early with an
		// exception; with no chunks, null is returned.
		if (rabst != null)
		{
			abstData = new ABSTData();
			abstData.buffer = rabst.toArray();
			abstData.rangeStart = rangeStart;
			abstData.rangeStop = rangeStop;
		}
		
		return abstData;
	}

	/*
	 * Returns the first tsHolder that contains the meta-data.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		// Reads from the oldest retained chunk, so the manifests follow that chunk's metadata
		// until trim removes it.
		SanJoseTSHolder metaDataHolder = null;

		synchronized(lock)
		{
			// get the holder from the first chunk
			int len = chunks.size();
			if (len > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				if (chunk != null)
				{
					metaDataHolder = chunk.getMetaDataHolder();
				}
			}
		}
		
		return metaDataHolder;
	}
	
	/*
	 * Returns the video profile from the codec info of the first chunk
	 */
	public int getProfileIDC()
	{
		// Returns 0 when there are no chunks or no video codec info, which updatePlaylistF4M turns
		// into the "named" profile.
		int profileIDC = 0;
		
		synchronized(lock)
		{
			// get the holder from the first chunk
			int len = chunks.size();
			if (len > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
						profileIDC = codecInfoVideo.getVideoProfile();
				}
			}
		}
		
		return profileIDC;
	}
	

	/*
	 * debug info
	 */
	public int getDebugRepeaterItemsSize()
	{
		return this.debugRepeaterItemsSize;
	}
	
}
