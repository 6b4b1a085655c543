package com.alvozo.jdd.usb.conversion;

/**
 * Converts the data read from a device (decoding, unframing) before the caller sees it.
 */
public interface IDataInConverter {

    /**
     * @param data bytes as read from the device
     * @return the converted bytes; may be empty when more raw data is needed
     */
    byte[] convertIn(byte[] data);
}
