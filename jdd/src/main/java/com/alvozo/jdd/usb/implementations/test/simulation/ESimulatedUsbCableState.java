package com.alvozo.jdd.usb.implementations.test.simulation;

/**
 * Whether the simulated USB cable is plugged in.
 */
public enum ESimulatedUsbCableState {
    ATTACHED, DETACHED
}
