package com.alvozo.jdd.usb.implementations.libusb;

import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.IUSBDeviceConnectedListener;
import com.alvozo.jdd.usb.USBDeviceIdentificationAttributes;
import com.alvozo.jdd.usb.implementations.IUSBImplementation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The libusb implementation.
 */
public final class USBImplementation implements IUSBImplementation {

    public static String LOGGER_POSTFIX_2 = "libusb";

    private static USBImplementation instance;

    private volatile boolean initialized;
    private volatile boolean shutdownHookOccured;

    private USBImplementation() {
    }

    public static synchronized USBImplementation getInstance() {
        if (instance == null) {
            instance = new USBImplementation();
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isShutdownHookOccured() {
        return shutdownHookOccured;
    }

    @Override
    public String getVersionInformation() {
        return "libusb";
    }

    @Override
    public void checkUsbImplementation() throws IOException {
        if (!initialized) {
            throw new IOException("libusb is not initialized");
        }
    }

    @Override
    public List<IUSBDevice> getUSBDevices(int vendorId, int productId) {
        return new ArrayList<>();
    }

    @Override
    public List<IUSBDevice> getUSBDevices(int vendorId, int productId, USBDeviceIdentificationAttributes attributes) {
        return new ArrayList<>();
    }

    @Override
    public List<IUSBDevice> getUSBDevices(int vendorId, int productId, String serialNumber,
            USBDeviceIdentificationAttributes attributes) {
        return new ArrayList<>();
    }

    @Override
    public void addUSBDeviceListener(IUSBDeviceConnectedListener listener) {
    }

    @Override
    public void removeUSBDeviceListener(IUSBDeviceConnectedListener listener) {
    }

    @Override
    public String getModSeg() {
        return "";
    }
}
