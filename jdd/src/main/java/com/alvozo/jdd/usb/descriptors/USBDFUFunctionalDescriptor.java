/*
 * Immutable holder for the two values of a DFU functional descriptor, the detach time-out and the
 * transfer size.
 */
package com.alvozo.jdd.usb.descriptors;

/**
 * DFU functional descriptor (DFU 1.0): detach time-out and transfer size.
 */
public class USBDFUFunctionalDescriptor {

    private final int detachTimeOut;
    private final int transferSize;

    public USBDFUFunctionalDescriptor(int detachTimeOut, int transferSize) {
        this.detachTimeOut = detachTimeOut;
        this.transferSize = transferSize;
    }

    public int getDetachTimeOut() {
        return detachTimeOut;
    }

    public int getTransferSize() {
        return transferSize;
    }
}
