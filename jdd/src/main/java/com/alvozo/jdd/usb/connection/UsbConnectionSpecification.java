/*
 * Holds, unchanged after construction, what is needed to find and open one logical device. That is
 * the vendor and product ids, a second product id for the DFUX mode, the interface numbers for
 * firmware and DFUX runtime, the pipe specifications and a chooser that narrows the devices found.
 * The log origin and logical name only label log output.
 */
package com.alvozo.jdd.usb.connection;

import java.util.List;

/**
 * Describes one logical device: its ids, interface numbers, pipes and log names.
 */
public class UsbConnectionSpecification {

    private final String logOrigin;
    private final String logicalName;
    private final int usbVendorId;
    private final int usbProductId;
    private final int usbProductIdDfux;
    private final byte interfaceNumberFirmware;
    private final byte interfaceNumberDFUXRuntime;
    private final List<UsbPipeSpecification> pipeSpecifications;
    private final IUsbDeviceChooser usbDeviceChooser;

    public UsbConnectionSpecification(String logOrigin, String logicalName, int usbVendorId, int usbProductId,
            int usbProductIdDfux, byte interfaceNumberFirmware, byte interfaceNumberDFUXRuntime,
            List<UsbPipeSpecification> pipeSpecifications, IUsbDeviceChooser usbDeviceChooser) {
        this.logOrigin = logOrigin;
        this.logicalName = logicalName;
        this.usbVendorId = usbVendorId;
        this.usbProductId = usbProductId;
        this.usbProductIdDfux = usbProductIdDfux;
        this.interfaceNumberFirmware = interfaceNumberFirmware;
        this.interfaceNumberDFUXRuntime = interfaceNumberDFUXRuntime;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // reach this object; it throws NullPointerException for a null list or a null element.
        this.pipeSpecifications = List.copyOf(pipeSpecifications);
        this.usbDeviceChooser = usbDeviceChooser;
    }

    public String getLogOrigin() {
        return logOrigin;
    }

    public String getLogicalName() {
        return logicalName;
    }

    public int getUsbVendorId() {
        return usbVendorId;
    }

    public int getUsbProductId() {
        return usbProductId;
    }

    public int getUsbProductIdDfux() {
        return usbProductIdDfux;
    }

    public byte getInterfaceNumberFirmware() {
        return interfaceNumberFirmware;
    }

    public byte getInterfaceNumberDFUXRuntime() {
        return interfaceNumberDFUXRuntime;
    }

    /**
     * Returns the unmodifiable copy, so removing through its iterator throws
     * UnsupportedOperationException.
     */
    public Iterable<UsbPipeSpecification> getPipeSpecifications() {
        return pipeSpecifications;
    }

    public IUsbDeviceChooser getUsbDeviceChooser() {
        return usbDeviceChooser;
    }

    @Override
    public String toString() {
        // Ids are printed in lower-case hex without padding, so a vendor id of 0x0a2b shows as
        // vid=a2b.
        return "UsbConnectionSpecification [" + logicalName + ", vid=" + Integer.toHexString(usbVendorId) + ", pid="
                + Integer.toHexString(usbProductId) + ", pipes=" + pipeSpecifications + "]";
    }
}
