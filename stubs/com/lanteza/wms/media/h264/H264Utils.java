// Stand-in of the surrounding media server: H.264 avcC decoding.
package com.lanteza.wms.media.h264;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import org.mp4parser.muxer.tracks.CleanInputStream;
import org.mp4parser.muxer.tracks.h264.parsing.model.ChromaFormat;
import org.mp4parser.muxer.tracks.h264.parsing.model.SeqParameterSet;
import org.mp4parser.muxer.tracks.h264.parsing.model.VUIParameters;

public class H264Utils
{
	// Sample aspect ratios for aspect_ratio_idc 1..16 (width, height pairs); 255 carries its own.
	private static final int[] SAR_TABLE = { 1, 1, 12, 11, 10, 11, 16, 11, 40, 33, 24, 11, 20, 11, 32, 11, 80, 33, 18, 11, 15, 11, 64, 33, 160, 99, 4, 3, 3, 2, 2, 1 };

	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		try
		{
			ByteBuffer in = ByteBuffer.wrap(data);
			in.position(offset + 5); // version, profile, compatibility, level, NAL length size
			if ((in.get() & 0x1f) == 0)
				return null;
			int spsLength = in.getShort() & 0xffff;
			// Skip the NAL header byte; CleanInputStream drops the emulation-prevention bytes.
			SeqParameterSet sps = SeqParameterSet.read(new CleanInputStream(new ByteArrayInputStream(data, in.position() + 1, spsLength - 1)));

			ChromaFormat chroma = sps.chroma_format_idc != null ? sps.chroma_format_idc : ChromaFormat.YUV_420;
			int fieldFactor = sps.frame_mbs_only_flag ? 1 : 2;
			int width = (sps.pic_width_in_mbs_minus1 + 1) * 16;
			int height = fieldFactor * (sps.pic_height_in_map_units_minus1 + 1) * 16;
			if (sps.frame_cropping_flag)
			{
				// monochrome has sub-sampling 0 and crops in whole samples
				width -= Math.max(1, chroma.getSubWidth()) * (sps.frame_crop_left_offset + sps.frame_crop_right_offset);
				height -= Math.max(1, chroma.getSubHeight()) * fieldFactor * (sps.frame_crop_top_offset + sps.frame_crop_bottom_offset);
			}

			H264CodecConfigInfo info = new H264CodecConfigInfo();
			info.profileIDC = sps.profile_idc;
			info.levelIDC = sps.level_idc;
			info.width = width;
			info.height = height;
			info.displayWidth = width;
			info.displayHeight = height;
			VUIParameters vui = sps.vuiParams;
			if (vui != null && vui.aspect_ratio_info_present_flag)
			{
				int sarWidth = vui.sar_width;
				int sarHeight = vui.sar_height;
				int idc = vui.aspect_ratio.getValue();
				if (idc >= 1 && idc <= 16)
				{
					sarWidth = SAR_TABLE[2 * idc - 2];
					sarHeight = SAR_TABLE[2 * idc - 1];
				}
				if (sarWidth > 0 && sarHeight > 0)
					info.displayWidth = (width * sarWidth + sarHeight / 2) / sarHeight;
			}
			return info;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
