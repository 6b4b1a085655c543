package com.alvozo.jdd.usb.implementations.libusb;

import com.alvozo.jdd.usb.AUSBOutputStream;
import com.alvozo.jdd.usb.IUSBDeviceDisconnectedListener;
import com.alvozo.jdd.usb.USBFactory;
import com.alvozo.jdd.usb.enums.EUSBPipeType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JNI implementation of an USB output stream.<br>
 * Uses JNI calls to communicate with a usb device.
 */
public class USBOutputStream extends AUSBOutputStream implements IUSBDeviceDisconnectedListener
{
    /**
     * Maximum time to wait for a successful write in ms.
     */
    private static final int MAXWAITTIME = 10000;

    /** Native device handle. */
    private final long deviceHandle;

    /** Indicates if the stream is open. */
    private volatile boolean open;

    /** Indicates if the stream is connected. */
    private volatile boolean connected;

    /** The endpoint to which the write is directed. */
    private final int endpointAddress;

    /** The logger to use. */
    private Logger logger;

    /** Logical name of stream owner. */
    private String logicalName;

    /** Used for counting. */
    private int counter;

    /** Used for synchronize counting of write requests. */
    private final Object countSyncher;

    /** Buffer to use for single byte write operation. */
    private final byte[] singleByteWriteBuffer = new byte[1];

    /**
     * Additional origin for logging purposes.
     */
    private final String logOriginExtension;

    /**
     * Defines the type of this pipe (bulk, interrupt,...).
     */
    private final EUSBPipeType pipeType;
    
    /**
     * Defines the maximum paket size of the endpoint.
     */
    private final int maxPacketSize;
    
    /**
     * If set to true the next call to a write the write will fail with an error. After the error the
     * mode is set back to false (one error simulation).
     */
    private volatile boolean simulateError;

    /**
     * Constructs a new output stream.
     * 
     * @param reference
     *            the handle of the usb device
     * @param pipeType
     *            the type of this pipe
     * @param ep
     *            the endpoint address
     * @param textOrigin
     *            the text origin
     * @param textOriginExtension
     *            the text origin extension
     * @param maxPacketSize
     *            the maximum packet size for the endpoint
     */
    USBOutputStream(final long reference, final EUSBPipeType pipeType, final int ep, final String textOrigin, final String textOriginExtension, final int maxPacketSize)
    {
        deviceHandle = reference;
        this.pipeType = pipeType;
        this.endpointAddress = ep;
        logOriginExtension = textOriginExtension;
        this.maxPacketSize = maxPacketSize;
        counter = 0;
        countSyncher = new Object();
        logger = Logger.getLogger("com.alvozo.jdd." + textOrigin + "." + "usb" + "." + logOriginExtension + "." + USBImplementation.LOGGER_POSTFIX_2
                + ".USBOutputStream");
        // open is not set here and starts false, so open() must be called before the first write;
        // until then checkClosedDisconnected throws.
        connected = true;
        simulateError = false;
    }

    /**
     * Set the logical name of the stream.
     * 
     * @param name
     *            the name to set
     */
    void setLogicalName(final String name)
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
        // The flag is cleared before cancelling so writes started after this point fail in
        // checkClosedDisconnected. A failed cancel is only logged and never thrown.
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
     * Reopens the stream.
     */
    void open()
    {
        open = true;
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

    @Override
    public synchronized void write(final int data) throws IOException
    {
        // Only the low 8 bits are sent, e.g. 0x1FF is written as 0xFF. Synchronized, so that
        // concurrent single-byte writes do not share the buffer.
        singleByteWriteBuffer[0] = (byte) (data & 0xff);
        write(singleByteWriteBuffer, 0, 1);
    }

    @Override
    public void write(final byte[] data, final int offset, final int length) throws IOException
    {
        int currentCounterValue;
        // The counter is incremented under a lock so concurrent writes each get a distinct number
        // in the log.
        synchronized (countSyncher)
        {
            ++counter;
            currentCounterValue = counter;
        }
        logger.log(USBFactory.LOGGER_USB_API, logicalName + " [" + currentCounterValue + "]:");

        // The payload is logged before the shutdown and state checks, so skipped or rejected
        // writes still appear in the FINEST log.
        if (logger.isLoggable(Level.FINEST))
        {
            logger.log(Level.FINEST, logMessage(data, offset, length, logicalName, currentCounterValue));
        }

        // After the shutdown hook the write returns without error and the data is not sent.
        if (USBImplementation.getInstance().isShutdownHookOccured())
        {
            logger.log(USBFactory.LOGGER_USB_API, logicalName + " [" + currentCounterValue + "] skipped, because libusb is de-initialized because of shutdown hook.");
            return;
        }

        checkClosedDisconnected();

        try
        {
            // The simulated failure waits 5 s before throwing, to look like a write timeout; an
            // interrupt only shortens the wait. The flag is reset so only one write fails.
            if (simulateError)
            {
	    		simulateError = false;
	    		try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// ignore
				}
                throw new JNIException("Simulated write timeout error corrured!");            	
            }
            if (pipeType == EUSBPipeType.BULK)
            {
                // Each native send waits up to MAXWAITTIME, 10000 ms.
                JNI.sendBulkData(data, offset, length, MAXWAITTIME, endpointAddress, deviceHandle);
                // A bulk write whose length is a multiple of the packet size is followed by a
                // zero-length packet so the device can see where the transfer ends. The mask test
                // needs maxPacketSize to be a power of two: with 64, length 128 gives 128 & 63 = 0
                // and sends one, while length 100 gives 36 and does not. A length of 0 also
                // matches.
                if ((length & (maxPacketSize - 1)) == 0) 
                {
                	// send zero length package
                	JNI.sendBulkData(new byte[0], 0, 0, MAXWAITTIME, endpointAddress, deviceHandle);
                }
            }
            else if (pipeType == EUSBPipeType.INTERRUPT)
            {
                JNI.sendInterruptData(data, offset, length, MAXWAITTIME, endpointAddress, deviceHandle);
            }
            else
            {
                throw new JNIException("Pipe type " + pipeType + " not yet supported!");
            }
        }
        catch (JNIException e)
        {
            // Native failures reach the caller as IOException with the native exception as cause.
            logger.log(Level.SEVERE, "USB exception during " + logicalName + " [" + currentCounterValue + "]", e);
            IOException exception = new IOException(e.getMessage());
            exception.initCause(e);
            throw exception;
        }

        logger.log(USBFactory.LOGGER_USB_API, logicalName + " [" + currentCounterValue + "] successful.");
    }

    /**
     * Check if the stream is open and connected.
     * 
     * @throws java.io.IOException
     *             if the stream is not open
     */
    void checkClosedDisconnected() throws IOException
    {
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
        logger = Logger.getLogger("com.alvozo.jdd." + origin + "." + "usb" + "." + logOriginExtension + "." + USBImplementation.LOGGER_POSTFIX_2
                + ".USBOutputStream");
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
