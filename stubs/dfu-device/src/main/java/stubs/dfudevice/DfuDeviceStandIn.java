package stubs.dfudevice;

import com.alvozo.jdd.usb.connection.EUsbError;
import com.alvozo.jdd.usb.connection.UsbException;
import com.alvozo.jdd.usb.descriptors.USBDFUFunctionalDescriptor;
import com.alvozo.jdd.usb.descriptors.USBEndpointDescriptor;
import com.alvozo.jdd.usb.descriptors.USBInterfaceDescriptor;
import com.alvozo.jdd.usb.enums.EUSBRequestRecipient;
import com.alvozo.jdd.usb.enums.EUSBRequestType;
import com.alvozo.jdd.usb.implementations.test.USBDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for a USB device with DFU 1.0 support, built on the library's simulated device. In its
 * runtime mode it answers vendor request 0 with the module string of the firmware it holds and
 * DFU_DETACH by leaving the bus and coming back under the DFU product id (productId | 0x8000). In
 * DFU mode it takes DNLOAD blocks, answers GETSTATUS, and after the zero-length DNLOAD holds the
 * downloaded image as its firmware; a port reset brings it back in its runtime mode.
 */
public class DfuDeviceStandIn extends USBDevice {

    private static final int DFU_DETACH = 0;
    private static final int DFU_DNLOAD = 1;
    private static final int DFU_GETSTATUS = 3;
    private static final int STATE_DFU_IDLE = 2;
    private static final int STATE_DNLOAD_IDLE = 5;
    private static final int STATE_MANIFEST = 7;
    private static final int TRANSFER_SIZE = 64;

    private final ByteArrayOutputStream download = new ByteArrayOutputStream();
    private volatile boolean dfuMode;
    private volatile String modSeg;
    private volatile byte[] firmware = new byte[0];
    private int state = STATE_DFU_IDLE;

    /**
     * @param modSeg module string of the firmware the device runs, e.g. "$MOD$ 131121 1001 name"
     */
    public DfuDeviceStandIn(int vendorId, int productId, String serialNumber, String modSeg) {
        super(vendorId, productId, serialNumber, new USBInterfaceDescriptor((byte) 0, (byte) 0xFE, (byte) 0x01),
                new USBEndpointDescriptor[0]);
        this.modSeg = modSeg;
    }

    public boolean isDfuMode() {
        return dfuMode;
    }

    /** The image taken by the last finished download. */
    public byte[] getFirmware() {
        return firmware.clone();
    }

    @Override
    public int getProductId() {
        return dfuMode ? super.getProductId() | 0x8000 : super.getProductId();
    }

    /** Leaves the bus and comes back in the given mode, as a device does after a detach or reset. */
    private void reenumerate(boolean toDfuMode) {
        Thread thread = new Thread(() -> {
            simulateDeviceDetached();
            dfuMode = toDfuMode;
            simulateDeviceAttached();
        }, "DFU stand-in re-enumeration");
        thread.start();
    }

    @Override
    public void cyclePort() {
        reenumerate(false);
    }

    @Override
    public void setConfiguration(int configuration) {
        // one configuration only
    }

    @Override
    public USBDFUFunctionalDescriptor readUSBDfuFunctionalDescriptor() {
        return new USBDFUFunctionalDescriptor(1000, TRANSFER_SIZE);
    }

    @Override
    public synchronized int classOrVendorRequestOut(byte[] buf, int bufferSize, EUSBRequestType requestType,
            EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException {
        if (requestType == EUSBRequestType.REQUESTTYPE_TYPE_CLASS && request == DFU_DETACH && !dfuMode) {
            reenumerate(true);
            return 0;
        }
        if (requestType == EUSBRequestType.REQUESTTYPE_TYPE_CLASS && request == DFU_DNLOAD && dfuMode) {
            if (bufferSize > 0) {
                download.write(buf, 0, bufferSize);
                state = STATE_DNLOAD_IDLE;
            } else {
                manifest(download.toByteArray());
                download.reset();
                state = STATE_MANIFEST;
            }
            return bufferSize;
        }
        throw new UsbException(EUsbError.INTERNAL, "Request " + request + " not supported (STALL)");
    }

    @Override
    public synchronized int classOrVendorRequestIn(byte[] buf, int bufferSize, EUSBRequestType requestType,
            EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException {
        if (requestType == EUSBRequestType.REQUESTTYPE_TYPE_CLASS && request == DFU_GETSTATUS && dfuMode) {
            byte[] status = { 0, 0, 0, 0, (byte) state, 0 };
            System.arraycopy(status, 0, buf, 0, Math.min(bufferSize, status.length));
            return status.length;
        }
        if (requestType == EUSBRequestType.REQUESTTYPE_TYPE_VENDOR && request == 0 && !dfuMode) {
            byte[] mod = modSeg.getBytes(StandardCharsets.ISO_8859_1);
            int length = mod.length + 3;
            byte[] reply = new byte[length];
            reply[0] = (byte) (length >> 8);
            reply[1] = (byte) length;
            reply[2] = (byte) mod.length;
            System.arraycopy(mod, 0, reply, 3, mod.length);
            int count = Math.min(bufferSize, length);
            System.arraycopy(reply, 0, buf, 0, count);
            return count;
        }
        throw new UsbException(EUsbError.INTERNAL, "Request " + request + " not supported (STALL)");
    }

    /** Takes the downloaded image and the module string it carries. */
    private void manifest(byte[] image) {
        firmware = image;
        String text = new String(image, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("$MOD$");
        if (start >= 0) {
            int end = start;
            while (end < text.length() && text.charAt(end) >= ' ' && text.charAt(end) != ';') {
                end++;
            }
            modSeg = text.substring(start, end);
        }
    }
}
