/*
 * Wraps a USBIO receive pipe as an input stream that hands data to callers in the chunks they ask
 * for, keeping a staging buffer of bufferSize bytes for requests whose length is not a multiple of
 * that size. A read first returns leftover staged bytes, then may return one simulated zero-length
 * packet, and only then reads from the pipe, either into the staging buffer or straight into the
 * caller's array. readInternal owns all pipe access: it loops over UsbPipe.read, blocks on the
 * ReadCompleteListener when the pipe has no buffer ready, retries one error code and turns other
 * USB errors into EOFException after resetting the pipe. close, usbDeviceDetached and the
 * error-simulation flag affect reads already in progress through the volatile closed and
 * simulateError fields.
 */
package com.alvozo.jdd.usb.implementations.usbio;

import com.alvozo.jdd.dfux.DfuxUtil;
import com.alvozo.jdd.usb.AUSBInputStream;
import com.alvozo.jdd.usb.USBFactory;
import com.alvozo.jdd.usb.descriptors.USBEndpointDescriptor;
import com.alvozo.usbio.UsbException;
import com.alvozo.usbio.UsbNoMoreBufferException;
import com.alvozo.usbio.UsbPipe;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Input stream for USBIO implementations.
 */
public class USBInputStream extends AUSBInputStream {

    private final Logger logger; // final for thread safety

    // final for thread safety
    private final UsbPipe receivePipe;
    private final String logicalName;
    private final ReadCompleteListener readCompleteListener;
    private final USBEndpointDescriptor endpointDescriptor;

    // synchronization objects
    private volatile int counter;
    private final Object countSyncher;

    // indicates stream closed
    private volatile boolean closed;

    // internal read buffer
    private final byte[] buffer;
    /**
     * Number of valid bytes the last internal read put into buffer; bufferPosition is the next
     * unread index, so bytes in positions bufferPosition up to bufferContentLenght are still owed
     * to callers.
     */
    private int bufferContentLenght;
    private int bufferPosition;
    /**
     * Set when a caller drains a staged short packet exactly; the next read then returns 0 once,
     * without touching the pipe.
     */
    private boolean readMustReturnZero;

    // error simulation stuff
    private volatile boolean simulateError;
    /**
     * Time of the last logged warning for the retried error code, or -1 when none has been logged
     * since the last successful pipe read.
     */
    private long lastUsbioErrCanceledTimestamp;

    /**
     * bufferSize must be greater than zero, since it becomes the staging buffer length and the
     * divisor in read and readInternal; zero would raise ArithmeticException there.
     */
    public USBInputStream(final UsbPipe receivePipe,
            final ReadCompleteListener readCompleteListener,
            final String logOrigin, final String logOriginExtension,
            final String logicalName, final int bufferSize,
            final USBEndpointDescriptor endpointDescriptor) {
        this.lastUsbioErrCanceledTimestamp = -1;
        this.receivePipe = receivePipe;
        this.readCompleteListener = readCompleteListener;
        this.logicalName = logicalName;
        this.endpointDescriptor = endpointDescriptor;

        this.buffer = new byte[bufferSize];
        this.bufferContentLenght = 0;
        this.bufferPosition = 0;

        this.counter = 0;
        this.countSyncher = new Object();

        this.closed = false;
        this.simulateError = false;

        this.logger = Logger.getLogger("com.alvozo.jdd." + logOrigin
                + "." + "usb" + "." + logOriginExtension
                + "." + USBJavaNativeImplementation.LOGGER_POSTFIX_2
                + ".USBInputStream."
                + DfuxUtil.toHexString(0x000000ff & this.endpointDescriptor
                        .getEndpointAddress()));
    }

