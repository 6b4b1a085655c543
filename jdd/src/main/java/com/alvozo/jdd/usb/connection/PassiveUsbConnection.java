/*
 * Manages one USB connection between a configured device specification and its in and out pipes,
 * driven by update calls that switch between ACTIVE, PASSIVE and SHUTDOWN. Connecting registers
 * with USBFactory for attach events, looks for a matching device in firmware mode and then in DFUX
 * mode, probes it, opens every pipe and derives a connection state from the results. Attach,
 * detach and pipe error callbacks change the same status under deviceSyncher and notify the
 * connection listener. A flag set by attach events decides whether a later ACTIVE update searches
 * again. Readers use getStatus for a snapshot taken without the lock, and the request methods copy
 * the device reference under the lock and then talk to the device outside it, failing or returning
 * defaults when no device is held.
 */
package com.alvozo.jdd.usb.connection;

import com.alvozo.jdd.dfux.DfuxModStr;
import com.alvozo.jdd.dfux.DfuxUtil;
import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.IUSBDeviceConnectedListener;
import com.alvozo.jdd.usb.IUSBDeviceDisconnectedListener;
import com.alvozo.jdd.usb.USBDeviceIdentificationAttributes;
import com.alvozo.jdd.usb.USBFactory;
import com.alvozo.jdd.usb.enums.EUSBRequestRecipient;
import com.alvozo.jdd.usb.enums.EUSBRequestType;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements interface {@link IPassiveUsbConnection}. <br>
 * This class is to be used as base-class for active USB connections <b>or</b> as standalone class for passive connections.<br>
 */

public class PassiveUsbConnection implements IPassiveUsbConnection, IUSBDeviceConnectedListener, IUSBDeviceDisconnectedListener {
    /**
     * getModSegVersions reads this many bytes first; a header that reports a larger length is read
     * again with a buffer of exactly that size.
     */
    private static final int INITIAL_BUFFER_SIZE_FOR_MOD_HEADER = 100;
    private static final String TEXT_JDD = ".jdd.";
    private static final String TEXT_DEVICE_ALREADY_GONE_IGNORE_PIPE_ERROR = "Device already gone. Ignore pipe error.";
    private static final String TEXT_NOTIFY_USB_STATUS_LISTENER_NEW_USB_STATUS = "Notify USB status listener. New USB status: ";
    private static final String TEXT_NOTIFICATION_DONE = "Notification done.";
    private static final String TEXT_DEVICE_GONE = "Device gone.";
    private static final String TEXT_RETURNS = "returns ";
    private static final String LOGGER_NAME = PassiveUsbConnection.class.getName();

    /**
     * Named per log origin by the constructor, so connections with different origins log to
     * separate subtrees.
     */
    private final Logger logger;
    private final UsbConnectionSpecification specification;
    /**
     * Authoritative state and mode; callers only see clones of it, either through cachedStatus or
     * as return values.
     */
    private final UsbStatus status;
    /**
     * Lock for device, status transitions and opening or closing pipes; the request methods hold
     * it only long enough to copy the device reference.
     */
    private final Object deviceSyncher;
    /**
     * Told about every relevant attach, detach and pipe error; it is called while deviceSyncher is
     * held.
     */
    private final IUsbConnectionListener connectionListener;
    /**
     * Filled once in the constructor from the pipe specifications and never changed afterwards;
     * connect, disconnect and the callbacks iterate these lists.
     */
    private final List<UsbInPipe> inPipes;
    private final List<UsbOutPipe> outPipes;
    /**
     * This is a snapshot read by getStatus without the lock. It is replaced by a clone after each
     * update, disconnectTemporarily, disconnect callback and pipe error.
     */
    private volatile UsbStatus cachedStatus;
    /**
     * Set by deviceAttached for a relevant device and consumed by connect, which clears it
     * whenever it starts from DISCONNECTED, DEVICE_IN_DFUX_MODE or
     * DEVICE_CONFIGURATION_NOT_UNIQUE.
     */
    private volatile boolean deviceAttachedOccured;

    /** active or passive device */
    protected volatile IUSBDevice device;

    /**
     * Held as a plain Object and only reached by reflection, in the constructor and in shutdown;
     * null unless the usbErrorSimulator property enables it and loading succeeds.
     */
    private final Object simulatorGui;

