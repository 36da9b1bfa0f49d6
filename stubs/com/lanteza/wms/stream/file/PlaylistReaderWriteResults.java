// Stand-in of the surrounding media server: results of a media reader's packet write.
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
}
