/*
 * Cuts a live stream of FLV-style audio (8), video (9) and data (18) AMF packets into chunks and
 * hands them to an ISanJoseChunkWriter. handlePacket drops empty, unknown-type and out-of-order
 * packets, records codec configuration and metadata, and wraps each packet in a
 * SanJosePacketHolder. handleHolder and handleHolderInternal then decide, per holder, whether to
 * write it into the open chunk or defer it in savedHolders, replaying the deferred list in order
 * whenever a flush is signalled. Holders are deferred until the codec set is locked, and again
 * after a chunk-ending key frame is seen, so the next chunk starts on that key. setChunkWriter
 * must be called before the first chunk opens, because startChunk and endChunk call the writer
 * without a null check.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream and consumed by the next video key frame (or the next holder when there
	 * is no video), which forces the current chunk to end.
	 */
	private boolean							didStreamReset				= false;	// stream reset

	/**
	 * While true, non-key video packets are dropped; audio and data still pass.
	 */
	private boolean							waitForKeyFrame				= true;		// wait for the first key frame
	/**
	 * Last accepted timecode per packet type, or -1 when none has been accepted yet; a later
	 * packet with a smaller timecode is rejected.
	 */
	private long							lastAudioTimecode			= -1;
	private long							lastVideoTimecode			= -1;
	private long							lastDataTimecode			= -1;

	private boolean							reportVideoCodecInfo		= true;
	private boolean							reportAudioCodecInfo		= true;

	/**
	 * Decoded from the latest AAC config packet; its sample rate and sample count drive the AAC
	 * sample timeline below.
	 */
	private AACFrame						aacFrame					= null;
	/**
	 * Running AAC position in samples at lastAACSampleRate, used to predict the next frame's
	 * timecode.
	 */
	private int								lastAACSampleRate			= -1;
	private long							lastAACTimecode				= -1;

	private SanJosePacketHolder				audioGroupPacket			= null;

	/**
	 * Codec IDs taken from the stream's publish info, -1 until known; once codecIsLocked they are
	 * no longer read from the stream.
	 */
	private int								videoCodec					= -1;
	private int								audioCodec					= -1;
	private boolean							codecIsLocked				= false;
	/**
	 * Timecode of the first holder seen before the lock; waitForCodecTime is measured from it.
	 */
	private long							codecLockStartTimecode		= -1;

	private int								streamMode					= 1;
	/**
	 * Holders deferred by handleHolderInternal and replayed in arrival order on the next flush.
	 */
	private List<SanJosePacketHolder>		savedHolders				= new ArrayList<SanJosePacketHolder>(); // time ordered

	/**
	 * In timecode units (ms): the longest wait for both codecs, and the chunk grid or duration
	 * used to place chunk ends.
	 */
	private int								waitForCodecTime			= 9000;
	private int								chunkDurationTarget			= 10000;
	private int								chunkDurationTolerance		= 500;
	/**
	 * Deferred-holder count that forces a codec lock or a chunk end, and key-frame count that
	 * forces a chunk end.
	 */
	private int								maxSaveHolderSize			= 500;
	private int								maxChunkKeyCount			= 50;
	/**
	 * When true, video chunk-boundary decisions use timecode plus the composition (PTS) offset.
	 */
	private boolean							chunkBreakOnPTS				= true;
	private	boolean							debugAACTimecodes			= false;

	/**
	 * Per-chunk state, cleared on the first holder after a chunk has been closed.
	 */
	private long							chunkLastAudioTimecode		= -1;
	private long							chunkHitEndKeyTimecode		= -1;
	private boolean							chunkHitEndKey				= false;
	private long							chunkStartTimecode			= -1;
	private long							chunkStartKeyTimecode		= -1;
	private long							chunkStopKeyTimecode		= -1;
	private long							chunkKeyCount				= 0;
	private boolean							isChunkOpen					= false;
	/**
	 * Set when a chunk closes; the writer's endChunk is called on the next holder, so the end
	 * timecode is that holder's timecode.
	 */
	private boolean							sendEndChunk				= false;

	private ISanJoseChunkWriter				chunkWriter					= null;
	/**
	 * Packets added per type since the chunk started; a zero count makes addToChunk inject a codec
	 * config packet first.
	 */
	private int								pendingAudioChunkCount		= 0;
	private int								pendingVideoChunkCount		= 0;
	private int								pendingDataChunkCount		= 0;

	private boolean							doSetMetaData				= true;

	/**
	 * Latest decoded codec info, attached to every new holder of the matching type.
	 */
	private MediaCodecInfoAudio				codecInfoAudio				= null;
	private MediaCodecInfoVideo				codecInfoVideo				= null;

	/**
	 * Codec info captured for the current chunk and sent to the writer once per chunk.
	 */
	private MediaCodecInfoAudio				chunkCodecInfoAudio			= null;
	private boolean							chunkCodecInfoAudioSent		= false;
	private MediaCodecInfoVideo				chunkCodecInfoVideo			= null;
	private boolean							chunkCodecInfoVideoSent		= false;

	/**
	 * Latest onMetaData packet (or the provider's first packet), attached to each holder and
	 * written once per chunk.
	 */
	private AMFPacket						metaDataPacket				= null;
	private boolean							chunkMetaDataPacketSent		= false;

	/**
	 * Consecutive rejected backward packets per type; more than 10 of either triggers resetStream.
	 * The warning flags limit the log to one warning per reset.
	 */
	private int								lastAdjAudioTimecodeBackwardsCount	= 0;
	private int								lastAdjVideoTimecodeBackwardsCount	= 0;
	private boolean							lastAdjAudioTimecodeWarning	= true;
	private boolean							lastAdjVideoTimecodeWarning	= true;

	/**
	 * Looks the reader up by lower-cased name, then initialises and opens it on the application's
	 * storage path; returns null if the factory yields no reader.
	 */
	private IMediaReader getMediaReader(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String mediaPath)
	{
		String mediaReaderKey = mediaReaderName.toLowerCase();
	
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaReaderKey);
		
		if (mediaReader != null)
		{
			String storageDir = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, stream, mediaReaderName, storageDir, mediaPath);
			mediaReader.open(storageDir, mediaPath);
		}
		
		return mediaReader;
	}

	/**
	 * Reads packets up to timecode 10000 from an mp4 file and feeds only its video packets through
	 * handlePacket five times. Each pass is shifted by the previous pass's last timecode so
	 * timecodes keep rising. For example, if the last packet is at 4000, the passes start at 0,
	 * 4000, 8000, 12000 and 16000. Exceptions are printed and swallowed.
	 */
	private void doPreroll(IMediaStream stream)
	{
		try
		{
			byte[] audioConfigData = null;
			byte[] videoConfigData = null;
			
			IMediaReader mediaReader = getMediaReader(stream.getStreams().getAppInstance(), stream, "mp4", "preroll.mov");
			PlaylistCursor cur = new PlaylistCursor();
			long audioCurPos[] = new long[8];
			PlaylistWriteControl prewriteControl = cur.getWriteControl();
			PlaylistReaderWriteResults writeResults = cur.getWriteResults();
			prewriteControl.setMaxTC(10000);
			mediaReader.seek(0, 3);
			List <AMFPacket> prerollPackets = new ArrayList<AMFPacket>();
			mediaReader.writePackets(prerollPackets, cur, prewriteControl, writeResults, audioCurPos, null);

			long tcOffset = 0;
			for(int i=0; i<5; i++)
			{
				long inc = 0;
				System.out.println("****START: "+i);
				int pc = prerollPackets.size();
				for(int pi=0; pi<pc; pi++)
				{
					AMFPacket packet = prerollPackets.get(pi);					
					inc = packet.getAbsTimecode();
					// only video is pre-rolled, shifted by the running offset
					packet.setAbsTimecode(inc + tcOffset);
					if (packet.getType() == 9)
						handlePacket(stream, packet, false);
					// The same packet objects are reused in the next pass, so their original
					// timecodes must be restored.
					packet.setAbsTimecode(inc);
				}
				// inc holds the last packet's original timecode, which becomes the length of one
				// pass.
				tcOffset += inc;
			}
			
			mediaReader.close();		
			

			// After the preroll, the live stream must again start on a key frame and report fresh
			// codec info.
			waitForKeyFrame = true;
			reportVideoCodecInfo = true;
			reportAudioCodecInfo = true;
			System.out.println("****DONE: ");
		}
		catch (Exception e)
		{
			System.out.println("doPreroll: "+e.toString());		
		}
	}

	/**
	 * Clears timecode ordering and the key-frame wait without setting didStreamReset, so no chunk
	 * break is forced.
	 */
	public void startStream(IMediaStream stream)
	{		
		doStreamReset();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info("SanJosePacketHandler.startStream[" + getContextStr(stream) + "]");
	}
	
	/**
	 * Like doStreamReset, but also sets didStreamReset, so the next key frame ends the current
	 * chunk. handlePacket calls this after repeated backward timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{		
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		waitForKeyFrame = true;
		didStreamReset = true;
	}
	
	private void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		waitForKeyFrame = true;
	}

	/**
	 * Builds "application/instance/stream" for log messages.
	 */
	private String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+"/"+stream.getStreams().getAppInstance().getName()+"/"+stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);		
	}
		
	/**
	 * Main entry for each stream packet. The checklastReferenceTimecodeonly flag is accepted but
	 * not read here. Errors are logged and swallowed, then the backward-timecode check below still
	 * runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean checklastReferenceTimecodeonly)
	{
		try
		{
			long timecodeIn = packet.getAbsTimecode();
			int type = packet.getType();
			
			// Empty packets are dropped before any state is touched.
			if (packet.getSize() <= 0)
				return;
			
			boolean isKeyFrame = false;
			boolean isCodecConfig = false;
			boolean doPacketize = true;
			
			int videoCodecId = -1;
			int audioCodecId = -1;
			
			// 18: data packet
			if (type == 18)
			{
				try
				{
					byte[] fb = packet.getData();
			    	if (fb != null && fb.length > 0)
			    	{
			    		// A leading zero byte before the AMF body is skipped.
			    		int offset = 0;
			    		if (fb[0] == 0x00)
			    			offset++;
			    		
			    		// AMF type 2: string
			    		AMFDataList dataList = new AMFDataList(fb, offset, fb.length-offset);
			    		if (dataList.size() > 1 && (dataList.get(0).getType() == 2))
						{
			    			// An @setDataFrame wrapper is removed, so the real method name comes
			    			// first.
			    			if (dataList.getString(0).equals("@setDataFrame"))
							{
								dataList.remove(0);
							}
			    			
			    			if (dataList.size() > 1 && (dataList.get(0).getType() == 2))
			    			{
			    				String method = dataList.getString(0);
							
			    				if (method.equalsIgnoreCase("onMetaData"))
			    				{
			    					// The whole packet is kept, not the parsed list, so it can
			    					// later be written as a data holder.
			    					metaDataPacket = packet;
			    				}
			    			}
			    		}
			    	}
				}
				catch(Exception e)
				{
	    			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error("SanJosePacketHandler.handlePacket: " + e.toString());
				}
			}			
			
			// The provider is asked on every packet until some metadata packet is known; only its
			// first returned packet is used.
			if (metaDataPacket == null)
			{			
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					List<AMFPacket> dpkts = new ArrayList<AMFPacket>();					
					metaDataProvider.onStreamStart(dpkts, timecodeIn);
					if (dpkts.size() > 0)
					{
						AMFPacket dpkt = dpkts.get(0);
						if (dpkt != null)
						{
							metaDataPacket = dpkt;
						}								
					}
				}
			}

			// Each codec ID is taken once, the first time the stream reports something other than
			// -1.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					videoCodecId = stream.getPublishVideoCodecId();
					if (videoCodecId != -1)
					{
						videoCodec = videoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("LiveStreamPacketizerSanJose.handlePacket: Video codec: " + FLVUtils.videoCodecToString(videoCodecId));
					}
				}

				if (audioCodec == -1)
				{
					audioCodecId = stream.getPublishAudioCodecId();
					if (audioCodecId != -1)
					{
						audioCodec = audioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info("LiveStreamPacketizerSanJose.handlePacket: Audio codec: " + FLVUtils.audioCodecToString(audioCodecId));
					}
				}
			}

			
			// 9: video packet
			if (type == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				if (isCodecConfig)
				{
					// The AVC configuration starts after the 5-byte video tag header; those
					// trailing bytes are stored as the codec config.
					H264CodecConfigInfo h264Info = packet.getSize()>5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
					if (h264Info != null)
					{
						byte[] codecConfig = new byte[packet.getSize()-5];
						System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
						
						codecInfoVideo = new MediaCodecInfoVideo();
						
						codecInfoVideo.setCodecId(7); // H.264
						codecInfoVideo.setVideoLevel(h264Info.levelIDC);
						codecInfoVideo.setVideoProfile(h264Info.profileIDC);
						codecInfoVideo.setVideoWidth(h264Info.width);
						codecInfoVideo.setVideoHeight(h264Info.height);
						codecInfoVideo.setDisplayWidth(h264Info.displayWidth);
						codecInfoVideo.setDisplayHeight(h264Info.displayHeight);
						codecInfoVideo.setCodecConfig(codecConfig);
						
						if (reportVideoCodecInfo)
						{
							reportVideoCodecInfo = false;
						}
					}
				}
				
				// Packets before the first key frame are not packetized, but any codec config in
				// them has already been recorded above.
				if (waitForKeyFrame)
				{
					if (isKeyFrame)
						waitForKeyFrame = false;
					else
						doPacketize = false;
				}
			} else if (type == 8) // audio packet
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (isCodecConfig)
				{
					if (audioCodecId == 10) // AAC
					{
						// The AAC config follows a 2-byte audio tag header, so at least 4 bytes
						// are needed.
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
							
							codecInfoAudio = new MediaCodecInfoAudio();
							
							codecInfoAudio.setCodecId(10);
							codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
							codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							codecInfoAudio.setAudioChannels(aacFrame.getChannels());
							codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
							codecInfoAudio.setCodecConfig(codecConfig);
							
							if (reportAudioCodecInfo)
							{
								reportAudioCodecInfo = false;
							}
						}						
					}
					else if (audioCodecId == 2) // MP3
					{
						// MP3 codec info is built only once, from the 4 header bytes that follow
						// the tag's first byte.
						if (codecInfoAudio == null)
						{
							if (packet.getSize() >= 5)
							{
								byte[] buff = new byte[4];
								MP3HeaderData headerData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, buff, 0, 4);
					    	    int header = MP3BufferedDecoder.syncHeader((byte) 0,buff, headerData);
					    	    if (header != 0)
					    	    {
						    	    MP3BufferedDecoder.decodeHeader(header,0,headerData);
					    	    
						    	    // Two channels unless the header mode is 3; any unlisted mode
						    	    // keeps 2.
						    	    int nChannelCount = 2;
						    	    
						    	    switch(headerData.h_mode)
						    	    {
						    	    	case 1: // JOINT_STEREO:
						    	    	{
						    	    		nChannelCount = 2;
						    	    		break;
						    	    	}
						    	    	case 2: // DUAL_CHANNEL:
						    	    	{
						    	    		nChannelCount = 2;
						    	    		break;
						    	    	}
						    	    	case 0: // STEREO:
						    	    	{
						    	    		nChannelCount = 2;
						    	    		break;
						    	    	}
						    	    	case 3: // MONO:
						    	    	{
						    	    		nChannelCount = 1;
						    	    		break;
						    	    	}
						    	    	default:
						    	    	{
						    	    		
						    	    	}
						    	    }
					    	    						    	    
								codecInfoAudio = new MediaCodecInfoAudio();
								
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(34);
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								codecInfoAudio.setAudioChannels(nChannelCount);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
					    	    }							
							}
						}
						
						if (reportAudioCodecInfo)
						{
							reportAudioCodecInfo = false;
						}
					}
				}
			} else if(type == 18)
			{
				// data packets are packetized as they are
			} else
			{
				// Any type other than 8, 9 and 18 is ignored.
				doPacketize=false;
			}
								
			if (doPacketize)
			{
				if (type == 9)
				{
					// A backward video packet is discarded, not deferred; an equal timecode is
					// accepted.
					if (lastVideoTimecode >= 0 && timecodeIn < lastVideoTimecode)
					{
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn("SanJosePacketHandler.handlePacket[" + getContextStr(stream) + "]: Timecode out of order [video]: " + timecodeIn + ":" + lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						
						lastAdjVideoTimecodeBackwardsCount++;
					} else
					{
						lastVideoTimecode = timecodeIn;
						lastAdjVideoTimecodeBackwardsCount = 0;
	
						if (doPacketize)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, videoCodecId, isCodecConfig, timecodeIn);
							holder.setKey(isKeyFrame);
							holder.setCodecInfo(codecInfoVideo);	
							holder.setMetaDataPacket(metaDataPacket);
							
							handleHolder(holder);
						}
					}
				} else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && timecodeIn < lastAudioTimecode)
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn("SanJosePacketHandler.handlePacket[" + getContextStr(stream) + "]: Timecode out of order [audio]: " + timecodeIn + ":" + lastAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}
						
						lastAdjAudioTimecodeBackwardsCount++;
					} else
					{
						lastAudioTimecode = timecodeIn;
						lastAdjAudioTimecodeBackwardsCount = 0;
	
						if (doPacketize)
						{
							// Track the AAC sample timeline and resync it when the incoming timecode drifts
							long timecode90000 = timecodeIn * 90;						
							
							if (!isCodecConfig && audioCodecId == 10 && aacFrame != null)
							{
								// On the first AAC frame, or after a sample-rate change, the
								// sample timeline is anchored to the incoming timecode.
								if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
								{
									lastAACSampleRate = aacFrame.getSampleRate();
									// Example: 1000 ms at 44100 Hz anchors at 44100 samples.
									lastAACTimecode = Math.round((timecodeIn * lastAACSampleRate)/1000.0);
								} else
								{
									// Predicts the next frame one frame later. Example: 44100 +
									// 1024 = 45124 samples, which is 1023.2 ms and rounds to 1023.
									long nextAACTimecode = lastAACTimecode+aacFrame.getSampleCount();
									long nextTimecode = Math.round((nextAACTimecode * 1000.0)/lastAACSampleRate);
									int timecodeDiff = (int)Math.abs(nextTimecode-timecodeIn);
									
									if (debugAACTimecodes)	
										System.out.println("tc["+timecodeDiff+"]: "+nextTimecode+":"+timecodeIn+":"+lastAACSampleRate);
									
									// Within 1 ms of the prediction, the sample-exact time is
									// used: 45124 × 90000 / 44100 rounds to 92090 ticks, which
									// becomes 1023 ms in the holder below.
									if (timecodeDiff <= 1)
									{
										timecode90000 = Math.round((double)(nextAACTimecode * 90000L)/lastAACSampleRate);
										lastAACTimecode = nextAACTimecode;	
									} else
									{
										// A drift of more than 1 ms re-anchors the timeline to the
										// incoming timecode instead of following the prediction.
										lastAACTimecode = Math.round((timecodeIn * lastAACSampleRate)/1000.0);
										if (debugAACTimecodes)	
											System.out.println("reset: "+lastAACTimecode);
									}
								}														
							}
							
							// The holder stores milliseconds, so the 90 kHz value is converted
							// back with rounding.
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, audioCodecId, isCodecConfig, Math.round(timecode90000 / 90.0));
							holder.setCodecInfo(codecInfoAudio);						
							holder.setMetaDataPacket(metaDataPacket);
							handleHolder(holder);
						}
					}
				} else if (type == 18)
				{
					// Backward data packets are silently dropped and do not count toward a reset.
					if (lastDataTimecode < 0 || timecodeIn >= lastDataTimecode)
					{
						lastDataTimecode = timecodeIn;
						
						if (doPacketize)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, timecodeIn);
							holder.setMetaDataPacket(metaDataPacket);
							handleHolder(holder);
						}
					}
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.handlePacket: " + e.toString());
			e.printStackTrace();
		}
		
		// Counts only grow across consecutive rejections, because any accepted packet zeroes its
		// count. This check runs even after an exception above.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn("SanJosePacketHandler.resetStream[" + getContextStr(stream) + "][" + lastAdjAudioTimecodeBackwardsCount + ":" + lastAdjVideoTimecodeBackwardsCount + "]: Timecodes jumped back in time.");
			
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			// Clearing the last timecodes lets the next packet of each type be accepted whatever
			// its value.
			resetStream(stream);
		}
	}

	/**
	 * The current holder is appended to savedHolders before a flush, so it is replayed with the
	 * rest in order. Replayed holders see a saved size of 0, and any that are deferred again form
	 * the new saved list.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.saveHolder)
				savedHolders.add(holder);      
			
			if (result.flushSavedHolders)
			{
				List<SanJosePacketHolder> revisedHolders = new ArrayList<SanJosePacketHolder>();
				for(SanJosePacketHolder lh : savedHolders)
				{
					result = handleHolderInternal(lh, true, 0);
					if (result.saveHolder)
						revisedHolders.add(lh);
				}
				
				savedHolders.clear();
				savedHolders = revisedHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.handleHolder: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * saveHolder means defer the holder instead of writing it now; flushSavedHolders asks
	 * handleHolder to replay the deferred list.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
	}
	
	/**
	 * Decides, for one holder, whether to write it to the open chunk or defer it, and whether the
	 * chunk ends here. Chunk ends are placed on video key frames when video exists, and by
	 * duration otherwise.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean flushing, int savedHoldersSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();		
		long timecodeEnd = timecode + holder.getDuration();		
		int holderType = holder.getType();
		
		// chunkTimecode is used only for the key-frame grid; with chunkBreakOnPTS it includes the
		// composition offset.
		long chunkTimecode = holder.getTimecode();
		long ptsOffset = 0;
		if (holderType == 9 && holder.getPacket()!=null)
		{
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (this.chunkBreakOnPTS)
		{
			chunkTimecode += ptsOffset;
		}
		
		// Before the lock, every holder is deferred. The lock happens when both codecs are known,
		// the buffer exceeds maxSaveHolderSize, or the wait exceeds waitForCodecTime. Example:
		// first holder at 0 and a wait of 9000 lock on a holder at 9001. The locking holder is
		// also saved, and the flush replays everything past this block.
		if (!codecIsLocked)
		{
			boolean resultFlag = false;

			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;

			if (this.videoCodec != -1 && this.audioCodec != -1)
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.flushSavedHolders = true;
				resultFlag = true;
			} else if (savedHoldersSize > maxSaveHolderSize || timecode - codecLockStartTimecode > waitForCodecTime)
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.flushSavedHolders = true;
				resultFlag = true;
			} else
			{
				// wait until we get the tracks we need
				result.saveHolder = true;
				resultFlag = true;
			}

			if (resultFlag)
				return result;
		}
		
		// The previous chunk is closed at this holder's timecode, then all per-chunk state is
		// cleared so this holder starts a new chunk.
		if (sendEndChunk)
		{
			endChunk(timecode);

			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
			
			chunkMetaDataPacketSent = false;
			
			chunkKeyCount = 0;

			sendEndChunk = false;
		}

		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		/* Decide when to end the chunk
		 * 
		 * The chunk end is a little complicated. After the chunk duration reaches the target duration the next video key frame needs to end the chunk. If after some period of time the next video key frame is not found
		 * then end at the next audio packet.
		 */
		boolean endChunk = false;
		boolean hasAV = videoCodec != -1 && audioCodec != -1;
		if (hasAV)
		{
			boolean isEndKey = false;

			if (holderType == 9)
			{
				// Once the end key is found, all later video waits for the next chunk; a further
				// key frame counts as an end key.
				if (chunkHitEndKey)
				{
					isEndKey = holder.isKey();
					result.saveHolder = true;
				} else
				{
					if (holder.isKey())
					{
						// Force a chunk end if the codec info for the video changes.
						boolean codecInfoChanged = false;
						
						MediaCodecInfoVideo ci = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (ci != null)
						{							
							// Codec info is compared with the chunk's first video codec info;
							// reference equality depends on MediaCodecInfoVideo.equals.
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(ci))
								codecInfoChanged = true;
							
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = ci;
						}
						
						if (didStreamReset)
						{
							codecInfoChanged = true;
							didStreamReset = false;
						}
						
						chunkKeyCount++;

						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = chunkTimecode;
							// The stop point is the next multiple of chunkDurationTarget above the
							// first key. Example: a key at 23456 with a target of 10000 gives
							// 30000, so the first key at or after 30000 ends the chunk.
							chunkStopKeyTimecode = (chunkTimecode / chunkDurationTarget + 1) * chunkDurationTarget;
						}

						// timecode < chunkStartTimecode catches a backward jump inside the chunk.
						if (codecInfoChanged || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || chunkTimecode >= chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = timecode;
							chunkHitEndKey = true;

							// don't add key to current chunk
							result.saveHolder = true;
						}
					}
				}
			} else if (holderType == 8)
			{
				if (chunkCodecInfoAudio == null)
				{
					chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
				}
				
				// Tracks where the chunk's audio ends, so the chunk can close once audio reaches
				// the end key's time.
				chunkLastAudioTimecode = timecodeEnd;
			}

			// With both tracks present, the chunk ends when audio has caught up with the end key,
			// another key arrives, or the buffer grows too large. Audio that triggers the end is
			// deferred to the next chunk.
			if (chunkHitEndKey && (savedHoldersSize>maxSaveHolderSize || isEndKey || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
			{
				endChunk = true;
				
				// keep the audio packet for the next chunk
				if (holderType == 8)
					result.saveHolder = true;
			}
		} else if (videoCodec != -1)
		{
			// Video only: the chunk ends right at the end key, and the key itself is deferred to
			// open the next chunk.
			if (holder.isKey())
			{
				// Force a chunk end if the codec info for the video changes.
				boolean codecInfoChanged = false;
				
				MediaCodecInfoVideo ci = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (ci != null)
				{							
					if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(ci))
						codecInfoChanged = true;
					
					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = ci;
				}
				
				if (didStreamReset)
				{
					codecInfoChanged = true;
					didStreamReset = false;
				}
				
				chunkKeyCount++;

				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = chunkTimecode;
					chunkStopKeyTimecode = (chunkTimecode / chunkDurationTarget + 1) * chunkDurationTarget;
				}

				if (codecInfoChanged || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || chunkTimecode >= chunkStopKeyTimecode)
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;
					endChunk = true;

					// don't add key to current chunk
					result.saveHolder = true;
				}
			}				
		} else
		{
			boolean codecInfoChanged = false;

			if (didStreamReset)
			{
				codecInfoChanged = true;
				didStreamReset = false;
			}
			
			// No video: the chunk ends once the holder's end reaches chunkDurationTarget past the
			// chunk start. Example: start 0 and an end at 10000 ends the chunk, and this holder is
			// still written into it.
			if (codecInfoChanged || savedHoldersSize>maxSaveHolderSize || timecodeEnd < chunkStartTimecode || ((timecodeEnd - chunkStartTimecode) >= chunkDurationTarget))
			{
				endChunk = true;
			}
		}
		
		if (!result.saveHolder)
		{
			// The chunk is opened lazily with the first holder actually written, at the recorded
			// chunk start.
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}

			if (!chunkMetaDataPacketSent)
			{
				// Metadata is written at most once per chunk, stamped with the first written
				// holder's timecode.
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder mdHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());

					chunkWriter.setMetaData(mdHolder);
					
					chunkMetaDataPacketSent = true;
				}
			}

			if (holder.getType()==8 && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				
			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}
			
			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}
				
			// Add packet to current chunk
			boolean addcurpacket = true;
			// The writer can decline a packet type; any other type is added.
			switch(holder.getType())
			{
				case 8 :
				{
					addcurpacket = chunkWriter.isPacketizeAudio();
					break;
				}
				case 9 :
				{
					addcurpacket = chunkWriter.isPacketizeVideo();
					break;
				}
				case 18 :
				{
					addcurpacket = chunkWriter.isPacketizeData();
					break;
				}				
			}

			if (addcurpacket)
				addToChunk(holder);
		}
		
		// The end is only flagged here; the writer's endChunk runs on the next holder, after the
		// flush has replayed deferred holders into the new chunk.
		if (endChunk)
		{
			if (!isChunkOpen)
				{System.out.println("*********** Why is chunk not open");}
			
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
				
			// A flush is requested even when no chunk was open.
			result.flushSavedHolders = true;
		}
		
		return result;
	}

	/**
	 * Passes the stream mode and locked codec IDs to the writer and zeroes the per-chunk packet
	 * counts.
	 */
	private void startChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
		pendingAudioChunkCount = 0;
		pendingVideoChunkCount = 0;
		pendingDataChunkCount = 0;
	}

	private void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		pendingAudioChunkCount = 0;
		pendingVideoChunkCount = 0;
		pendingDataChunkCount = 0;
	}

	/**
	 * Before the first H.264 video or AAC audio packet of a chunk, a config packet rebuilt from
	 * the holder's codec info is written, so each chunk carries its own decoder setup. The counts
	 * still increase when no writer is set.
	 */
	private void addToChunk(SanJosePacketHolder holder)
	{
		int holderType = holder.getType();
		
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
	
			if (holderType == 9 && pendingVideoChunkCount == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo info = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (info != null)
				{
					byte[] codecConfig = info.getCodecConfig();
					if (codecConfig != null)
					{
						// 5-byte video tag header followed by the stored AVC config; bytes 2 to 4
						// stay zero.
						final byte[] avcC = new byte[5 + codecConfig.length];
						
						avcC[0] = 0x17; // key frame, AVC
						avcC[1] = 0; // h264AVCPacketType
						// avcC[2..4] composition time
						System.arraycopy(codecConfig, 0, avcC, 5, codecConfig.length);
						AMFPacket avcCPacket = new AMFPacket(/*code*/9, /*streamId*/0, /*length*/avcC.length);
						avcCPacket.setAbsTimecode(timecode);
						avcCPacket.addData(avcC, /*offset*/0, /*len*/avcC.length);
						
						SanJosePacketHolder avcCHolder = new SanJosePacketHolder(avcCPacket, 9, 7, false, timecode);
						
						chunkWriter.addToChunk(avcCHolder);
					}
				}
			}
	
			if (holderType == 8 && pendingAudioChunkCount == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio info = (MediaCodecInfoAudio) holder.getCodecInfo();
				if (info != null)
				{
					byte[] codecConfig = info.getCodecConfig();
					if (codecConfig != null)
					{
						// 2-byte audio tag header followed by the stored AAC config.
						final byte[] audioCfg = new byte[2 + codecConfig.length];
						audioCfg[0] = (byte) 0xAF; // AAC, 44kHz, 16 bit, stereo
						audioCfg[1] = 0; // aacAACPacketType
						System.arraycopy(codecConfig, 0, audioCfg, 2, codecConfig.length);
		
						AMFPacket audioCfgPacket = new AMFPacket(/*code*/8, /*streamId*/0, /*length*/audioCfg.length);
						audioCfgPacket.setAbsTimecode(timecode);
						audioCfgPacket.addData(audioCfg, /*offset*/0, /*len*/audioCfg.length);
						
						SanJosePacketHolder audioCfgHolder = new SanJosePacketHolder(audioCfgPacket, 8, 10, false, timecode);
						
						chunkWriter.addToChunk(audioCfgHolder);
					}
				}
			}
			
			chunkWriter.addToChunk(holder);
		}
			
		// Only types 8 and 9 have their own counters; every other type counts as data.
		if (holderType == 9)
			pendingVideoChunkCount++;
		else if (holderType == 8)
			pendingAudioChunkCount++;
		else
			pendingDataChunkCount++;
	}

	/**
	 * Milliseconds of holder timecode, counted from the first holder, to wait for both codecs
	 * before locking anyway.
	 */
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Grid size for the key-frame stop point, and the chunk duration when there is no video.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before the first chunk opens; the chunk writes go through it.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	/**
	 * When true, the AAC timeline comparisons and re-anchors are printed to standard output.
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Deferred-holder limit: exceeding it forces the codec lock, or ends a chunk that is waiting
	 * for audio after an end key.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * A key-frame count above this ends the chunk at the next key frame.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Enables adding the composition offset to video timecodes for chunk boundary decisions.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
