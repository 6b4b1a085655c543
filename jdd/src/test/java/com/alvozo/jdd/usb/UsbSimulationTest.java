/*
 * Runs the USB layer against simulated devices made by SimulatedDevice with vendor id VID: attach
 * plugs a device in and records it, and detachAll unplugs each recorded device still attached
 * after every test, so devices do not leak into later look-ups. Each test uses its own product id,
 * so look-ups and connections see only that test's devices. States set by a worker thread are
 * polled with await, while states returned by update are checked at once.
 */
package com.alvozo.jdd.usb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvozo.jdd.usb.connection.EUsbConnectionMode;
import com.alvozo.jdd.usb.connection.EUsbConnectionState;
import com.alvozo.jdd.usb.connection.EUsbPipeDirection;
import com.alvozo.jdd.usb.connection.EUsbPipeState;
import com.alvozo.jdd.usb.connection.IActiveUsbConnection;
import com.alvozo.jdd.usb.connection.IPassiveUsbConnection;
import com.alvozo.jdd.usb.connection.IUsbDeviceChooser;
import com.alvozo.jdd.usb.connection.UsbConnectionSpecification;
import com.alvozo.jdd.usb.connection.UsbFactory;
import com.alvozo.jdd.usb.connection.UsbInPipe;
import com.alvozo.jdd.usb.connection.UsbOutPipe;
import com.alvozo.jdd.usb.connection.UsbPipeSpecification;
import com.alvozo.jdd.usb.conversion.IDataInConverter;
import com.alvozo.jdd.usb.conversion.IDataOutConverter;
import com.alvozo.jdd.usb.implementations.test.USBDevice;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The USB jobs on simulated devices: look-up, hot-plug, passive and active connections, pipes,
 * error injection.
 */
class UsbSimulationTest {

    static final int VID = 0x1234;

    /**
     * Filled by attach so detachAll can unplug the devices; tests that unplug a device themselves
     * leave it in the list.
     */
    final List<USBDevice> attached = new ArrayList<>();
    final AtomicInteger statusChanges = new AtomicInteger();

    USBDevice attach(int productId, String serial) {
        USBDevice device = SimulatedDevice.create(VID, productId, serial);
        device.simulateDeviceAttached();
        attached.add(device);
        return device;
    }

    @AfterEach
    void detachAll() {
        for (USBDevice device : attached) {
            // A test may already have unplugged a device, so only devices still attached are
            // detached here.
            if (device.getSimulatedUsbCableState() == com.alvozo.jdd.usb.implementations.test.simulation.ESimulatedUsbCableState.ATTACHED) {
                device.simulateDeviceDetached();
            }
        }
    }

    /**
     * Polls up to 200 times with 20 ms sleeps, about 4 seconds, then asserts once more, so a
     * condition that never holds fails the test instead of hanging it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The pipes use the endpoints of SimulatedDevice, 0x81 for IN and 0x02 for OUT, with the same
     * 64 the endpoints are created with.
     */
    static UsbPipeSpecification in = new UsbPipeSpecification("data-in", EUsbPipeDirection.IN, SimulatedDevice.IN, 64, 1, false);
    static UsbPipeSpecification out = new UsbPipeSpecification("data-out", EUsbPipeDirection.OUT, SimulatedDevice.OUT, 64, 1, false);

    static UsbConnectionSpecification spec(int productId) {
        // The second product id is the first with bit 15 set, e.g. 0x30 gives 0x8030; both pipes
        // belong to every connection.
        return new UsbConnectionSpecification("test", "device", VID, productId, productId | 0x8000, (byte) 0, (byte) 0,
                List.of(in, out), IUsbDeviceChooser.ALL);
    }

