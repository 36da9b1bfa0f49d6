/*
 * Pairs a bootstrap id with its data string; the constructor sets both.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

class ABSTCacheItem
{
	int bootstrapId = 0;
	String dataStr = null;

	ABSTCacheItem(int bootstrapId, String dataStr)
	{
		this.bootstrapId = bootstrapId;
		this.dataStr = dataStr;
	}
}
