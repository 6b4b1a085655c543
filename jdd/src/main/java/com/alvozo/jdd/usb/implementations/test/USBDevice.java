/*
 * Simulates a USB device in memory so tests can drive attach and detach without hardware. The
 * constructor splits the given endpoint descriptors into input streams (device-to-host) and output
 * streams (all others). getInputStream and getOutputStream hand out these same preallocated stream
 * objects after updating their parameters, rather than creating new ones. simulateDeviceAttached
 * and simulateDeviceDetached switch a two-state cable flag, clear or set an error on every stream,
 * and report the event to the USBImplementation singleton; detach also notifies, then drops, all
 * disconnect listeners. Control transfers, configuration, interface selection, port cycling and
 * DFU descriptor reads log at SEVERE and throw UnsupportedOperationException.
 */
package com.alvozo.jdd.usb.implementations.test;

import com.alvozo.jdd.usb.AUSBInputStream;
import com.alvozo.jdd.usb.AUSBOutputStream;
import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.IUSBDeviceDisconnectedListener;
import com.alvozo.jdd.usb.USBDeviceIdentificationAttributes;
import com.alvozo.jdd.usb.connection.EUsbError;
import com.alvozo.jdd.usb.connection.UsbException;
import com.alvozo.jdd.usb.descriptors.USBDFUFunctionalDescriptor;
import com.alvozo.jdd.usb.descriptors.USBEndpointDescriptor;
import com.alvozo.jdd.usb.descriptors.USBInterfaceDescriptor;
import com.alvozo.jdd.usb.enums.EUSBDirection;
import com.alvozo.jdd.usb.enums.EUSBRequestDirection;
import com.alvozo.jdd.usb.enums.EUSBRequestRecipient;
import com.alvozo.jdd.usb.enums.EUSBRequestType;
import com.alvozo.jdd.usb.implementations.test.simulation.ESimulatedUsbCableState;
import com.alvozo.jdd.usb.implementations.test.simulation.ISimulatedInEndpoint;
import com.alvozo.jdd.usb.implementations.test.simulation.ISimulatedOutEndpoint;
import com.alvozo.jdd.usb.implementations.test.simulation.ISimulatedUsbDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JDD USBDevice implementation for SIMULATION ONLY.
 * 
 */
public class USBDevice implements IUSBDevice, ISimulatedUsbDevice
{
	/**
	 * Minimum number of hex digits in the vendor and product id strings; shorter values are
	 * left-padded with zeros, e.g. 0x4d8 becomes "04d8".
	 */
	private static final int LENGTH_USB_VID_PID = 4;
   private String logOrigin;
   private String deviceName;
   private Logger logger;
  
   private int vendorId;
   private int productId;
   private String serialNumber;
   /**
    * Filled once in the constructor, one stream per device-to-host endpoint. Lookups by endpoint
    * address return these instances, so repeated getInputStream calls for one address share a
    * single stream object.
    */
   private final List<USBInputStream> inStreams;
   private final List<USBOutputStream> outStreams;
   /**
    * Disconnect listeners, guarded by synchronizing on the list itself. The list is emptied after
    * each simulated detach, so a listener must register again to hear about a later detach.
    */
   private final List<IUSBDeviceDisconnectedListener> listeners = new ArrayList<>();
   private USBEndpointDescriptor[] usbEndpointDescriptors;
   private USBInterfaceDescriptor interfaceDescriptor;
   /**
    * Set only at the end of close, which makes later close calls do nothing; no other method
    * checks it.
    */
   private boolean closed;

   /**
    * Starts DETACHED, so a new device is not in USBImplementation's device list until
    * simulateDeviceAttached is called.
    */
   private ESimulatedUsbCableState cableState = ESimulatedUsbCableState.DETACHED;
   
   public USBDevice(int vendorId, int productId, String serialNumber, 
	   USBInterfaceDescriptor interfaceDescriptor, 
      USBEndpointDescriptor[] endpointDescriptors
      )
   {
      this.vendorId = vendorId;
      this.productId = productId;
      this.serialNumber = serialNumber;
      this.interfaceDescriptor = interfaceDescriptor;
      this.usbEndpointDescriptors = endpointDescriptors;
      this.inStreams = new ArrayList<USBInputStream>();
      this.outStreams = new ArrayList<USBOutputStream>();
      // Anything that is not DEVICE_TO_HOST becomes an output stream, so every descriptor ends up
      // in exactly one of the two lists.
      for (USBEndpointDescriptor endpointDescriptor : endpointDescriptors)
      {
         if (endpointDescriptor.getDirection() == EUSBDirection.DEVICE_TO_HOST)
         {
            this.inStreams.add(new USBInputStream(endpointDescriptor));
         }
         else
         {
            this.outStreams.add(new USBOutputStream(endpointDescriptor));
         }
      }
      // The default logger name rewrites the ".jdd.usb." segment to ".jdd.static.usb.";
      // setLoggingParameter later replaces this logger with one named per origin and VID/PID.
      this.logger = Logger.getLogger(USBDevice.class.getName().replace(".jdd.usb.", ".jdd.static.usb."));
   }

