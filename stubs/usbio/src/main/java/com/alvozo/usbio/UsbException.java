package com.alvozo.usbio;

/**
 * STAND-IN for the Windows USB driver API's error, which cannot be had here: an error code and its
 * text.
 */
public class UsbException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The request was cancelled. */
    public static final int ERR_CANCELED = 0xE0010000;
    /** No data is ready. */
    public static final int ERR_NO_MORE_BUFFER = 0xE000000C;
    /** The pipe is closed. */
    public static final int ERR_PIPE_CLOSED = 0xE0000001;

    private final int errorCode;

    public UsbException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return "0x" + Integer.toHexString(errorCode) + ": " + getMessage();
    }

    @Override
    public String toString() {
        return "UsbException [" + getErrorString() + "]";
    }
}
