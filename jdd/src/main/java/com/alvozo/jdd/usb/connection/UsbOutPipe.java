package com.alvozo.jdd.usb.connection;

import com.alvozo.jdd.usb.ALogDataFormatter;
import com.alvozo.jdd.usb.AUSBOutputStream;
import com.alvozo.jdd.usb.DefaultLogDataFormatter;
import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.conversion.IDataOutConverter;
import com.alvozo.jdd.usb.conversion.USBConvertedOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Output pipe over a device stream that open() binds. It counts write operations, can make a
 * chosen write fail for testing, and reports every I/O failure to the owning connection.
 */
public class UsbOutPipe extends AUSBOutputStream {

    private static final int          INITIAL_LOG_BUFFER_SIZE = 512;

    private static final String       TEXT_RETURNS            = "returns";

    private static final String       LOGGER_NAME             = UsbOutPipe.class.getName();

    private final Logger              logger;
    private final String              logOrigin;
    private final PassiveUsbConnection    usbConnection;
    /*-------------------- All listed members are synchronized by streamSyncher. --------------------*/
    /** Before using take this lock on stream-members. **/
    private final Object              streamSyncher;
    private final UsbPipeSpecification    specification;
    private volatile EUsbPipeState    state;
    private volatile AUSBOutputStream usbStream;
    private volatile USBConvertedOutputStream convertedStream;
    private volatile IDataOutConverter dataConverter;
    private volatile ALogDataFormatter    logFormatter;
    private volatile int count;
    private volatile int nextErrorAtCount;
    /*-----------------------------------------------------------------------------------------------*/

