/*
 * Builds endpoint streams for one interface by looking the endpoint up in the configuration
 * descriptor, claiming the interface once through open() and optionally resetting the endpoint.
 * Each stream is then registered as a disconnect listener, so that detached(), called when the
 * device goes away, reaches it. Control requests, descriptor reads, configuration and port reset
 * go straight to JNI with the device reference. Their JNIException failures are rethrown as
 * UsbException with the INTERNAL error.
 */
package com.alvozo.jdd.usb.implementations.libusb;

import com.alvozo.jdd.usb.AUSBInputStream;
import com.alvozo.jdd.usb.AUSBOutputStream;
import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.IUSBDeviceDisconnectedListener;
import com.alvozo.jdd.usb.USBDeviceIdentificationAttributes;
import com.alvozo.jdd.usb.connection.EUsbError;
import com.alvozo.jdd.usb.connection.UsbException;
import com.alvozo.jdd.usb.descriptors.USBDFUFunctionalDescriptor;
import com.alvozo.jdd.usb.descriptors.USBEndpointDescriptor;
import com.alvozo.jdd.usb.enums.EUSBPipeType;
import com.alvozo.jdd.usb.enums.EUSBRequestDirection;
import com.alvozo.jdd.usb.enums.EUSBRequestRecipient;
import com.alvozo.jdd.usb.enums.EUSBRequestType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One interface of a USB device seen through libusb. The native code creates it with the device's
 * reference.
 */
public class USBDevice implements IUSBDevice {

    private static final int CONTROL_TIMEOUT = 5000;
    /**
     * USB descriptor type numbers: 2 is the configuration descriptor and 5 the endpoint
     * descriptor; the interface descriptor type 4 is written out in getUSBEndpointDescriptors.
     */
    private static final short CONFIGURATION_DESCRIPTOR = 2;
    private static final int ENDPOINT_DESCRIPTOR = 5;

    private final long reference;
    private final int vendorId;
    private final int productId;
    private final String serialNumber;
    private final USBDeviceIdentificationAttributes attributes;
    private final byte interfaceNumber;
    /**
     * Copy-on-write so detached() can iterate while streams add or remove themselves from other
     * threads.
     */
    private final List<IUSBDeviceDisconnectedListener> listeners = new CopyOnWriteArrayList<>();
    private String logOrigin = "libusb";
    /**
     * Whether JNI.open has succeeded and JNI.close not yet run; guarded by this object's monitor
     * in open() and close().
     */
    private boolean open;

    public USBDevice(long reference, int vendorId, int productId, String serialNumber, byte interfaceNumber,
            byte interfaceClass, byte interfaceSubClass) {
        this.reference = reference;
        this.vendorId = vendorId;
        this.productId = productId;
        this.serialNumber = serialNumber;
        this.interfaceNumber = interfaceNumber;
        this.attributes = new USBDeviceIdentificationAttributes(interfaceNumber, interfaceClass, interfaceSubClass);
    }

    long getReference() {
        return reference;
    }

    /** Tells the listeners that the device has gone. */
    void detached() {
        // Iterates a snapshot of the copy-on-write list, so a listener removing itself inside
        // disconnected() does not disturb the loop; the list is then cleared so listeners are told
        // only once.
        for (IUSBDeviceDisconnectedListener listener : listeners) {
            listener.disconnected();
        }
        listeners.clear();
    }

    private static UsbException usbException(JNIException e) {
        UsbException exception = new UsbException(EUsbError.INTERNAL, e.getMessage());
        exception.initCause(e);
        return exception;
    }

    private synchronized void open() throws UsbException {
        // Claims at most once: open is set only after JNI.open returns, so a failed attempt leaves
        // the flag false and the next stream tries again.
        if (!open) {
            try {
                JNI.open(reference, interfaceNumber);
            } catch (JNIException e) {
                throw usbException(e);
            }
            open = true;
        }
    }