   @Override
   public void addUSBDeviceDisconnectedListener(IUSBDeviceDisconnectedListener listener)
   {
      synchronized (this.listeners)
      {
         // Duplicate registrations are ignored, so a listener is called at most once per detach.
         if (!this.listeners.contains(listener))
         {
            this.listeners.add(listener);
         }
      }
   }

   @Override
   public void removeUSBDeviceDisconnectedListener(IUSBDeviceDisconnectedListener listener)
   {
      synchronized (this.listeners)
      {
         if (this.listeners.contains(listener))
         {
            this.listeners.remove(listener);
         }
      }
   }

   @Override
   public void setLoggingParameter(String logOrigin, String deviceName)
   {
      this.logOrigin = logOrigin;
      this.deviceName = deviceName;
      // For origin "app", VID 0x1234 and PID 0x5678, ".jdd.usb." becomes
      // ".jdd.app.usb.1234.5678.". Until this method runs, logOrigin is null, and that null is
      // what getInputStream and getOutputStream pass to the streams.
      this.logger = Logger.getLogger(USBDevice.class.getName().replace(".jdd.usb.", 
    		  ".jdd." + this.logOrigin + ".usb." + this.getVendorIdStr() + "." + this.getProductIdStr() + "."));
   }

   /**
    * Closes every input stream, then every output stream. An IOException from one stream is
    * swallowed so the rest are still closed. The device stays in USBImplementation's list, and its
    * cable state is unchanged.
    */
   public void close()
   {
      if (!this.closed)
      {
         this.logger.log(Level.FINE, "Close " + this.deviceName);
         
         Iterator<USBInputStream> inStreamIterator = this.inStreams.iterator();
         while (inStreamIterator.hasNext())
         {
            USBInputStream inStream = inStreamIterator.next();
            try
            {
               inStream.close();
            }
            catch (IOException e)
            {
               // nothing to do
               ; 
            }
         }
         
         Iterator<USBOutputStream> outStreamIterator = this.outStreams.iterator();
         while (outStreamIterator.hasNext())
         {
            USBOutputStream outStream = outStreamIterator.next();
            try
            {
               outStream.close();
            }
            catch (IOException e)
            {
               // nothing to do
               ; 
            }
         }
         
         this.logger.log(Level.FINE, "The device " + this.deviceName + " has been closed.");
         this.closed = true;
      }
   }

   @Override
   public void cyclePort() throws UsbException
   {
      // The simulation has no port to cycle. The exception is logged with its stack trace, which
      // shows the caller, before it is thrown.
      UnsupportedOperationException e = new UnsupportedOperationException("Not implemented method has been called!");
      this.logger.log(Level.SEVERE, "USB DEVICE SIMULATION ERROR", e);
      throw e;
   }

   @Override
   public void setConfiguration(int configuration) throws IOException
   {
      UnsupportedOperationException e = new UnsupportedOperationException("Not implemented method has been called!");
      this.logger.log(Level.SEVERE, "USB DEVICE SIMULATION ERROR", e);
      throw e;
   }

   @Override
   public void setInterface(int interfaceNumber, int alternateSetting) throws UsbException
   {
      UnsupportedOperationException e = new UnsupportedOperationException("Not implemented method has been called!");
      this.logger.log(Level.SEVERE, "USB DEVICE SIMULATION ERROR", e);
      throw e;
   }

   @Override
   public AUSBInputStream getInputStream(int interfaceNumber, int endpointAddress, int bufferSize,
      int numberOfBuffers, boolean doReset, String logText) throws IOException
   {
      // The interface number is ignored; endpoints are matched by address alone.
      return getInputStream(endpointAddress, bufferSize, numberOfBuffers, doReset, logText);
   }

