package com.alvozo.jdd.usb.connection;

/**
 * A USB connection kept up by a worker thread.
 */
public interface IActiveUsbConnection extends IUsbConnection {

    void addConnectionListener(IUsbConnectionListener connectionListener);

    void removeConnectionListener(IUsbConnectionListener connectionListener);

    void setActive();

    void setPassive();

    void shutdown();
}
