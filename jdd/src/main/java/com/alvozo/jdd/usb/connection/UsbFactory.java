package com.alvozo.jdd.usb.connection;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class UsbFactory {

    private static final String LOGGER_NAME = UsbFactory.class.getName();

    /**
     * replaceAll takes a regular expression, so each '.' in ".jdd." matches any character.
     * Example: "com.alvozo.jdd.usb.connection.UsbFactory" becomes
     * "com.alvozo.jdd.static.usb.connection.UsbFactory".
     */
    private static final Logger LOGGER      = Logger.getLogger(LOGGER_NAME.replaceAll(".jdd.", ".jdd.static."));

    private UsbFactory() {
        // Helper class. no constructor needed.
    }

    /**
     * Creates a new instance of class {@link IPassiveUsbConnection}.
     *
     * @param connectionListener
     *            The listener to be registered.
     * @param specification
     *            The <code>UsbConnectionSpecification</code> to be used for the connections operation.
     * @return PassiveUsbConnection The new connection-object.
     */
    public static IPassiveUsbConnection createPassiveConnection(IUsbConnectionListener connectionListener,
            UsbConnectionSpecification specification) {
        // The parameter text is built before the check so the FINER log, the SEVERE log and the
        // exception all show the same values.
        String parameters = "connectionListener=" + connectionListener + ", specification=" + specification;
        LOGGER.log(Level.FINER, "Create passive USB connection with parameters: " + parameters);
        // A null argument fails here with IllegalArgumentException, before any connection object
        // exists.
        if (connectionListener != null && specification != null) {
            return new PassiveUsbConnection(connectionListener, specification);
        } else {
            LOGGER.log(Level.SEVERE, "Illegal parameters: " + parameters);
            throw new IllegalArgumentException("Given parameter is null: " + parameters);
        }
    }

    /**
     * Creates a new instance of class {@link IActiveUsbConnection}.
     *
     * @param connectionListener
     *            The listener to be registered.
     * @param specification
     *            The <code>UsbConnectionSpecification</code> to be used for the connections operation.
     * @param pollingInterval
     *            The polling-interval, must be greater than zero.
     * @return ActiveUsbConnection The new connection-object.
     */
    public static IActiveUsbConnection createActiveConnection(IUsbConnectionListener connectionListener,
            UsbConnectionSpecification specification, int pollingInterval) {
        String parameters = "connectionListener=" + connectionListener + ", specification=" + specification
                + ", pollingInterval=" + pollingInterval;
        LOGGER.log(Level.FINER, "Create USB connection with parameters: " + parameters);
        // A polling interval of zero or below is rejected in the same way as a null argument.
        if (connectionListener != null && specification != null && pollingInterval > 0) {
            return new ActiveUsbConnection(connectionListener, specification, pollingInterval);
        } else {
            LOGGER.log(Level.SEVERE, "Illegal parameters: " + parameters);
            throw new IllegalArgumentException("Given parameter is null orr too small: " + parameters);
        }
    }

}