    /**
     * Constructor.<br>
     * 
     * @param connectionListener to be informed by status changes of this connection.
     * @param specification the specification of this UsbConnection.
     */
    PassiveUsbConnection(IUsbConnectionListener connectionListener, UsbConnectionSpecification specification) {
        // The listener and the specification are stored before the logger because the logger name
        // uses the specification's log origin.
        this.connectionListener = connectionListener;
        this.specification = specification;

        // The log origin is inserted after ".jdd." in the class name, so with origin "X" the
        // logger becomes "com.alvozo.jdd.X.usb.connection.PassiveUsbConnection". Each
        // origin therefore gets its own logger subtree.
        this.logger = Logger.getLogger(LOGGER_NAME.replaceAll(TEXT_JDD, TEXT_JDD + specification.getLogOrigin() + "."));

        // The first snapshot is taken right away so getStatus has a value before the first update.
        this.status = new UsbStatus();
        this.cachedStatus = status.getClone();
        this.inPipes = new ArrayList<>();
        this.outPipes = new ArrayList<>();
        // Each specification yields exactly one pipe, sorted by direction; a specification with
        // any other direction is logged and leaves no pipe.
        for (UsbPipeSpecification spec : specification.getPipeSpecifications()) {
            switch (spec.getDirection()) {
                case IN:
                    inPipes.add(new UsbInPipe(specification.getLogOrigin(), this, spec));
                    break;
                case OUT:
                    outPipes.add(new UsbOutPipe(specification.getLogOrigin(), this, spec));
                    break;
                default:
                    logger.log(Level.SEVERE, "Ignoring specification of USB pipe " + spec);
                    break;
            }
        }

        // The property defaults to "false" and is compared ignoring case, so "TRUE" also enables
        // the simulator.
        if (System.getProperty("usbErrorSimulator", "false").equalsIgnoreCase("true")) {
            Object sim;
            try {
                // The simulator class is loaded by name and given both pipe lists; any Throwable
                // during loading or construction leaves simulatorGui null and the connection works
                // without it.
                Class<?> clazz = Class.forName("com.alvozo.jdd.usb.connection.UsbErrorSimulatorGUI");
                Constructor<?> constructor = clazz.getDeclaredConstructor(List.class, List.class);
                sim = constructor.newInstance(inPipes, outPipes);
            } catch (Throwable e) {
                sim = null;
            }
            simulatorGui = sim;
        } else {
            simulatorGui = null;
        }

        // The device starts absent and no attach event is pending, so the first ACTIVE update must
        // start from IDLE and search.
        this.deviceSyncher = new Object();
        this.device = null;
        this.deviceAttachedOccured = false;

        logger.fine("Passive USB connection created.");
    }

    /**
     * Reads the volatile snapshot without deviceSyncher, so during an update on another thread it
     * still shows the state from before that update.
     */
    @Override
    public UsbStatus getStatus() {
        return cachedStatus.getClone();
    }

    /**
     * Rejects any call after SHUTDOWN, records the mode, runs the matching transition under
     * deviceSyncher and refreshes the snapshot.
     */
    @Override
    public UsbStatus update(EUsbConnectionMode mode) {
        logger.fine("update(" + mode + ")");

        // Once SHUTDOWN is reached every further update throws, including another SHUTDOWN.
        if (status.getState() == EUsbConnectionState.SHUTDOWN) {
            String msg = "Update called with mode " + mode + " while connetion has state SHUTDOWN.";
            logger.severe(msg);
            throw new IllegalStateException(msg);
        }

        // The mode is stored before the transition runs and outside deviceSyncher, so it changes
        // even when the transition leaves the state as it was.
        status.setMode(mode);

        synchronized (deviceSyncher) {
            switch (mode) {
                case ACTIVE:
                    connect();
                    break;
                case PASSIVE:
                    disconnect();
                    break;
                // disconnect runs first so pipes and device are closed and the factory listener
                // removed before the state becomes SHUTDOWN.
                case SHUTDOWN:
                    disconnect();
                    shutdown();
                    break;
                default:
                    logger.warning("Unknown modus " + mode);
                    break;
            }
        }

        // The cache is refreshed after the lock is released; getClone is called separately for the
        // cache and for the returned value.
        cachedStatus = status.getClone();
        UsbStatus result = status.getClone();
        logger.fine(TEXT_RETURNS + result);
        return result;
    }

