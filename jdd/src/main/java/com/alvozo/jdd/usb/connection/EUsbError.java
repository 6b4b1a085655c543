package com.alvozo.jdd.usb.connection;

/**
 * Error codes of {@link UsbException}.
 */
public enum EUsbError {
    /** The device has been detached. */
    DEVICE_GONE,
    /** An internal failure of the implementation. */
    INTERNAL,
    /** The pipe is already used by someone else. */
    PIPE_ALREADY_BOUND
}
