package com.alvozo.jdd.usb.implementations.usbio;

/**
 * The implementation over the Windows USB driver API (com.alvozo.usbio).
 */
public final class USBJavaNativeImplementation {

    /** Part of the logger names of the usbio streams. */
    public static String LOGGER_POSTFIX_2 = "usbio";

    private USBJavaNativeImplementation() {
    }
}
