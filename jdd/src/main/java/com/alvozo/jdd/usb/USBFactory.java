package com.alvozo.jdd.usb;

import com.alvozo.jdd.usb.implementations.IUSBImplementation;

import java.util.List;
import java.util.logging.Level;

/**
 * Hands device look-up and attach listeners on to the USB implementation chosen by the system
 * property {@value #IMPLEMENTATION_PROPERTY} ("test" for the simulation, the default, or "libusb").
 */
public final class USBFactory {

    public static final String IMPLEMENTATION_PROPERTY = "jdd.usb.implementation";

    /** Log level of the USB API calls of the streams. */
    public static final Level LOGGER_USB_API = new Level("USB_API", Level.FINE.intValue() - 1) {
        private static final long serialVersionUID = 1L;
    };

    private USBFactory() {
    }

    /**
     * @return the implementation the system property names now
     */
    private static IUSBImplementation getImplementation() {
        return "libusb".equalsIgnoreCase(System.getProperty(IMPLEMENTATION_PROPERTY))
                ? com.alvozo.jdd.usb.implementations.libusb.USBImplementation.getInstance()
                : com.alvozo.jdd.usb.implementations.test.USBImplementation.getReference();
    }

    public static List<IUSBDevice> getUSBDevices(int vendorId, int productId, USBDeviceIdentificationAttributes attributes) {
        return getImplementation().getUSBDevices(vendorId, productId, attributes);
    }

    public static List<IUSBDevice> getUSBDevices(int vendorId, int productId, String serialNumber,
            USBDeviceIdentificationAttributes attributes) {
        return getImplementation().getUSBDevices(vendorId, productId, serialNumber, attributes);
    }

    public static void addUSBDeviceListener(IUSBDeviceConnectedListener listener) {
        getImplementation().addUSBDeviceListener(listener);
    }

    public static void removeUSBDeviceListener(IUSBDeviceConnectedListener listener) {
        getImplementation().removeUSBDeviceListener(listener);
    }

    /**
     * @return whether the serial number matches; a null or empty expected number matches any
     */
    public static boolean isSerialNumberAsExpected(String actual, String expected) {
        return expected == null || expected.isEmpty() || expected.equals(actual);
    }
}
