package com.alvozo.jdd.usb;

import com.alvozo.jdd.usb.descriptors.USBEndpointDescriptor;
import com.alvozo.jdd.usb.descriptors.USBInterfaceDescriptor;
import com.alvozo.jdd.usb.enums.EUSBPipeType;
import com.alvozo.jdd.usb.implementations.test.USBDevice;

/**
 * Test helper: a simulated device with a bulk IN endpoint 0x81 and a bulk OUT endpoint 0x02 on
 * interface 0.
 */
public final class SimulatedDevice {

    public static final byte IN = (byte) 0x81;
    public static final byte OUT = 0x02;

    private SimulatedDevice() {
    }

    public static USBDevice create(int vendorId, int productId, String serialNumber) {
        return new USBDevice(vendorId, productId, serialNumber, new USBInterfaceDescriptor((byte) 0, (byte) 0xFF, (byte) 0),
                new USBEndpointDescriptor[] { new USBEndpointDescriptor(IN, EUSBPipeType.BULK, 64),
                        new USBEndpointDescriptor(OUT, EUSBPipeType.BULK, 64) });
    }
}
