package com.alvozo.jdd.usb.connection;

/**
 * The mode a caller asks a connection for.
 */
public enum EUsbConnectionMode {
    ACTIVE, PASSIVE, SHUTDOWN
}
