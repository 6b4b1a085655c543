package com.alvozo.jdd.usb.connection;

import java.io.IOException;

/**
 * Extends IOException so it can be thrown through stream methods. Callers read getError() to tell
 * failures apart.
 */
public class UsbException extends IOException {

    private static final long   serialVersionUID = -5185101472909406075L;

    /**
     * Pipes switch on this code in open(); PIPE_ALREADY_BOUND is handled apart from every other
     * code.
     */
    private final EUsbError     error;

    /**
     * @param error
     *            The simple error-code.
     * @param message
     *            The detail message.
     */
    public UsbException(EUsbError error, String message) {
        super(message);
        this.error = error;
    }

    /**
     * Returns the stored simple error-code.
     *
     * @return The error-code.
     */
    public EUsbError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "UsbException [error=" + error + ", message=" + getMessage() + "]";
    }
}
