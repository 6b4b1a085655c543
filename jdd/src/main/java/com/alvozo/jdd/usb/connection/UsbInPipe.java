package com.alvozo.jdd.usb.connection;

import com.alvozo.jdd.usb.ALogDataFormatter;
import com.alvozo.jdd.usb.AUSBInputStream;
import com.alvozo.jdd.usb.DefaultLogDataFormatter;
import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.conversion.IDataInConverter;
import com.alvozo.jdd.usb.conversion.USBConvertedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Input pipe over a device stream that open() binds. It counts read operations, can make a chosen
 * operation fail for testing, and reports every I/O failure to the owning connection.
 */
public class UsbInPipe extends AUSBInputStream {

    private static final int         INITIAL_LOG_BUFFER_SIZE = 512;

    private static final String      TEXT_RETURNS            = "returns";

    private static final String      LOGGER_NAME             = UsbInPipe.class.getName();

    private final Logger             logger;
    private final String             logOrigin;
    private final PassiveUsbConnection   usbConnection;
    /*-------------------- All listed members are synchronized by streamSyncher. --------------------*/
    /** Before using take this lock on stream-members. **/
    private final Object             streamSyncher;
    private final UsbPipeSpecification   specification;
    /**
     * The fields below are volatile so getState() and toString() can read them without taking
     * streamSyncher.
     */
    private volatile EUsbPipeState   state;
    private volatile AUSBInputStream usbStream;
    private volatile USBConvertedInputStream convertedStream;
    private volatile IDataInConverter dataConverter;
    private volatile ALogDataFormatter   logFormatter;
    private volatile int count;
    private volatile int nextErrorAtCount;
    /*-----------------------------------------------------------------------------------------------*/

    /**
     * Creates a new instance of an USB-input-pipe.
     *
     * @param logOrigin
     *            The prefix for the package-name for the current logger. (used to distinguish between
     *            USB-device-classes (e.g. cashchanger or tablet)
     * @param usbConnection
     *            The USB-connection to be used.
     * @param specification
     *            The pipe-specification to be used.
     */
    UsbInPipe(String logOrigin, PassiveUsbConnection usbConnection, UsbPipeSpecification specification) {
        this.logOrigin = logOrigin;
        this.usbConnection = usbConnection;
        this.specification = specification;

        // Example: logOrigin "tablet" gives the logger
        // "com.alvozo.jdd.tablet.usb.connection.UsbInPipe". The '.' in the pattern is a
        // regex wildcard.
        this.logger = Logger.getLogger(LOGGER_NAME.replaceAll(".jdd.", ".jdd." + logOrigin + "."));

        this.state = EUsbPipeState.CLOSED;

        this.streamSyncher = new Object();
        /*-------------------- All listed members are synchronized by streamSyncher. --------------------*/
        {
            this.usbStream = null;
            this.convertedStream = null;
            this.dataConverter = null;
            this.logFormatter = new DefaultLogDataFormatter();
            this.count = 0;
            this.nextErrorAtCount = 0;
        }
        /*-----------------------------------------------------------------------------------------------*/
    }

    /**
     * Opens the stream.
     *
     * @param device
     *            The device to be used for pipe's binding.
     * @param deviceChanged
     *            Flag whether the device has changed (if true the stream is opened again even when it is already
     *            open).
     */
    void open(IUSBDevice device, boolean deviceChanged) {
        logger.log(Level.FINE, "Open pipe [deviceChanged=" + deviceChanged + ", device=" + device + "]");
        synchronized (streamSyncher) {
            try {
                // With a stream bound and no device change, open() does nothing and the state is
                // left as it is.
                if (this.usbStream == null || deviceChanged) {
                    // A stream still bound to the former device is closed first.
                    if (this.usbStream != null) {
                        closePipe();
                    }
                    // The mask keeps only the low 8 bits, so a signed byte address such as (byte)
                    // 0x81 is passed as 129, not -127.
                    this.usbStream = device.getInputStream((0xFF & this.specification.getAddress()),//
                            this.specification.getBufferSize(),//
                            this.specification.getBufferCount(),//
                            this.specification.isDoReset(),//
                            this.specification.getLogicalName());
                    // The formatter stored in this pipe is applied again because the stream is
                    // new.
                    this.usbStream.setLogDataFormatter(this.logFormatter);
                    // The converted stream is rebuilt around the new raw stream so it does not
                    // keep wrapping the old one.
                    if (this.dataConverter != null) {
                        this.convertedStream = new USBConvertedInputStream(this.usbStream, this.dataConverter,
                                logOrigin, this.specification.getLogicalName());
                    }
                    // WORKING is set only after the stream was obtained. If getInputStream throws,
                    // usbStream keeps its previous value.
                    this.state = EUsbPipeState.WORKING;
                }
            } catch (UsbException e) {
                // Only UsbException is caught here. Any other exception from the device leaves the
                // state as it was and propagates.
                switch (e.getError()) {
                case PIPE_ALREADY_BOUND:
                    this.state = EUsbPipeState.BUSY;
                    break;
                default:
                    this.state = EUsbPipeState.ERROR;
                    break;
                }
            }
        }

        logger.log(Level.FINE, TEXT_RETURNS);
    }

