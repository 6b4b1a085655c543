package com.alvozo.jdd.usb.connection;

/**
 * State of a pipe.
 */
public enum EUsbPipeState {
    CLOSED, WORKING, BUSY, ERROR
}
