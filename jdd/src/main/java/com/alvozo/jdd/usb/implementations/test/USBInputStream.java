package com.alvozo.jdd.usb.implementations.test;

import com.alvozo.jdd.dfux.DfuxUtil;
import com.alvozo.jdd.usb.AUSBInputStream;
import com.alvozo.jdd.usb.USBFactory;
import com.alvozo.jdd.usb.connection.EUsbError;
import com.alvozo.jdd.usb.connection.UsbException;
import com.alvozo.jdd.usb.descriptors.USBEndpointDescriptor;
import com.alvozo.jdd.usb.implementations.test.simulation.ISimulatedInEndpoint;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Input stream for test USB implementations.
 * 
 * 
 * 
 */
public class USBInputStream extends AUSBInputStream implements ISimulatedInEndpoint {

	// lock objects for synchronization
	private final Object dataSyncher;
	private final Object countSyncher;

	// data queue
	private final List<byte[]> dataQueue;

	// read position inside an element of the data queue
	private volatile int dataPosition;

	// profiling counter
	private int counter;

	// indicates stream already closed
	private boolean closed;

	// error simulation stuff
	private EUsbError error;
	private boolean errorSimulation;
	private String errorText;

	// logging stuff
	private String logicalName;
	private Logger logger;

	// end point descriptor
	private final USBEndpointDescriptor endpointDescriptor;


	/**
	 * Constructor
	 * 
	 * @param endpointDescriptor
	 */
	USBInputStream(final USBEndpointDescriptor endpointDescriptor) {

		dataSyncher = new Object();
		dataQueue = new ArrayList<byte[]>();
		dataPosition = 0;

		error = null;
		errorText = "";

		countSyncher = new Object();
		this.endpointDescriptor = endpointDescriptor;

		// The address is masked to an unsigned value before hex formatting, so 0x81 is not
		// sign-extended. This name is used until updateParameters replaces the logger.
		logger = Logger.getLogger("com.alvozo.jdd.static.usb." + USBImplementation.LOGGER_POSTFIX_2 + ".USBInputStream." +
				DfuxUtil.toHexString(0x000000ff & this.endpointDescriptor.getEndpointAddress()));
	}


	/**
	 * Retrieve end point address.
	 * 
	 * @return end point address
	 */
	 byte getEndpointAddress() {
		return endpointDescriptor.getEndpointAddress();
	}


	 /* (non-Javadoc)
	  * @see com.alvozo.jdd.usb.AUSBInputStream#read(byte[], int, int)
	  */
	 @Override
	 public int read(final byte[] data, final int offset, final int length) throws IOException {
		 if (offset + length > data.length) {
			 logger.log(Level.SEVERE,
					 "PROGRAMMING ERROR: Illegal input parameters given: offset + length > data.length!!");
			 throw new IOException("Illegal input parameters given: offset + length > data.length!!");
		 }

		 int localCounter;
		 // Each call gets its own number for log lines. A separate lock is used, so numbering
		 // never waits behind a reader blocked on the data lock.
		 synchronized(countSyncher) {
			 counter++;
			 localCounter = counter;
		 }
		 if (closed) {
			 if (logger.isLoggable(USBFactory.LOGGER_USB_API)) {
				 logger.log(USBFactory.LOGGER_USB_API, logicalName + " [" + localCounter + "] started; data.length=" + data.length + " offset=" + offset + " length=" + length);
			 }
			 logger.log(Level.SEVERE, "read called but stream already closed!");
			 throw new EOFException("Input stream has been closed.");
		 }

		 int received = 0;

		 synchronized(dataSyncher) {

			 // wait for data
			 while ((dataQueue.isEmpty() && (error == null) && !errorSimulation) && !closed) {
				 try {
					 dataSyncher.wait();
				 }
				 catch(final InterruptedException e) {
					 // An interrupted reader stops waiting and keeps its interrupt status.
					 Thread.currentThread().interrupt();
					 throw new InterruptedIOException("Read interrupted.");
				 }
			 }

			 // eventually stream was closed during wait
			 if (closed) {
				 received = -1;
			 }
			 else {
				 // eventually an error occurred during wait
				 if (error != null || errorSimulation) {
					 final UsbException e = new UsbException(this.error != null ? this.error : EUsbError.INTERNAL,
							 "Simulated USB error occured during read: " + this.errorText);
					 errorSimulation = false;
					 logger.log(Level.SEVERE, "USB exception during " + logicalName + " [" + localCounter + "] ", e);
					 final EOFException ex = new EOFException(e.getMessage());
					 ex.initCause(e);
					 throw ex;
				 }

				 // copy data
				 final byte[] dataLocal = dataQueue.get(0);
				 // When the rest of the head element fits in length, that remainder is returned
				 // and the element is dropped. Otherwise exactly length bytes are copied and the
				 // position moves on. One read never spans two queued elements. Example: a 10-byte
				 // element, position 4, length 8 gives 6 bytes, removes the element and resets the
				 // position to 0.
				 if ((dataPosition + length) >= dataLocal.length) {
					 received = dataLocal.length - dataPosition;
					 System.arraycopy(dataLocal, dataPosition, data, offset, received);
					 dataQueue.remove(0);
					 dataPosition = 0;
				 }
				 else {
					 received = length;
					 System.arraycopy(dataLocal, dataPosition, data, offset, received);
					 dataPosition += length;
				 }
			 }
		 }

		 if (logger.isLoggable(Level.FINEST)) {
			 logger.log(Level.FINEST, logMessage(data, offset, received, logicalName, localCounter));
		 }
		 if (logger.isLoggable(USBFactory.LOGGER_USB_API)) {
			 logger.log(USBFactory.LOGGER_USB_API, logicalName + " [" + localCounter + "] successful.");
		 }
		 return received;
	 }


