package com.alvozo.jdd.usb.implementations.libusb;

import com.alvozo.jdd.usb.AUSBInputStream;
import com.alvozo.jdd.usb.IUSBDeviceDisconnectedListener;
import com.alvozo.jdd.usb.USBFactory;
import com.alvozo.jdd.usb.enums.EUSBPipeType;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * USB input stream implementation.
 */
public class USBInputStream  extends AUSBInputStream implements IUSBDeviceDisconnectedListener
{
    /** Timeout passed to the native read calls. */
    private static final int TIMEOUT = 0;

    /** Native device handle. */
    private final long deviceHandle;

    /** The endpoint from which the data is read. */
    private final int endpointAddress;

    /** The logger to use. */
    private Logger logger;

    /** Logical name of stream owner. */
    private String logicalName;

    /** Used for counting read access. */
    private int counter;

    /** Used for synchronize counting of requests. */
    private final Object countSyncher;

    /** Buffer to use for single byte read operation. */
    private final byte[] singleByteReadBuffer = new byte[1];

    /** Indicates if the stream is open. */
    private volatile boolean open;

    /** Indicates if the stream is connected. */
    private volatile boolean connected;

    /**
     * Additional origin for logging purposes.
     */
    private final String logOriginExtension;

    /**
     * Defines the type of this pipe (bulk, interrupt,...).
     */
    private final EUSBPipeType pipeType;

    /**
     * If set to true the next call to a read the read will fail with an error. After the error the
     * mode is set back to false (one error simulation).
     */
    private volatile boolean simulateError;
    
    /**
     * Construct a new input stream.
     * 
     * @param reference
     *            the handle of the usb device
     * @param pipeType
     *            the type of this pipe
     * @param endpointAddress
     *            the endpoint address
     * @param textOrigin
     *            the text origin
     * @param textOriginExtension
     *            the text origin extension
     */
    USBInputStream(final long reference, final EUSBPipeType pipeType, final int endpointAddress, final String textOrigin, final String textOriginExtension)
    {
        deviceHandle = reference;
        this.logOriginExtension = textOriginExtension;
        logger = Logger.getLogger("com.alvozo.jdd." + textOrigin + "." + "usb" + "." + textOriginExtension + "." + USBImplementation.LOGGER_POSTFIX_2
                + ".USBInputStream");
        counter = 0;
        countSyncher = new Object();
        simulateError = false;
        this.pipeType = pipeType;
        this.endpointAddress = endpointAddress;
        // open is not set here and starts false, so open() must be called before the first read;
        // until then checkClosedDisconnected throws.
        connected = true;
    }

    /**
     * Set the logical name of the stream.
     * 
     * @param name
     *            the name to set
     */
    void setLogicalName(String name)
    {
        logicalName = name;
    }

    /**
     * Closes the stream.
     * 
     * @throws java.io.IOException
     *             if an error occurred closing the stream
     */
    @Override
    public void close() throws IOException
    {
        // The flag is cleared before cancelling so reads started after this point fail in
        // checkClosedDisconnected. A failed cancel is only logged; close never throws because of
        // it.
        open = false;
        try
        {
            JNI.cancelTransfer(endpointAddress, deviceHandle);
        }
        catch (JNIException e)
        {
            String txt = "Failed to cancel all pending transfers for endpoint 0x" + Integer.toHexString(endpointAddress);
            logger.log(Level.FINE, txt, e);
        }

    }

    /**
     * Informs about the state of the stream.
     * 
     * @return <code>true</code> if the stream is open<br>
     *         <code>false</code> if the stream is closed
     */
    boolean isOpen()
    {
        return open;
    }

    /**
     * Reopens the stream.
     */
    void open()
    {
        open = true;
    }

    /**
     * Reads a single byte from the stream.<br>
     * <br>
     * <b>This is a blocking call until a byte is read</b>
     * 
     * @return the read byte
     * @throws java.io.IOException
     *             if a read error occurs on the stream
     */
    @Override
    public synchronized int read() throws IOException
    {
        int result;
        int readLength = read(singleByteReadBuffer, 0, 1);
        if (readLength > 0)
        {
            // The mask returns the byte as 0 to 255, e.g. byte -1 becomes 255, which keeps -1 free
            // for end of stream. A block read result of 0 or less is reported as -1.
            result = (singleByteReadBuffer[0] & 0xff);
        }
        else
        {
            result = -1;
        }
        return result;
    }