    @Test
    void findDevicesByIdsSerialAndAttributes() {
        attach(0x10, "A1");
        attach(0x10, "B2");
        attach(0x11, "C3");
        // Two of the three devices have product 0x10; adding serial B2 narrows that to one.
        assertEquals(2, USBFactory.getUSBDevices(VID, 0x10, null).size());
        assertEquals("B2", USBFactory.getUSBDevices(VID, 0x10, "B2", null).get(0).getSerialNumber());
        // Every simulated device is built with interface values (0, 0xFF, 0); attributes made from
        // 0 match both devices, while 1 and DFUX match none.
        assertEquals(2, USBFactory.getUSBDevices(VID, 0x10, new USBDeviceIdentificationAttributes((byte) 0)).size());
        assertEquals(0, USBFactory.getUSBDevices(VID, 0x10, new USBDeviceIdentificationAttributes((byte) 1)).size());
        assertEquals(0, USBFactory.getUSBDevices(VID, 0x10, USBDeviceIdentificationAttributes.DFUX).size());
    }

    @Test
    void attachAndDetachAreNotified() {
        List<IUSBDevice> seen = new ArrayList<>();
        // the listener looks the new device up, as a connection does
        IUSBDeviceConnectedListener listener = d -> seen.addAll(USBFactory.getUSBDevices(VID, 0x20, null));
        USBFactory.addUSBDeviceListener(listener);
        USBDevice device = attach(0x20, "D");
        USBFactory.removeUSBDeviceListener(listener);
        // The listener runs once for the attach and can already look the new device up, so seen
        // holds exactly that device.
        assertEquals(List.of(device), seen);
        AtomicInteger gone = new AtomicInteger();
        device.addUSBDeviceDisconnectedListener(gone::incrementAndGet);
        device.simulateDeviceDetached();
        // The disconnected listener fires once, and afterwards the device no longer shows in
        // look-ups.
        assertEquals(1, gone.get());
        assertTrue(USBFactory.getUSBDevices(VID, 0x20, null).isEmpty());
    }

    @Test
    void passiveConnectionFollowsTheDevice() throws Exception {
        IPassiveUsbConnection connection = UsbFactory.createPassiveConnection(statusChanges::incrementAndGet, spec(0x30));
        // No device with product 0x30 is attached yet, so the first ACTIVE update stays
        // DISCONNECTED.
        assertEquals(EUsbConnectionState.DISCONNECTED, connection.update(EUsbConnectionMode.ACTIVE).getState());
        USBDevice device = attach(0x30, "E");
        USBDevice second = attach(0x30, "E2");
        // IUsbDeviceChooser.ALL accepts both devices, and two matches give
        // DEVICE_CONFIGURATION_NOT_UNIQUE rather than a pick of one.
        assertEquals(EUsbConnectionState.DEVICE_CONFIGURATION_NOT_UNIQUE, connection.update(EUsbConnectionMode.ACTIVE).getState());
        second.simulateDeviceDetached();
        // The first device is unplugged and plugged in again so it is the only match when update
        // runs.
        device.simulateDeviceDetached();
        device.simulateDeviceAttached();
        assertEquals(EUsbConnectionState.WORKING, connection.update(EUsbConnectionMode.ACTIVE).getState());
        assertEquals(EUsbPipeState.WORKING, connection.getUsbInPipe(in).getState());
        assertEquals("E", connection.getSerialNumber());

        device.simulateDeviceDetached();
        // The detach alone moves the connection to DISCONNECTED, with no update call, and notifies
        // the status listener.
        assertEquals(EUsbConnectionState.DISCONNECTED, connection.getStatus().getState());
        assertTrue(statusChanges.get() >= 1);
        device.simulateDeviceAttached();
        assertEquals(EUsbConnectionState.WORKING, connection.update(EUsbConnectionMode.ACTIVE).getState());
        device.getSimulatedInEndpoint(SimulatedDevice.IN).put(new byte[] { 3 });
        // One byte put on the IN endpoint is read as a single byte although the buffer holds four.
        assertEquals(1, connection.getUsbInPipe(in).read(new byte[4], 0, 4));

        assertEquals(EUsbConnectionState.DISCONNECTED, connection.disconnectTemporarily().getState());
        // Pipes can be fetched by specification or by name; disconnectTemporarily leaves the in
        // pipe CLOSED.
        assertEquals(EUsbPipeState.CLOSED, connection.getUsbInPipe("data-in").getState());
        assertEquals(EUsbConnectionState.IDLE, connection.update(EUsbConnectionMode.PASSIVE).getState());
        assertEquals(EUsbConnectionState.SHUTDOWN, connection.update(EUsbConnectionMode.SHUTDOWN).getState());
        assertThrows(IllegalStateException.class, () -> connection.update(EUsbConnectionMode.ACTIVE));
    }

