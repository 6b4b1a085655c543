package com.alvozo.jdd.usb;

/**
 * Informed when a USB device is attached.
 */
public interface IUSBDeviceConnectedListener {
    void deviceAttached(IUSBDevice device);
}
