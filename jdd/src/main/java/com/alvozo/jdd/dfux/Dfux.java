package com.alvozo.jdd.dfux;

import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.enums.EUSBRequestRecipient;
import com.alvozo.jdd.usb.enums.EUSBRequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's DFU entry point: reads a device's firmware versions and downloads a DFU 1.0
 * firmware file to a device.
 */
public final class Dfux {

    private static final Logger LOGGER = Logger.getLogger("com.alvozo.jdd.static.dfux.Dfux");
    private static final int INITIAL_BUFFER_SIZE_FOR_MOD_HEADER = 100;

    private Dfux() {
    }

    /**
     * Reads the module strings of the firmware a device runs (vendor request 0 to its interface).
     * @param device the device in its runtime mode
     * @return the module strings, e.g. "$MOD$ 131121 1001 name"
     * @throws DfuxException when the request fails
     */
    public static String[] getFirmwareVersions(IUSBDevice device) throws DfuxException {
        try {
            short interfaceNumber = (short) (device.getUSBDeviceIdentificationAttributes().getInterfaceNumber() & 0xFF);
            byte[] buffer = new byte[INITIAL_BUFFER_SIZE_FOR_MOD_HEADER];
            device.classOrVendorRequestIn(buffer, buffer.length, EUSBRequestType.REQUESTTYPE_TYPE_VENDOR,
                    EUSBRequestRecipient.REQUESTTYPE_RECIPIENT_INTERFACE, (byte) 0, interfaceNumber, (short) 0);
            byte[] modHdr = new byte[DfuxUtil.toInt(buffer[1], buffer[0])];
            if (modHdr.length > buffer.length) {
                device.classOrVendorRequestIn(modHdr, modHdr.length, EUSBRequestType.REQUESTTYPE_TYPE_VENDOR,
                        EUSBRequestRecipient.REQUESTTYPE_RECIPIENT_INTERFACE, (byte) 0, interfaceNumber, (short) 0);
            } else {
                System.arraycopy(buffer, 0, modHdr, 0, modHdr.length);
            }
            DfuxModStr mod = new DfuxModStr(modHdr);
            List<String> mods = new ArrayList<>();
            for (String modSeg = mod.getModSeg(0); modSeg != null; modSeg = mod.getModSeg(mods.size())) {
                mods.add(modSeg);
            }
            return mods.toArray(new String[0]);
        } catch (Exception e) {
            throw DfuxException.toDfuxException(e);
        }
    }

    /**
     * Checks a firmware file and downloads it to the device, unless the device already runs the
     * same or a newer version of it.
     * @param filename the DFU firmware file (image with DFU 1.0 suffix)
     * @param vendorId vendor id of the device
     * @param productId product id of the device in its runtime mode
     * @param serialNumber serial number of the device; null or empty for any
     * @return true when the file was downloaded, false when the device's firmware is the same or
     *         newer
     * @throws DfuxException when the file is not valid for the device, the device is not found or
     *         the download fails
     */
    public static boolean download(String filename, int vendorId, int productId, String serialNumber) throws DfuxException {
        FirmwareFile file = new FirmwareFile();
        file.open(filename);
        try {
            file.checkSuffix(vendorId, productId);
            file.checkCRC();
            file.readModSeg();
            DfuxDevice device = new DfuxDevice(vendorId, productId, serialNumber);
            device.open();
            try {
                if (!device.isDFUMode()) {
                    device.readFirmwareVersions();
                    int comparison = device.checkModSeg(new ModSeg(file.getModSeg()));
                    if (comparison == ModSeg.MODSEG_IDENTICAL || comparison < 0) {
                        LOGGER.log(Level.INFO, "The device already has firmware " + file.getModSeg() + " or newer.");
                        return false;
                    }
                    device.switchToDfuMode();
                }
                device.configureDevice();
                downloadBlocks(device, file);
                device.reset();
                return true;
            } finally {
                device.close();
            }
        } finally {
            file.close();
        }
    }

    private static void downloadBlocks(DfuxDevice device, FirmwareFile file) throws DfuxException {
        int transferSize = device.getDfuFuncDescriptor().getTransferSize();
        file.seek(0);
        short blockNumber = 0;
        for (long left = file.getStartPosSuffix(); left > 0; blockNumber++) {
            byte[] block = new byte[(int) Math.min(transferSize, left)];
            int length = file.read(block);
            if (length <= 0) {
                throw new DfuxException(DfuxError.READING_FIRMWARE_FILE);
            }
            device.requestDnload(block, length, blockNumber);
            checkStatus(device.requestGetStatus());
            left -= length;
        }
        // a zero-length download ends the transfer
        device.requestDnload(null, 0, blockNumber);
        checkStatus(device.requestGetStatus());
    }

    private static void checkStatus(DfuxStatus status) throws DfuxException {
        if (status.getStatus() != DfuxStatus.STATUS_OK) {
            throw new DfuxException(DfuxError.GENERAL_ERROR, "Device reports " + status);
        }
        try {
            Thread.sleep(status.getPollTimeout());
        } catch (InterruptedException e) {
            throw DfuxException.toDfuxException(e);
        }
    }
}
