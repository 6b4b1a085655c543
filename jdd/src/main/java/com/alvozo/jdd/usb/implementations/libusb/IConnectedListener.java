package com.alvozo.jdd.usb.implementations.libusb;

/**
 * Called by the native code on USB device connects and disconnects.
 */
public interface IConnectedListener {

    void deviceConnected(long reference);

    void deviceDisconnected(long reference);
}