	 /* (non-Javadoc)
	  * @see com.alvozo.jdd.usb.AUSBInputStream#close()
	  */
	 @Override
	 public void close() throws IOException {

		 synchronized(dataSyncher) {
			 closed = true;
			 // Wakes all blocked readers. They see closed and return -1.
			 dataPosition = 0;
			 dataSyncher.notifyAll();
		 }
	 }


	 /* (non-Javadoc)
	  * @see com.alvozo.jdd.usb.AUSBInputStream#enableErrorSimulation()
	  */
	 @Override
	 public void enableErrorSimulation() {
		 synchronized(dataSyncher) {
			 errorSimulation = true;
			 dataSyncher.notifyAll();
		 }
	 }

	 private final byte[] singleByteReadBuffer = new byte[1];

	 /* (non-Javadoc)
	  * @see com.alvozo.jdd.usb.AUSBInputStream#read()
	  */
	 @Override
	 public int read() throws IOException {
		 final int readLength = read(this.singleByteReadBuffer, 0, 1);
		 final int result;
		 if (readLength > 0) {
			 // Masking keeps the result in 0..255, so a byte of 0xFF returns 255 instead of the
			 // end-of-stream value -1.
			 result = 0x000000ff & this.singleByteReadBuffer[0];
		 }
		 else {
			 result = -1;
		 }
		 return result;
	 }


	 /**
	  * Put data on incoming queue.
	  * 
	  * @param data data
	  */
	 public void put(final byte[] data) {

		 synchronized(dataSyncher) {
			 // Several readers may be woken, but the head element is taken under the same lock. A
			 // zero-length array makes one read return 0 and removes it.
			 dataQueue.add(data);
			 dataSyncher.notifyAll();
		 }
	 }


	 /**
	  * Reset the simulated error.
	  */
	 public void resetError() {

		 synchronized(dataSyncher) {
			 error = null;
			 errorText = "";
			 // Woken readers check again and go back to waiting if the queue is empty.
			 dataSyncher.notifyAll();
		 }
	 }


	 /**
	  * Set a simulated error.
	  * 
	  * @param error error
	  * @param text error text
	  */
	 public void setError(final EUsbError error, final String text) {

		 synchronized(dataSyncher) {
			 this.error = error;
			 errorText = text;
			 // Every following read throws until resetError, and queued data stays untouched.
			 dataSyncher.notifyAll();
		 }
	 }


	 /**
	  * Update internal parameters and open the stream again, since it is handed out again
	  * 
	  * @param logOrigin
	  * @param logOriginExtension
	  * @param bufferSize
	  * @param numberOfBuffers
	  * @param doReset
	  * @param logicalName
	  */
	 void updateParameters(final String logOrigin, final String logOriginExtension, final int bufferSize,
			 final int numberOfBuffers, final boolean doReset, final String logicalName) {
		 this.closed = false;
		 this.logicalName = logicalName;
		 this.logger = Logger.getLogger("com.alvozo.jdd." + logOrigin + "." + "usb" + "." +
				 logOriginExtension + "." + USBImplementation.LOGGER_POSTFIX_2 + ".USBInputStream." +
				 DfuxUtil.toHexString(0x000000ff & this.endpointDescriptor.getEndpointAddress()));
	 }

}
