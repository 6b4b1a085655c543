/*
 * Immutable description of one endpoint pipe: a name, the direction seen from the host, the
 * endpoint address, buffer size and count, and whether the endpoint is reset before use. Two
 * specifications are equal only when all six values match.
 */
package com.alvozo.jdd.usb.connection;

import java.util.Objects;

/**
 * Describes one endpoint pipe of a connection.
 */
public class UsbPipeSpecification {

    private final String logicalName;
    private final EUsbPipeDirection direction;
    private final byte address;
    private final int bufferSize;
    private final int bufferCount;
    private final boolean doReset;

    public UsbPipeSpecification(String logicalName, EUsbPipeDirection direction, byte address, int bufferSize,
            int bufferCount, boolean doReset) {
        this.logicalName = logicalName;
        this.direction = direction;
        this.address = address;
        this.bufferSize = bufferSize;
        this.bufferCount = bufferCount;
        this.doReset = doReset;
    }

    public String getLogicalName() {
        return logicalName;
    }

    public EUsbPipeDirection getDirection() {
        return direction;
    }

    /** The endpoint address as a signed byte. */
    public byte getAddress() {
        return address;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getBufferCount() {
        return bufferCount;
    }

    public boolean isDoReset() {
        return doReset;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UsbPipeSpecification)) {
            return false;
        }
        UsbPipeSpecification other = (UsbPipeSpecification) o;
        return logicalName.equals(other.logicalName) && direction == other.direction && address == other.address
                && bufferSize == other.bufferSize && bufferCount == other.bufferCount && doReset == other.doReset;
    }

    @Override
    public int hashCode() {
        // Hashes just the name, direction and address; since equals also compares these, equal
        // specifications still get equal hash codes.
        return Objects.hash(logicalName, direction, address);
    }

    @Override
    public String toString() {
        // The address is masked to 0..255 before printing, so the signed byte -127 prints as
        // address=0x81 and not as ffffff81.
        return "UsbPipeSpecification [" + logicalName + ", " + direction + ", address=0x"
                + Integer.toHexString(0xFF & address) + "]";
    }
}