    /**
     * Reads data into a buffer.<br>
     * <br>
     * <b>This is a blocking call until length bytes has been read</b>
     * 
     * @param data
     *            the data buffer to fill
     * @param offset
     *            the offset into the buffer
     * @param length
     *            the number of bytes to read into the buffer
     * @return the real amount of read bytes
     * @throws java.io.IOException
     *             if a read error occurs on the stream
     */
    @Override
    public int read(byte[] data, int offset, int length) throws IOException
    {
        int currentCounterValue;
        // The counter is incremented under a lock so concurrent reads each get a distinct number
        // that ties their start, data and result log lines together.
        synchronized (countSyncher)
        {
            ++counter;
            currentCounterValue = counter;
        }
        logger.log(USBFactory.LOGGER_USB_API, logicalName + " [" + currentCounterValue + "] started; " + "data.length=" + data.length + " offset=" + offset + " length=" + length);

        // After the shutdown hook the read ends as end of stream (-1) without checking stream
        // state or calling the native layer.
        if (USBImplementation.getInstance().isShutdownHookOccured())
        {
        	return -1;
        }
        
        // check that the stream is open and connected
        checkClosedDisconnected();
        
        int result;
        try
        {
			// A simulated error takes the same path as a real native failure. The flag is reset
			// first so only one read fails.
			if (simulateError)
			{
				simulateError = false;
				throw new JNIException("Simulated read error corrured!");
			}
			if (pipeType == EUSBPipeType.BULK)
			{
				result = JNI.receiveBulkData(data, offset, length, TIMEOUT, endpointAddress, deviceHandle);
			}
			else if (pipeType == EUSBPipeType.INTERRUPT)
			{
				result = JNI.receiveInterruptData(data, offset, length, TIMEOUT, endpointAddress, deviceHandle);
			}
			else
			{
				throw new JNIException("pipe type " + pipeType + " not supported yet!");
			}
		}
		catch (JNIException e)
		{
			// On non-interrupt pipes a native failure is thrown as an EOFException, which is an
			// IOException, with the native exception as cause.
			if (pipeType != EUSBPipeType.INTERRUPT)
			{
				logger.log(Level.SEVERE, "JNI exception during " + logicalName + " [" + currentCounterValue + "]", e);
				EOFException exception = new EOFException(e.getMessage());
				exception.initCause(e);
				throw exception;
			}
			else
			{
				// on interrupt pipes a failed read is retried once before the error is reported
				logger.log(Level.FINE, "JNI exception during " + logicalName + " [" + currentCounterValue + "]", e);
				try
				{
					// The first attempt already reset the flag, so the retry only fails by
					// simulation if error simulation was enabled again in between.
					if (simulateError)
					{
						simulateError = false;
						throw new JNIException("Simulated read error corrured!");
					}
					if (pipeType == EUSBPipeType.BULK)
					{
						result = JNI.receiveBulkData(data, offset, length, TIMEOUT, endpointAddress, deviceHandle);
					}
					else if (pipeType == EUSBPipeType.INTERRUPT)
					{
						result = JNI.receiveInterruptData(data, offset, length, TIMEOUT, endpointAddress, deviceHandle);
					}
					else
					{
						throw new JNIException("pipe type " + pipeType + " not supported yet!");
					}
				}
				catch (JNIException e2)
				{
					// A second failure is reported the same way as a failure on a non-interrupt
					// pipe.
					logger.log(Level.SEVERE, "JNI exception during " + logicalName + " [" + currentCounterValue + "]", e2);
					EOFException exception = new EOFException(e2.getMessage());
					exception.initCause(e2);
					throw exception;			
				}
			}
		}

        // The guard means the data dump is only built when FINEST is enabled. It covers only the
        // result bytes actually received.
        if (logger.isLoggable(Level.FINEST))
        {
            logger.log(Level.FINEST, logMessage(data, offset, result, logicalName, currentCounterValue));
        }

        logger.log(USBFactory.LOGGER_USB_API, logicalName + " [" + currentCounterValue + "] successful.");

        return result;
    }

    /**
     * Check if the stream is open and connected.
     * 
     * @throws java.io.IOException
     *             if the stream is not open
     */
    void checkClosedDisconnected() throws IOException
    {
        // The order of the checks decides the message: closed is reported before disconnected, and
        // both before an uninitialized library.
        if (!open)
        {
            throw new IOException("Stream " + logicalName + " has been closed!");
        }
        if (!connected)
        {
            throw new IOException("Stream " + logicalName + " is invalid because the underlying device has been disconnected!");
        }
        if (!USBImplementation.getInstance().isInitialized())
        {
            throw new IOException("The underlying usb api has not been initialized!");
        }
    }

    /**
     * Changes the origin of logging.
     * 
     * @param origin
     *            the new origin of logging
     */
    void setLogOrigin(final String origin)
    {
        // The logger name is rebuilt with the same pattern as in the constructor; only the origin
        // part changes.
        logger = Logger.getLogger("com.alvozo.jdd." + origin + "." + "usb" + "." + logOriginExtension + "." + USBImplementation.LOGGER_POSTFIX_2
                + ".USBInputStream");
    }

    @Override
    public void disconnected()
    {
        // Nothing in this class sets this back to true, so after a disconnect the stream stays
        // unusable even if open() is called again.
        connected = false;
    }

	@Override
	public void enableErrorSimulation() {
		simulateError = true;
	}

}
