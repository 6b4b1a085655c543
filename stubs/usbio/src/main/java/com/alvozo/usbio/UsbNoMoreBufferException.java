package com.alvozo.usbio;

/**
 * STAND-IN for the Windows USB driver API: a read found no data ready.
 */
public class UsbNoMoreBufferException extends UsbException {

    private static final long serialVersionUID = 1L;

    public UsbNoMoreBufferException() {
        super(ERR_NO_MORE_BUFFER, "No data ready");
    }
}