    /** {@inheritDoc} */
    @Override
    public int read(final byte[] data, final int offset, final int length)
            throws IOException {
        int received;

        if (offset + length > data.length) {
            logger
                    .log(
                            Level.SEVERE,
                            "PROGRAMMING ERROR: Illegal input parameters given: offset + length > data.length!!");
            throw new IOException(
                    "Illegal input parameters given: offset + length > data.length!!");
        }

        // Each call takes a distinct counter value under the lock so its log lines can be matched,
        // even across threads.
        int localCounter;
        synchronized (this.countSyncher) {
            this.counter++;
            localCounter = this.counter;
        }

        // Checked before staged data is served, so bytes left in the buffer are never returned
        // after close.
        if (this.closed) {
            if (this.logger.isLoggable(USBFactory.LOGGER_USB_API)) {
                this.logger.log(USBFactory.LOGGER_USB_API, this.logicalName
                                + " [" + localCounter
                                + "] started; data.length=" + data.length
                                + " offset=" + offset + " length=" + length);
            }
            this.logger
                    .log(Level.SEVERE,
                            "read called but stream already closed!");
            throw new EOFException("Input stream has been closed.");
        }

        final int availableBufferedBytes = this.bufferContentLenght
                - this.bufferPosition;

        if (availableBufferedBytes > 0) {
            final int bytesToCopy;
            // Copies min(available, length); with 40 bytes staged and a request for 16, 16 are
            // copied and 24 remain for later calls.
            if (availableBufferedBytes <= length) {
                bytesToCopy = availableBufferedBytes;
            } else {
                bytesToCopy = length;
            }

            System.arraycopy(this.buffer, this.bufferPosition, data, offset,
                    bytesToCopy);
            this.bufferPosition = this.bufferPosition + bytesToCopy;
            received = bytesToCopy;
            // Only an exact drain counts: with 40 of 64 staged and position 0, reading 40 sets the
            // flag, while reading 20 then 20 sets it on the second call. A staged full buffer
            // (content equal to buffer length) never sets it, because more data may follow.
            if (availableBufferedBytes == length) {
                if (this.bufferContentLenght != this.buffer.length) {
                    this.logger.log(USBFactory.LOGGER_USB_API, "Next read "
                            + "operation must simulate a zero-length-packet.");
                    this.readMustReturnZero = true;
                } else {
                    this.logger
                            .log(
                                    USBFactory.LOGGER_USB_API,
                                    "The last internal read buffer was filled completely, "
                                            + "so be have to read more data. Do not simulate a zero-length-packet now!");
                }
            }
            this.logger.log(USBFactory.LOGGER_USB_API,
                    "Return " + received + " bytes of pending data "
                            + "without physical read operation.");
        } else {
            if (this.readMustReturnZero) {
                this.readMustReturnZero = false;
                this.logger.log(USBFactory.LOGGER_USB_API,
                        "Simulate zero-length-packet and return no data.");
                received = 0;
            } else {
                // Example with a 64-byte buffer: a request for 100 leaves 36, so one full 64-byte
                // internal read is staged and up to 100 bytes copied out; a request for 128 leaves
                // 0 and reads directly into the caller's array.
                final int bytesExceedingAlignment = length
                        % this.buffer.length;
                if (bytesExceedingAlignment != 0) {
                    this.logger
                            .log(
                                    USBFactory.LOGGER_USB_API,
                                    "Use internal buffer for read operation, "
                                            + "because given parameters do not match the USB configuration.");

                    this.bufferPosition = 0;
                    // The pipe is always asked for a whole buffer here, whatever the caller
                    // requested; surplus bytes stay staged for the next read.
                    this.bufferContentLenght = readInternal(this.buffer,
                            this.bufferPosition, this.buffer.length,
                            localCounter, true);

                    if (this.logger.isLoggable(Level.FINEST)) {
                        this.logger.log(Level.FINEST, logMessage(this.buffer,
                                this.bufferPosition, this.bufferContentLenght,
                                this.logicalName, localCounter));
                    }

                    final int bytesToCopy;
                    if (this.bufferContentLenght <= length) {
                        bytesToCopy = this.bufferContentLenght;
                    } else {
                        bytesToCopy = length;
                    }

                    System.arraycopy(this.buffer, this.bufferPosition, data,
                            offset, bytesToCopy);
                    this.bufferPosition = this.bufferPosition + bytesToCopy;

                    received = bytesToCopy;
                } else {
                    received = readInternal(data, offset, length, localCounter,
                            true);
                }
            }
        }
        // A close that happens while this call is blocked or reading makes it return -1,
        // discarding any bytes it had copied.
        if (closed) {
            received = -1;
        }
        return received;
    }

