package com.alvozo.jdd.usb.enums;

/**
 * The type of a {@link IUSBPipe}
 */
public enum EUSBPipeType 
{
    /**
     * Control transfer type
     */
    CONTROL,

    /**
     * Isochronous transfer type
     */
    ISOCHRONOUS,

    /**
     * Bulk transfer type
     */
    BULK,

    /**
     * Interrupt transfer type
     */
    INTERRUPT;
}
