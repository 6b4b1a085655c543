package com.alvozo.jdd.usb.implementations.libusb;

/**
 * A failure of the native libusb code.
 */
public class JNIException extends Exception {

    private static final long serialVersionUID = 1L;

    public JNIException(String message) {
        super(message);
    }
}
