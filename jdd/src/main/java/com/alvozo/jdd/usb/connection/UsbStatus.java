/*
 * Mutable pair of connection state and requested mode, starting as IDLE and PASSIVE; the mode has
 * no getter and is only seen through equals, hashCode and toString.
 */
package com.alvozo.jdd.usb.connection;

import java.util.Objects;

/**
 * State and mode of a connection. A new status is IDLE; two statuses are equal when both agree.
 */
public class UsbStatus {

    private EUsbConnectionState state = EUsbConnectionState.IDLE;
    private EUsbConnectionMode mode = EUsbConnectionMode.PASSIVE;

    /**
     * Copies both fields into a new object, so a snapshot taken here keeps its values when the
     * original is later changed by setState or setMode.
     */
    public UsbStatus getClone() {
        UsbStatus clone = new UsbStatus();
        clone.state = state;
        clone.mode = mode;
        return clone;
    }

    public EUsbConnectionState getState() {
        return state;
    }

    public void setState(EUsbConnectionState state) {
        this.state = state;
    }

    public void setMode(EUsbConnectionMode mode) {
        this.mode = mode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UsbStatus && ((UsbStatus) o).state == state && ((UsbStatus) o).mode == mode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, mode);
    }

    @Override
    public String toString() {
        return "UsbStatus [state=" + state + ", mode=" + mode + "]";
    }
}
