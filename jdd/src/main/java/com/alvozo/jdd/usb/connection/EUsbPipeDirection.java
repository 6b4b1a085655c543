package com.alvozo.jdd.usb.connection;

/**
 * Direction of a pipe, seen from the host.
 */
public enum EUsbPipeDirection {
    IN, OUT
}
