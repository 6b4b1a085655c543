package com.alvozo.jdd.dfux;

/**
 * The DFU GETSTATUS reply: bStatus, bwPollTimeout (3 bytes, little-endian), bState, iString.
 */
public class DfuxStatus {

    /** bStatus of a device without error. */
    public static final int STATUS_OK = 0;

    private final byte[] buf = new byte[6];

    public byte[] getStatusBuf() {
        return buf;
    }

    public int getStatus() {
        return buf[0] & 0xFF;
    }

    public int getPollTimeout() {
        return DfuxUtil.toInt(buf[1], buf[2]) | ((buf[3] & 0xFF) << 16);
    }

    public int getState() {
        return buf[4] & 0xFF;
    }

    @Override
    public String toString() {
        return "bStatus=" + getStatus() + ", bwPollTimeout=" + getPollTimeout() + ", bState=" + getState();
    }
}
