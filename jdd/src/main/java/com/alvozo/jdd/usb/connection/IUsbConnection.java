/*
 * Declares what callers do with a USB connection, whether it is kept up actively or used
 * passively. Callers read its status and look up in and out pipes, either by pipe specification or
 * by a name string. They can also send class or vendor control requests in either direction and
 * query the device through getSerialNumber, getStringDescriptor, getModSegVersions and cyclePort,
 * most of which report failure as UsbException.
 */
package com.alvozo.jdd.usb.connection;

import com.alvozo.jdd.usb.enums.EUSBRequestRecipient;
import com.alvozo.jdd.usb.enums.EUSBRequestType;

/**
 * What the passive and the active USB connection have in common.
 */
public interface IUsbConnection {

    UsbStatus getStatus();

    UsbInPipe getUsbInPipe(UsbPipeSpecification pipeSpecification);

    UsbOutPipe getUsbOutPipe(UsbPipeSpecification pipeSpecification);

    UsbInPipe getUsbInPipe(String logicalName);

    UsbOutPipe getUsbOutPipe(String logicalName);

    int classOrVendorRequestIn(byte[] buf, int bufferSize, EUSBRequestType requestType,
            EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException;

    int classOrVendorRequestOut(byte[] buf, int bufferSize, EUSBRequestType requestType,
            EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException;

    String[] getModSegVersions() throws UsbException;

    String getSerialNumber();

    void cyclePort() throws UsbException;

    String getStringDescriptor(byte index) throws UsbException;
}