    /**
     * Called only from update while deviceSyncher is held; chooses whether to search for a device,
     * then either marks the connection disconnected or opens all pipes on the device.
     */
    private void connect() {
        logger.log(Level.FINEST, "connect");

        final boolean lookForDevice;

        // Kept to tell the pipes whether they are being opened on a different device object than
        // last time.
        final IUSBDevice oldReferenceToDevice = device;
        // From IDLE the connection first registers for attach events and always searches; from
        // WORKING, BUSY or an erroneous state it keeps the current device and only reopens the
        // pipes.
        if (status.getState() == EUsbConnectionState.IDLE) {
            logger.log(Level.FINE, "Connect from IDLE.");
            USBFactory.addUSBDeviceListener(this);
            lookForDevice = true;
        } else if ((status.getState() == EUsbConnectionState.DISCONNECTED) || (status.getState() == EUsbConnectionState.DEVICE_IN_DFUX_MODE)
                || (status.getState() == EUsbConnectionState.DEVICE_CONFIGURATION_NOT_UNIQUE)) {
            // From DISCONNECTED, DEVICE_IN_DFUX_MODE or DEVICE_CONFIGURATION_NOT_UNIQUE, a new
            // lookup runs only if a relevant attach event arrived since the last connect. The flag
            // is cleared either way, so each attach event triggers at most one lookup.
            if (deviceAttachedOccured) {
                lookForDevice = true;
            } else {
                lookForDevice = false;
            }
            deviceAttachedOccured = false;
        } else {
            lookForDevice = false;
        }

        // The firmware product id with the firmware interface number is tried first; the DFUX
        // product id is tried only if that left device null.
        if (lookForDevice) {
            List<IUSBDevice> devices = USBFactory.getUSBDevices(specification.getUsbVendorId(),
                specification.getUsbProductId(),
                new USBDeviceIdentificationAttributes(specification.getInterfaceNumberFirmware()));
            // The chooser narrows the raw matches; exactly one candidate is taken, several set
            // DEVICE_CONFIGURATION_NOT_UNIQUE, and none leaves device unchanged.
            if (!devices.isEmpty()) {
                List<IUSBDevice> candidates = specification.getUsbDeviceChooser().chooseDevices(devices);
                if (candidates.size() == 1) {
                    device = candidates.get(0);
                    device.setLoggingParameter(specification.getLogOrigin(), specification.getLogicalName());
                    device.addUSBDeviceDisconnectedListener(this);
                } else if (candidates.size() > 1) {
                    // Several candidates leave device as it was, so when device is null the DFUX
                    // search below still runs and may set its own state.
                    logger.severe("More than one USB device found matching device specification; more details have to be configured for device identification.");
                    status.setState(EUsbConnectionState.DEVICE_CONFIGURATION_NOT_UNIQUE);
                }
            }

            // Reached also when the firmware search found nothing or found several devices.
            if (device == null) {
                // A single DFUX match is held as the device, but its pipes are not opened, because
                // the state DEVICE_IN_DFUX_MODE sends the code below into the first branch.
                devices = USBFactory.getUSBDevices(specification.getUsbVendorId(), specification.getUsbProductIdDfux(), USBDeviceIdentificationAttributes.DFUX);
                if (!devices.isEmpty()) {
                    List<IUSBDevice> candidates = specification.getUsbDeviceChooser().chooseDevices(devices);
                    if (candidates.size() == 1) {
                        device = candidates.get(0);
                        device.setLoggingParameter(specification.getLogOrigin(), specification.getLogicalName());
                        device.addUSBDeviceDisconnectedListener(this);
                        status.setState(EUsbConnectionState.DEVICE_IN_DFUX_MODE);
                    } else if (candidates.size() > 1) {
                        logger.severe("More than one USB device found matching device specification; more details have to be configured for device identification.");
                        status.setState(EUsbConnectionState.DEVICE_CONFIGURATION_NOT_UNIQUE);
                    }
                }
            }

        }

        // No device, or a device in DFUX mode, means no pipes are opened; DFUX and not-unique
        // states are kept so the caller can tell them apart from DISCONNECTED.
        if ((device == null) || (status.getState() == EUsbConnectionState.DEVICE_IN_DFUX_MODE)) {
            // a device in DFUX mode and a lookup that matched several devices keep their state
            if ((status.getState() != EUsbConnectionState.DEVICE_IN_DFUX_MODE)
                    && (status.getState() != EUsbConnectionState.DEVICE_CONFIGURATION_NOT_UNIQUE)) {
                status.setState(EUsbConnectionState.DISCONNECTED);
            }
        } else {
            // Compares references only: the same object from an earlier connect counts as
            // unchanged.
            final boolean deviceChanged = (oldReferenceToDevice != device);
            boolean erroneousUsbDevice;
            // Tries string descriptor indexes 0 to 3 in turn; the first one that answers clears
            // the error, and only if all four fail is the device marked erroneous. In USB, index 0
            // holds the table of supported language IDs.
            try {
                device.getStringDescriptor((byte) 0);
                erroneousUsbDevice = false;
            } catch (UsbException indexZeroError) {
                logger.log(Level.WARNING, "Cannot get string descriptor 0x00 from device. Trying 0x01....");
                try {
                    device.getStringDescriptor((byte) 1);
                    erroneousUsbDevice = false;
                } catch (UsbException indexOneError) {
                    logger.log(Level.WARNING, "Cannot get string descriptor 0x01 from device. Trying 0x02....");
                    try {
                        device.getStringDescriptor((byte) 2);
                        erroneousUsbDevice = false;
                    } catch (UsbException indexTwoError) {
                        logger.log(Level.WARNING, "Cannot get string descriptor 0x02 from device. Trying 0x03....");
                        try {
                            device.getStringDescriptor((byte) 3);
                            erroneousUsbDevice = false;
                        } catch (UsbException indexThreeError) {
                            logger.log(Level.WARNING, "Cannot get string descriptor 0x03 from device.");
                            erroneousUsbDevice = true;
                        }
                    }
                }
            }
            // Every pipe is opened even after one fails, and the results are gathered as flags.
            boolean busyPipeFound = false;
            boolean erroneousPipeFound = false;
            for (UsbInPipe pipe : inPipes) {
                pipe.open(device, deviceChanged);
                if (pipe.getState() == EUsbPipeState.BUSY) {
                    busyPipeFound = true;
                }
                if (pipe.getState() ==  EUsbPipeState.ERROR) {
                    erroneousPipeFound = true;
                }
            }
            for (UsbOutPipe pipe : outPipes) {
                pipe.open(device, deviceChanged);
                if (pipe.getState() == EUsbPipeState.BUSY) {
                    busyPipeFound = true;
                }
                if (pipe.getState() ==  EUsbPipeState.ERROR) {
                    erroneousPipeFound = true;
                }
            }

            // The precedence is erroneous device, then busy, then erroneous pipe; for example one
            // pipe BUSY and another in ERROR gives BUSY, and WORKING needs neither flag.
            if (erroneousUsbDevice) {
                status.setState(EUsbConnectionState.ERRONEOUS_DEVICE);
            } else if (busyPipeFound) {
                status.setState(EUsbConnectionState.BUSY);
            } else if (erroneousPipeFound) {
                status.setState(EUsbConnectionState.ERRONEOUS_PIPE);
            } else {
                status.setState(EUsbConnectionState.WORKING);
            }
        }
        logger.log(Level.FINEST, TEXT_RETURNS);
    }

