package com.alvozo.jdd.usb.descriptors;

/**
 * DFU functional descriptor (DFU 1.0): attributes, detach time-out, transfer size and version.
 */
public class USBDFUFunctionalDescriptor {

    private final int attributes;
    private final int detachTimeOut;
    private final int transferSize;
    private final int dfuVersion;

    public USBDFUFunctionalDescriptor(int attributes, int detachTimeOut, int transferSize, int dfuVersion) {
        this.attributes = attributes;
        this.detachTimeOut = detachTimeOut;
        this.transferSize = transferSize;
        this.dfuVersion = dfuVersion;
    }

    public int getDetachTimeOut() {
        return detachTimeOut;
    }

    public int getTransferSize() {
        return transferSize;
    }
}
