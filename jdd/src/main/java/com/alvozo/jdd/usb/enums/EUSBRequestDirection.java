package com.alvozo.jdd.usb.enums;

/**
 * The direction of the control transfer
 */
public enum EUSBRequestDirection
{
    /**
     * Host gets information from the USB device. This corresponds to {@code 1} in bit 7 of {@code
     * bmRequestType} in USB standard 9.2.4
     */
    REQUESTTYPE_DIRECTION_IN,

    /**
     * Host sends information to the USB device. This corresponds to {@code 0} in bit 7 of {@code
     * bmRequestType} in USB standard 9.2.4
     */
    REQUESTTYPE_DIRECTION_OUT
}
