// Stand-in of the surrounding media server: the entries of a recording by type: video 9, audio 8 and metadata 0.
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrManifest
{
	private Map<Integer, List<DvrManifestEntry>> entries = new HashMap<Integer, List<DvrManifestEntry>>();

	synchronized List<DvrManifestEntry> getEntries(int type)
	{
		return entries.computeIfAbsent(type, key -> new ArrayList<DvrManifestEntry>());
	}

	synchronized DvrManifestEntry addEntry(int type, long startTimecode)
	{
		List<DvrManifestEntry> typeEntries = getEntries(type);
		DvrManifestEntry entry = new DvrManifestEntry(typeEntries.size() + 1, startTimecode);
		typeEntries.add(entry);
		return entry;
	}

	synchronized DvrManifestEntry getEntryByIndex(int type, int index)
	{
		List<DvrManifestEntry> typeEntries = getEntries(type);
		return index >= 1 && index <= typeEntries.size() ? typeEntries.get(index - 1) : null;
	}

	/*
	 * Position of the entry that holds the timecode: the last one starting at or before it, else the first.
	 */
	synchronized int indexAtTime(int type, long timecode)
	{
		List<DvrManifestEntry> typeEntries = getEntries(type);
		int pos = 0;
		while (pos + 1 < typeEntries.size() && typeEntries.get(pos + 1).getStartTimecode() <= timecode)
			pos++;
		return pos;
	}

	/*
	 * The entries from the one that holds the timecode to the newest.
	 */
	public synchronized List<DvrManifestEntry> getDvrEntriesAtTime(int type, long timecode)
	{
		List<DvrManifestEntry> typeEntries = getEntries(type);
		if (typeEntries.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return new ArrayList<DvrManifestEntry>(typeEntries.subList(indexAtTime(type, timecode), typeEntries.size()));
	}

	public synchronized DvrManifestEntry getMetadataEntryForTime(long timecode)
	{
		List<DvrManifestEntry> typeEntries = getEntries(0);
		return typeEntries.isEmpty() ? null : typeEntries.get(indexAtTime(0, timecode));
	}
}
