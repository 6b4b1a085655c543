/*
 * Wraps a passive USB connection with a daemon worker thread that calls its update method in
 * rounds and publishes the result. Callers pick the mode through setActive, setPassive and
 * shutdown, which change the shared mode under modeSyncher and wake the worker. The passive
 * connection is created with this object as its listener, so it wakes the worker too, through
 * usbStatusChanged. Each round hands the current mode to update and stores the returned status;
 * when that status differs from the previous one, registered listeners are notified on the worker
 * thread. Pipe and request calls go straight to the passive connection on the caller's thread.
 */
package com.alvozo.jdd.usb.connection;

import com.alvozo.jdd.usb.enums.EUSBRequestRecipient;
import com.alvozo.jdd.usb.enums.EUSBRequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ActiveUsbConnection implements IActiveUsbConnection, IUsbConnectionListener, Runnable {
    private static final String TEXT_RETURNS = "returns";

    private static final String LOGGER_NAME = ActiveUsbConnection.class.getName();
    private final Logger logger;

    /**
     * Guarded by its own monitor. The constructor's listener is the first entry, and duplicates
     * are never added.
     */
    private final List<IUsbConnectionListener> usbConnectionListeners;
    /**
     * Milliseconds the worker sleeps after each round, unless the status is WORKING.
     */
    private final int pollingInterval;

    /**
     * statusSyncher guards publishing the status. modeSyncher guards mode and eventOccured and is
     * the monitor the worker waits on.
     */
    private final Object statusSyncher;
    private final Object modeSyncher;

    private final IPassiveUsbConnection passiveUsbConnection;

    private volatile UsbStatus status;
    private volatile EUsbConnectionMode mode;
    /**
     * Set by usbStatusChanged and cleared by the worker as it starts a round, so an event arriving
     * during update triggers one more round.
     */
    private volatile boolean eventOccured;

    ActiveUsbConnection(final IUsbConnectionListener usbConnectionListener, final UsbConnectionSpecification usbConnectionSpecification, final int pollingIntervalToBeUsed) {

        // Inserts the log origin after ".jdd." in the class name. With origin "x", the name
        // becomes com.alvozo.jdd.x.usb.connection.ActiveUsbConnection.
        this.logger = Logger.getLogger(LOGGER_NAME.replaceAll(".jdd.", ".jdd." + usbConnectionSpecification.getLogOrigin() + "."));

        // Connection
        this.usbConnectionListeners = new ArrayList<>();
        this.usbConnectionListeners.add(usbConnectionListener);
        // Passing this registers the object as the passive connection's listener, so the
        // connection's events reach usbStatusChanged.
        this.passiveUsbConnection = UsbFactory.createPassiveConnection(this, usbConnectionSpecification);

        this.pollingInterval = pollingIntervalToBeUsed;
        this.eventOccured = false;

        // Over all status
        this.status = new UsbStatus();
        this.statusSyncher = new Object();

        // passive <-> idle active worker
        this.mode = EUsbConnectionMode.PASSIVE;
        this.modeSyncher = new Object();

        this.logger.finer("Create connection worker.");
        // The thread starts last because run reads the fields set above. As a daemon it does not
        // keep the JVM alive.
        final Thread worker = new Thread(this, "ActiveUsbConnection.worker: " + usbConnectionSpecification.getLogicalName());
        worker.setDaemon(true);
        worker.start();
        this.logger.fine("Active USB connection created.");
    }

    @Override
    public void addConnectionListener(final IUsbConnectionListener connectionListener) {
        synchronized (this.usbConnectionListeners) {
            if (!this.usbConnectionListeners.contains(connectionListener)) {
                this.usbConnectionListeners.add(connectionListener);
            }
        }
    }

    @Override
    public void removeConnectionListener(final IUsbConnectionListener connectionListener) {
        synchronized (this.usbConnectionListeners) {
            if (this.usbConnectionListeners.contains(connectionListener)) {
                this.usbConnectionListeners.remove(connectionListener);
            }
        }
    }

    @Override
    public void run() {
        this.logger.fine("ActiveUsbConnection.worker started.");
        boolean idle = true;
        boolean working = false;
        EUsbConnectionMode modusOfThisRound = EUsbConnectionMode.PASSIVE;
        UsbStatus lastStatus;
        long round;
        boolean needsUpdateAgain;
        synchronized (this.statusSyncher) {
            lastStatus = this.status;
            round = 0;
            needsUpdateAgain = false;
        }

        try {
            while (modusOfThisRound != EUsbConnectionMode.SHUTDOWN) {
                // wait for any event occurrence
                round++;
                this.logger.log(Level.FINE, "ActiveUsbConnection.worker starts new round " + round);
                synchronized (this.modeSyncher) {
                    // Sleeps only while the status already fits the mode (IDLE with PASSIVE, or
                    // WORKING with ACTIVE), no re-update was asked for and no event is pending;
                    // any other combination runs a round at once. SHUTDOWN fits neither, so once
                    // read it gets one final round, update(SHUTDOWN), before the outer loop ends.
                    // The check sits in a loop, so a wakeup or a caught interrupt that leaves it
                    // true just sleeps again.
                    while (((idle && this.mode == EUsbConnectionMode.PASSIVE) || (working && this.mode == EUsbConnectionMode.ACTIVE)) && !needsUpdateAgain && !this.eventOccured) {
                        this.logger.log(Level.FINE, "ActiveUsbConnection.worker goes to sleep (modus=" + this.mode + ", round= " + round + ").");
                        try {
                            this.modeSyncher.wait();
                        } catch (final InterruptedException e) {
                            this.logger.log(Level.SEVERE, "Interrupted exception during wait on modus changes.", e);
                        } // try - catch
                        this.logger.log(Level.FINE, "ActiveUsbConnection.worker awaken (modus=" + this.mode + ", round= " + round + ").");
                    } // while
                    // Cleared while the lock is still held and before update runs, so an event
                    // raised during the round is not lost.
                    this.eventOccured = false;
                    modusOfThisRound = this.mode;
                } // sync

                // trigger update
                lastStatus = this.passiveUsbConnection.update(modusOfThisRound);
                // If the new state asks for another update, the next round skips the wait.
                needsUpdateAgain = lastStatus.getState().isUpdateRequired();

                // update modus and notify status changes
                synchronized (this.statusSyncher) {
                    // notify if the status has changed
                    final boolean changed = !this.status.equals(lastStatus);

                    this.status = lastStatus;
                    if (changed) {
                        this.logger.fine("Notify all listeners about status changes. New status: " + this.status);
                        synchronized (this.usbConnectionListeners) {
                            for (final IUsbConnectionListener listener : this.usbConnectionListeners) {
                                this.logger.fine("Notify " + listener);
                                listener.usbStatusChanged();
                                this.logger.fine("Notification done.");
                            } // for
                        } // end sync
                        this.logger.fine("Notifications done.");
                    }

                    // These two flags feed the wait condition of the next round.
                    idle = this.status.getState() == EUsbConnectionState.IDLE;
                    working = this.status.getState() == EUsbConnectionState.WORKING;
                } // end sync

                // Any state but WORKING delays the next round by pollingInterval. In WORKING the
                // next round only waits on the condition above.
                if (!working) {
                    final int period = this.pollingInterval;
                    try {
                        Thread.sleep(period);
                    } catch (final InterruptedException e) {
                        this.logger.log(Level.SEVERE, "Interrupted exception during sleep(" + period + ").", e);
                    }
                }
            } // end while
            this.logger.fine("ActiveUsbConnection.worker finished.");
        } catch (final Throwable t) {
            this.logger.log(Level.SEVERE, "ActiveUsbConnection.worker crashed.", t);
        }
    }

    @Override
    public void setActive() {
        this.logger.fine("setActive()");
        synchronized (this.modeSyncher) {
            // Shutdown is final: after it, both setActive and setPassive throw.
            if (this.mode == EUsbConnectionMode.SHUTDOWN) {
                final String message = "Connection worker is in shutdown state!";
                this.logger.severe(message);
                throw new IllegalStateException(message);
            }
            // A repeated call only logs a warning; the mode is still set and the worker still
            // woken.
            if (this.mode == EUsbConnectionMode.ACTIVE) {
                this.logger.warning("Connection worker modus is already active.");
            }
            this.mode = EUsbConnectionMode.ACTIVE;
            this.modeSyncher.notifyAll();
        }
        this.logger.fine(TEXT_RETURNS);
    }

    @Override
    public void setPassive() {
        this.logger.fine("setPassive()");
        synchronized (this.modeSyncher) {
            if (this.mode == EUsbConnectionMode.SHUTDOWN) {
                final String message = "Connection worker is in shutdown state!";
                this.logger.severe(message);
                throw new IllegalStateException(message);
            }
            if (this.mode == EUsbConnectionMode.PASSIVE) {
                this.logger.warning("Connection worker modus is already passive.");
            }
            this.mode = EUsbConnectionMode.PASSIVE;
            this.modeSyncher.notifyAll();
        } // end sync
        this.logger.fine(TEXT_RETURNS);
    }

    @Override
    public void shutdown() {
        this.logger.fine("shutdown()");
        synchronized (this.modeSyncher) {
            if (this.mode == EUsbConnectionMode.SHUTDOWN) {
                this.logger.warning("Connection worker modus is already shutdown.");
            }
            // On waking, the worker sees SHUTDOWN, runs one last update with it and then exits.
            this.mode = EUsbConnectionMode.SHUTDOWN;
            this.modeSyncher.notifyAll();
        } // end sync
        this.logger.fine(TEXT_RETURNS);
    }

    @Override
    public UsbStatus getStatus() {
        // Locks the status object currently published, not statusSyncher, and returns the result
        // of its getClone.
        synchronized (this.status) {
            return this.status.getClone();
        }
    }

    @Override
    public void usbStatusChanged() {
        this.logger.fine("usbStatusChanged -> eventOccured=true");
        synchronized (this.modeSyncher) {
            // Raising the flag wakes the worker even when status and mode already fit, which
            // forces a new round.
            this.eventOccured = true;
            this.modeSyncher.notifyAll();
        }
        this.logger.fine(TEXT_RETURNS);
    }

    @Override
    public UsbInPipe getUsbInPipe(final UsbPipeSpecification usbPipeSpecification) {
        return this.passiveUsbConnection.getUsbInPipe(usbPipeSpecification);
    }

    @Override
    public UsbOutPipe getUsbOutPipe(final UsbPipeSpecification usbPipeSpecification) {
        return this.passiveUsbConnection.getUsbOutPipe(usbPipeSpecification);
    }

    @Override
    public UsbInPipe getUsbInPipe(final String pipeName) {
        return this.passiveUsbConnection.getUsbInPipe(pipeName);
    }

    @Override
    public UsbOutPipe getUsbOutPipe(final String pipeName) {
        return this.passiveUsbConnection.getUsbOutPipe(pipeName);
    }

    @Override
    public int classOrVendorRequestIn(final byte[] secureDataBuffer, final int requestedLength, final EUSBRequestType requestType, final EUSBRequestRecipient recipient, final byte requestCode,
            final short index, final short value) throws UsbException {
        return this.passiveUsbConnection.classOrVendorRequestIn(secureDataBuffer, requestedLength, requestType, recipient, requestCode, index, value);
    }

    @Override
    public int classOrVendorRequestOut(final byte[] secureDataBuffer, final int requestedLength, final EUSBRequestType requestType, final EUSBRequestRecipient recipient, final byte requestCode,
            final short index, final short value) throws UsbException {
        return this.passiveUsbConnection.classOrVendorRequestOut(secureDataBuffer, requestedLength, requestType, recipient, requestCode, index, value);
    }

    @Override
    public String[] getModSegVersions() throws UsbException {
        return this.passiveUsbConnection.getModSegVersions();
    }

    @Override
    public String getSerialNumber() {
        return this.passiveUsbConnection.getSerialNumber();
    }

    @Override
    public void cyclePort() throws UsbException {
        this.passiveUsbConnection.cyclePort();
    }

    @Override
    public String getStringDescriptor(final byte index) throws UsbException {
        return this.passiveUsbConnection.getStringDescriptor(index);
    }
}
