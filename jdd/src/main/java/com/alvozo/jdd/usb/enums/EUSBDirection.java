package com.alvozo.jdd.usb.enums;

/**
 * The transfer direction (value of bit 7 in descriptors) is either
 * {@link #DEVICE_TO_HOST} or {@link #HOST_TO_DEVICE}
 */
public enum EUSBDirection
{
    /**
     * Direction is from USB-Device to Host
     */
    DEVICE_TO_HOST,

    /**
     * Direction is from Host to USB-Device
     */
    HOST_TO_DEVICE
}
