// Stand-in of the surrounding media server: what an H.264 avcC record tells.
package com.lanteza.wms.media.h264;

public class H264CodecConfigInfo
{
	public int profileIDC;
	public int levelIDC;
	public int width;
	public int height;
	public int displayWidth;
	public int displayHeight;
}