    /**
     * Unlike disconnect, this keeps the USBFactory listener registered, so attach events still set
     * deviceAttachedOccured and a later ACTIVE update can search again from DISCONNECTED.
     */
    @Override
    public UsbStatus disconnectTemporarily() {
        logger.log(Level.FINEST, "disconnectTemporarily");

        // Pipes are closed before the device so no pipe is left open on a closed device.
        synchronized (deviceSyncher) {
            for (UsbInPipe pipe : inPipes) {
                pipe.closePipe();
            }
            for (UsbOutPipe pipe : outPipes) {
                pipe.closePipe();
            }
            // The disconnect listener is removed so closing the device does not also trigger the
            // disconnected callback on this connection.
            if (device != null) {
                device.close();
                device.removeUSBDeviceDisconnectedListener(this);
                device = null;
            }

            // DISCONNECTED is set even when no device was held.
            status.setState(EUsbConnectionState.DISCONNECTED);
        }
        cachedStatus = status.getClone();
        UsbStatus result = status.getClone();
        logger.fine(TEXT_RETURNS + result);
        return result;
    }

    /**
     * Called only from update while deviceSyncher is held; undoes what connect set up and returns
     * the state to IDLE.
     */
    private void disconnect() {
        logger.log(Level.FINEST, "disconnect");

        // From IDLE there is nothing to undo, so only a warning is logged; a SHUTDOWN update still
        // continues with shutdown afterwards.
        if (status.getState() == EUsbConnectionState.IDLE) {
            logger.warning("Update called with modus PASSIVE while UsbConnection has status IDLE.");
        } else {

            // Without this registration deviceAttached is no longer called, so a later connect
            // must start again from IDLE.
            USBFactory.removeUSBDeviceListener(this);

            for (UsbInPipe pipe : inPipes) {
                pipe.closePipe();
            }
            for (UsbOutPipe pipe : outPipes) {
                pipe.closePipe();
            }
            if (device != null) {
                device.close();
                device.removeUSBDeviceDisconnectedListener(this);
                device = null;
            }

            // IDLE makes the next ACTIVE update register for attach events and search without
            // waiting for one.
            status.setState(EUsbConnectionState.IDLE);
        }
        logger.log(Level.FINEST, TEXT_RETURNS);
    }

