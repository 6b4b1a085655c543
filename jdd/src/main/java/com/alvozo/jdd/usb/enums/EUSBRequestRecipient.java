package com.alvozo.jdd.usb.enums;

/**
 * The recipient of control transfers
 */
public enum EUSBRequestRecipient
{
    /**
     * Usual recipient of requests. This corresponds to {@code 0} in bit 0-4 of {@code bmRequestType}
     * in USB standard 9.2.4
     */
    REQUESTTYPE_RECIPIENT_DEVICE,

    /**
     * Requests that address an interface (like GET_INTERFACE) use this value. This corresponds to
     * {@code 1} in bit 0-4 of {@code bmRequestType} in USB standard 9.2.4
     */
    REQUESTTYPE_RECIPIENT_INTERFACE,

    /**
     * Requests that address an endpoint. This corresponds to {@code 2} in bit 0-4 of {@code
     * bmRequestType} in USB standard 9.2.4
     */
    REQUESTTYPE_RECIPIENT_ENDPOINT,

    /**
     * Other recipients. This corresponds to {@code 3} in bit 0-4 of {@code
     * bmRequestType} in USB standard 9.2.4
     */
    REQUESTTYPE_RECIPIENT_OTHER
}
