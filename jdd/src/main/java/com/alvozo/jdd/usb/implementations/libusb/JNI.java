package com.alvozo.jdd.usb.implementations.libusb;

import com.alvozo.jdd.usb.descriptors.USBDFUFunctionalDescriptor;

/**
 * Native methods and callbacks.
 */
final class JNI
{
    /**
     * Hide utility class constructor.
     */
    private JNI()
    {
    }

    /**
     * Initialization of the native code.
     * 
     * @param listener
     *            an listener called on usb disconnects
     * @param level
     *            trace level for libusb
     * @param suffix
     *            stack trace suffix
     * @return the information returned by the native initialization
     * @throws JNIException
     *             if the native initialization fails
     */
    public static native String init(IConnectedListener listener, int level, String suffix) throws JNIException;

    /**
     * Get all available USB devices for the given vendor and Id.
     * 
     * @param vendorId
     *            the vendor id
     * @param productId
     *            the produc id
     * @return available usb devices for the given vendor and Id
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native USBDevice[] getConnectedDevices(int vendorId, int productId) throws JNIException;

    /**
     * Get all available USB devices for the given vendor and Id.
     * 
     * @param vendorId
     *            the vendor id
     * @param productId
     *            the produc id
     * @param bInterfaceClass
     *            the interface class
     * @return available usb devices for the given vendor and Id
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native USBDevice[] getConnectedDevices(int vendorId, int productId, int bInterfaceClass)
            throws JNIException;

    /**
     * Send data to a bulk endpoint.
     * 
     * @param buffer
     *            the data to write
     * @param offset
     *            the offset for reading the data
     * @param length
     *            the amount of data to read
     * @param timeout
     *            the maximum waiting time for the transfer
     * @param ep
     *            the address of the endpoint to receive data
     * @param ref
     *            the device reference
     * @return amount of data sent
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native int sendBulkData(byte[] buffer, int offset, int length, int timeout, int ep, long ref)
            throws JNIException;

    /**
     * Send data to a interrupt endpoint.
     * 
     * @param buffer
     *            the data to write
     * @param offset
     *            the offset for reading the data
     * @param length
     *            the amount of data to read
     * @param timeout
     *            the maximum waiting time for the transfer
     * @param ep
     *            the address of the endpoint to receive data
     * @param ref
     *            the device reference
     * @return amount of data sent
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native int sendInterruptData(byte[] buffer, int offset, int length, int timeout, int ep, long ref)
            throws JNIException;

    /**
     * Receive data from a bulk endpoint.
     * 
     * @param buffer
     *            buffer to save the read data
     * @param offset
     *            offset in the buffer where to start writing data
     * @param length
     *            the maximum amount of data to transfer
     * @param timeout
     *            the timeout for the transfer
     * @param ep
     *            the address of the endpoint to receive data
     * @param ref
     *            the device reference
     * @return received data
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native int receiveBulkData(byte[] buffer, int offset, int length, int timeout, int ep, long ref)
            throws JNIException;

    /**
     * Receive data from an interrupt endpoint.
     * 
     * @param buffer
     *            buffer to save the read data
     * @param offset
     *            offset in the buffer where to start writing data
     * @param length
     *            the maximum amount of data to transfer
     * @param timeout
     *            the timeout for the transfer
     * @param ep
     *            the address of the endpoint to receive data
     * @param ref
     *            the device reference
     * @return received data
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native int receiveInterruptData(byte[] buffer, int offset, int length, int timeout, int ep, long ref)
            throws JNIException;

    /**
     * Control transfer to the usb device.
     * 
     * @param ref
     *            the native device reference
     * @param bRequestType
     *            of the control transfer
     * @param bRequest
     *            of the control transfer
     * @param wValue
     *            of the control transfer
     * @param wIndex
     *            of the control transfer
     * @param data
     *            the data used for the request
     * @param ep
     *            the address of the endpoint to receive data
     * @param timeout
     *            the maximum waiting time for the transfer
     * @return the amount of data transferred
     * @throws JNIException
     *             if the transfer cannot be performed
     */
    public static native int controlTransfer(long ref, byte bRequestType, byte bRequest, short wValue, short wIndex,
            byte[] data, int ep, int timeout) throws JNIException;

    /**
     * Reset the specific device reference.
     * 
     * @param ref
     *            the device reference
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native void reset(long ref) throws JNIException;

    /**
     * Selects the configuration for this usb device.
     * 
     * @param config
     *            the index of the usb configuration, 0 for the first
     * @param ref
     *            the device reference
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native void setConfiguration(int config, long ref) throws JNIException;

    /**
     * Get the selected configuration for this usb device.
     * 
     * @param ref
     *            the device reference
     * @return the selected configuration
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native int getConfiguration(long ref) throws JNIException;

    /**
     * Obtain USB String descriptor as a string from USB device.
     * 
     * @param index
     *            the index of the string descriptor to obtain.
     * @param ref
     *            the device reference
     * @return the USB String descriptor as a String or <code>null</code> if not available.
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native String getStringDescriptor(short index, long ref) throws JNIException;

    /**
     * Get a descriptor from a specific descriptor index of the specified descriptor type.
     * 
     * @param type
     *            the type of the descriptor
     * @param index
     *            the index of the descriptor
     * @param ref
     *            the device reference
     * @return raw descriptor data as downloaded from the device.
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native byte[] getDescriptor(short type, short index, long ref) throws JNIException;

    /**
     * Request a DFU functional descriptor of the specified usb interface.
     * 
     * @param interfaceNumber
     *            the number of the usb interface
     * @param reference
     *            the device reference
     * @return the requested <code>USBDFUFunctionalDescriptor</code> or null if not available
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native USBDFUFunctionalDescriptor getDfuDescriptor(int interfaceNumber, long reference)
            throws JNIException;

    /**
     * Closes usb communication to this device.
     * 
     * @param ref
     *            the device reference
     * @param interfaceNumber
     *            the number of the interface to use
     */
    public static native void close(long ref, byte interfaceNumber);

    /**
     * Opens usb communication to this device.
     * 
     * @param ref
     *            the device reference
     * @param interfaceNumber
     *            the number of the interface to use
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native void open(long ref, byte interfaceNumber) throws JNIException;

    /**
     * Clear halt/toggle for given endpoint.
     * 
     * @param ref
     *            the device reference
     * @param endpoint
     *            the endpoint to reset
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native void resetEp(long ref, int endpoint) throws JNIException;

    /**
     * Cancel all pending USB transfers for the given endpoint.
     * 
     * @param endpoint
     *            the endpoint to reset
     * @param ref
     *            the device reference
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native void cancelTransfer(int endpoint, long ref) throws JNIException;

    /**
     * Shuts down the libusb.
     */
    public static native void shutdown();

    /**
     * Get all connected USB devices.
     * 
     * @return the connected devices
     * @throws JNIException
     *             if native code fails unexpectedly
     */
    public static native USBDevice[] getConnectedDevices() throws JNIException;
}