    /**
     * Shuts down this UsbConnection.
     */

    private void shutdown() {
        // Sets the final SHUTDOWN state, after which update always throws; also hides and disposes
        // the simulator window when one exists.
        logger.log(Level.FINEST, "shutdown");

        logger.log(Level.FINE, "UsbConnection changed to sthutdown state.");
        status.setState(EUsbConnectionState.SHUTDOWN);

        // setVisible(false) and dispose are called by reflection on the loaded class; any
        // Throwable from them is caught and not rethrown.
        if (simulatorGui != null) {
            try {
                Class<?> clazz = Class.forName("com.alvozo.jdd.usb.connection.UsbErrorSimulatorGUI");
                Method setVisible = clazz.getMethod("setVisible", boolean.class);
                setVisible.invoke(simulatorGui, false);
                Method dispose = clazz.getMethod("dispose");
                dispose.invoke(simulatorGui);
            } catch (Throwable e) {
            }
        }

        logger.log(Level.FINEST, TEXT_RETURNS);
    }

    /**
     * Marks an attach event as relevant for this connection and notifies the listener; the device
     * itself is opened only by a later ACTIVE update.
     */
    @Override
    public void deviceAttached(final IUSBDevice attachedDevice) {
        logger.finest("deviceAttached(" + attachedDevice + ")");

        synchronized (deviceSyncher) {
            // True only when the vendor or product id already proves the device unrelated; it
            // decides whether an IOException still counts as a relevant event.
            boolean ignoreErroneousDevice = false;
            try {
                int vid = attachedDevice.getVendorId();
                int pid = attachedDevice.getProductId();

                // For example a matching vendor id with a product id equal to neither the firmware
                // nor the DFUX id sets the flag.
                if ((vid != specification.getUsbVendorId())
                        || ((pid != specification.getUsbProductId()) && (pid != specification.getUsbProductIdDfux()))) {
                    ignoreErroneousDevice = true;
                }

                // Reading the interface number may throw; a device whose ids matched but whose
                // attributes cannot be read is then still treated as relevant.
                byte itf = attachedDevice.getUSBDeviceIdentificationAttributes().getInterfaceNumber();

                // Relevant means the right vendor and either the firmware product id with the
                // firmware interface, or the DFUX product id with the DFUX runtime interface.
                if ((vid == specification.getUsbVendorId())
                        && ((pid == specification.getUsbProductId() && itf == specification.getInterfaceNumberFirmware()) || (pid == specification.getUsbProductIdDfux() && itf == specification
                            .getInterfaceNumberDFUXRuntime()))) {
                    logger.finest("Device is relevant for this connection.");
                    deviceAttachedOccured = true;
                    logger.finest("Notify USB status listener. Relevant device-attached event occured!");
                    connectionListener.usbStatusChanged();
                    logger.finest(TEXT_NOTIFICATION_DONE);
                }
            } catch (IOException e) {
                // If the exception came from reading the vendor or product id, the flag is still
                // false and the event counts as relevant.
                logger.log(Level.SEVERE, "Exception occured.", e);
                if (!ignoreErroneousDevice) {
                    deviceAttachedOccured = true;
                    logger.finest("Notify USB status listener. Relevant device-attached event occured!");
                    connectionListener.usbStatusChanged();
                    logger.finest(TEXT_NOTIFICATION_DONE);
                }
            }
        }

        logger.finest(TEXT_RETURNS);
    }

