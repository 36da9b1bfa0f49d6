// Stand-in of the surrounding media server: MPEG audio frame header checks and fields.
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final int[] MPEG1_FREQUENCIES = { 44100, 48000, 32000 };

	// Returns the header as a big-endian int when the four bytes hold a valid frame header, else 0.
	public static int syncHeader(byte syncmode, byte[] header4, MP3HeaderData data)
	{
		int header = ((header4[0] & 0xff) << 24) | ((header4[1] & 0xff) << 16) | ((header4[2] & 0xff) << 8) | (header4[3] & 0xff);
		boolean valid = (header >>> 21) == 0x7ff
			&& ((header >>> 19) & 3) != 1
			&& ((header >>> 17) & 3) != 0
			&& ((header >>> 12) & 0xf) != 15
			&& ((header >>> 10) & 3) != 3;
		return valid ? header : 0;
	}

	public static void decodeHeader(int header, int offset, MP3HeaderData data)
	{
		data.h_version = (header >>> 19) & 3;
		data.h_layer = 4 - ((header >>> 17) & 3);
		data.h_sample_frequency = (header >>> 10) & 3;
		data.h_mode = (header >>> 6) & 3;
	}

	public static int frequency(MP3HeaderData data)
	{
		int rate = MPEG1_FREQUENCIES[data.h_sample_frequency];
		return data.h_version == 3 ? rate : data.h_version == 2 ? rate / 2 : rate / 4;
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.h_layer == 1)
			return 384;
		return data.h_layer == 3 && data.h_version != 3 ? 576 : 1152;
	}
}