    /**
     * Creates a new instance of an USB-output-pipe.
     *
     * @param logOrigin
     *            The prefix for the package-name for the current logger. (used to distinguish between
     *            USB-device-classes (e.g. cashchanger or tablet)
     * @param usbConnection
     *            The USB-connection to be used.
     * @param specification
     *            The pipe-specification to be used.
     */
    UsbOutPipe(String logOrigin, PassiveUsbConnection usbConnection, UsbPipeSpecification specification) {
        this.logOrigin = logOrigin;
        this.usbConnection = usbConnection;
        this.specification = specification;

        // Example: logOrigin "tablet" gives the logger
        // "com.alvozo.jdd.tablet.usb.connection.UsbOutPipe".
        this.logger = Logger.getLogger(LOGGER_NAME.replaceAll(".jdd.", ".jdd." + logOrigin + "."));

        state = EUsbPipeState.CLOSED;

        streamSyncher = new Object();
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
                    // 0x01 is passed as 1 and (byte) 0x81 as 129.
                    this.usbStream = device.getOutputStream((0xFF & this.specification.getAddress()),//
                            this.specification.getBufferSize(),//
                            this.specification.getBufferCount(),//
                            this.specification.isDoReset(),//
                            this.specification.getLogicalName());
                    this.usbStream.setLogDataFormatter(this.logFormatter);
                    // The converted stream is rebuilt around the new raw stream so it does not
                    // keep wrapping the old one.
                    if (this.dataConverter != null) {
                        this.convertedStream = new USBConvertedOutputStream(this.usbStream, this.dataConverter,
                                logOrigin, this.specification.getLogicalName());
                    }

                    this.state = EUsbPipeState.WORKING;
                }
            } catch (UsbException e) {
                // PIPE_ALREADY_BOUND maps to BUSY; every other UsbException code maps to ERROR.
                // Other exceptions propagate and leave the state as it was.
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
        logger.log(Level.FINE, "Close pipe");
        synchronized (streamSyncher) {
            logger.log(Level.FINER, "Pipe has been used for " + this.count + " read operations.");
            // Restarts write numbering for the next session. nextErrorAtCount is not reset here.
            this.count = 0;

            this.state = EUsbPipeState.CLOSED;

            try {
                if (this.convertedStream != null) {
                    this.convertedStream.close();
                } else if (this.usbStream != null) {
                    this.usbStream.close();
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not close pipe.", e);
            }

            // Both references are cleared even if close failed, so later writes throw EOFException
            // and open() binds a fresh stream.
            this.usbStream = null;
            this.convertedStream = null;
        }
        logger.log(Level.FINE, TEXT_RETURNS);
    }

    /**
     * Closes the pipe and the stream, so that the pipe is not usable anymore.<br>
     * Can be used only together with stopping and unregistering this object to the connection-object!
     *
     * @see com.alvozo.jdd.usb.AUSBOutputStream#close()
     */
    @Override
    public void close() {
        logger.log(Level.FINE, "Close");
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
     * @see com.alvozo.jdd.usb.AUSBOutputStream#write(int)
     */
    @Override
    public void write(int data) throws IOException {
        int countLocal;
        AUSBOutputStream stream;
        // The counter is raised and the stream taken under the lock; the write itself runs outside
        // it so a blocking write does not hold up closePipe().
        synchronized (streamSyncher) {
            countLocal = ++count;
            if (convertedStream != null) {
                stream = convertedStream;
            } else {
                stream = usbStream;
            }
        }

        if (stream == null) {
            logger.log(Level.SEVERE, "UsbOutPipe not working.");
            throw new EOFException("UsbOutPipe not working.");
        }
        // A target of 0 never matches because the counter is at least 1 here. The target is
        // cleared first so the simulation fires only once.
        if (countLocal == nextErrorAtCount) {
            logger.log(Level.WARNING, "Set flag for error simulation in usbStream. Next operation will fail!");
            nextErrorAtCount = 0;
            stream.enableErrorSimulation();
        }
        try {
            // The data is logged before the write, so a failed write shows a DATA_OUT line
            // followed by a "failed" line.
            StringBuffer sb = new StringBuffer(INITIAL_LOG_BUFFER_SIZE);
            sb.append(specification.getLogicalName()).append(" [").append(countLocal).append(']');
            sb.append(" data: ").append(data);
            sb.append("\r\n");
            logger.log(Level.FINER, "DATA_OUT - " + sb.toString());
            stream.write(data);
        } catch (IOException e) {
            logger.log(Level.FINER, "DATA_OUT - " + specification.getLogicalName() + " [" + countLocal + "] failed.");
            // ERROR is set and the connection is told before the exception is rethrown.
            state = EUsbPipeState.ERROR;
            usbConnection.pipeErrorOccured(this);
            throw e;
        }
    }

    /**
     * @see com.alvozo.jdd.usb.AUSBOutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        int countLocal;
        AUSBOutputStream stream;
        synchronized (streamSyncher) {
            countLocal = ++count;
            if (convertedStream != null) {
                stream = convertedStream;
            } else {
                stream = usbStream;
            }
        }
        if (stream == null) {
            logger.log(Level.SEVERE, "UsbOutPipe not working.");
            throw new EOFException("UsbOutPipe not working.");
        }
        if (countLocal == nextErrorAtCount) {
            logger.log(Level.WARNING, "Set flag for error simulation in usbStream. Next operation will fail!");
            nextErrorAtCount = 0;
            stream.enableErrorSimulation();
        }
        try {
            StringBuffer sb = new StringBuffer(INITIAL_LOG_BUFFER_SIZE);
            sb.append(specification.getLogicalName()).append(" [").append(countLocal).append(']');
            sb.append(" length: ").append(length);
            // The full requested length is logged, because this happens before the write.
            logFormatter.appendData(data, offset, length, sb);
            sb.append("\r\n");
            logger.log(Level.FINER, "DATA_OUT - " + sb.toString());
            stream.write(data, offset, length);
        } catch (IOException e) {
            logger.log(Level.FINER, "DATA_OUT - " + specification.getLogicalName() + " [" + countLocal + "] failed.");
            state = EUsbPipeState.ERROR;
            usbConnection.pipeErrorOccured(this);
            throw e;
        }
    }

    /**
     * @see com.alvozo.jdd.usb.AUSBOutputStream#setLogDataFormatter(com.alvozo.jdd.usb.ALogDataFormatter)
     */
    @Override
    public void setLogDataFormatter(ALogDataFormatter formatter) {
        logger.log(Level.FINE, "setLogDataFormatter [formatter=" + formatter + "]");
        synchronized (streamSyncher) {
            // The formatter is stored even without a stream so open() can apply it later. Only the
            // raw stream receives it.
            this.logFormatter = formatter;

            if (usbStream != null) {
                usbStream.setLogDataFormatter(formatter);
            }
        }
        logger.log(Level.FINE, TEXT_RETURNS);
    }

    /**
     * @see com.alvozo.jdd.usb.AUSBOutputStream#setDataOutConverter(com.alvozo.jdd.usb.conversion.IDataOutConverter)
     */
    @Override
    public void setDataOutConverter(IDataOutConverter dataOutConverter) {
        logger.log(Level.FINE, "setDataOutConverter [dataOutConverter=" + dataOutConverter + "]");
        synchronized (streamSyncher) {
            // The converter is stored so every later open() wraps its new raw stream with it.
            // Passing null makes writes go to the raw stream directly.
            this.dataConverter = dataOutConverter;

            // Without a raw stream there is nothing to wrap yet; open() wraps the next one.
            if (this.dataConverter == null || this.usbStream == null) {
                this.convertedStream = null;
            } else {
                this.convertedStream = new USBConvertedOutputStream(this.usbStream, dataOutConverter, logOrigin,
                        specification.getLogicalName());
            }
        }
        logger.log(Level.FINE, TEXT_RETURNS);
    }

    /**
     * @see com.alvozo.jdd.usb.AUSBOutputStream#toString()
     */
    @Override
    public String toString() {
        return "UsbOutPipe [stream="//
                + (convertedStream != null ? convertedStream : usbStream)//
                + ", usbConnection=" + usbConnection//
                + ", specification=" + specification//
                + ", status=" + state//
                + "]";
    }

    /**
     * Lets the write operation that lies <code>val</code> operations ahead fail; <code>0</code> deactivates the
     * error simulation, negative values are ignored.
     *
     * @param val
     *            The number of operations until the simulated error.
     */
    public void setNextSimulatedError(int val) {
        synchronized (streamSyncher) {
            // Example: count 10 and val 2 give target 12, so the 12th write of this session flags
            // the stream. Zero switches the simulation off and negative values change nothing.
            int countLocal = count;
            if (val > 0) {
                nextErrorAtCount = countLocal + val;
                logger.log(Level.WARNING, "Enabling next simulated error for '" + specification.getLogicalName()
                        + "' during write operation with count=" + nextErrorAtCount);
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
