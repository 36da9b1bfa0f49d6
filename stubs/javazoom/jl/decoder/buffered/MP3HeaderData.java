// Stand-in of the surrounding media server: fields of one MPEG audio frame header.
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	// version bits as in the header: 0 MPEG 2.5, 2 MPEG 2, 3 MPEG 1
	public int h_version;
	// layer number 1..3
	public int h_layer;
	// sample-rate index 0..2
	public int h_sample_frequency;
	// channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 mono
	public int h_mode;
}