   @Override
   public AUSBInputStream getInputStream(int endpointAddress, int bufferSize, int numberOfBuffers,
      boolean doReset, String logText) throws UsbException
   {
      // Two-digit hex form used only in log names and messages, e.g. 0x1 becomes "01" while 0x81
      // stays "81".
      String endpointAddressStr = Integer.toHexString(endpointAddress);
      if (endpointAddressStr.length() < 2)
      {
         endpointAddressStr = "0" + endpointAddressStr;
      }

      USBInputStream inStream = null; 
      for (USBInputStream s : this.inStreams)
      {
         // Only the low byte is compared, so an address passed as a sign-extended byte, e.g. -127
         // for 0x81, still matches; the first matching stream wins.
         if ((0xFF & s.getEndpointAddress()) == (0xFF & endpointAddress))
         {
            inStream = s;
            String logOriginExtension = this.getVendorIdStr() + "." + this.getProductIdStr() + "." + endpointAddressStr;
            // Reconfigures the shared stream in place. The log extension is VID.PID.endpoint, e.g.
            // "1234.5678.81".
            inStream.updateParameters(this.logOrigin, logOriginExtension, bufferSize, numberOfBuffers, doReset, logText);
            break;
         }
      }
      // No stream has that address: the failure is logged at FINE and reported as an INTERNAL
      // UsbException.
      if (inStream == null)
      {
         String msg = "The input stream '" + logText + "' cannot be created, because endpoint 0x" + endpointAddressStr + " could not be found.";
         this.logger.log(Level.FINE, msg);
         throw new UsbException(EUsbError.INTERNAL, msg);
      }

      return inStream;
   }

   @Override
   public AUSBOutputStream getOutputStream(int interfaceNumber, int endpointAddress, int bufferSize,
      int numberOfBuffers, boolean doReset, String logText) throws IOException
   {
      // The interface number is ignored here as well.
      return getOutputStream(endpointAddress, bufferSize, numberOfBuffers, doReset, logText);
   }

   @Override
   public AUSBOutputStream getOutputStream(int endpointAddress, int bufferSize, int numberOfBuffers,
      boolean doReset, String logText) throws UsbException
   {
      String endpointAddressStr = Integer.toHexString(endpointAddress);
      if (endpointAddressStr.length() < 2)
      {
         endpointAddressStr = "0" + endpointAddressStr;
      }
      // Any requested buffer count other than 1, including 0 or a negative value, is replaced by 1
      // with a warning before the stream is configured.
      int numberOfBuffersInternal = numberOfBuffers;
      if (numberOfBuffersInternal != 1)
      {
         this.logger.log(Level.WARNING, "Currently it is not allowed to allocate more than 1" +
            " buffer for outputstreams, because write-complete event handling with more than 1 buffer does not work." +
            " Number of buffers is automatically set to 1.");
         numberOfBuffersInternal = 1;
      }

      USBOutputStream outStream = null;
      for (USBOutputStream s : this.outStreams)
      {
         // Same low-byte match as for input streams.
         if ((0xFF & s.getEndpointAddress()) == (0xFF & endpointAddress))
         {
            outStream = s;
            String logOriginExtension = this.getVendorIdStr() + "." + this.getProductIdStr() + "." + endpointAddressStr;
            outStream.updateParameters(this.logOrigin, logOriginExtension, bufferSize, numberOfBuffersInternal, doReset, logText);
            break;
         }
      }
      
      if (outStream == null)
      {
         this.logger.log(Level.SEVERE, "The output stream '" + logText + "' cannot be created,"
            + " because endpoint 0x" + endpointAddressStr + " could not be found.");
         throw new UsbException(EUsbError.INTERNAL, "Cannot create input stream.");
      }

      return outStream;
   }

   @Override
   public USBDFUFunctionalDescriptor readUSBDfuFunctionalDescriptor() throws IOException
   {
      UnsupportedOperationException e = new UnsupportedOperationException("Not implemented method has been called!");
      this.logger.log(Level.SEVERE, "USB DEVICE SIMULATION ERROR", e);
      throw e;
   }

   @Override
   public int classOrVendorRequest(byte[] buf, int bufferSize, EUSBRequestDirection requestDirection,
      EUSBRequestType requestType, EUSBRequestRecipient requestRecipient, byte request, short index,
      short value) throws IOException
   {
      // All three control-transfer entry points funnel into classOrVendorRequestInternal, which
      // always throws; the In and Out variants only fix the direction argument.
      return classOrVendorRequestInternal(buf, bufferSize, requestDirection, requestType, requestRecipient, request,
         index, value);
   }