    /**
     * Runs when the held device goes away; clears it, marks the connection DISCONNECTED, closes
     * the pipes and notifies the listener, all under deviceSyncher.
     */
    @Override
    public void disconnected() {
        logger.finest("USB device disconnected...");

        synchronized (deviceSyncher) {
            // This listener is removed because a new device gets its own registration in connect.
            if (this.device != null) {
                this.device.removeUSBDeviceDisconnectedListener(this);
            }
            this.device = null;
            status.setState(EUsbConnectionState.DISCONNECTED);
            // The snapshot is refreshed before the pipes are closed and the listener is called, so
            // a listener reading getStatus sees DISCONNECTED.
            cachedStatus = status.getClone();
            for (UsbInPipe pipe : inPipes) {
                pipe.closePipe();
            }
            for (UsbOutPipe pipe : outPipes) {
                pipe.closePipe();
            }
            logger.finest(TEXT_NOTIFY_USB_STATUS_LISTENER_NEW_USB_STATUS + status.getState());
            connectionListener.usbStatusChanged();
            logger.finest(TEXT_NOTIFICATION_DONE);
        }

        logger.finest(TEXT_RETURNS);
    }

    /**
     * Callback called by an in-pipe, if an error occured during send/receive.<br>
     * <br>
     *
     * @param pipe the erroneous in-pipe.
     */

    void pipeErrorOccured(UsbInPipe pipe) {
        // The failing pipe is closed before deviceSyncher is taken.
        logger.finest("USB pipe error on in-pipe " + pipe);

        pipe.closePipe();

        synchronized (deviceSyncher) {
            // When the device is already gone the connection stays DISCONNECTED, so the listener
            // hears of the device loss only.
            if (status.getState() == EUsbConnectionState.DISCONNECTED) {
                logger.finest(TEXT_DEVICE_ALREADY_GONE_IGNORE_PIPE_ERROR);
            } else {
                status.setState(EUsbConnectionState.ERRONEOUS_PIPE);
                cachedStatus = status.getClone();
                logger.finest(TEXT_NOTIFY_USB_STATUS_LISTENER_NEW_USB_STATUS + status.getState());
                connectionListener.usbStatusChanged();
                logger.finest(TEXT_NOTIFICATION_DONE);
            }
        }

        logger.finest(TEXT_RETURNS);
    }

    /**
     * Callback called by an out-pipe, if an error occured during send/receive.<br>
     * <br>
     *
     * @param pipe the erroneous out-pipe.
     */

    void pipeErrorOccured(UsbOutPipe pipe) {
        // Same rule as for in-pipes: close the pipe, then report ERRONEOUS_PIPE unless the state
        // is already DISCONNECTED.
        logger.finest("USB pipe error on out-pipe " + pipe);

        pipe.closePipe();

        synchronized (deviceSyncher) {
            if (status.getState() == EUsbConnectionState.DISCONNECTED) {
                logger.finest(TEXT_DEVICE_ALREADY_GONE_IGNORE_PIPE_ERROR);
            } else {
                status.setState(EUsbConnectionState.ERRONEOUS_PIPE);
                cachedStatus = status.getClone();
                logger.finest(TEXT_NOTIFY_USB_STATUS_LISTENER_NEW_USB_STATUS + status.getState());
                connectionListener.usbStatusChanged();
                logger.finest(TEXT_NOTIFICATION_DONE);
            }
        }

        logger.finest(TEXT_RETURNS);
    }
    
    /**
     * Finds the in-pipe created for an equal specification; throws IllegalArgumentException if the
     * specification is not IN or no pipe matches.
     */
    @Override
    public UsbInPipe getUsbInPipe(UsbPipeSpecification pipeSpecification) {
        logger.log(Level.FINEST, "getUsbInPipe(" + pipeSpecification + ")");
        // The direction is checked first, so an OUT specification fails here even if it matches
        // nothing.
        if (pipeSpecification.getDirection() !=  EUsbPipeDirection.IN) {
            String message = "Given specification does not define an IN pipe!";
            logger.log(Level.SEVERE, message);
            throw new IllegalArgumentException(message);
        }

        for (UsbInPipe pipe : inPipes) {
            if (pipe.getSpecification().equals(pipeSpecification)) {
                logger.log(Level.FINEST, TEXT_RETURNS + pipe);
                return pipe;
            }
        }

        String message = "Cannot get USB pipe for " + pipeSpecification;
        logger.log(Level.SEVERE, message);
        throw new IllegalArgumentException(message);
    }