    /**
     * Closes the stream - without closing the UsbPipe-object.
     */
    void closePipe() {
        logger.log(Level.FINE, "Close pipe.");
        synchronized (streamSyncher) {
            logger.log(Level.FINER, "Pipe has been used for " + this.count + " read operations.");
            // The counter starts again for the next session. nextErrorAtCount is kept, so a
            // pending target is compared against the restarted count.
            this.count = 0;

            this.state = EUsbPipeState.CLOSED;

            try {
                // Only one stream is closed: the converted one when present, otherwise the raw
                // one.
                if (this.convertedStream != null) {
                    this.convertedStream.close();
                } else if (this.usbStream != null) {
                    this.usbStream.close();
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not close pipe.", e);
            }

            // Both references are cleared even if close failed. Later operations then throw
            // EOFException, and the next open() binds a fresh stream.
            this.usbStream = null;
            this.convertedStream = null;
        }

        logger.log(Level.FINE, TEXT_RETURNS);
    }

    /**
     * Closes the pipe and the stream, so that the pipe is not usable anymore.<br>
     * Can be used only together with stopping and unregistering this object to the connection-object!
     *
     * @see com.alvozo.jdd.usb.AUSBInputStream#close()
     */
    @Override
    public void close() {
        logger.log(Level.FINE, "Close");
        // Does the same as closePipe(); the pipe object itself keeps no closed flag.
        closePipe();
        logger.log(Level.FINE, TEXT_RETURNS);
    }

    /**
     * Returns the specification associated with the pipe.
     *
     * @return The pipe's specification.
     */
    UsbPipeSpecification getSpecification() {
        return this.specification;
    }

    /**
     * Returns the current state of the pipe. If it is something other then {@link EUsbPipeState#WORKING} you should
     * call {@link #open(IUSBDevice, boolean)} again.
     *
     * @return The current state.
     */
    public EUsbPipeState getState() {
        return this.state;
    }

    /**
     * @see com.alvozo.jdd.usb.AUSBInputStream#available()
     */
    @Override
    public int available() throws IOException {
        int countLocal;
        AUSBInputStream stream;

        synchronized (streamSyncher) {
            // available() advances the same counter as the reads, so it counts toward the offset
            // given to setNextSimulatedError(). A target that lands on it makes the next
            // operation of the stream fail.
            count++;
            countLocal = count;
            if (convertedStream != null) {
                stream = convertedStream;
            } else {
                stream = usbStream;
            }
        }

        // A null stream means the pipe was never opened, failed to open, or was closed.
        if (stream == null) {
            logger.log(Level.SEVERE, "UsbInPipe not working.");
            throw new EOFException("UsbInPipe not working.");
        }
        simulateErrorAt(countLocal, stream);
        // The stream call runs outside the lock so a blocking call does not hold up closePipe() or
        // the setters.
        try {
            int pending = stream.available();
            StringBuffer sb = new StringBuffer(INITIAL_LOG_BUFFER_SIZE);
            sb.append(specification.getLogicalName()).append(" [").append(countLocal).append(']');
            sb.append(" pending: ").append(pending);
            sb.append("\r\n");
            logger.log(Level.FINER, "DATA_PENDING - " + sb.toString());
            return pending;
        } catch (IOException e) {
            logger.log(Level.FINER,
                    "DATA_PENDING - " + specification.getLogicalName() + " [" + countLocal + "] failed.");
            // ERROR is set and the connection is told before the exception is rethrown, so the
            // caller sees the exception only after both.
            state = EUsbPipeState.ERROR;
            usbConnection.pipeErrorOccured(this);
            throw e;
        }
    }

    /**
     * Flags the stream when this operation is the one chosen by setNextSimulatedError(). A target
     * of 0 means "off": the counter is at least 1 here, so 0 never matches. The target is cleared
     * before the stream is flagged so the simulation fires only once.
     */
    private void simulateErrorAt(int countLocal, AUSBInputStream stream) {
        if (countLocal == nextErrorAtCount) {
            logger.log(Level.WARNING, "Set flag for error simulation in usbStream. Next operation will fail!");
            nextErrorAtCount = 0;
            stream.enableErrorSimulation();
        }
    }

    /**
     * @see com.alvozo.jdd.usb.AUSBInputStream#read()
     */
    @Override
    public int read() throws IOException {
        int countLocal;
        AUSBInputStream stream;
        // The counter is raised and the stream taken under the lock, so each operation gets its
        // own number even with concurrent callers.
        synchronized (streamSyncher) {
            countLocal = ++count;
            if (convertedStream != null) {
                stream = convertedStream;
            } else {
                stream = usbStream;
            }
        }

        if (stream == null) {
            logger.log(Level.SEVERE, "UsbInPipe not working.");
            throw new EOFException("UsbInPipe not working.");
        }
        simulateErrorAt(countLocal, stream);
        try {
            int data = stream.read();
            StringBuffer sb = new StringBuffer(INITIAL_LOG_BUFFER_SIZE);
            sb.append(specification.getLogicalName()).append(" [").append(countLocal).append(']');
            sb.append(" data: ").append(data);
            sb.append("\r\n");
            logger.log(Level.FINER, "DATA_IN - " + sb.toString());
            return data;
        } catch (IOException e) {
            logger.log(Level.FINER, "DATA_IN - " + specification.getLogicalName() + " [" + countLocal + "] failed.");
            state = EUsbPipeState.ERROR;
            usbConnection.pipeErrorOccured(this);
            throw e;
        }
    }

    /**
     * @see com.alvozo.jdd.usb.AUSBInputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        int countLocal;
        AUSBInputStream stream;
        synchronized (streamSyncher) {
            countLocal = ++count;
            if (convertedStream != null) {
                stream = convertedStream;
            } else {
                stream = usbStream;
            }
        }

        if (stream == null) {
            logger.log(Level.SEVERE, "UsbInPipe not working.");
            throw new EOFException("UsbInPipe not working.");
        }
        simulateErrorAt(countLocal, stream);
        // The log below formats only bytesRead bytes, not the requested length.
        int bytesRead = 0;
        try {
            bytesRead = stream.read(data, offset, length);
            StringBuffer sb = new StringBuffer(INITIAL_LOG_BUFFER_SIZE);
            sb.append(specification.getLogicalName()).append(" [").append(countLocal).append(']');
            sb.append(" length: ").append(length);
            logFormatter.appendData(data, offset, bytesRead, sb);
            sb.append("\r\n");
            logger.log(Level.FINER, "DATA_IN - " + sb.toString());
            return bytesRead;
        } catch (IOException e) {
            logger.log(Level.FINER, "DATA_IN - " + specification.getLogicalName() + " [" + countLocal + "] failed.");
            state = EUsbPipeState.ERROR;
            usbConnection.pipeErrorOccured(this);
            throw e;
        }
    }

    /**
     * @see com.alvozo.jdd.usb.AUSBInputStream#setLogDataFormatter(com.alvozo.jdd.usb.ALogDataFormatter)
     */
    @Override
    public void setLogDataFormatter(ALogDataFormatter formatter) {
        logger.log(Level.FINE, "setLogDataFormatter [formatter=" + formatter + "]");
        synchronized (streamSyncher) {
            // The formatter is stored even without a stream so open() can apply it later. Only the
            // raw stream receives it.
            logFormatter = formatter;

            if (usbStream != null) {
                usbStream.setLogDataFormatter(formatter);
            }
        }
        logger.log(Level.FINE, TEXT_RETURNS);
    }

    /**
     * @see com.alvozo.jdd.usb.AUSBInputStream#setDataInConverter(com.alvozo.jdd.usb.conversion.IDataInConverter)
     */
    @Override
    public void setDataInConverter(IDataInConverter dataInConverter) {
        logger.log(Level.FINE, "setDataInConverter [dataInConverter=" + dataInConverter + "]");
        synchronized (streamSyncher) {
            // The converter is stored so every later open() wraps its new raw stream with it.
            // Passing null removes the converted stream, and operations then use the raw stream
            // directly.
            this.dataConverter = dataInConverter;

            // Without a raw stream there is nothing to wrap yet; open() wraps the next one.
            if (dataConverter == null || this.usbStream == null) {
                this.convertedStream = null;
            } else {
                this.convertedStream = new USBConvertedInputStream(this.usbStream, dataInConverter, this.logOrigin,
                        this.specification.getLogicalName());
            }
        }
        logger.log(Level.FINE, TEXT_RETURNS);
    }

    /**
     * @see com.alvozo.jdd.usb.AUSBInputStream#toString()
     */
    @Override
    public String toString() {
        // Reads the volatile fields without the lock, so the parts may come from different
        // moments.
        return "UsbInPipe [stream="//
                + (convertedStream != null ? convertedStream : usbStream)//
                + ", usbConnection=" + usbConnection//
                + ", specification=" + specification//
                + ", status=" + state//
                + "]";
    }

    /**
     * Lets the read operation that lies <code>val</code> operations ahead fail; <code>0</code> deactivates the
     * error simulation, negative values are ignored.
     *
     * @param val
     *            The number of operations until the simulated error.
     */
    public void setNextSimulatedError(int val) {
        synchronized (streamSyncher) {
            // Example: count 5 and val 3 give target 8, so the 8th counted operation of this
            // session flags the stream. A target set on an earlier call is overwritten.
            int countLocal = count;
            if (val > 0) {
                nextErrorAtCount = countLocal + val;
                logger.log(Level.WARNING, "Enabling next simulated error for '" + specification.getLogicalName()
                        + "' during read operation with count=" + nextErrorAtCount);
            } else if (val == 0) {
                nextErrorAtCount = 0;
                logger.log(Level.WARNING, "Error simulation deactivated for '" + specification.getLogicalName() + "'");
            }
        }
    }

    /**
     * The next transfer through this pipe fails.
     */
    @Override
    public void enableErrorSimulation() {
        setNextSimulatedError(1);
    }
}
