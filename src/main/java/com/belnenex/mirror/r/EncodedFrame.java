package com.belnenex.mirror.r;

// One encoded frame as the caller hands it in: Annex-B bytes, start code included
public class EncodedFrame {
    private byte[] data;
    private int length;

    /**
     * Stores the caller's array itself, so later writes to it change this frame.
     */
    public EncodedFrame(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
