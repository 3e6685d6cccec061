/*
 * Reads H.264 NAL units from raw bytes. isNewFrame decodes the NAL header and the first
 * slice-header fields, then compares them with the unit seen before to decide whether a new access
 * unit starts. parseSPS decodes a sequence parameter set into SpsInfo. Its frame_num width is
 * stored in frameBits, which later isNewFrame calls use; until then a width of 4 is assumed.
 * lastDescription carries the previous unit between calls.
 */
package com.veldano.stream.transform.mpegts.encoder;

import com.veldano.util.ParsableBitArray;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * VideoAccessUnitSignaler to signal the newFrame event
 */
public class VidAccessUnitSignaler {
	
	/**
	 * Null until the first isNewFrame call, so the first unit always counts as a new frame.
	 */
	AtomicReference<NalUnitDescription> lastDescription = new AtomicReference<NalUnitDescription>();

	/**
	 * Width of frame_num in the slice headers, taken from the last SPS that parseSPS read.
	 */
	volatile int frameBits = 4;
	
	/**
	 * Slice header fields of a NAL unit.
	 */
	public final static class NalUnitDescription {
		public int nal_ref_idc; // 2 bits
		public int nal_unit_type;
		public int first_mb_in_slice;
		public int slice_type;
		public int pic_parameter_set_id;
		public int frame_num;
		public int idr_pic_id;
		/**
		 * Omits nal_ref_idc and idr_pic_id.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("[NalUnitDescription type:");
			builder.append(nal_unit_type);
			builder.append(" frame_num:");
			builder.append(frame_num);
			builder.append(" first_mb_in_slice:");
			builder.append(first_mb_in_slice);
			builder.append(" pic_parameter_set_id:");
			builder.append(pic_parameter_set_id);
			builder.append(" slice_type:");
			builder.append(slice_type);
			builder.append(" ]");
			return builder.toString();
		}
	}

	/**
	 * data must begin at the one-byte NAL header with no start code, because the first bit read is
	 * taken as forbidden_zero_bit.
	 */
	public boolean isNewFrame(byte[] data) throws Exception {
		boolean ret_val = false;
		ParsableBitArray pba = new ParsableBitArray(data);
		NalUnitDescription nal = new NalUnitDescription();

		pba.readBit();
		nal.nal_ref_idc = pba.readBits(2);
		nal.nal_unit_type = pba.readBits(5);

		// For NAL types other than 1 and 5 these bits are not slice fields, but
		// shouldStartNewFrame returns 1 for those types without looking at them.
		nal.first_mb_in_slice = pba.readUnsignedExpGolombCodedInt();
		nal.slice_type = pba.readUnsignedExpGolombCodedInt();
		nal.pic_parameter_set_id = pba.readUnsignedExpGolombCodedInt();
		nal.frame_num = pba.readBits(frameBits);
		// only IDR slices carry idr_pic_id
		if (nal.nal_unit_type == 5)
			nal.idr_pic_id = pba.readUnsignedExpGolombCodedInt();

		ret_val |= shouldStartNewFrame(nal) != 0;

		// Stored after the decision, so each comparison is made against the previous unit.
		lastDescription.set(nal);

		return ret_val;
	}

	/**
	 * Returns 1 for a new frame and 0 when next continues the current picture. Example: a type 1
	 * slice with first_mb_in_slice 120 following another type 1 slice returns 0.
	 */
	private int shouldStartNewFrame(NalUnitDescription next) {
		if (lastDescription.get() == null)
			return 1;
		NalUnitDescription last = lastDescription.get();

		// A switch between non-IDR (1) and IDR (5) slices always begins a new picture.
		if ((last.nal_unit_type == 1) && (next.nal_unit_type == 5))
			return 1;
		if ((last.nal_unit_type == 5) && (next.nal_unit_type == 1))
			return 1;

		// non-slice units and the first slice of a picture start a new frame
		if (((next.nal_unit_type != 1) && (next.nal_unit_type != 5))
				|| (next.first_mb_in_slice == 0))
			return 1;

		return 0;
	}
	
	/*
	 * NAL (ISO/IEC 14496-10) Sequence Parameter Set
	 * */
	public static final class SpsInfo {
		public int profile;         // Profile id
		public int compatibility;   // Profile compatibility (bitflags)
		public int level;           // Level
		public int seq_param_id;
		public int chroma_fmt;
		public int bit_depth_luma_minus8;
		public int bit_depth_chroma_minus8;
		public boolean separate_planes;
		public boolean lossless;
		public boolean seq_scaling_matrix_present;
		public int log2_frame_minus4;
		public int frame_bits;
		public int poc_type;
		public int poc_lsb_bits;
		public int nsp_offset;
		public int nsp_top_to_bottom;
		public int num_ref_in_cycle;
		public int num_ref_frames;
		public boolean gaps_allowed;
		public int mbs_width;
		public int mbs_height;
		public int width;
		public int height;
		public boolean mb_adaptive_frame_field_flag;
		public boolean direct_8x8_inference;
		public boolean frame_cropping;
		public int frame_cropping_rect_left_offset;
		public int frame_cropping_rect_right_offset;
		public int frame_cropping_rect_top_offset;
		public int frame_cropping_rect_bottom_offset;
		
		public String toString() {
			return "[SpsInfo " + frame_cropping_rect_bottom_offset + " " + frame_cropping_rect_top_offset + " " +  frame_cropping_rect_right_offset  + " " + frame_cropping_rect_left_offset + " "
			       +  chroma_fmt  + " " + width + " " + height + "]";
		}
	}

