package com.alvozo.jdd.dfux;

/**
 * The CRC-32 of the DFU file suffix (polynomial 0xEDB88320, reflected), one byte at a time. The
 * caller starts with 0xFFFFFFFF and takes the result without a final inversion.
 */
public final class Crc {

    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < TABLE.length; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    private Crc() {
    }

    public static int getCRC(int crc, byte b) {
        return TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
    }
}
