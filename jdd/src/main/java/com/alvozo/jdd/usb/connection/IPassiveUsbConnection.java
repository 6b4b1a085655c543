package com.alvozo.jdd.usb.connection;

/**
 * This interface is less but similar to the {@link IActiveUsbConnection} interface.
 */
public interface IPassiveUsbConnection extends IUsbConnection {
    /**
     * Updates the connection status.
     * @param usbMode Desired connection mode (active, passive or shutdown).
     * @return Updated status.
     */
    UsbStatus update(EUsbConnectionMode usbMode);

    /**
     * Doing all the things in update() but trying to ignore the self questioning stuff.<br>
     * Other words:<br>
     * In case that the state is connected or busy, it'll tries to disconnect and set the new state
     * to unplugged and afterwards tries to connect. In any other case it just plugs to set the
     * state.
     *
     * @return Updated status.
     */
    UsbStatus disconnectTemporarily();
}
