package com.alvozo.jdd.usb.implementations.libusb;

/**
 * A device seen through libusb, by its native reference.
 */
public class USBDevice {

    private final long reference;

    public USBDevice(long reference) {
        this.reference = reference;
    }

    long getReference() {
        return reference;
    }
}