    @Override
    public void addUSBDeviceDisconnectedListener(IUSBDeviceDisconnectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeUSBDeviceDisconnectedListener(IUSBDeviceDisconnectedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setLoggingParameter(String logOrigin, String deviceName) {
        // Only the origin is kept; it is handed to streams created afterwards, not to existing
        // ones.
        this.logOrigin = logOrigin;
    }

    @Override
    public synchronized void close() {
        // Releases only when open, so repeated close calls reach JNI once; a later stream request
        // opens again.
        if (open) {
            JNI.close(reference, interfaceNumber);
            open = false;
        }
    }

    @Override
    public void cyclePort() throws UsbException {
        try {
            JNI.reset(reference);
        } catch (JNIException e) {
            throw usbException(e);
        }
    }

    @Override
    public void setConfiguration(int configuration) throws IOException {
        try {
            JNI.setConfiguration(configuration, reference);
        } catch (JNIException e) {
            throw usbException(e);
        }
    }

    @Override
    public void setInterface(int interfaceNumber, int alternateSetting) throws UsbException {
        throw new UsbException(EUsbError.INTERNAL, "Alternate settings are not supported.");
    }

    private USBEndpointDescriptor endpoint(int endpointAddress) throws UsbException {
        try {
            for (USBEndpointDescriptor descriptor : getUSBEndpointDescriptors()) {
                // Both sides are masked to 0..255 because the descriptor keeps a signed byte:
                // address 0x81 is stored as -127 and would not equal the int 129 without the mask.
                if ((descriptor.getEndpointAddress() & 0xFF) == (endpointAddress & 0xFF)) {
                    return descriptor;
                }
            }
        } catch (IOException e) {
            // A failure reading the descriptor, including a UsbException thrown there, is
            // rewrapped with the INTERNAL error and its message.
            throw new UsbException(EUsbError.INTERNAL, e.getMessage());
        }
        throw new UsbException(EUsbError.INTERNAL, "Endpoint 0x" + Integer.toHexString(endpointAddress) + " not found.");
    }

    /** Claims the interface for a stream on the endpoint and resets the endpoint on request. */
    private USBEndpointDescriptor prepare(int endpointAddress, boolean doReset) throws UsbException {
        // The lookup comes first, so an address not on this interface fails before the interface
        // is claimed or any endpoint reset.
        USBEndpointDescriptor descriptor = endpoint(endpointAddress);
        open();
        try {
            if (doReset) {
                JNI.resetEp(reference, endpointAddress);
            }
        } catch (JNIException e) {
            throw usbException(e);
        }
        return descriptor;
    }

    private String extension(int endpointAddress) {
        // Example: vendor 0x1a2b, product 0x0003 and endpoint 0x81 give 1a2b.0003.81; the endpoint
        // is masked so a negative byte does not print as ffffff81.
        return getVendorIdStr() + "." + getProductIdStr() + "." + Integer.toHexString(endpointAddress & 0xFF);
    }

    @Override
    public AUSBInputStream getInputStream(int endpointAddress, int bufferSize, int numberOfBuffers, boolean doReset,
            String logText) throws UsbException {
        USBEndpointDescriptor descriptor = prepare(endpointAddress, doReset);
        // The stream is given the endpoint's pipe type as read from the configuration descriptor.
        USBInputStream stream = new USBInputStream(reference, descriptor.getPipeType(), endpointAddress, logOrigin,
                extension(endpointAddress));
        stream.setLogicalName(logText);
        stream.open();
        // Registering the stream lets detached() tell it that the device has gone.
        addUSBDeviceDisconnectedListener(stream);
        return stream;
    }

    @Override
    public AUSBInputStream getInputStream(int interfaceNumber, int endpointAddress, int bufferSize, int numberOfBuffers,
            boolean doReset, String logText) throws IOException {
        // Delegates to the overload above, so the endpoint is looked up and claimed on this
        // object's own interface.
        return getInputStream(endpointAddress, bufferSize, numberOfBuffers, doReset, logText);
    }

    @Override
    public AUSBOutputStream getOutputStream(int endpointAddress, int bufferSize, int numberOfBuffers, boolean doReset,
            String logText) throws UsbException {
        USBEndpointDescriptor descriptor = prepare(endpointAddress, doReset);
        USBOutputStream stream = new USBOutputStream(reference, descriptor.getPipeType(), endpointAddress, logOrigin,
                extension(endpointAddress), descriptor.getMaxPacketSize());
        stream.setLogicalName(logText);
        stream.open();
        addUSBDeviceDisconnectedListener(stream);
        return stream;
    }

    @Override
    public AUSBOutputStream getOutputStream(int interfaceNumber, int endpointAddress, int bufferSize,
            int numberOfBuffers, boolean doReset, String logText) throws IOException {
        return getOutputStream(endpointAddress, bufferSize, numberOfBuffers, doReset, logText);
    }

    @Override
    public USBDFUFunctionalDescriptor readUSBDfuFunctionalDescriptor() throws IOException {
        try {
            return JNI.getDfuDescriptor(interfaceNumber, reference);
        } catch (JNIException e) {
            throw usbException(e);
        }
    }

    @Override
    public int classOrVendorRequest(byte[] buf, int bufferSize, EUSBRequestDirection requestDirection,
            EUSBRequestType requestType, EUSBRequestRecipient requestRecipient, byte request, short index, short value)
            throws IOException {
        return control(buf, bufferSize, requestDirection, requestType, requestRecipient, request, index, value);
    }

    private int control(byte[] buf, int bufferSize, EUSBRequestDirection requestDirection, EUSBRequestType requestType,
            EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException {
        // Builds bmRequestType: bit 7 for IN, the request type's ordinal in bits 5-6 and the
        // recipient's ordinal in bits 0-4, so both enums' declaration order must follow those bit
        // values. Example: IN with type ordinal 2 and recipient ordinal 0 gives 0x80 | 0x40 | 0 =
        // 0xC0.
        int requestTypeByte = (requestDirection == EUSBRequestDirection.REQUESTTYPE_DIRECTION_IN ? 0x80 : 0)
                | requestType.ordinal() << 5 | requestRecipient.ordinal();
        // The transfer always uses a fresh array of bufferSize bytes. For OUT the first bufferSize
        // bytes of buf are copied in, and for IN the bytes received are copied back to buf
        // afterwards. A null buf sends zeros or drops the answer.
        byte[] data = new byte[bufferSize];
        if (buf != null && requestDirection == EUSBRequestDirection.REQUESTTYPE_DIRECTION_OUT) {
            System.arraycopy(buf, 0, data, 0, bufferSize);
        }
        try {
            // value and index are passed in that order, the reverse of this method's parameters.
            int count = JNI.controlTransfer(reference, (byte) requestTypeByte, request, value, index, data, 0, CONTROL_TIMEOUT);
            if (buf != null && requestDirection == EUSBRequestDirection.REQUESTTYPE_DIRECTION_IN) {
                System.arraycopy(data, 0, buf, 0, count);
            }
            return count;
        } catch (JNIException e) {
            throw usbException(e);
        }
    }

    @Override
    public int classOrVendorRequestIn(byte[] buf, int bufferSize, EUSBRequestType requestType,
            EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException {
        return control(buf, bufferSize, EUSBRequestDirection.REQUESTTYPE_DIRECTION_IN, requestType, requestRecipient,
                request, index, value);
    }

    @Override
    public int classOrVendorRequestOut(byte[] buf, int bufferSize, EUSBRequestType requestType,
            EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException {
        return control(buf, bufferSize, EUSBRequestDirection.REQUESTTYPE_DIRECTION_OUT, requestType, requestRecipient,
                request, index, value);
    }

    @Override
    public USBDeviceIdentificationAttributes getUSBDeviceIdentificationAttributes() {
        return attributes;
    }

    /**
     * The endpoints of this interface, from the device's configuration descriptor.
     */
    @Override
    public USBEndpointDescriptor[] getUSBEndpointDescriptors() throws IOException {
        byte[] config;
        try {
            config = JNI.getDescriptor(CONFIGURATION_DESCRIPTOR, (short) 0, reference);
        } catch (JNIException e) {
            throw usbException(e);
        }
        List<USBEndpointDescriptor> endpoints = new ArrayList<>();
        // Walks the configuration block by each descriptor's length byte, remembering the number
        // of the last interface descriptor (type 4), so only endpoints following this object's
        // interface are kept. The walk stops at the end of the data or at a length byte that is
        // zero or negative as a signed byte; a zero length would never advance i.
        int currentInterface = -1;
        for (int i = 0; i + 1 < config.length && config[i] > 0; i += config[i] & 0xFF) {
            if (config[i + 1] == 4) {
                currentInterface = config[i + 2];
            } else if (config[i + 1] == ENDPOINT_DESCRIPTOR && currentInterface == interfaceNumber) {
                // Bits 0-1 of bmAttributes equal to 3 mean interrupt; any other transfer type is
                // recorded as BULK. Example: bytes 07 05 81 02 40 00 give address 0x81, BULK, and
                // a packet size of 0x40 | 0x00 << 8 = 64.
                EUSBPipeType type = (config[i + 3] & 3) == 3 ? EUSBPipeType.INTERRUPT : EUSBPipeType.BULK;
                endpoints.add(new USBEndpointDescriptor(config[i + 2], type, (config[i + 4] & 0xFF) | (config[i + 5] & 0xFF) << 8));
            }
        }
        return endpoints.toArray(new USBEndpointDescriptor[0]);
    }

    @Override
    public int getVendorId() {
        return vendorId;
    }

    @Override
    public String getVendorIdStr() {
        // Four lower-case hex digits with zero padding, for instance 0x2f gives 002f.
        return String.format("%04x", vendorId);
    }

    @Override
    public int getProductId() {
        return productId;
    }

    @Override
    public String getProductIdStr() {
        return String.format("%04x", productId);
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getStringDescriptor(byte index) throws UsbException {
        try {
            return JNI.getStringDescriptor(index, reference);
        } catch (JNIException e) {
            throw usbException(e);
        }
    }

    @Override
    public String getLogOrigin() {
        return logOrigin;
    }

    @Override
    public String toString() {
        return "libusb USBDevice [" + getVendorIdStr() + ":" + getProductIdStr() + ", interface " + interfaceNumber + "]";
    }
}
