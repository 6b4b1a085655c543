package com.alvozo.jdd.dfux;

/**
 * The 16-byte DFU 1.0 suffix at the end of a firmware file, little-endian: bcdDevice, idProduct,
 * idVendor, bcdDFU, ucDfuSignature ("UFD"), bLength, dwCRC.
 */
class DfuxSuffix {

    private static final int LENGTH = 16;

    private final byte[] buf = new byte[LENGTH];

    int bufLength() {
        return LENGTH;
    }

    byte[] getSuffixBuf() {
        return buf;
    }

    private int word(int offset) {
        return DfuxUtil.toInt(buf[offset], buf[offset + 1]);
    }

    int idProduct() {
        return word(2);
    }

    int idVendor() {
        return word(4);
    }

    int bcdDFU() {
        return word(6);
    }

    /**
     * @return the signature in reading order, "DFU" for a valid suffix
     */
    byte[] ucDfuSignature() {
        return new byte[] { buf[10], buf[9], buf[8] };
    }

    int bLength() {
        return buf[11] & 0xFF;
    }

    int dwCRC() {
        return word(12) | (word(14) << 16);
    }
}
