package com.alvozo.jdd.usb.enums;

/**
 * The type part of the {@code bmRequestType} of a control request as described in chapter
 * <i>9.3 USB Device Requests</i> of the USB standard
 */
public enum EUSBRequestType
{

    /**
     * This combination corresponds to {@code 0} in bit 5 and 6 of {@code bmRequestType} in USB
     * standard 9.2.4
     */
    REQUESTTYPE_TYPE_STANDARD,

    /**
     * This combination corresponds to {@code 1} in bit 5 and 6 of {@code bmRequestType} in USB
     * standard 9.2.4
     */
    REQUESTTYPE_TYPE_CLASS,

    /**
     * This combination corresponds to {@code 2} in bit 5 and 6 of {@code bmRequestType} in USB
     * standard 9.2.4
     */
    REQUESTTYPE_TYPE_VENDOR
}