	/**
	 * offset must point at the SPS NAL header byte. Parsing also overwrites frameBits for later
	 * isNewFrame calls.
	 */
	public SpsInfo parseSPS(byte[] data, int offset) {
		// Decoding based on ISO/IEC 14496-10
		ParsableBitArray bitStream = new ParsableBitArray(Arrays.copyOfRange(data, offset, data.length));
		
		SpsInfo info = new SpsInfo();
		bitStream.readBits(8); // Skip NAL unit header
		info.profile = bitStream.readBits(8);
		info.compatibility = bitStream.readBits(8);
		info.level = bitStream.readBits(8);
		info.seq_param_id = bitStream.readUnsignedExpGolombCodedInt();
		
		// Profiles outside the list below carry no chroma_format_idc, and 1 (4:2:0) is assumed.
		info.chroma_fmt = 1;
		
		if (info.profile == 100
				|| info.profile == 110 || info.profile == 122
				|| info.profile == 244 || info.profile == 44
				|| info.profile == 83
				|| info.profile == 86
				|| info.profile == 118 || info.profile == 128) {

			info.chroma_fmt = bitStream.readUnsignedExpGolombCodedInt();
			
			if (info.chroma_fmt == 3) // YUV444
				info.separate_planes = bitStream.readBit();
			info.bit_depth_luma_minus8 = bitStream.readUnsignedExpGolombCodedInt();
			info.bit_depth_chroma_minus8 = bitStream.readUnsignedExpGolombCodedInt();
			info.lossless = bitStream.readBit();
			info.seq_scaling_matrix_present = bitStream.readBit();
			if (info.seq_scaling_matrix_present) {
				// 4:4:4 signals 12 scaling lists, other formats signal 8. The first six are 4x4
				// (16 entries) and the rest are 8x8 (64 entries).
				int n = (info.chroma_fmt == 3) ? 12 : 8;
				for (int i = 0; i < n; ++i) {
					if (bitStream.readBit()) { //seq_scaling_present
						if (i < 6)
							skipScalingList(16, bitStream);
						else
							skipScalingList(64, bitStream);
					}
				}
			}
		}
		info.log2_frame_minus4 = bitStream.readUnsignedExpGolombCodedInt();
		// Example: log2_frame_minus4 of 0 gives a 4-bit frame_num, the same as the default.
		info.frame_bits = info.log2_frame_minus4 + 4;
		frameBits = info.frame_bits;
		info.poc_type = bitStream.readUnsignedExpGolombCodedInt();
		// Only type 0 has a field stored here. Type 1 fields are read so the bit position stays
		// correct, and type 2 has no fields.
		if (info.poc_type == 0)
			info.poc_lsb_bits = bitStream.readUnsignedExpGolombCodedInt() + 4;
		else if (info.poc_type == 1) {
			bitStream.readBit(); // not interested in bit flag
			info.nsp_offset = bitStream.readSignedExpGolombCodedInt();
			info.nsp_top_to_bottom = bitStream.readSignedExpGolombCodedInt();
			info.num_ref_in_cycle = bitStream.readUnsignedExpGolombCodedInt();
			for (int i = 0; i < info.num_ref_in_cycle; ++i) {
				bitStream.readSignedExpGolombCodedInt(); // ignore offset
			}
		} else if (info.poc_type == 2) {
		}
		info.num_ref_frames = bitStream.readUnsignedExpGolombCodedInt();
		info.gaps_allowed = bitStream.readBit();
		// Both counts are stored minus one.
		info.mbs_width = bitStream.readUnsignedExpGolombCodedInt() + 1;
		info.mbs_height = bitStream.readUnsignedExpGolombCodedInt() + 1;
		// Example: mbs_width 80 gives 1280. The cropping offsets read below are stored but not
		// subtracted from width or height.
		info.width = info.mbs_width * 16;
		info.height = info.mbs_height * 16;
		// frame_mbs_only_flag 0: the height counts field pairs
		if (!bitStream.readBit()) {
			// Example: mbs_height 34 gives 544, doubled to 1088.
			info.height *= 2;
			info.mb_adaptive_frame_field_flag = bitStream.readBit();
		}
		info.direct_8x8_inference = bitStream.readBit();
		info.frame_cropping = bitStream.readBit();
		if (info.frame_cropping) {
			info.frame_cropping_rect_left_offset = bitStream.readUnsignedExpGolombCodedInt();
			info.frame_cropping_rect_right_offset = bitStream.readUnsignedExpGolombCodedInt();
			info.frame_cropping_rect_top_offset = bitStream.readUnsignedExpGolombCodedInt();
			info.frame_cropping_rect_bottom_offset = bitStream.readUnsignedExpGolombCodedInt();
		}
		
		return info;
	}

	/**
	 * Consumes one scaling list's delta_scale values without keeping them. Reading stops once
	 * nextScale reaches 0.
	 */
	private void skipScalingList(int size, ParsableBitArray bitStream) {
		 long lastScale = 8L;
		 long nextScale = 8L;
		 for(int i = 0; i < size; ++i) {
			 if (nextScale != 0)
				 nextScale = (lastScale + bitStream.readSignedExpGolombCodedInt() + 256L) % 256L;
			 lastScale = (nextScale == 0) ? lastScale : nextScale;
		 }
	}
	
	/**
	 * Returns the last unit passed to isNewFrame, or null before the first call.
	 */
	public NalUnitDescription getLastFrame() {
		return lastDescription.get();
	}

}