    @Test
    void activeConnectionWorkerReportsStatusChanges() throws Exception {
        attach(0x40, "F");
        IActiveUsbConnection connection = UsbFactory.createActiveConnection(statusChanges::incrementAndGet, spec(0x40), 20);
        AtomicInteger second = new AtomicInteger();
        // This listener is added after creation and must see exactly as many changes as the one
        // given to the factory.
        connection.addConnectionListener(second::incrementAndGet);
        connection.setActive();
        // The worker changes the state on its own thread, so the test polls instead of checking
        // once.
        await(() -> connection.getStatus().getState() == EUsbConnectionState.WORKING);
        int changes = statusChanges.get();
        assertTrue(changes >= 1 && second.get() == changes);
        connection.setPassive();
        await(() -> connection.getStatus().getState() == EUsbConnectionState.IDLE);
        assertTrue(statusChanges.get() > changes);
        connection.shutdown();
        await(() -> connection.getStatus().getState() == EUsbConnectionState.SHUTDOWN);
        assertThrows(IllegalStateException.class, connection::setActive);
    }

    @Test
    void pipesReadAndWriteThroughConverters() throws Exception {
        USBDevice device = attach(0x50, "G");
        List<byte[]> sent = new ArrayList<>();
        device.getSimulatedOutEndpoint(SimulatedDevice.OUT).registerDataReceiver(
                (endpoint, data, offset, length) -> sent.add(java.util.Arrays.copyOfRange(data, offset, offset + length)));
        IPassiveUsbConnection connection = UsbFactory.createPassiveConnection(statusChanges::incrementAndGet, spec(0x50));
        connection.update(EUsbConnectionMode.ACTIVE);
        UsbInPipe inPipe = connection.getUsbInPipe(in);
        UsbOutPipe outPipe = connection.getUsbOutPipe("data-out");
        StringBuffer logged = new StringBuffer();
        inPipe.setLogDataFormatter(new DefaultLogDataFormatter() {
            @Override
            public void appendData(byte[] data, int offset, int length, StringBuffer output) {
                super.appendData(data, offset, length, output);
                // Each call appends the formatted output to logged, so the bytes 4 and 5 of the
                // read appear as 0405.
                logged.append(output);
            }
        });

        outPipe.write(new byte[] { 1, 2, 3 });
        device.getSimulatedInEndpoint(SimulatedDevice.IN).put(new byte[] { 4, 5 });
        byte[] buffer = new byte[8];
        assertEquals(2, inPipe.read(buffer, 0, 8));
        assertTrue(logged.toString().contains("0405"));

        // frame puts the length first, e.g. {7, 8} becomes {2, 7, 8}.
        IDataOutConverter frame = data -> {
            byte[] framed = new byte[data.length + 1];
            framed[0] = (byte) data.length;
            System.arraycopy(data, 0, framed, 1, data.length);
            return framed;
        };
        // unframe reads the length byte and keeps that many bytes after it, so {2, 9, 10, 0} gives
        // {9, 10} and the trailing 0 is dropped.
        IDataInConverter unframe = data -> java.util.Arrays.copyOfRange(data, 1, 1 + data[0]);
        outPipe.setDataOutConverter(frame);
        inPipe.setDataInConverter(unframe);
        outPipe.write(new byte[] { 7, 8 });
        device.getSimulatedInEndpoint(SimulatedDevice.IN).put(new byte[] { 2, 9, 10, 0 });
        // The read count is that of the converted data, 2, not the 4 bytes put on the endpoint.
        assertEquals(2, inPipe.read(buffer, 0, 8));
        assertArrayEquals(new byte[] { 9, 10 }, java.util.Arrays.copyOf(buffer, 2));
        assertArrayEquals(new byte[] { 1, 2, 3 }, sent.get(0));
        assertArrayEquals(new byte[] { 2, 7, 8 }, sent.get(1));
    }

