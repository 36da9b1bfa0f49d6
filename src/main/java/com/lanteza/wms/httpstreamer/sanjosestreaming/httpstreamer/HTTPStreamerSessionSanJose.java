/*
 * Holds one client's state for this streamer: a cache of opened indexes keyed by index name, the
 * stream position derived from chunks served, and the set of stream names whose first ABST request
 * has been seen. getIndex and getIndexLive open an index on first use and cache it only if opening
 * and indexing both succeed. shutdown() empties and closes the cache before the base shutdown
 * runs. logLiveChunk and logVODChunk move the position to each chunk's end, and the VOD path also
 * detects non-sequential requests as seeks.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{

    /**
     * Keyed by index name; the getters guard it with the session monitor, while closeAllIndexes
     * also locks the map itself.
     */
    private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
    /**
     * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a seek.
     */
    private long lastReqChunkId = -1;
    /**
     * Starts empty, so isFirstABSTRequest is true for a name until addFirstABSTRequest records it.
     */
    private Set<String> firstABSTRequest = new HashSet<String>();

    public HTTPStreamerSessionSanJose()
    {
        super();
        connectionHolder.setConnectionType(4);
        setSessionProtocol(2);
        setSessionTimeout(20000); // 20s
    }

    /**
     * The map is copied and cleared under its lock, then each index is closed outside it, so no
     * lookup can return an index that is being closed.
     */
    private synchronized void closeAllIndexes()
    {
        List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
        synchronized (indexes)
        {
            indexList.addAll(indexes.values());
            indexes.clear();
        }

        for (IHTTPStreamerSanJoseIndex index : indexList)
        {
            index.close();
        }
    }

    @Override
    public void shutdown()
    {
        // Indexes are closed before the base shutdown, and the disconnect line is logged only for
        // validated sessions.
        closeAllIndexes();
        super.shutdown();

        if (isValidated())
        {
            updateLoggingValues();
            WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, "sanjose", "disconnect", 200, getSessionId());
            clearLoggingValues();
        }
    }

    public boolean containsIndex(String indexName)
    {
        return indexes.containsKey(indexName);
    }

    /**
     * Static and uncached: any exception from init, open or indexFile closes the partial index and
     * returns null. Errors from that close are ignored.
     */
    public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpSession, String streamExt, String streamName, String indexName)
    {
        IHTTPStreamerSanJoseIndex index = null;
        boolean isOpen = false;

        try
        {
            index = new HTTPStreamerSanJoseLiveIndex();
            index.init(httpStreamerAppContext, httpSession, streamExt, streamName, indexName);

            index.open();
            index.indexFile(httpSession);

            isOpen = true;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerSessionSanJose.getIndex: " + e.toString());
        }

        if (!isOpen)
        {
            try
            {
                if (index != null)
                    index.close();
            }
            catch (Exception e)
            {

            }
            index = null;
        }

        return index;
    }

    /**
     * A failed creation is not cached, so the next call with the same name tries again.
     */
    public synchronized IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpSession, String streamExt, String streamName, String indexName)
    {
        IHTTPStreamerSanJoseIndex index = null;

        index = indexes.get(indexName);

        if (index == null)
        {
            index = createIndexLive(httpStreamerAppContext, httpSession, streamExt, streamName, indexName);
            if (index != null)
                indexes.put(indexName, index);
        }

        return index;
    }

    public synchronized IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpSession, String streamExt, String streamName, String indexName)
    {
        IHTTPStreamerSanJoseIndex index = null;

        index = indexes.get(indexName);

        if (index == null)
        {
            boolean isOpen = false;

            try
            {
                index = new HTTPStreamerSanJoseIndex();
                index.init(httpStreamerAppContext, httpSession, streamExt, streamName, indexName);

                index.open();
                index.indexFile(httpSession);

                // The index is cached only after open and indexFile both succeed, so the map never
                // holds a half-opened index.
                indexes.put(indexName, index);

                isOpen = true;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerSessionSanJose.getIndex: " + e.toString());
            }

            if (!isOpen)
            {
                try
                {
                    if (index != null)
                        index.close();
                }
                catch (Exception e)
                {

                }
                index = null;
            }
        }

        return index;
    }

    @Override
    public void updateLoggingValues()
    {
        super.updateLoggingValues();
        // Labels this session's log lines with its protocol name on top of the base values.
        WMSLoggerFactory.putGlobalLogValue("c-proto", "http (sanjose)");
    }

    @Override
    public void clearLoggingValues()
    {
        super.clearLoggingValues();
    }

    public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
    {
        if (chunk != null)
        {
            synchronized (lock)
            {
                // The position moves to the chunk's end: a start of 10000 and a duration of 2000
                // give 12000.
                long timecode = chunk.getStartTimecode() + chunk.getDuration();
                setStreamPosition(timecode);
            }
        }
    }

    public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
    {
        if (chunk != null)
        {
            synchronized (lock)
            {
                long chunkID = chunk.getChunkIndex();
                long timecode = chunk.getStartTimecode();
                long duration = chunk.getDuration();

                // After chunk 4, chunk 5 is sequential, but chunk 9 is logged as a seek and the
                // position first jumps to its start; either way it then moves to the chunk's end.
                if (lastReqChunkId >= 0 && chunkID != lastReqChunkId + 1)
                {
                    setStreamPosition(timecode);
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "seek", 200, stream.getName());
                }
                lastReqChunkId = chunkID;

                timecode += duration;
                setStreamPosition(timecode);
            }
        }
    }

    /**
     * Reads and writes of the set lock on the set itself, so check and add are atomic only one at
     * a time, not as a pair.
     */
    public boolean isFirstABSTRequest(String streamName)
    {
        boolean ret = false;

        synchronized (firstABSTRequest)
        {
            ret = !firstABSTRequest.contains(streamName);
        }

        return ret;
    }

    public void addFirstABSTRequest(String streamName)
    {
        synchronized (firstABSTRequest)
        {
            firstABSTRequest.add(streamName);
        }
    }

}
