/*
 * Runs the libusb implementation through start-up, device look-up and listener registration, then
 * shuts it down and checks how it answers afterwards.
 */
package com.alvozo.jdd.usb.implementations.libusb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvozo.jdd.usb.IUSBDeviceConnectedListener;
import com.alvozo.jdd.usb.USBFactory;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The libusb implementation over the native library built from src/main/c.
 */
class LibusbTest {

    @Test
    void initialiseListAndShutDown() throws Exception {
        USBImplementation usb = USBImplementation.getInstance();
        // The version information is the assertion message, so a failed start-up shows that text.
        assertTrue(usb.isInitialized(), usb.getVersionInformation());
        assertTrue(usb.getVersionInformation().startsWith("libusb "));
        usb.checkUsbImplementation();
        // The property makes USBFactory use libusb; it is cleared in finally so later tests are
        // not switched to it.
        System.setProperty(USBFactory.IMPLEMENTATION_PROPERTY, "libusb");
        try {
            // no USB device is attached to this machine
            assertEquals(List.of(), USBFactory.getUSBDevices(0x1234, 0x5678, null));
            IUSBDeviceConnectedListener listener = device -> { };
            USBFactory.addUSBDeviceListener(listener);
            USBFactory.removeUSBDeviceListener(listener);
        } finally {
            System.clearProperty(USBFactory.IMPLEMENTATION_PROPERTY);
        }

        usb.shutdown();
        // After shutdown the check throws IOException, yet getUSBDevices still answers with an
        // empty list instead of throwing.
        assertTrue(usb.isShutdownHookOccured());
        assertFalse(usb.isInitialized());
        assertThrows(IOException.class, usb::checkUsbImplementation);
        assertEquals(List.of(), usb.getUSBDevices(0x1234, 0x5678));
    }
}