    /**
     * Mirrors the IN lookup for out-pipes: direction must be OUT, and the first pipe with an equal
     * specification is returned.
     */
    @Override
    public UsbOutPipe getUsbOutPipe(UsbPipeSpecification pipeSpecification) {
        logger.log(Level.FINEST, "getUsbOutPipe(" + pipeSpecification + ")");
        if (pipeSpecification.getDirection() !=  EUsbPipeDirection.OUT) {
            String message = "Given specification does not define an OUT pipe!";
            logger.log(Level.SEVERE, message);
            throw new IllegalArgumentException(message);
        }

        for (UsbOutPipe pipe : outPipes) {
            if (pipe.getSpecification().equals(pipeSpecification)) {
                logger.log(Level.FINEST, TEXT_RETURNS + pipe);
                return pipe;
            }
        }

        String message = "Cannot get USB pipe for " + pipeSpecification;
        logger.log(Level.SEVERE, message);
        throw new IllegalArgumentException(message);
    }

    /**
     * Scans all in-pipes so a logical name used twice throws instead of returning the first match.
     */
    @Override
    public UsbInPipe getUsbInPipe(String logicalName) {
        logger.log(Level.FINEST, "getUsbInPipe(" + logicalName + ")");

        UsbInPipe result = null;
        for (UsbInPipe pipe : inPipes) {
            if (pipe.getSpecification().getLogicalName().equals(logicalName)) {
                // For example two pipes named "data" make the second match throw.
                if (result != null) {
                    String message = "Given logical name is not unique: " + logicalName;
                    logger.log(Level.SEVERE, message);
                    throw new IllegalArgumentException(message);
                }
                result = pipe;
            }
        }

        // An unknown name also throws, so the method never returns null.
        if (result == null) {
            String message = "Cannot get USB pipe for logical name: " + logicalName;
            logger.log(Level.SEVERE, message);
            throw new IllegalArgumentException(message);
        }
        logger.log(Level.FINEST, TEXT_RETURNS + result);
        return result;
    }

    /**
     * Same rules as the IN variant: exactly one out-pipe must carry the logical name.
     */
    @Override
    public UsbOutPipe getUsbOutPipe(String logicalName) {
        logger.log(Level.FINEST, "getUsbOutPipe(" + logicalName + ")");

        UsbOutPipe result = null;
        for (UsbOutPipe pipe : outPipes) {
            if (pipe.getSpecification().getLogicalName().equals(logicalName)) {
                if (result != null) {
                    String message = "Given logical name is not unique: " + logicalName;
                    logger.log(Level.SEVERE, message);
                    throw new IllegalArgumentException(message);
                }
                result = pipe;
            }
        }

        if (result == null) {
            String message = "Cannot get USB pipe for logical name: " + logicalName;
            logger.log(Level.SEVERE, message);
            throw new IllegalArgumentException(message);
        }
        logger.log(Level.FINEST, TEXT_RETURNS + result);
        return result;
    }

    /**
     * The device reference is copied under the lock and the request runs outside it, so a long
     * transfer does not block callbacks; with no device it throws UsbException with DEVICE_GONE.
     */
    @Override
    public int classOrVendorRequestIn(byte[] dataBuffer, int dataLength, EUSBRequestType requestType, EUSBRequestRecipient requestRecipient, byte bRequest, short wIndex,
            short wValue) throws UsbException {
        final IUSBDevice deviceLocal;
        synchronized (deviceSyncher) {
            deviceLocal = device;
        }
        // A disconnect after the copy does not make deviceLocal null; the request then goes to the
        // device it held.
        if (deviceLocal == null) {
            throw new UsbException(EUsbError.DEVICE_GONE, TEXT_DEVICE_GONE);
        }
        return deviceLocal.classOrVendorRequestIn(dataBuffer, dataLength, requestType, requestRecipient, bRequest, wIndex, wValue);
    }

