package com.alvozo.jdd.usb.implementations.test;

import com.alvozo.jdd.dfux.DfuxUtil;
import com.alvozo.jdd.usb.AUSBOutputStream;
import com.alvozo.jdd.usb.USBFactory;
import com.alvozo.jdd.usb.connection.EUsbError;
import com.alvozo.jdd.usb.connection.UsbException;
import com.alvozo.jdd.usb.descriptors.USBEndpointDescriptor;
import com.alvozo.jdd.usb.implementations.test.simulation.IDataReceiver;
import com.alvozo.jdd.usb.implementations.test.simulation.ISimulatedOutEndpoint;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Output stream for test USB implementations.
 * 
 * 
 * 
 */
public class USBOutputStream extends AUSBOutputStream implements ISimulatedOutEndpoint {

	// lock object for synchronization
	private final Object dataSyncher;

	// profiling counter
	private int counter;

	// count lock object
	private final Object countSyncher;

	// error simulation stuff
	private EUsbError error;
	private boolean errorSimulation;
	private String errorText;

	// logging stuff
	private String logicalName;
	private Logger logger;

	// end point descriptor
	private final USBEndpointDescriptor endpointDescriptor;

	// registered data receivers
	private final List<IDataReceiver> receivers;


	/**
	 * Constructor
	 * 
	 * @param endpointDescriptor
	 */
	USBOutputStream(final USBEndpointDescriptor endpointDescriptor) {

		dataSyncher = new Object();
		error = null;
		errorText = "";
		receivers = new ArrayList<IDataReceiver>();

		this.endpointDescriptor = endpointDescriptor;
		counter = 0;
		countSyncher = new Object();

		logger = Logger.getLogger("com.alvozo.jdd.static.usb." + USBImplementation.LOGGER_POSTFIX_2 + ".USBOutputStream." +
				DfuxUtil.toHexString(0x000000ff & this.endpointDescriptor.getEndpointAddress()));
	}


	/**
	 * Retrieve endpoint address.
	 * 
	 * @return endpoint address
	 */
	 byte getEndpointAddress() {
		return endpointDescriptor.getEndpointAddress();
	}


	 /* (non-Javadoc)
	  * @see com.alvozo.jdd.usb.AUSBOutputStream#close()
	  */
	 @Override
	 public void close() throws IOException {


	 }


	 /* (non-Javadoc)
	  * @see com.alvozo.jdd.usb.AUSBOutputStream#enableErrorSimulation()
	  */
	 @Override
	 public void enableErrorSimulation() {
		 synchronized(dataSyncher) {
			 errorSimulation = true;
		 }
	 }

	 private final byte[] singleByteWriteBuffer = new byte[1];
	 /* (non-Javadoc)
	  * @see com.alvozo.jdd.usb.AUSBOutputStream#write(int)
	  */
	 @Override
	 public void write(final int b) throws IOException {
		 // Only the low 8 bits are kept, so 0x1A5 writes 0xA5.
		 this.singleByteWriteBuffer[0] = (byte) (0x000000ff & b);
		 write(this.singleByteWriteBuffer, 0, 1);
	 }


	 /* (non-Javadoc)
	  * @see com.alvozo.jdd.usb.AUSBOutputStream#write(byte[], int, int)
	  */
	 @Override
	 public void write(final byte[] data, final int offset, final int length) throws IOException {

		 int localCounter;
		 synchronized(countSyncher){
			 counter++;
			 localCounter = counter;
		 }
		 // This entry is written for every call, without the isLoggable guard used for the FINEST
		 // dump.
		 logger.log(USBFactory.LOGGER_USB_API, logicalName + " [" + localCounter + "]:");
		 if (logger.isLoggable(Level.FINEST)) {
			 logger.log(Level.FINEST, logMessage(data, offset, length, logicalName, localCounter));
		 }

		 // While a simulated error is set, every write throws an EOFException that carries the
		 // UsbException as its cause, and no receiver sees the data.
		 final boolean simulated;
		 final EUsbError errorLocal;
		 final String errorTextLocal;
		 // The error set by setError is read under the same lock, so it is seen whole.
		 synchronized(dataSyncher) {
			 simulated = errorSimulation;
			 errorSimulation = false;
			 errorLocal = error;
			 errorTextLocal = errorText;
		 }
		 if (errorLocal != null || simulated) {
			 final UsbException e = new UsbException(errorLocal != null ? errorLocal : EUsbError.INTERNAL,
					 "Simulated USB error occured during write: " + errorTextLocal);
			 logger.log(Level.SEVERE, "USB exception during " + logicalName + " [" + localCounter + "] ", e);
			 final EOFException ex = new EOFException(e.getMessage());
			 ex.initCause(e);
			 throw ex;
		 }

		 // Receivers are called in registration order with the caller's array, offset and length
		 // as given. Holding the list lock keeps registrations from changing the list during
		 // delivery.
		 synchronized (receivers) {
			 for (final IDataReceiver receiver : receivers) {
				 receiver.handleOutgoingData(endpointDescriptor.getEndpointAddress(), data, offset, length);
			 }
		 }
		 logger.log(USBFactory.LOGGER_USB_API, logicalName + " [" + localCounter + "] successful.");
	 }


	 /**
	  * Update internal parameters.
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
		 this.logicalName = logicalName;
		 this.logger = Logger.getLogger("com.alvozo.jdd." + logOrigin + "." + "usb" + "." +
				 logOriginExtension + "." + USBImplementation.LOGGER_POSTFIX_2 + ".USBOutputStream." +
				 DfuxUtil.toHexString(0x000000ff & this.endpointDescriptor.getEndpointAddress()));
	 }


	 /**
	  * Register a data receiver.
	  * 
	  * @param receiver data receiver
	  */
	 public void registerDataReceiver(final IDataReceiver receiver) {
		 synchronized (this.receivers) {
			 // Receivers are never removed here. Registering the same receiver twice makes it get
			 // each write twice.
			 this.receivers.add(receiver);
		 }
	 }


	 /**
	  * Reset the simulated error.
	  */
	 public void resetError() {

		 synchronized(dataSyncher) {
			 error = null;
			 errorText = "";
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
			 // Only writes that start after this call are affected. Data already handed to
			 // receivers is not.
			 dataSyncher.notifyAll();
		 }
	 }

}
