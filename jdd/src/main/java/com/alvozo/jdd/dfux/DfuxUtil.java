package com.alvozo.jdd.dfux;

/**
 * Byte and number helpers.
 */
public final class DfuxUtil {

    private DfuxUtil() {
    }

    /**
     * @return the unsigned 16-bit value of the two bytes, e.g. toInt(0x34, 0x12) is 0x1234
     */
    public static int toInt(byte lo, byte hi) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /**
     * @return "0x" and the value in hex, e.g. "0x1a2b"
     */
    public static String toHexString(int value) {
        return "0x" + Integer.toHexString(value);
    }
}