    @Override
    public int classOrVendorRequestOut(byte[] dataBuffer, int dataLength, EUSBRequestType requestType, EUSBRequestRecipient requestRecipient, byte bRequest, short wIndex,
            short wValue) throws UsbException {
        final IUSBDevice deviceLocal;
        synchronized (deviceSyncher) {
            deviceLocal = device;
        }
        if (deviceLocal == null) {
            throw new UsbException(EUsbError.DEVICE_GONE, TEXT_DEVICE_GONE);
        }
        return deviceLocal.classOrVendorRequestOut(dataBuffer, dataLength, requestType, requestRecipient, bRequest, wIndex, wValue);
    }

    /**
     * Reads the module header with a vendor request to the firmware interface and returns its
     * module segments as strings.
     */
    @Override
    public String[] getModSegVersions() throws UsbException {
        final IUSBDevice deviceLocal;
        synchronized (deviceSyncher) {
            deviceLocal = device;
        }
        if (deviceLocal == null) {
            throw new UsbException(EUsbError.DEVICE_GONE, TEXT_DEVICE_GONE);
        }
        // A device that goes away between the two reads below makes the second request fail on
        // deviceLocal.
        byte[] buffer = new byte[INITIAL_BUFFER_SIZE_FOR_MOD_HEADER];
        byte bInterfaceNumber = specification.getInterfaceNumberFirmware();
        // bRequest 0 with wIndex set to the interface number; the mask keeps it unsigned, for
        // example byte 0x80 gives 128 instead of -128.
        deviceLocal.classOrVendorRequestIn(buffer, buffer.length, EUSBRequestType.REQUESTTYPE_TYPE_VENDOR,
            EUSBRequestRecipient.REQUESTTYPE_RECIPIENT_INTERFACE, (byte) 0x00, (short) (bInterfaceNumber & 0xff), (short) 0x0000);
        // The total header length comes from the first two bytes of the reply.
        int modHdrLength = DfuxUtil.toInt(buffer[1], buffer[0]);
        byte[] modHdr;
        // For example a reported length of 250 exceeds the 100-byte buffer, so the header is
        // requested again with a 250-byte buffer; a length of 40 just copies the first 40 bytes.
        if (modHdrLength > buffer.length) {
            modHdr = new byte[modHdrLength];
            deviceLocal.classOrVendorRequestIn(modHdr, modHdr.length, EUSBRequestType.REQUESTTYPE_TYPE_VENDOR,
                EUSBRequestRecipient.REQUESTTYPE_RECIPIENT_INTERFACE, (byte) 0x00, (short) (bInterfaceNumber & 0xff), (short) 0x0000);
        } else {
            modHdr = new byte[modHdrLength];
            System.arraycopy(buffer, 0, modHdr, 0, modHdrLength);
        }
        DfuxModStr mod = new DfuxModStr(modHdr);
        ArrayList<String> mods = new ArrayList<>();
        // Segments are read by index from 0 until getModSeg returns null, so a header with no
        // segments yields an empty array.
        int i = 0;
        String fwVersion = mod.getModSeg(i);
        while (fwVersion != null) {
            mods.add(fwVersion);
            i++;
            fwVersion = mod.getModSeg(i);
        }
        return mods.toArray(new String[mods.size()]);
    }

    /**
     * Returns an empty string instead of throwing when no device is held.
     */
    @Override
    public String getSerialNumber() {
        final IUSBDevice deviceLocal;
        synchronized (deviceSyncher) {
            deviceLocal = device;
        }
        if (deviceLocal == null) {
            logger.severe("Device already gone: getSerialNumber() returns empty string");
            return "";
        }
        return deviceLocal.getSerialNumber();
    }

    /**
     * Cycles the port of the held device; with no device it logs and returns without any USB
     * operation.
     */
    @Override
    public void cyclePort() throws UsbException {
        final IUSBDevice deviceLocal;
        synchronized (deviceSyncher) {
            deviceLocal = device;
        }
        if (deviceLocal == null) {
            logger.severe("Device already gone: cyclePort() returns without physical operation.");
            return;
        }
        deviceLocal.cyclePort();
    }

    /**
     * Returns the descriptor string for the index, or an empty string with a log entry when no
     * device is held; a device error still throws UsbException.
     */
    @Override
    public String getStringDescriptor(byte index) throws UsbException {
        final IUSBDevice deviceLocal;
        synchronized (deviceSyncher) {
            deviceLocal = device;
        }
        if (deviceLocal == null) {
            logger.severe("Device already gone: getStringDescriptor() returns empty string");
            return "";
        }
        return deviceLocal.getStringDescriptor(index);
    }
}
