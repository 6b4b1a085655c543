/*
 * Converts each block a caller writes with an IDataOutConverter and writes the result to the
 * wrapped raw device stream in one call. Every write call is converted on its own, so writing byte
 * by byte through write(int) gives the converter one-byte blocks.
 */
package com.alvozo.jdd.usb.conversion;

import com.alvozo.jdd.usb.AUSBOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * A device stream whose data goes through an {@link IDataOutConverter} before it is sent.
 */
public class USBConvertedOutputStream extends AUSBOutputStream {

    private final AUSBOutputStream raw;
    private final IDataOutConverter converter;
    private final String logicalName;

    public USBConvertedOutputStream(AUSBOutputStream raw, IDataOutConverter converter, String logOrigin, String logicalName) {
        this.raw = raw;
        this.converter = converter;
        this.logicalName = logicalName;
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // A missing raw stream is reported as EOFException before the converter is called.
        if (raw == null) {
            throw new EOFException("Stream " + logicalName + " is not open.");
        }
        // Only the requested slice is copied and converted, so the converter never sees or changes
        // the caller's array outside offset and length.
        byte[] converted = converter.convertOut(Arrays.copyOfRange(data, offset, offset + length));
        raw.write(converted, 0, converted.length);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void enableErrorSimulation() {
        if (raw != null) {
            raw.enableErrorSimulation();
        }
    }

    @Override
    public void close() throws IOException {
        if (raw != null) {
            raw.close();
        }
    }

    @Override
    public String toString() {
        return "USBConvertedOutputStream [" + logicalName + ", raw=" + raw + "]";
    }
}
