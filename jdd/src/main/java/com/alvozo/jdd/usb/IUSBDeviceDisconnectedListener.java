package com.alvozo.jdd.usb;

/**
 * Informed when the device it is registered with is detached.
 */
public interface IUSBDeviceDisconnectedListener {
    void disconnected();
}
