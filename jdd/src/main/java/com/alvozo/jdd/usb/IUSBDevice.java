/*
 * Declares what the library needs from one USB device: disconnect listeners, configuration and
 * interface selection, buffered endpoint streams, class or vendor control requests and identity
 * values. Dfux reads firmware module strings through classOrVendorRequestIn and
 * getUSBDeviceIdentificationAttributes.
 */
package com.alvozo.jdd.usb;

import com.alvozo.jdd.usb.connection.UsbException;
import com.alvozo.jdd.usb.descriptors.USBDFUFunctionalDescriptor;
import com.alvozo.jdd.usb.descriptors.USBEndpointDescriptor;
import com.alvozo.jdd.usb.enums.EUSBRequestDirection;
import com.alvozo.jdd.usb.enums.EUSBRequestRecipient;
import com.alvozo.jdd.usb.enums.EUSBRequestType;

import java.io.IOException;

/**
 * One USB device of an implementation (simulation, libusb, usbio).
 */
public interface IUSBDevice {

    /**
     * Listeners added here receive disconnected() when this device is detached.
     */
    void addUSBDeviceDisconnectedListener(IUSBDeviceDisconnectedListener listener);

    void removeUSBDeviceDisconnectedListener(IUSBDeviceDisconnectedListener listener);

    void setLoggingParameter(String logOrigin, String deviceName);

    void close();

    void cyclePort() throws UsbException;

    void setConfiguration(int configuration) throws IOException;

    void setInterface(int interfaceNumber, int alternateSetting) throws UsbException;

    /**
     * These stream getters throw UsbException, while the overloads that also take an interface
     * number throw IOException.
     */
    AUSBInputStream getInputStream(int endpointAddress, int bufferSize, int numberOfBuffers, boolean doReset,
            String logText) throws UsbException;

    AUSBInputStream getInputStream(int interfaceNumber, int endpointAddress, int bufferSize, int numberOfBuffers,
            boolean doReset, String logText) throws IOException;

    AUSBOutputStream getOutputStream(int endpointAddress, int bufferSize, int numberOfBuffers, boolean doReset,
            String logText) throws UsbException;

    AUSBOutputStream getOutputStream(int interfaceNumber, int endpointAddress, int bufferSize, int numberOfBuffers,
            boolean doReset, String logText) throws IOException;

    USBDFUFunctionalDescriptor readUSBDfuFunctionalDescriptor() throws IOException;

    int classOrVendorRequest(byte[] buf, int bufferSize, EUSBRequestDirection requestDirection,
            EUSBRequestType requestType, EUSBRequestRecipient requestRecipient, byte request, short index, short value)
            throws IOException;

    /**
     * Arguments go index before value. Dfux passes request 0, the interface number as index and 0
     * as value, with the vendor type and the interface recipient.
     */
    int classOrVendorRequestIn(byte[] buf, int bufferSize, EUSBRequestType requestType,
            EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException;

    int classOrVendorRequestOut(byte[] buf, int bufferSize, EUSBRequestType requestType,
            EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException;

    /**
     * Dfux masks the interface number with 0xFF, so a number held as a negative byte still becomes
     * an index from 0 to 255; an unset number reads as 0.
     */
    USBDeviceIdentificationAttributes getUSBDeviceIdentificationAttributes() throws IOException;

    USBEndpointDescriptor[] getUSBEndpointDescriptors() throws IOException;

    int getVendorId();

    String getVendorIdStr();

    int getProductId();

    String getProductIdStr();

    String getSerialNumber();

    String getStringDescriptor(byte index) throws UsbException;

    String getLogOrigin();
}
