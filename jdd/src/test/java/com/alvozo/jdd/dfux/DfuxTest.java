/*
 * Checks firmware files and their download: firmware builds a DFU file in memory, write stores it
 * in a temporary file, and checkFails runs the suffix and CRC checks on it and returns the error
 * that stops them. Version order is tested on ModSeg alone, and the download runs against a device
 * object that the AfterEach step detaches again, so no device is left attached for the next test.
 */
package com.alvozo.jdd.dfux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.dfudevice.DfuDeviceStandIn;

/**
 * Firmware file checks, version comparison and the download to the DFU device stand-in.
 */
class DfuxTest {

    static final int VID = 0x2345;
    static final int PID = 0x0101;
    static final String OLD = "$MOD$ 131121 1001 pump.bin";
    static final String NEW = "$MOD$ 140301 1002 pump.bin";

    DfuDeviceStandIn device;

    @AfterEach
    void detach() {
        if (device != null) {
            device.simulateDeviceDetached();
        }
    }

    /** An image of 200 bytes that carries its module string, with a DFU 1.0 suffix for VID/PID. */
    static byte[] firmware(String modSeg, int vendorId) {
        byte[] image = new byte[200];
        Arrays.fill(image, (byte) 0x5A);
        // The module string, ended by ';', is copied to offset 40 inside the 0x5A filler of the
        // 200-byte image.
        byte[] mod = (modSeg + ";").getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(mod, 0, image, 40, mod.length);
        byte[] file = Arrays.copyOf(image, image.length + 16);
        // Product and vendor id are stored low byte first; these 12 bytes fill offsets 200 to 211
        // of the 216-byte file, and the last 4 bytes are left for the CRC.
        byte[] suffix = { (byte) 0xFF, (byte) 0xFF, (byte) PID, (byte) (PID >> 8), (byte) vendorId, (byte) (vendorId >> 8),
                0x00, 0x01, 'U', 'F', 'D', 16 };
        System.arraycopy(suffix, 0, file, image.length, suffix.length);
        // The CRC starts from 0xFFFFFFFF, runs over bytes 0 to 211 and is stored low byte first in
        // bytes 212 to 215 as computed, e.g. 0x11223344 is stored as 44 33 22 11.
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < file.length - 4; i++) {
            crc = Crc.getCRC(crc, file[i]);
        }
        for (int i = 0; i < 4; i++) {
            file[file.length - 4 + i] = (byte) (crc >>> (8 * i));
        }
        return file;
    }

    static String write(byte[] content) throws Exception {
        File file = File.createTempFile("firmware", ".dfu");
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    static DfuxError checkFails(byte[] content) throws Exception {
        FirmwareFile file = new FirmwareFile();
        file.open(write(content));
        try {
            // Both checks run in one lambda, so whichever throws first sets the returned error;
            // the file is closed in either case.
            return assertThrows(DfuxException.class, () -> {
                file.checkSuffix(VID, PID);
                file.checkCRC();
            }).getError();
        } finally {
            file.close();
        }
    }

    @Test
    void brokenFilesAreRefused() throws Exception {
        assertEquals(DfuxError.VID_DOES_NOT_MATCH, checkFails(firmware(NEW, VID + 1)));
        byte[] corrupt = firmware(NEW, VID);
        // Flipping one bit inside the image keeps the suffix valid, so only the CRC check can
        // fail.
        corrupt[10] ^= 1;
        assertEquals(DfuxError.CORRUPT_FIRMWARE_FILE, checkFails(corrupt));
        // Sixty-four zero bytes fail on the suffix version before the signature is looked at.
        assertEquals(DfuxError.FALSE_SPEC_VERSION, checkFails(new byte[64]));
        byte[] noSignature = firmware(NEW, VID);
        // Index length - 8 is offset 208, the first of the signature bytes 'U', 'F', 'D'.
        noSignature[noSignature.length - 8] = 'X';
        assertEquals(DfuxError.NO_VALID_DFU_SIGNATURE, checkFails(noSignature));
        assertEquals(DfuxError.OPENING_FIRMWARE_FILE,
                assertThrows(DfuxException.class, () -> new FirmwareFile().open("/nonexistent/file.dfu")).getError());
    }

    @Test
    void modSegComparison() {
        ModSeg device = new ModSeg(OLD);
        assertEquals(ModSeg.MODSEG_NEWER, new ModSeg(NEW).compTo(device));
        // With the same first number, a higher second number alone counts as newer, and a lower
        // one as older.
        assertEquals(ModSeg.MODSEG_NEWER, new ModSeg("$MOD$ 131121 1002 pump.bin").compTo(device));
        assertEquals(ModSeg.MODSEG_IDENTICAL, new ModSeg(OLD).compTo(device));
        assertTrue(device.compTo(new ModSeg(NEW)) < 0);
        assertTrue(new ModSeg("$MOD$ 131121 1000 pump.bin").compTo(device) < 0);
        assertEquals(ModSeg.MODSEG_DIFF_FILENAME, new ModSeg("$MOD$ 131121 1001 fan.bin").compTo(device));
    }

    @Test
    void downloadReplacesTheDeviceFirmware() throws Exception {
        device = new DfuDeviceStandIn(VID, PID, "S2", OLD);
        device.simulateDeviceAttached();
        byte[] content = firmware(NEW, VID);
        String path = write(content);
        // The device starts on OLD, so downloading NEW returns true and leaves the device out of
        // DFU mode.
        assertTrue(Dfux.download(path, VID, PID, "S2"));
        assertFalse(device.isDfuMode());
        // The device holds only the 200 image bytes; the 16 suffix bytes are not part of its
        // firmware.
        assertArrayEquals(Arrays.copyOf(content, 200), device.getFirmware());
        assertArrayEquals(new String[] { NEW }, Dfux.getFirmwareVersions(device));
        // the device now runs this version: no second download
        assertFalse(Dfux.download(path, VID, PID, "S2"));
    }

    @Test
    void missingDeviceIsNotFound() throws Exception {
        // No device with serial NOT-THERE is attached, so download throws DEVICE_NOT_FOUND instead
        // of returning false.
        assertEquals(DfuxError.DEVICE_NOT_FOUND,
                assertThrows(DfuxException.class, () -> Dfux.download(write(firmware(NEW, VID)), VID, PID, "NOT-THERE")).getError());
    }
}
