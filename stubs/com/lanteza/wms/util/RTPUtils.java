// Stand-in of the surrounding media server: RTP helpers, named here as a logger category.
package com.lanteza.wms.util;

public class RTPUtils
{
}
