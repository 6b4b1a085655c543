package com.alvozo.jdd.usb.implementations.test.simulation;

/**
 * Sees every write to a simulated OUT endpoint.
 */
public interface IDataReceiver {
    void handleOutgoingData(byte endpointAddress, byte[] data, int offset, int length);
}
