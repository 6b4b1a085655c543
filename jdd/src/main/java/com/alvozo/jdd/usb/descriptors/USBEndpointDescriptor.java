/*
 * Immutable endpoint description; the direction is not stored but derived from bit 7 of the
 * address on each call.
 */
package com.alvozo.jdd.usb.descriptors;

import com.alvozo.jdd.usb.enums.EUSBDirection;
import com.alvozo.jdd.usb.enums.EUSBPipeType;

/**
 * Endpoint descriptor: address (bit 7 set for device to host), transfer type and packet size.
 */
public class USBEndpointDescriptor {

    private final byte endpointAddress;
    private final EUSBPipeType pipeType;
    private final int maxPacketSize;

    public USBEndpointDescriptor(byte endpointAddress, EUSBPipeType pipeType, int maxPacketSize) {
        this.endpointAddress = endpointAddress;
        this.pipeType = pipeType;
        this.maxPacketSize = maxPacketSize;
    }

    public byte getEndpointAddress() {
        return endpointAddress;
    }

    public EUSBDirection getDirection() {
        // Example: address 0x81 has bit 7 set and gives DEVICE_TO_HOST, while 0x02 gives
        // HOST_TO_DEVICE. The mask works on the signed byte because it is widened to int first.
        return (endpointAddress & 0x80) != 0 ? EUSBDirection.DEVICE_TO_HOST : EUSBDirection.HOST_TO_DEVICE;
    }

    public EUSBPipeType getPipeType() {
        return pipeType;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public USBEndpointDescriptor getCopy() {
        return new USBEndpointDescriptor(endpointAddress, pipeType, maxPacketSize);
    }
}
