package com.alvozo.jdd.usb.implementations.test.simulation;

import com.alvozo.jdd.usb.connection.EUsbError;

/**
 * The device side of a simulated OUT endpoint: receivers see what the host writes.
 */
public interface ISimulatedOutEndpoint {

    void registerDataReceiver(IDataReceiver receiver);

    /** Makes every transfer fail until resetError. */
    void setError(EUsbError error, String text);

    void resetError();
}
