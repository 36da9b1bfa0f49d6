/*
 * Describes one media file for chunked HTTP streaming: its video size, display size, bitrate,
 * duration, AVC profile and level, MIME type, metadata and an ordered list of per-chunk child
 * items. open() turns the stream name into a media reader chosen by the file extension plus
 * "sanjose", and keeps it only if it is an IMediaReaderSanJose. indexFile() then lets that reader
 * fill this item and its children, and getChunk() maps a chunk ID onto a child and asks the reader
 * to fill the chunk. open() must run first: while no reader is held, indexFile() does nothing and
 * getChunk() returns null, and close() releases the reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	/**
	 * The size fields stay -1 and duration stays -1 until something calls their setters, for
	 * example the reader during indexFile().
	 */
	protected int width=-1;
	protected int height=-1;
	protected int displayWidth=-1;
	protected int displayHeight=-1;
	protected long duration=-1;
	protected long bitrate=0;
	protected long calculatedBitrate=0;
	/**
	 * Defaults that are kept until setAvcLevel or setAvcProfile replaces them.
	 */
	protected int avcLevel=30;
	protected int avcProfile=66;
	protected String streamName=null;
	protected String mimeType="video/mp4";
	
	/**
	 * Child items in chunk order; getChunk reads position chunkID-1, so the order in which they
	 * are added fixes which chunk each serves.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<>();
	protected IMediaReaderSanJose mediaReader = null;

	protected HTTPStreamerSanJoseIndex index = null;
	protected boolean resolvePlayAlias = false;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the zero-based position of the new item, so the first add returns 0 and serves chunk
	 * ID 1.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Positions at or past the end return null instead of throwing.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if (index < items.size())
		{
			return items.get(index);
		}
		
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}
	
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Delegates to the reader held since open(), which fills this item; the session argument is
	 * not passed on.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}
	
	/**
	 * The reference is cleared only after the reader closes without an exception; a failure is
	 * logged and the reader stays set.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error("HTTPStreamerSanJoseIndexItem.close: "+e.toString());
		}
	}
	
	/**
	 * Calling open() again first closes any reader already held, so an item holds at most one
	 * reader.
	 */
	public void open()
	{
		if (mediaReader != null)
			close();
		
		mediaReader = null;
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();

			String fileExt = "mp4";
			String fileStreamName = streamName;
			String mediaReaderHint = "";
	
			// resolve stream play alias
			if (resolvePlayAlias)
				fileStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(fileStreamName, index.getHttpStreamerSession());
			// A null name leaves mediaReader null, so later getChunk calls return null.
			if (fileStreamName != null)
			{					
				// split media name and stream extension
				String ret[] = ModuleUtils.decodeStreamExtension(fileStreamName, fileExt);
				String mediaName = ret[0];
				String streamExt = ret[1];
	
				// strip the query string from the file name unless it is a full URL
				int isFullPath = mediaName.indexOf("://");
				int queryfound = mediaName.indexOf("?");
				// A name containing "://" keeps its query string; otherwise "clip?start=5" becomes
				// "clip".
				if( isFullPath >= 0 )
				{
					// pass
				}
				else if( queryfound >= 0 )
				{
					mediaName = mediaName.substring(0, queryfound);
				}
	
				// For extension "mp4" the factory is asked for the reader registered as
				// "mp4sanjose".
				String adapterStreamExt = streamExt+"sanjose";
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), adapterStreamExt);
				
				if (reader != null)
				{
					String streamFilePath = appInstance.getStreamStoragePath();
					reader.init(appInstance, index.getStream(), adapterStreamExt, streamFilePath, mediaName);
					reader.open(streamFilePath, mediaName);
					// A reader of any other type is closed right away and logged, leaving this
					// item without a reader.
					if (reader instanceof IMediaReaderSanJose)
					{
						mediaReader = (IMediaReaderSanJose)reader;
					}
					else
					{
						reader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error("HTTPStreamerSanJoseIndexItem.open: MediaReader is not an SanJose MediaReader: "+index.getStreamExt()+":"+streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error("HTTPStreamerSanJoseIndexItem.open: "+e.toString());
		}

	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkID)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (mediaReader != null)
			{
				
				// Chunk IDs are one-based: ID 1 reads items[0] and the chunk is built with index
				// 0. An ID past the list returns null.
				int cindex = (int)(chunkID-1);
				if (cindex < items.size())
				{
					IHTTPStreamerSanJoseIndexItem item = items.get(cindex);
					chunk = new LiveStreamPacketizerSanJoseChunk(cindex);
					mediaReader.fillChunk(item, chunk);
					// The mdat header is added only after the reader has filled the chunk.
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
			// If filling fails after the chunk was built, the partly filled chunk is still
			// returned rather than null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error("HTTPStreamerSanJoseIndexItem.fillChunk: "+e.toString());
		}
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}
	
	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
	
	public int getAvcProfile()
	{
		return avcProfile;
	}
	
	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}
	
	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

}