   @Override
   public int classOrVendorRequestIn(byte[] buf, int bufferSize, EUSBRequestType requestType,
      EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException
   {
      return classOrVendorRequestInternal(buf, bufferSize, EUSBRequestDirection.REQUESTTYPE_DIRECTION_IN,
         requestType, requestRecipient, request, index, value);
   }

   @Override
   public int classOrVendorRequestOut(byte[] buf, int bufferSize, EUSBRequestType requestType,
      EUSBRequestRecipient requestRecipient, byte request, short index, short value) throws UsbException
   {
      return classOrVendorRequestInternal(buf, bufferSize, EUSBRequestDirection.REQUESTTYPE_DIRECTION_OUT,
         requestType, requestRecipient, request, index, value);
   }

   private int classOrVendorRequestInternal(byte[] buf, int bufferSize,
      EUSBRequestDirection requestDirection, EUSBRequestType requestType,
      EUSBRequestRecipient requestRecipient, byte request, short index, short value)
      throws UsbException
   {
      UnsupportedOperationException e = new UnsupportedOperationException("Not implemented method has been called!");
      this.logger.log(Level.SEVERE, "USB DEVICE SIMULATION ERROR", e);
      throw e;
   }

   @Override
   public USBDeviceIdentificationAttributes getUSBDeviceIdentificationAttributes()
   {
      // Built from the interface descriptor given to the constructor. USBImplementation compares
      // these three values with the attributes a caller asks for.
      byte iNr = this.interfaceDescriptor.getInterfaceNumber();
      byte iClass = this.interfaceDescriptor.getInterfaceClass();
      byte iSubClass = this.interfaceDescriptor.getInterfaceSubClass();
      return new USBDeviceIdentificationAttributes(iNr, iClass, iSubClass);
   }
   
   @Override
   public USBEndpointDescriptor[] getUSBEndpointDescriptors() throws IOException
   {
      // Each element is passed through getCopy into a new array, so replacing elements of the
      // returned array does not touch the device's own array.
      USBEndpointDescriptor[] uEpDs = new USBEndpointDescriptor[this.usbEndpointDescriptors.length];
      for (int i = 0; i < this.usbEndpointDescriptors.length; i++)
      {
         uEpDs[i] = this.usbEndpointDescriptors[i].getCopy();
      }
      return uEpDs;
   }

   @Override
   public int getVendorId()
   {
      return this.vendorId;
   }

   @Override
   public String getVendorIdStr()
   {
      // Left-pads the lowercase hex form to LENGTH_USB_VID_PID digits, e.g. 0x4d8 gives "04d8".
      // Longer values are kept whole, not cut to four digits.
      String vend = Integer.toHexString(this.vendorId);
      while (vend.length() <  LENGTH_USB_VID_PID)
      {
         vend = "0" + vend;
      }
      return vend;
   }

   @Override
   public int getProductId()
   {
      return this.productId;
   }

   @Override
   public String getProductIdStr()
   {
	  // Same zero padding as getVendorIdStr, applied to the product id.
	  String prod = Integer.toHexString(this.productId);
      while (prod.length() <  LENGTH_USB_VID_PID)
      {
    	  prod = "0" + prod;
      }
      return prod;
   }

   @Override
   public String getSerialNumber()
   {
      return this.serialNumber;
   }

   @Override
   public String getStringDescriptor(byte index) throws UsbException
   {
      // Index 0 returns an empty string; any other index logs and throws
      // UnsupportedOperationException.
      if (index == 0)
      {
         return "";
      }
      UnsupportedOperationException e = new UnsupportedOperationException("Not implemented method has been called!");
      this.logger.log(Level.SEVERE, "USB DEVICE SIMULATION ERROR", e);
      throw e;
   }

   @Override
   public String getLogOrigin()
   {
      return this.logOrigin;
   }

   String getDevicePath()
   {
	  // Builds a Windows-style device interface path from VID, PID and interface number, used here
	  // only in logs and toString. The interface number follows "mi_0" in decimal, so interface 2
	  // gives "mi_02".
	  return  "\\\\?\\usb#vid_" + this.getVendorIdStr() + "&pid_" + this.getProductIdStr() 
		  + "&mi_0" + this.interfaceDescriptor.getInterfaceNumber() + "#8&16106b55&0"
		  + "&0001#{325ddf96-938c-11d3-9e34-0080c82727f4}";
   }

   @Override
   public String toString()
   {
      return "USBDevice [device=" + this.getDevicePath() + "]";
   }

	@Override
	public ESimulatedUsbCableState getSimulatedUsbCableState() {
		return this.cableState;
	}

	@Override
	public void simulateDeviceAttached() throws IllegalStateException {
		// Only DETACHED may move to ATTACHED, so a second attach throws; tests must alternate
		// attach and detach calls.
		if ( ! (this.cableState == ESimulatedUsbCableState.DETACHED )) {
			throw new IllegalStateException("Its is not allowed to call simulateDeviceAttached() in state "
					+ this.cableState);
		}
		this.cableState = ESimulatedUsbCableState.ATTACHED;
		// Clears the error that each stream received on the previous detach, before the attach is
		// announced.
		synchronized (this.inStreams) {
			for (USBInputStream s : this.inStreams) {
				s.resetError();
			}
		}
		synchronized (this.outStreams) {
			for (USBOutputStream s : this.outStreams) {
				s.resetError();
			}
		}
		try {
			// Waits 100 ms before the attach event. An interrupt only ends the wait early, and the
			// interrupt status is not restored.
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			// do nothing
		}
		// Adds the device to the singleton's list and runs its connect listeners on this thread.
		USBImplementation.getReference().pnpEventAttached(this);
	}

	@Override
	public void simulateDeviceDetached() throws IllegalStateException {
		// Only ATTACHED may move to DETACHED; calling this on a new, never-attached device throws.
		if ( ! (this.cableState == ESimulatedUsbCableState.ATTACHED )) {
			throw new IllegalStateException("Its is not allowed to call simulateDeviceDetached() in state "
					+ this.cableState);
		}
		this.cableState = ESimulatedUsbCableState.DETACHED;
		synchronized (this.inStreams) {
			for (USBInputStream s : this.inStreams) {
				// Marks every stream with DEVICE_GONE; simulateDeviceAttached clears this again
				// with resetError.
				s.setError(EUsbError.DEVICE_GONE, "Device deteached.");
			}
		}
		synchronized (this.outStreams) {
			for (USBOutputStream s : this.outStreams) {
				s.setError(EUsbError.DEVICE_GONE, "Device deteached.");
			}
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			// do nothing
		}
		// The device leaves the singleton's list before the disconnect listeners run, so a
		// listener that calls getUSBDevices no longer sees it.
		USBImplementation.getReference().pnpEventDetached(this);
		
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners in its callback without a ConcurrentModificationException.
		ArrayList<IUSBDeviceDisconnectedListener> listenersCopy = new ArrayList<>();
		synchronized (this.listeners) {
			Iterator<IUSBDeviceDisconnectedListener> it = this.listeners.iterator();
			while (it.hasNext()) {
				listenersCopy.add(it.next());
			}
		}
		for (IUSBDeviceDisconnectedListener listener : listenersCopy) {
			this.logger.log(Level.FINEST, "notifying...      " + listener + " (" + listener.getClass().getName() + ")");
			listener.disconnected();
			this.logger.log(Level.FINEST, "notification done " + listener + " (" + listener.getClass().getName() + ")");			
		}
		synchronized (this.listeners) {
			// Clearing after notification also drops any listener that was added during the
			// callbacks.
			this.listeners.clear();
		}
	}

	@Override
	public ISimulatedInEndpoint getSimulatedInEndpoint(byte endpointAddress) {
		USBInputStream inStream = null;
		for (USBInputStream s : this.inStreams) {
			// The byte is compared with the stream's address as is, with no 0xFF mask, so callers
			// should pass the address as a byte, e.g. (byte) 0x81.
			if (s.getEndpointAddress() == endpointAddress) {
				inStream = s;
				break;
			}
		}
		if (inStream == null) {
			// Formats the address for the error message; a negative byte such as (byte) 0x81 gives
			// "ffffff81" here.
			String endpointAddressStr = Integer.toHexString(endpointAddress);
			if (endpointAddressStr.length() < 2) {
				endpointAddressStr = "0" + endpointAddressStr;
			}
			throw new IllegalArgumentException("Could not find IN endpoint with endpoint address 0x" + endpointAddressStr);
		}
		return inStream;
	}

	@Override
	public ISimulatedOutEndpoint getSimulatedOutEndpoint(byte endpointAddress) {
		USBOutputStream outStream = null;
		for (USBOutputStream s : this.outStreams) {
			// Same unmasked comparison as getSimulatedInEndpoint, over the output streams.
			if (s.getEndpointAddress() == endpointAddress) {
				outStream = s;
				break;
			}
		}
		if (outStream == null) {
			String endpointAddressStr = Integer.toHexString(endpointAddress);
			if (endpointAddressStr.length() < 2) {
				endpointAddressStr = "0" + endpointAddressStr;
			}
			throw new IllegalArgumentException("Could not find OUT endpoint with endpoint address 0x" + endpointAddressStr);
		}
		return outStream;
	}
}
