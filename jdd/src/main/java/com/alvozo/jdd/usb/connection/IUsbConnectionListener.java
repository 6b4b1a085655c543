package com.alvozo.jdd.usb.connection;

/**
 * Informed when the status of a USB connection changes.
 */
public interface IUsbConnectionListener {
    void usbStatusChanged();
}
