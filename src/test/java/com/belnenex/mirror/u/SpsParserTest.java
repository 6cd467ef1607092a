/*
 * Checks SpsParser.parse against three SPS units of known size, each given as spaced hex and
 * prefixed with a start code so the parser's fixed 5-byte skip lands on the SPS body.
 */
package com.belnenex.mirror.u;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpsParserTest {
    // SPS units from a real encoder, with the start code as HwDecoder passes them
    static final String SPS_640x360 = "67 42 c0 1e d9 00 a0 2f f9 70 11 00 00 03 00 01 00 00 03 00 3c 0f 16 2e 48";
    static final String SPS_1920x1080 = "67 64 00 28 ac d9 40 78 02 27 e5 c0 44 00 00 03 00 04 00 00 03 00 f0 3c 60 c6 58";
    static final String SPS_720x576 = "67 64 00 1e ac d9 40 b4 24 d8 08 80 00 00 03 00 80 00 00 19 0f 8a 14 cb";

    /**
     * Parses each space-separated hex pair; the cast keeps the low 8 bits, so "ff" becomes -1.
     */
    public static byte[] bytes(String hex) {
        String[] parts = hex.split(" ");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        return out;
    }

    private static String size(String sps) {
        int[] width = new int[1];
        int[] height = new int[1];
        // The 4-byte start code plus the units' own header byte make up the five bytes parse
        // skips.
        SpsParser.parse(bytes("00 00 00 01 " + sps), width, height);
        return width[0] + "x" + height[0];
    }

    @Test
    public void readsSizeOfBaselineHighCroppedAndInterlacedStreams() {
        assertEquals("640x360", size(SPS_640x360));
        assertEquals("1920x1080", size(SPS_1920x1080));
        assertEquals("720x576", size(SPS_720x576));
    }
}
