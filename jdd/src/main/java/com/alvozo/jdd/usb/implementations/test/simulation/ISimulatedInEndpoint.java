package com.alvozo.jdd.usb.implementations.test.simulation;

import com.alvozo.jdd.usb.connection.EUsbError;

/**
 * The device side of a simulated IN endpoint: data put here is read by the host.
 */
public interface ISimulatedInEndpoint {

    void put(byte[] data);

    /** Makes every transfer fail until resetError. */
    void setError(EUsbError error, String text);

    void resetError();
}
