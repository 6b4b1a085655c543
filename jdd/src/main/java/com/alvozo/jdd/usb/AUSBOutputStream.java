/*
 * Base for device output streams that turns transferred buffers into log text. The byte dump
 * itself comes from a replaceable ALogDataFormatter, which is a DefaultLogDataFormatter until
 * setLogDataFormatter swaps it.
 */
package com.alvozo.jdd.usb;

import com.alvozo.jdd.usb.conversion.IDataOutConverter;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AUSBOutputStream extends OutputStream {
    private static final int INITIAL_BUFFER_SIZE = 512;

    protected AUSBOutputStream() {
        // nothing to do
    }

    private ALogDataFormatter logFormatter = new DefaultLogDataFormatter();

    public abstract void enableErrorSimulation();

    /**
     * Only a pipe converts its data; a device stream refuses a converter.
     */
    public void setDataOutConverter(final IDataOutConverter converter) {
        // Always throws, so a subclass that accepts a converter must override this method.
        throw new UnsupportedOperationException("A device stream takes no data converter.");
    }

    public void setLogDataFormatter(final ALogDataFormatter formatter) {
        this.logFormatter = formatter;
    }

    /**
     * Builds a header such as "name [3] length: 16", lets the current formatter append the bytes,
     * and ends the message with CRLF.
     */
    public String logMessage(final byte[] buffer, final int offset, final int length, final String logicalName, final int lineCounter) {
        final StringBuffer logMessageBuffer = new StringBuffer(INITIAL_BUFFER_SIZE);
        logMessageBuffer.append(logicalName);
        logMessageBuffer.append(" [").append(lineCounter).append(']');
        logMessageBuffer.append(" length: ").append(length);
        this.logFormatter.appendData(buffer, offset, length, logMessageBuffer);
        logMessageBuffer.append(ALogDataFormatter.NL);
        return logMessageBuffer.toString();
    }

    @Override
    public abstract void close() throws IOException;
}