    /** {@inheritDoc} */
    @Override
    public int available() throws IOException {
        // Only when the staging buffer is drained does this touch the pipe, so staged bytes are
        // never overwritten.
        int availableBufferedBytes = this.bufferContentLenght
                - this.bufferPosition;

        if (availableBufferedBytes == 0) {
            int localCounter;
            synchronized (this.countSyncher) {
                this.counter++;
                localCounter = this.counter;
            }

            this.bufferPosition = 0;
            // Passes waitForData false, so if the pipe has no buffer ready readInternal stops at
            // once and this returns 0 instead of blocking.
            this.bufferContentLenght = readInternal(this.buffer,
                    this.bufferPosition, this.buffer.length, localCounter,
                    false);
            availableBufferedBytes = this.bufferContentLenght;
        }
        return availableBufferedBytes;
    }

    /**
     * Read input data.
     * 
     * @param data
     *            read to
     * @param offset
     *            offset in read buffer
     * @param length
     *            length to read
     * @param localCounter
     *            profiling counter
     * @param waitForData
     *            <code>true</code> if read should wait until requested data is
     *            available, <code>false</code> else
     * @return length of received data
     * @throws IOException
     *             If an error occurs on the USB level
     */
    private int readInternal(final byte[] data, final int offset,
            final int length, final int localCounter, boolean waitForData)
            throws IOException {
        if (this.logger.isLoggable(USBFactory.LOGGER_USB_API)) {
            this.logger.log(USBFactory.LOGGER_USB_API,
                    this.logicalName + " [" + localCounter
                            + "] started; data.length=" + data.length
                            + " offset=" + offset + " length=" + length);
        }

        int received = 0;
        boolean finished = false;

        // Loops until one pipe read ends the transfer, or until close is seen between attempts.
        while (!finished && !this.closed) {
            try {
                // The flag is cleared first so an enabled simulation fails exactly one attempt.
                if (this.simulateError) {
                    this.simulateError = false;
                    // The simulated exception uses a code different from the retried one below, so
                    // it takes the reset-pipe path and reaches the caller as EOFException.
                    final class SimulatedUsbException extends UsbException {
                        private static final long serialVersionUID = 1L;

                        SimulatedUsbException(int error, String message) {
                            super(error, message);
                        }
                    }

                    throw new SimulatedUsbException(
                            -536870908,
                            "Simulated read error occured!");
                }
                // Reads into the part of the caller's range not yet filled, continuing after bytes
                // from earlier iterations.
                final int readLength = this.receivePipe.read(data, offset
                        + received, length - received);
                // A successful read clears the throttle, so the next occurrence of the retried
                // error is logged at once.
                this.lastUsbioErrCanceledTimestamp = -1;

                // Warns when the pipe yields nothing after the loop has collected a count that is
                // not a whole number of buffers.
                if (readLength <= 0 && (received % this.buffer.length) != 0) {
                    this.logger.log(Level.WARNING, "UsbPipe.read() returned "
                            + readLength + ", received so far: " + received);
                }
                received += readLength;

                // A read that filled at least one whole buffer means the transfer may go on: with
                // a 64-byte buffer and length 128, a first read of 64 continues and a second of 64
                // ends the loop. A shorter read such as 30 ends it with the bytes so far.
                if (received < length
                        && readLength >= this.buffer.length) {
                    continue;
                }
                finished = true;
            } catch (final UsbNoMoreBufferException e) {
                if (received != 0 && this.logger.isLoggable(Level.FINEST)) {
                    this.logger
                            .log(
                                    Level.FINEST,
                                    this.logicalName
                                            + " ["
                                            + localCounter
                                            + "] tried to read with result NoMoreBufferException; "
                                            + "now read waits for more data; received so far: "
                                            + received);
                }
                // Blocking reads wait for the listener to signal completion and then retry the
                // pipe read; a non-blocking read returns what it has, which is 0 when available
                // finds nothing ready.
                if (waitForData) {
                    try {
                        this.readCompleteListener.waitForEvent();
                    } catch (final IOException ioex) {
                        // An IOException from waiting after close is treated as the end of this
                        // read, not as a failure; read then returns -1.
                        if (this.closed) {
                            finished = true;
                        } else {
                            throw ioex;
                        }
                    }
                } else {
                    finished = true;
                }
            } catch (final UsbException e) {
                // An error seen after close is reported as end of stream without a pipe reset or
                // the full error logged.
                if (this.closed) {
                    this.logger.log(Level.SEVERE,
                            "read called but stream already closed");
                    final EOFException ex = new EOFException(
                            "Input stream has been closed.");
                    throw ex;
                }
                // canceled requests are retried; the warning is logged at most once per second
                if (e.getErrorCode() == -536805376) {
                       final long now = System
                               .currentTimeMillis();
                       // Example: a warning logged at 5000 ms suppresses repeats at 5800 and 6000,
                       // and the next one logs at 6001 or later; the request itself is retried
                       // either way.
                       if ((this.lastUsbioErrCanceledTimestamp == -1)
                               || (this.lastUsbioErrCanceledTimestamp
                                            + 1000 < now)) {
                           this.lastUsbioErrCanceledTimestamp = now;
                           this.logger.log(Level.WARNING, "USB exception during "
                                   + this.logicalName + " [" + localCounter
                                   + "] " + e);
                       }
                } else {

                           this.logger.log(Level.SEVERE, "USB exception during "
                               + this.logicalName + " [" + localCounter + "] ",
                               e);

                           // The pipe reset is attempted before the exception leaves; if the reset
                           // fails that is only logged, and the original error is still thrown as
                           // the cause of the EOFException.
                           try {
                               this.receivePipe.resetPipe();
                               this.logger.log(Level.INFO,
                                       "USB recovery (reset pipe) successful.");
                           } catch (final UsbException e1) {
                               this.logger
                                       .log(Level.WARNING,
                                               "USB recovery (reset pipe) failed with error "
                                                       + e1.getErrorString() + ".");
                           }
                           final EOFException ex = new EOFException(e
                               .getMessage());
                           ex.initCause(e);
                           throw ex;
                }
            }
        }
        if (this.logger.isLoggable(Level.FINEST)) {
            this.logger.log(Level.FINEST, logMessage(data, offset, received,
                            this.logicalName, localCounter));
        }
        if (this.logger.isLoggable(USBFactory.LOGGER_USB_API)) {
            this.logger.log(USBFactory.LOGGER_USB_API,
                    this.logicalName + " [" + localCounter + "] successful.");
        }
        return received;
    }

