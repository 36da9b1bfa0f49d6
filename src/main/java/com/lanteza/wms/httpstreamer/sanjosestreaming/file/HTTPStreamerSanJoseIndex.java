/*
 * Indexes one or more renditions of a stream and serves them as an XML manifest, binary bootstrap
 * boxes and chunks. When streamExt is "smil", init parses a playlist into one item per
 * /smil/body/switch/video entry, keyed by bitrate string. Otherwise init wraps the single stream
 * as one item. open, indexFile and close run over every item in order and log each item's failure,
 * so one bad rendition does not stop the rest. getPlaylistStr builds one bootstrap per item
 * through getABSTData and embeds it base64-encoded, while getChunk and getABSTData(String) look an
 * item up by bitrate only when more than one item exists.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Maps the decimal bitrate string (e.g. "500000") to its item. Only indexPlaylist fills it, so
	 * a single-stream index leaves it empty. With a duplicate bitrate the later entry replaces the
	 * earlier one here, though both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in playlist order. This order drives every fan-out loop and the manifest's streamId
	 * numbering. Writes hold the lock on items.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	public HTTPStreamerSanJoseIndex()
	{
		super();
	}
	
	/**
	 * The superclass init runs first because the fields used below (appInstance, streamName,
	 * streamExt) are read right after it. A non-playlist stream becomes one item named ext:name,
	 * e.g. "mp4:sample.mp4", added to order but not to items.
	 */
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpStreamerSession, String mediaType, String streamExt, String streamName)
	{
		super.init(httpStreamerAppContext, httpStreamerSession, mediaType, streamExt, streamName);
		
		MediaStreamMap streams = appInstance.getStreams();
		
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1, 1);
		if (streamExt.equals("smil"))
			indexPlaylist();
		else
		{
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			indexItem.setStreamName(streamExt+":"+streamName);
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
	}
	
	/**
	 * Names exactly as stored, so they include the ext prefix or the playlist directory prefix.
	 * The list has the same length as order and getBitrates.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : order)
			streamNames.add(item.getStreamName());
		return streamNames;
	}

	/**
	 * Any name that adjustStreamName maps to null is dropped, so this list can be shorter than
	 * order and its positions need not line up with getBitrates.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}
	
	/**
	 * One entry per item in order, so index i here matches index i of getStreamNamesRaw.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem item : order)
			bitrates.add(item.getBitrate());
		return bitrates;
	}
	
	/**
	 * Needs an exact string match on the map key, so "500000" finds an entry where "500 000" or
	 * "500k" does not. It returns null for a single-stream index, because items is empty there.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = items.get(bitrateStr);
		if (item != null)
		{
			streamName = item.getStreamName();
			streamName = adjustStreamName(streamName);
		}
		return streamName;
	}

	/**
	 * Reads the whole playlist into memory and adds one item per video entry. filePath is used
	 * only in log messages. The reader class comes from the randomAccessReaderClass media reader
	 * property, with a direct reader as the default.
	 */
	public void indexPlaylist()
	{
		IRandomAccessReader raf = null;

		String filePath = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+streamExt+":"+streamName;
		
		try
		{
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1, 1);
	
			String raClass = appInstance.getMediaReaderProperties().getPropertyStr("randomAccessReaderClass", "com.lanteza.io.DirectRandomAccessReader");
			String streamStoragePath = appInstance.getStreamStoragePath();
			raf = RandomAccessReaderFactory.createInstance(appInstance, raClass, streamStoragePath, streamName, streamExt, stream) ;
			
			if (raf == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn("HTTPStreamerSanJoseIndexPlaylist.indexFile["+filePath+"]: File not found.");
			else
			{
				raf.open();
				// Oversized files are rejected before the whole file is read into a single array
				// sized by an int cast.
				if (raf.length() > maxFileSize)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn("HTTPStreamerSanJoseIndexPlaylist.indexFile["+filePath+"]: File too large for playlist file: "+raf.length()+">"+maxFileSize);
				else
				{
					// Records the playlist's length in the session's file info under this index's
					// stream name, with 0.0 as the third value.
					if (httpStreamerSession != null)
					{
						HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(getStreamName(), raf.length(), 0.0);
						httpStreamerSession.putFileInfo(getStreamName(), fileInfo);
					}
					
					byte[] data = new byte[(int)raf.length()];
					// A short read counts as failure: nothing is retried and no items are added.
					int readCnt = raf.read(data, 0, data.length);
					if (readCnt != data.length)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn("HTTPStreamerSanJoseIndexPlaylist.indexFile["+filePath+"]: Error reading file: "+readCnt+" != "+data.length);
					else
					{
						// The reader is closed as soon as the bytes are in memory and then set to
						// null, so the cleanup at the end of the method does not close it twice.
						try { raf.close(); } catch(Exception ex) {}
						raf = null;
						
						ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
						DataInputStream dataInputStream = new DataInputStream(byteStream);
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// do not resolve external entities or DTDs
						try
						{
							// If the parser does not support one of these features, the exception
							// is ignored and parsing goes on.
							dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
							dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						}
						catch(Exception ex) {}
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(dataInputStream);

						XPath xpath = XMLUtils.newXPathFactory().newXPath();
						String filter = "/smil/body/switch/video";
						// Only video elements directly under /smil/body/switch are matched.
						// Elements anywhere else are skipped.
						NodeList nodeList = (NodeList)xpath.compile(filter).evaluate(doc, XPathConstants.NODESET);
						if (nodeList == null)
							WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn("HTTPStreamerSanJoseIndexPlaylist.indexFile["+filePath+"]: No results: "+filter);
						else if (nodeList.getLength() <= 0)
							WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn("HTTPStreamerSanJoseIndexPlaylist.indexFile["+filePath+"]: Playlist file is empty. Entries must be of the form: "+filter);
						else
						{
							// src values are resolved relative to the playlist's directory. For
							// example, "vod/list.smil" with src "a.mp4" gives "vod/a.mp4". When
							// the only slash is at index 0, no prefix is added.
							String baseName = "";
							int pos = streamName.lastIndexOf("/");
							if (pos > 0)
								baseName = streamName.substring(0, pos) + "/";
							
							for(int i=0; i<nodeList.getLength(); i++)
							{
								Element videoNode = (Element)nodeList.item(i);
								// This local streamName shadows the field for the rest of the
								// loop.
								String streamName = baseName + videoNode.getAttribute("src");
								// DOM getAttribute returns an empty string for a missing
								// attribute, so the empty check is what triggers the systemBitrate
								// fallback.
								String bitrateStr = videoNode.getAttribute("system-bitrate");
								if (bitrateStr == null || bitrateStr.length() == 0)
									bitrateStr = videoNode.getAttribute("systemBitrate");
								// an entry without a bitrate is served under 125000, the bitrate the manifest gives it
								long bitrate = 125000;
								// A non-numeric value such as "500k" also keeps the default.
								try{ bitrate = Long.parseLong(bitrateStr); }
								catch(Exception ex) {}
								
								HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
								indexItem.setStreamName(streamName);
								indexItem.setBitrate(bitrate);
								// Only playlist entries set this flag; the single-stream item
								// built in init does not.
								indexItem.setResolvePlayAlias(true);
								synchronized(items)
								{
									// The key is the parsed long converted back to text. So
									// "0500000" is stored as "500000", the same form that getChunk
									// and the manifest URL produce.
									items.put(bitrate+"", indexItem);
									order.add(indexItem);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Items added before an exception stay in items and order, so a playlist that fails
			// midway is only partly indexed.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error("HTTPStreamerSanJoseIndexPlaylist.indexFile["+filePath+"]: "+ex.toString());
		}

		// Reached with an open reader only when an early exit or an exception happened before the
		// close at 151.
		if (raf != null)
		{
			try{ raf.close(); }
			catch(Exception ex) {}
			raf = null;
		}
	}

	/**
	 * Each item indexes itself with the same session. One item's exception is logged and the loop
	 * moves on to the next.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			String filePath = appInstance.getContextStr()+"/"+item.getStreamName();
			
			try
			{
				item.indexFile(httpStreamerSession);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error("HTTPStreamerSanJoseIndexPlaylist.indexFile["+filePath+"]: "+ex.toString());
			}
		}
	}

	/**
	 * Closes every item, even after an earlier item fails to close.
	 */
	public void close()
	{
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			String filePath = appInstance.getContextStr()+"/"+item.getStreamName();
			
			try
			{
				item.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error("HTTPStreamerSanJoseIndexPlaylist.close["+filePath+"]: "+ex.toString());
			}
		}
	}
	
	/**
	 * Opens every item, even after an earlier item fails to open.
	 */
	public void open()
	{
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			String filePath = appInstance.getContextStr()+"/"+item.getStreamName();
			
			try
			{
				item.open();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error("HTTPStreamerSanJoseIndexPlaylist.open["+filePath+"]: "+ex.toString());
			}
		}
	}

	/**
	 * With exactly one item, bitrateStr is ignored. With several, it must match an items key. An
	 * empty index, a null key or an unknown key all return null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();
		
		byte[] abstData = null;
		
		HTTPStreamerSanJoseIndexItem indexItem = null;
		if (order.size() == 1)
			indexItem = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			indexItem = items.get(bitrateStr);
		
		if (indexItem != null)
			abstData = getABSTData(indexItem);
		
		return abstData;
	}
	
	/**
	 * Builds the bootstrap box in two passes. The first pass sums the size of every field to get
	 * count and allocates a buffer of that size; the second writes the fields and back-fills each
	 * box size at its start position through writeAtomSize. Any field added to one pass must also
	 * be added to the other. An item with no fragments returns null, and so does any exception.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		
		byte[] abstData = null;
		
		if (indexItem != null)
		{
			SanJoseRandomAccessBuffer raf = null;
			int indexCount = 0;
			try
			{	
				indexCount = indexItem.getIndexCount();
				if (indexCount <= 0)
					return null;
			
				int streamId = 1;
				int fragmentRunTableCnt = 1;
				
				int profile = 0;
				int volatileFlag = 0;
				int liveFlag = 0;
				int updateFlag = 0;
				int segmentRunTableCnt = 1;
				long smpteTimeCodeOffset = 0;
				int segmentTableEntryCnt = 1;
				int firstSegment = 1;
				// One segment run entry, starting at segment 1, covers all fragments. So with 10
				// fragments the segment holds all 10, and the fragment table lists 10 entries.
				int fragmentsPerSegment = indexCount;
				long fragmentTableEntryCnt = indexCount;
				long version = 1;

				String movieIdentifier = "";
				String drmData = "";
				String metaData = "";
				String qualityEntries = "";
				String segmentTableName = "";
				String fragmentTableName = "";
				
				// compute all sizes first
				
				int count = 0;
				
				int sizeofABST = 4;
				int sizeofName = 4;
				int sizeofVersionFlags = 4;
				int sizeofBootstrapInfoVersion = 4;
				int sizeofVersion = 1;
				int sizeofBootstrapInfoFlag = 4;
				int sizeofPeriod = 8;
				int sizeofCurrentMediaTime = 8;
				
				count += sizeofABST;
				count += sizeofName;
				count += sizeofVersionFlags;
				count += sizeofBootstrapInfoVersion;
				count += sizeofVersion;
				count += sizeofBootstrapInfoFlag;
				count += sizeofPeriod;
				count += sizeofCurrentMediaTime;
				
				int sizeofMovieIdentifier = SanJoseUtilities.getABSTStringLength(movieIdentifier);
				int sizeofServerEntryTableCount = 1;
				int sizeofServerEntryTable = 1;
				int sizeofQualityEntryTableCount = 1;
				int sizeofQualityEntryTable = SanJoseUtilities.getABSTStringLength(qualityEntries);
				int sizeofDRMData = SanJoseUtilities.getABSTStringLength(drmData);
				int sizeofMetaData = SanJoseUtilities.getABSTStringLength(metaData);
	
				count += sizeofMovieIdentifier;
				count += sizeofServerEntryTableCount;
				count += sizeofServerEntryTable;
				count += sizeofQualityEntryTableCount;
				count += sizeofQualityEntryTable;
				count += sizeofDRMData;
				count += sizeofMetaData;
				
				int sizeofSegmentTable = 1;
				int sizeofSegmentTableLength = 4;
				int sizeofSegmentTableType = 4;
				int sizeofSegmentTableVersionFlags = 4;
				int sizeofSegmentTableVersion = 1;
				int sizeofSegmentTableName = SanJoseUtilities.getABSTStringLength(segmentTableName);
				int sizeofSegmentTableEntryCnt = 4;
				int sizeofSegmentTableEntry = 8*segmentTableEntryCnt;
				
				count += sizeofSegmentTable;
				count += sizeofSegmentTableLength;
				count += sizeofSegmentTableType;
				count += sizeofSegmentTableVersionFlags;
				count += sizeofSegmentTableVersion;
				count += sizeofSegmentTableName;
				count += sizeofSegmentTableEntryCnt;
				count += sizeofSegmentTableEntry;
				
				int sizeofFragmentTable = 1;
				int sizeofFragmentTableLength = 4;
				int sizeofFragmentTableType = 4;
				int sizeofFragmentTableVersionFlags = 4;
				int sizeofFragmentTableVersion = 1;
				int sizeofFragmentTableTimescale = 4;
				int sizeofFragmentTableName = SanJoseUtilities.getABSTStringLength(fragmentTableName);
				int sizeofFragmentTableEntryCnt = 4;
				int sizeofFragmentEntryFirst = 4;
				int sizeofFragmentEntryStartTime = 8;
				int sizeofFragmentEntryDuration = 4;
				// Each fragment entry takes 4+8+4 = 16 bytes, so 10 fragments need 160 bytes.
				int sizeofFragmentTableEntry = (sizeofFragmentEntryFirst+sizeofFragmentEntryStartTime+sizeofFragmentEntryDuration)*(int)fragmentTableEntryCnt;
				
				count += sizeofFragmentTable;
				count += sizeofFragmentTableLength;
				count += sizeofFragmentTableType;
				count += sizeofFragmentTableVersionFlags;
				count += sizeofFragmentTableVersion;
				count += sizeofFragmentTableTimescale;
				count += sizeofFragmentTableName;
				count += sizeofFragmentTableEntryCnt;
				count += sizeofFragmentTableEntry;
				
				raf = new SanJoseRandomAccessBuffer(count);
				
				byte tmp1[] = new byte[1];
				byte tmp4[] = new byte[4];
				byte tmp8[] = new byte[8];
	
				// Remembers where the outer box starts, so its four-byte size placeholder written
				// next can be back-filled last.
				long abstPos = raf.getFilePointer();
	
				raf.write(tmp4);
				raf.write("abst".getBytes());
				BufferUtils.longToByteArray(version, tmp1, 0, 1);
				raf.write(tmp1, 0, 1);
				BufferUtils.longToByteArray(volatileFlag, tmp4, 0, 3);
				raf.write(tmp4, 0, 3);
				BufferUtils.intToByteArray(streamId, tmp4, 0, 4);
				raf.write(tmp4);
				// Packs the profile into the top two bits, the update flag into 0x20 and the live
				// flag into bit 0. With every input zero here the byte is 0.
				int bootstrapInfoFlags = (profile << 6) + (updateFlag != 0 ? 0x20 : 0) + (liveFlag != 0 ? 1 : 0);
				BufferUtils.intToByteArray(bootstrapInfoFlags, tmp1, 0, 1);
				raf.write(tmp1, 0, 1);
				// The bootstrap and fragment timecodes are written as the item reports them, with
				// a declared scale of 1000 units per second.
				BufferUtils.longToByteArray(1000, tmp4, 0, 4);	// timescale
				raf.write(tmp4, 0, 4);
				// The current media time is the stop timecode of the last fragment, i.e. where the
				// presentation ends.
				BufferUtils.longToByteArray(indexItem.getIndexItem(indexCount-1).getStopTimecode(), tmp8, 0, 8);
				raf.write(tmp8);
				BufferUtils.longToByteArray(smpteTimeCodeOffset, tmp8, 0, 8);
				raf.write(tmp8);
				raf.write(movieIdentifier.getBytes());
				raf.write(0); // null-terminated
				raf.write(1); // server entry count
				raf.write(0); // empty server entry
				raf.write(1); // quality entry count
				raf.write(qualityEntries.getBytes());
				raf.write(0); // null-terminated
				raf.write(drmData.getBytes());
				raf.write(0); // null-terminated
				raf.write(metaData.getBytes());
				raf.write(0); // null-terminated
				// The single-argument write emits one byte, here the segment run table count of 1.
				raf.write(segmentRunTableCnt);
	
				/** segment run table */
				long tablePos = raf.getFilePointer();
				
				// Placeholder for the segment table's size, which writeAtomSize(tablePos) fills in
				// once the table is complete.
				raf.write(tmp4);
				
				raf.write("asrt".getBytes());
				BufferUtils.longToByteArray(version, tmp1, 0, 1);
				raf.write(tmp1, 0, 1);
				BufferUtils.longToByteArray(volatileFlag, tmp4, 0, 3);
				raf.write(tmp4, 0, 3);
				
				raf.write(1); // quality entry count
				raf.write(segmentTableName.getBytes());
				raf.write(0); // null-terminated
				
				BufferUtils.longToByteArray(segmentTableEntryCnt, tmp4, 0, 4);
				raf.write(tmp4);
				
				for(int i=0; i<segmentTableEntryCnt; i++)
				{
					BufferUtils.longToByteArray(firstSegment, tmp4, 0, 4);
					raf.write(tmp4);
					BufferUtils.longToByteArray(fragmentsPerSegment, tmp4, 0, 4);
					raf.write(tmp4);
				}
				
				// Patched before the fragment table count is written, so that count byte falls
				// outside the segment table's size.
				raf.writeAtomSize(tablePos);
				
				raf.write(fragmentRunTableCnt);
			
				/** fragment run table */
				tablePos = raf.getFilePointer();
				
				raf.write(tmp4);
				raf.write("afrt".getBytes());
				BufferUtils.longToByteArray(version, tmp1, 0, 1);
				raf.write(tmp1, 0, 1);
				BufferUtils.longToByteArray(volatileFlag, tmp4, 0, 3);
				raf.write(tmp4, 0, 3);
				BufferUtils.longToByteArray(1000, tmp4, 0, 4);
				raf.write(tmp4);
				
				raf.write(1); // quality entry count
				raf.write(fragmentTableName.getBytes());
				raf.write(0); // null-terminated
	
				BufferUtils.longToByteArray(fragmentTableEntryCnt, tmp4, 0, 4);
				raf.write(tmp4);
				
				// Fragments are numbered from 1 and each duration is stop minus start. For
				// example, fragments spanning 0–4000 and 4000–8000 give entries (1, 0, 4000) and
				// (2, 4000, 4000).
				for(int i=0; i<indexCount; i++)
				{
					int fragmentId = i + 1;
					
					IHTTPStreamerSanJoseIndexItem indexItemEntry = indexItem.getIndexItem(i);
					
					long startTimecode = indexItemEntry.getStartTimecode();
					long fragmentDuration = indexItemEntry.getStopTimecode() - indexItemEntry.getStartTimecode();
					
					BufferUtils.longToByteArray(fragmentId, tmp4, 0, 4);
					raf.write(tmp4);
					BufferUtils.longToByteArray(startTimecode, tmp8, 0, 8);
					raf.write(tmp8);
					BufferUtils.longToByteArray(fragmentDuration, tmp4, 0, 4);
					raf.write(tmp4);
				}
				
				raf.writeAtomSize(tablePos);
			
				// The outer size is patched last so that it covers both nested tables.
				raf.writeAtomSize(abstPos);
	
				raf.close();
				
				abstData = raf.toArray();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.updatePlaylistABST: "+ex.toString());
				ex.printStackTrace();
			}
		}
		
		return abstData;
	}

	/**
	 * Builds the manifest by first scanning all items for the picture size, duration and MIME
	 * type.
	 */
	public String getPlaylistStr()
	{
		init();
		
		int w = -1;
		int h = -1;
		long duration = -1;
		String mimeType = null;
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			int width = item.getWidth();
			int height = item.getHeight();
			// A size replaces the current one only when both its width and height are larger. For
			// example, 640x360 followed by 1280x720 gives 1280x720, but 1280x720 followed by
			// 1920x700 keeps 1280x720.
			if (height > 0 && width > 0 && width > w && height > h)
			{
				w = width;
				h = height;
			}
			
			// Takes the first item's duration and lets a later item replace it only while the kept
			// value is still negative. The MIME type is the first non-null one.
			if (duration < 0)
				duration = item.getDuration();

			if (mimeType == null)
				mimeType = item.getMimeType();
		}
		
		StringBuffer manifestStr = new StringBuffer();
		
		try {
			manifestStr.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			manifestStr.append("<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\">\n");
			
	        if (streamName != null)
	        	manifestStr.append("\t<id>"+xmlCleanStr(streamName)+"</id>\n");
			if (w > 0 && h > 0)
			{
		        manifestStr.append("\t<width>"+w+"</width>\n");
		        manifestStr.append("\t<height>"+h+"</height>\n");
			}
	        if (duration > 0)
	        	manifestStr.append("\t<duration>"+duration/1000.0+"</duration>\n");
	        if (mimeType != null)
	        	manifestStr.append("\t<mimeType>"+mimeType+"</mimeType>\n");
	        manifestStr.append("\t<streamType>recorded</streamType>\n");
	        manifestStr.append("\t<deliveryType>streaming</deliveryType>\n");
			
	        int mediaId = 1;
			Iterator<HTTPStreamerSanJoseIndexItem> itr = order.iterator();
			
			// Identical bootstraps are shared within a single call. Boxes with equal CRC32 values
			// produce one bootstrapInfo element, and ids are given out as 1, 2, … in the order
			// boxes are first seen.
			Map<Long, ABSTCacheItem> abstCache = new HashMap<Long, ABSTCacheItem>();
			int abstIdSeed = 1;
			
			while(itr.hasNext())
			{
				HTTPStreamerSanJoseIndexItem indexItem = itr.next();
				
				long bitrate = 125000;
				if (indexItem.getBitrate() > 0)
					bitrate = indexItem.getBitrate();
				
				// Integer division, e.g. 500000/1024 = 488. The result is raised to at least 1,
				// e.g. for a bitrate of 1000.
				long kbits = bitrate / 1024;
				if (kbits <= 0)
					kbits = 1;
				
				String bitrateStr = bitrate+"";
				String kbitsStr = kbits+"";
				
				// Builds each item's bootstrap box in full again, and each call to getABSTData
				// calls init first.
				byte[] abstData = getABSTData(indexItem);
				
				int abstId = 0;
				
				if (abstData != null)
				{
					if (order.size() > 1)
					{
						Checksum crc32 = new CRC32();
						crc32.update(abstData, 0, abstData.length);
	
						long checksum = crc32.getValue();
						
						ABSTCacheItem abstCacheItem = abstCache.get(checksum);
						
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(abstIdSeed++, Base64.encodeBytes(abstData, 8));
							abstCache.put(checksum, abstCacheItem);
							manifestStr.append("\t<bootstrapInfo profile=\"named\" id=\"bootstrap"+abstCacheItem.bootstrapId+"\">"+abstCacheItem.dataStr+"</bootstrapInfo>\n");
						}
						abstId = abstCacheItem.bootstrapId;
					}
					else
					{
						abstId = 1;
						manifestStr.append("\t<bootstrapInfo profile=\"named\" id=\"bootstrap"+abstId+"\">"+Base64.encodeBytes(abstData, 8)+"</bootstrapInfo>\n");
					}
				}
				
				// The URL carries the full bitrate, not kbits, e.g.
				// media_b500000_w{session-id}.abst/. The {session-id} token is left as written.
				// That bitrate matches the items key format.
				manifestStr.append
					("\t<media streamId=\""+mediaId+"\" " +
						"bootstrapInfoId=\"bootstrap"+abstId+"\" " +
						"bitrate=\""+kbitsStr+"\" " +
						"url=\""+"media_b{bitrate}_w{session-id}.abst/".replace("{bitrate}", bitrateStr)+"\">\n");
				
				String metaData = indexItem.getMetaData();
				if (metaData != null)
					manifestStr.append("\t\t<metadata>"+metaData+"</metadata>\n");
				manifestStr.append("\t</media>\n");
				mediaId++;
			}
	
			manifestStr.append("</manifest>\n");
			
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error("HTTPStreamerSanJoseIndexPlaylist.getPlaylistStr: "+ex.toString());
		}
		
		return manifestStr.toString();
	}

	/**
	 * A bitrate of zero or less is treated as no key. The item is then chosen exactly as in
	 * getABSTData(String): the only item, or the map entry for e.g. "500000". The chosen item
	 * turns the timecode into a chunk.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunkItem = null;
		
		String bitrateStr = (bitrate > 0) ? bitrate+"" : null;

		HTTPStreamerSanJoseIndexItem indexItem = null;
		if (order.size() == 1)
			indexItem = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			indexItem = items.get(bitrateStr);
		
		if (indexItem != null)
			chunkItem = indexItem.getChunk(timecode);
		
		return chunkItem;
	}
}
