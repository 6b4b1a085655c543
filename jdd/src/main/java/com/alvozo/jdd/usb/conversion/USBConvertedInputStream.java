/*
 * Wraps a raw device input stream and hands the caller the bytes an IDataInConverter makes of it.
 * Raw data is read in chunks of up to 4096 bytes and converted as one block. Reads are served from
 * that block at position until it is used up, and only then is the raw stream read again.
 */
package com.alvozo.jdd.usb.conversion;

import com.alvozo.jdd.usb.AUSBInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A device stream whose data goes through an {@link IDataInConverter}.
 */
public class USBConvertedInputStream extends AUSBInputStream {

    private static final int RAW_BUFFER_SIZE = 4096;

    private final AUSBInputStream raw;
    private final IDataInConverter converter;
    private final String logicalName;
    private final Logger logger;
    private byte[] converted = new byte[0];
    private int position;

    public USBConvertedInputStream(AUSBInputStream raw, IDataInConverter converter, String logOrigin, String logicalName) {
        this.raw = raw;
        this.converter = converter;
        this.logicalName = logicalName;
        this.logger = Logger.getLogger("com.alvozo.jdd." + logOrigin + ".usb.conversion.USBConvertedInputStream");
    }

    private AUSBInputStream raw() throws EOFException {
        if (raw == null) {
            throw new EOFException("Stream " + logicalName + " is not open.");
        }
        return raw;
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        // Loops because the converter may return an empty array while it waits for more raw data,
        // so the call blocks on further raw reads instead of returning 0; a raw end of stream (-1)
        // ends it.
        while (position >= converted.length) {
            byte[] buffer = new byte[RAW_BUFFER_SIZE];
            int received = raw().read(buffer, 0, buffer.length);
            if (received < 0) {
                return -1;
            }
            converted = converter.convertIn(Arrays.copyOf(buffer, received));
            position = 0;
        }
        // Example: the converter yielded 10 bytes and the caller asks for 4. Four are copied,
        // position becomes 4 and available() reports 6. The next two reads return 4 and 2 before
        // raw is read again.
        int count = Math.min(length, converted.length - position);
        System.arraycopy(converted, position, data, offset, count);
        position += count;
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, logMessage(data, offset, count, logicalName, 0));
        }
        return count;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking with 0xFF makes a byte of 0xFF return 255, so it is not mistaken for the -1 of
        // end of stream.
        return read(one, 0, 1) < 1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int available() throws IOException {
        // Counts only converted bytes still waiting, not data pending in the raw stream.
        return converted.length - position;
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
        return "USBConvertedInputStream [" + logicalName + ", raw=" + raw + "]";
    }
}
