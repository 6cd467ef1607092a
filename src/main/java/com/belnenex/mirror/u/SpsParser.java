/*
 * Takes one H.264 sequence parameter set and writes its cropped picture width and height into the
 * first slot of two caller arrays. parse() first strips emulation-prevention bytes into a raw bit
 * buffer, then walks the syntax fields in order. u, ue and se all advance the shared bit cursor,
 * so every field up to the sizes must be read, even when its value is ignored. The crop offsets
 * are then scaled by the chroma format to give pixel sizes.
 */
package com.belnenex.mirror.u;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

// Reads the picture size from an H.264 sequence parameter set
public class SpsParser {
    /**
     * profile_idc values whose SPS carries chroma format, bit depths and optional scaling matrices
     * before the common fields.
     */
    private static final int[] HIGH_PROFILES = {100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135};
    private byte[] rbsp;
    private int bit;

    private SpsParser(byte[] rbsp) {
        this.rbsp = rbsp;
    }

    // sps: 4-byte start code, NAL header, then the SPS
    public static void parse(byte[] sps, int[] width, int[] height) {
        // Drop the emulation-prevention byte of each 00 00 03
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int zeros = 0;
        // Index 5 skips the 4-byte start code and the NAL header byte. After two zeros a 3 is
        // dropped and the count reset, so 00 00 03 01 yields 00 00 01.
        for (int i = 5; i < sps.length; i++) {
            int b = sps[i] & 0xff;
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            zeros = b == 0 ? zeros + 1 : 0;
            out.write(b);
        }
        SpsParser r = new SpsParser(out.toByteArray());

        int profileIdc = r.u(8);
        r.u(16); // constraint flags, level_idc
        r.ue(); // seq_parameter_set_id
        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        // Other profiles omit these fields and imply 4:2:0 with no separate colour planes.
        if (Arrays.stream(HIGH_PROFILES).anyMatch(p -> p == profileIdc)) {
            chromaFormatIdc = r.ue();
            if (chromaFormatIdc == 3)
                separateColourPlane = r.u(1) == 1;
            r.ue(); // bit_depth_luma_minus8
            r.ue(); // bit_depth_chroma_minus8
            r.u(1); // qpprime_y_zero_transform_bypass_flag
            if (r.u(1) == 1) {
                // Eight lists normally, twelve for 4:4:4; the first six are 4x4 lists of 16
                // entries and the rest 8x8 lists of 64.
                for (int i = 0; i < (chromaFormatIdc != 3 ? 8 : 12); i++) {
                    if (r.u(1) == 1)
                        r.skipScalingList(i < 6 ? 16 : 64);
                }
            }
        }
        r.ue(); // log2_max_frame_num_minus4
        int picOrderCntType = r.ue();
        if (picOrderCntType == 0) {
            r.ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            r.u(1); // delta_pic_order_always_zero_flag
            r.se(); // offset_for_non_ref_pic
            r.se(); // offset_for_top_to_bottom_field
            int cycle = r.ue();
            for (int i = 0; i < cycle; i++)
                r.se();
        }
        r.ue(); // max_num_ref_frames
        r.u(1); // gaps_in_frame_num_value_allowed_flag
        // Both values are coded minus one, so a raw 0 means one macroblock.
        int widthInMbs = r.ue() + 1;
        int heightInMapUnits = r.ue() + 1;
        int frameMbsOnly = r.u(1);
        if (frameMbsOnly == 0)
            r.u(1); // mb_adaptive_frame_field_flag
        r.u(1); // direct_8x8_inference_flag
        int left = 0, right = 0, top = 0, bottom = 0;
        if (r.u(1) == 1) {
            left = r.ue();
            right = r.ue();
            top = r.ue();
            bottom = r.ue();
        }

        // Crop steps in pixels, by chroma format
        int cropX = 1;
        // The vertical step doubles when frames may be coded as field pairs.
        int cropY = 2 - frameMbsOnly;
        // Monochrome or separate-plane streams keep steps of 1 and 2 - frameMbsOnly. 4:2:0 gives 2
        // and 2 for frame-only streams, 4:2:2 gives 2 horizontally, 4:4:4 gives 1.
        if (!separateColourPlane && chromaFormatIdc != 0) {
            cropX = chromaFormatIdc == 3 ? 1 : 2;
            cropY *= chromaFormatIdc == 1 ? 2 : 1;
        }
        width[0] = 16 * widthInMbs - cropX * (left + right);
        // With frameMbsOnly 0 each map unit covers two fields, hence the factor 2. For example
        // 4:2:0, frame-only, 68 map units and bottom 4 give 16 * 68 - 2 * 4 = 1080.
        height[0] = 16 * (2 - frameMbsOnly) * heightInMapUnits - cropY * (top + bottom);
    }

    /**
     * Reads the delta_scale values only to move the cursor. Once next reaches 0 no further deltas
     * are read, though the loop runs on to size.
     */
    private void skipScalingList(int size) {
        int last = 8;
        int next = 8;
        for (int i = 0; i < size; i++) {
            if (next != 0)
                next = (last + se() + 256) % 256;
            if (next != 0)
                last = next;
        }
    }

    private int u(int n) {
        int v = 0;
        for (int i = 0; i < n; i++, bit++)
            v = (v << 1) | ((rbsp[bit >> 3] >> (7 - (bit & 7))) & 1);
        return v;
    }

    // Exp-Golomb code
    private int ue() {
        int zeros = 0;
        while (u(1) == 0)
            zeros++;
        // The bits 00111 give 2 leading zeros, then u(2) = 3, so (1 << 2) - 1 + 3 = 6.
        return (1 << zeros) - 1 + u(zeros);
    }

    private int se() {
        int k = ue();
        // Odd codes map to positive and even ones to negative: 1 to 1, 2 to -1, 3 to 2, 4 to -2.
        return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
    }
}