    /**
     * Shared scratch array for read(), so single-byte reads allocate nothing.
     */
    private final byte[] singleByteReadBuffer = new byte[1];

    /** {@inheritDoc} */
    @Override
    public int read() throws IOException {
        final int readLength = read(this.singleByteReadBuffer, 0, 1);
        final int result;
        // Masks the byte to 0..255 so a data byte 0xFF is returned as 255, not -1, which is kept
        // for end of stream and for a zero-length result.
        if (readLength > 0) {
            result = 0x000000ff & this.singleByteReadBuffer[0];
        } else {
            result = -1;
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        // The flag makes repeated close calls do nothing. It is set before the listener and pipe
        // are told, so a reader woken by their errors sees closed and ends instead of resetting
        // the pipe.
        if (!this.closed) {

            if (this.logger.isLoggable(USBFactory.LOGGER_USB_API)) {
                this.logger.log(USBFactory.LOGGER_USB_API,
                        "Closing input stream for " + this.logicalName + ".");
            }
            this.closed = true;
            this.readCompleteListener.setPipeStatus(false);
            this.receivePipe.close();
        }
    }

    /**
     * Notify input stream that device has been detached.
     */
    void usbDeviceDetached() {
        // Passes true to the listener, the opposite of the false that close passes; the pipe
        // itself stays open.
        this.readCompleteListener.setPipeStatus(true);
    }

    /** {@inheritDoc} */
    @Override
    public void enableErrorSimulation() {
        // Volatile, so a reader thread sees it at the start of its next loop attempt in
        // readInternal.
        this.simulateError = true;
    }
}
