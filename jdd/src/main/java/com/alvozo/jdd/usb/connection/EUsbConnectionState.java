package com.alvozo.jdd.usb.connection;

/**
 * State of a USB connection.
 */
public enum EUsbConnectionState {
    IDLE, DISCONNECTED, DEVICE_IN_DFUX_MODE, DEVICE_CONFIGURATION_NOT_UNIQUE, ERRONEOUS_DEVICE, BUSY, ERRONEOUS_PIPE,
    WORKING, SHUTDOWN;

    /**
     * @return whether the connection's worker updates again at once instead of waiting: every
     *         state but the settled IDLE and WORKING
     */
    public boolean isUpdateRequired() {
        return this != IDLE && this != WORKING;
    }
}
