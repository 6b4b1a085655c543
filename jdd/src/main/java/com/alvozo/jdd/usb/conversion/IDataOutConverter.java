package com.alvozo.jdd.usb.conversion;

/**
 * Converts the data a caller writes (encoding, framing) before it goes to the device.
 */
public interface IDataOutConverter {

    /**
     * @param data bytes as written by the caller
     * @return the bytes to send
     */
    byte[] convertOut(byte[] data);
}
