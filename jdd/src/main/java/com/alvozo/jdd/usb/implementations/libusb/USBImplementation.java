/*
 * Single libusb implementation created on first use by getInstance(). Each USBDevice from a JNI
 * listing is swapped for the object already handed out for the same device reference and
 * interface, kept in devices. A later native disconnect then reaches every stream opened through
 * any earlier lookup. Native connect and disconnect callbacks are moved to one event thread, which
 * tells the connect listeners and detaches the gone devices.
 */
package com.alvozo.jdd.usb.implementations.libusb;

import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.IUSBDeviceConnectedListener;
import com.alvozo.jdd.usb.USBDeviceIdentificationAttributes;
import com.alvozo.jdd.usb.USBFactory;
import com.alvozo.jdd.usb.implementations.IUSBImplementation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The libusb implementation. It loads the native library {@value #LIBRARY} (found on
 * java.library.path), initialises libusb, turns its hot-plug callbacks into listener events and
 * shuts libusb down from a shutdown hook.
 */
public final class USBImplementation implements IUSBImplementation, IConnectedListener {

    public static final String LIBRARY = "jddusb";

    /**
     * Passed to JNI.init once during initialize(), so a new value only takes effect if set before
     * the first getInstance() call.
     */
    public static String LOGGER_POSTFIX_2 = "libusb";

    private static final Logger LOGGER = Logger.getLogger("com.alvozo.jdd.static.usb.libusb.USBImplementation");
    private static final int LIBUSB_LOG_LEVEL_WARNING = 2;

    private static USBImplementation instance;

    private final List<IUSBDeviceConnectedListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Maps a device reference to the USBDevice objects handed out for it, one per interface; an
     * entry lives until the device's disconnect is processed.
     */
    private final Map<Long, List<USBDevice>> devices = new ConcurrentHashMap<>();
    /**
     * One daemon thread: events run in the order the native code reported them, outside the native
     * callback, and the thread does not keep the JVM alive.
     */
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "libusb events");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean initialized;
    private volatile boolean shutdownHookOccured;
    private String versionInformation = "libusb not initialized";

    private USBImplementation() {
    }

    public static synchronized USBImplementation getInstance() {
        // A failed initialization still leaves instance set, so later calls return the same
        // uninitialized object and do not retry.
        if (instance == null) {
            instance = new USBImplementation();
            instance.initialize();
        }
        return instance;
    }

    private void initialize() {
        try {
            System.loadLibrary(LIBRARY);
            // initialized turns true and the shutdown hook is registered only after both the
            // library load and JNI.init succeed. On either failure the default versionInformation
            // stays, and checkUsbImplementation() reports it.
            versionInformation = JNI.init(this, LIBUSB_LOG_LEVEL_WARNING, LOGGER_POSTFIX_2);
            initialized = true;
            Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "libusb shutdown"));
        } catch (UnsatisfiedLinkError | JNIException e) {
            LOGGER.log(Level.SEVERE, "libusb could not be initialized.", e);
        }
    }

    /** Ends libusb; the streams then stop reading and writing. */
    synchronized void shutdown() {
        // Runs at most once: initialized is cleared before JNI.shutdown, so a second call, from
        // the hook or elsewhere, does nothing.
        if (initialized) {
            shutdownHookOccured = true;
            initialized = false;
            JNI.shutdown();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isShutdownHookOccured() {
        return shutdownHookOccured;
    }

    @Override
    public String getVersionInformation() {
        return versionInformation;
    }

    @Override
    public void checkUsbImplementation() throws IOException {
        if (!initialized) {
            throw new IOException(versionInformation);
        }
    }

    @Override
    public List<IUSBDevice> getUSBDevices(int vendorId, int productId) {
        List<IUSBDevice> result = new ArrayList<>();
        // Returns an empty list when libusb is not initialized or the listing fails; the failure
        // is only logged.
        if (initialized) {
            try {
                for (USBDevice device : JNI.getConnectedDevices(vendorId, productId)) {
                    result.add(shared(device));
                }
            } catch (JNIException e) {
                LOGGER.log(Level.SEVERE, "Cannot list the USB devices.", e);
            }
        }
        return result;
    }

    @Override
    public List<IUSBDevice> getUSBDevices(int vendorId, int productId, USBDeviceIdentificationAttributes attributes) {
        return getUSBDevices(vendorId, productId, null, attributes);
    }

    @Override
    public List<IUSBDevice> getUSBDevices(int vendorId, int productId, String serialNumber,
            USBDeviceIdentificationAttributes attributes) {
        // A null or empty serialNumber matches every device. The cast holds because the list is
        // built only from USBDevice objects.
        return getUSBDevices(vendorId, productId).stream()
                .filter(d -> USBFactory.isSerialNumberAsExpected(d.getSerialNumber(), serialNumber)
                        && ((USBDevice) d).getUSBDeviceIdentificationAttributes().isAsExpected(attributes))
                .collect(Collectors.toList());
    }

    @Override
    public void addUSBDeviceListener(IUSBDeviceConnectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeUSBDeviceListener(IUSBDeviceConnectedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String getModSeg() {
        return "$MOD$ 000000 0000 " + versionInformation;
    }

    /**
     * @return the object already handed out for this interface of the device, else the given one,
     *         which is recorded so that the device's detach reaches it
     */
    private USBDevice shared(USBDevice device) {
        List<USBDevice> known = devices.computeIfAbsent(device.getReference(), r -> new CopyOnWriteArrayList<>());
        // Synchronizing on the per-reference list makes look-ups of the same interface from the
        // event thread and from callers settle on one object.
        synchronized (known) {
            for (USBDevice d : known) {
                if (d.getUSBDeviceIdentificationAttributes().getInterfaceNumber()
                        == device.getUSBDeviceIdentificationAttributes().getInterfaceNumber()) {
                    return d;
                }
            }
            known.add(device);
            return device;
        }
    }

    /** Called by the native code: the listeners hear of each interface of the new device. */
    @Override
    public void deviceConnected(long reference) {
        events.execute(() -> {
            try {
                // Lists all connected devices and keeps those with this reference, one entry per
                // interface; each listener is called for each interface, from a snapshot of the
                // listener list.
                for (USBDevice device : JNI.getConnectedDevices()) {
                    if (device.getReference() == reference) {
                        USBDevice attached = shared(device);
                        Arrays.asList(listeners.toArray(new IUSBDeviceConnectedListener[0]))
                                .forEach(listener -> listener.deviceAttached(attached));
                    }
                }
            } catch (JNIException e) {
                LOGGER.log(Level.SEVERE, "Cannot read the attached device.", e);
            }
        });
    }

    /** Called by the native code: the devices handed out for this reference are gone. */
    @Override
    public void deviceDisconnected(long reference) {
        events.execute(() -> {
            // Removing the entry means a device that comes back under the same reference starts
            // with fresh objects.
            List<USBDevice> gone = devices.remove(reference);
            if (gone != null) {
                gone.forEach(USBDevice::detached);
            }
        });
    }
}