    @Test
    void nextSimulatedErrorFailsTransferAndConnectionReportsIt() throws Exception {
        USBDevice device = attach(0x60, "H");
        IPassiveUsbConnection connection = UsbFactory.createPassiveConnection(statusChanges::incrementAndGet, spec(0x60));
        connection.update(EUsbConnectionMode.ACTIVE);
        UsbOutPipe outPipe = connection.getUsbOutPipe(out);
        // With 2 the second transfer on this pipe fails, so write(1) passes and write(2) throws.
        outPipe.setNextSimulatedError(2);
        outPipe.write(1);
        assertThrows(IOException.class, () -> outPipe.write(2));
        // A failed transfer marks the connection ERRONEOUS_PIPE and closes the pipe; the next
        // ACTIVE update brings it back to WORKING.
        assertEquals(EUsbConnectionState.ERRONEOUS_PIPE, connection.getStatus().getState());
        assertEquals(EUsbPipeState.CLOSED, outPipe.getState());
        assertEquals(EUsbConnectionState.WORKING, connection.update(EUsbConnectionMode.ACTIVE).getState());

        UsbInPipe inPipe = connection.getUsbInPipe(in);
        inPipe.setNextSimulatedError(1);
        device.getSimulatedInEndpoint(SimulatedDevice.IN).put(new byte[] { 1 });
        // With 1 the very next read fails, even though a byte is waiting on the endpoint.
        assertThrows(IOException.class, () -> inPipe.read(new byte[4], 0, 4));
        assertEquals(EUsbConnectionState.ERRONEOUS_PIPE, connection.getStatus().getState());
    }

    /**
     * Depth-first search of the container tree for the first showing component of the given type;
     * returns null when there is none.
     */
    static <T extends Component> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && child.isShowing()) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void errorSimulatorWindowInjectsAnError() throws Exception {
        attach(0x70, "I");
        // The property is set only while the connection is created and cleared in finally, so
        // connections in other tests open no simulator window.
        System.setProperty("usbErrorSimulator", "true");
        IPassiveUsbConnection connection;
        try {
            connection = UsbFactory.createPassiveConnection(statusChanges::incrementAndGet, spec(0x70));
        } finally {
            System.clearProperty("usbErrorSimulator");
        }
        connection.update(EUsbConnectionMode.ACTIVE);
        Frame window = java.util.Arrays.stream(Frame.getFrames()).filter(f -> "USB Error Simulator".equals(f.getTitle()) && f.isShowing())
                .findFirst().orElseThrow();
        // The text field and button are changed on the Swing event thread, and invokeAndWait
        // returns only after the click has run.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            // The entered 1 and the click inject an error that fails the following read.
            find(window, JTextField.class).setText("1");
            find(window, JButton.class).doClick();
        });
        assertThrows(IOException.class, () -> connection.getUsbInPipe(in).read(new byte[4], 0, 4));
        assertEquals(EUsbConnectionState.ERRONEOUS_PIPE, connection.getStatus().getState());
        connection.update(EUsbConnectionMode.SHUTDOWN);
        // Shutting the connection down also disposes the simulator window.
        assertTrue(!window.isDisplayable());
    }

    @Test
    void addressLookup() {
        // A known vendor and product pair maps to its constant; any other pair gives UNKNOWN.
        assertEquals(EUSBAddress.RM2, EUSBAddress.lookup(0x0590, 0x004A));
        assertEquals(EUSBAddress.UNKNOWN, EUSBAddress.lookup(0x0590, 0x1));
    }
}
