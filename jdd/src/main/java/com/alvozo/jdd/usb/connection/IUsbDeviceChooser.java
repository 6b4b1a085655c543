package com.alvozo.jdd.usb.connection;

import com.alvozo.jdd.usb.IUSBDevice;

import java.util.List;

/**
 * Narrows the devices found for a connection down to the one to use.
 */
public interface IUsbDeviceChooser {

    /** Takes every device. */
    IUsbDeviceChooser ALL = devices -> devices;

    List<IUSBDevice> chooseDevices(List<IUSBDevice> devices);
}
