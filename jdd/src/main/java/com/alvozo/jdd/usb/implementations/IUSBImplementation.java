package com.alvozo.jdd.usb.implementations;

import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.IUSBDeviceConnectedListener;
import com.alvozo.jdd.usb.USBDeviceIdentificationAttributes;

import java.io.IOException;
import java.util.List;

/**
 * USB implementation interface for {@link USBFactory}
 */
public interface IUSBImplementation
{

    /**
     * @return the version information of the underlying implementation
     */
    String getVersionInformation();

    /**
     * @throws IOException
     *             if the implementation does not work or something similar
     */
    void checkUsbImplementation() throws IOException;

    /**
     * Retrieve all available USB devices for the given vendor and product id
     * 
     * @param vendorId
     *            the vendor id
     * @param productId
     *            the product id
     * @return the devices
     */
    List<IUSBDevice> getUSBDevices(int vendorId, int productId);

    /**
     * Retrieve all available USB devices for the given vendor and product id
     * 
     * @param vendorId
     *            the vendor id
     * @param productId
     *            the product id
     * @param usbDeviceIdentification
     *            additional identification attributes for USB devices
     * @return the devices, which are not started and which have the given vendor and product (
     *         distinguish with {@link IUSBDevice#isStarted()})
     */
    List<IUSBDevice> getUSBDevices(int vendorId, int productId, USBDeviceIdentificationAttributes usbDeviceIdentification);

    /**
     * Retrieve all available USB devices for the given vendor and product id
     * 
     * @param vendorId
     *            the vendor id
     * @param productId
     *            the product id
     * @param serialNumber
     *            the required serial number of the device
     * @param usbDeviceIdentification
     *            additional identification attributes for USB devices
     * @return the devices, which are not started and which have the given vendor and product (
     *         distinguish with {@link IUSBDevice#isStarted()})
     */
    List<IUSBDevice> getUSBDevices(int vendorId, int productId, String serialNumber,
            USBDeviceIdentificationAttributes usbDeviceIdentification);

    /**
     * @param listener
     *            the listener to get informed of USB device connects
     */
    void addUSBDeviceListener(IUSBDeviceConnectedListener listener);

    /**
     * @param listener
     *            remove the listener
     */
    void removeUSBDeviceListener(IUSBDeviceConnectedListener listener);

    /**
     * @return the module segment of the implementation
     */
    String getModSeg();

}
