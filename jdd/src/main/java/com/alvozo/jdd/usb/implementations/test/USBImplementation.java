/*
 * Keeps the process-wide list of simulated devices that are currently attached and answers device
 * queries from it. Simulated USBDevice objects call pnpEventAttached and pnpEventDetached when
 * their cable state changes: attach adds the device and notifies connect listeners, while detach
 * only removes it. The getUSBDevices overloads select by vendor and product id, then optionally by
 * serial number and interface identification attributes, and each returns a new list. The device
 * list and the listener list are each guarded by synchronizing on the list itself.
 */
package com.alvozo.jdd.usb.implementations.test;

import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.IUSBDeviceConnectedListener;
import com.alvozo.jdd.usb.USBDeviceIdentificationAttributes;
import com.alvozo.jdd.usb.USBFactory;
import com.alvozo.jdd.usb.implementations.IUSBImplementation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JDD USBImplementation implementation for SIMULATION ONLY.
 *  
 */
public class USBImplementation implements IUSBImplementation
{
   private static final String CLASS_NAME = "USBImplementation";
   private static final String TEXT_VID = "VID:";
   private static final String TEXT_PID = ",PID:";
   /**
    * Created eagerly. The private constructor leaves getReference as the only way to reach the
    * instance, and USBDevice uses it to report attach and detach.
    */
   private static USBImplementation instance = new USBImplementation();
   public static String LOGGER_POSTFIX_2 = "test";
   
   /**
    * Static logger whose name has ".usb." replaced by ".static.usb.".
    */
   private static final Logger logger = Logger.getLogger(USBImplementation.class.getName().replace(".usb.", ".static.usb."));
   private final List<IUSBDeviceConnectedListener> listeners;
   /**
    * Guarded by synchronizing on itself. It holds only devices whose attach was simulated and that
    * have not been detached since.
    */
   List<IUSBDevice> allDevices = new ArrayList<IUSBDevice>();
   
   private USBImplementation()
   {
      this.listeners = new ArrayList<IUSBDeviceConnectedListener>();
   }

   public static USBImplementation getReference()
   {
      return instance;
   }

   public void addUSBDeviceListener(IUSBDeviceConnectedListener listener)
   {
      synchronized (this.listeners)
      {
         // Duplicates are ignored, so a listener is notified once per attach.
         if (!this.listeners.contains(listener))
         {
            this.listeners.add(listener);
         }
      }
   }

   public void removeUSBDeviceListener(IUSBDeviceConnectedListener listener)
   {
      synchronized (this.listeners)
      {
         if (this.listeners.contains(listener))
         {
            this.listeners.remove(listener);
         }
      }
   }

   public String getVersionInformation()
   {
	   return "USB TEST SIMULATION - USB BEHAVIOUR IS SIMULATED!!!!";
   }

   /**
    * Does nothing and never throws.
    */
   public void checkUsbImplementation() throws IOException
   {
   }

   public List<IUSBDevice> getUSBDevices(int vendorId, int productId)
   {
	   String methodName = "getUSBDevices"; 
	   logger.entering(CLASS_NAME, methodName, TEXT_VID + Integer.toHexString(vendorId)
			   + TEXT_PID + Integer.toHexString(productId));
	   List<IUSBDevice> devices = this.getUSBDevicesInternal(vendorId, productId);
	   logger.exiting(CLASS_NAME, methodName, devices);
	   return devices;
   }

   private List<IUSBDevice> getUSBDevicesInternal(int vendorId, int productId)
   {
	   // The matches are copied into a new list under the lock, so callers can iterate the result
	   // while devices attach or detach.
	   List<IUSBDevice>devices = new ArrayList<>();
	   synchronized (this.allDevices)
	   {
		   for (IUSBDevice dev : this.allDevices)
		   {
			   // A device matches when both ids are equal, or when both arguments are -1, which
			   // returns every attached device. A -1 for only one of the two ids is compared
			   // literally.
			   if (  (dev.getVendorId() == vendorId && dev.getProductId() == productId) 
						  || (vendorId == -1 && productId == -1)) 
			   {
				   devices.add(dev);
			   }
		   }
	   }
	   
	   return devices;
   }

   public List<IUSBDevice> getUSBDevices(int vendorId, int productId, USBDeviceIdentificationAttributes deviceIndentificationAttributes)
   {
	   String methodName = "getUSBDevices"; 
	   logger.entering(CLASS_NAME, methodName, TEXT_VID + Integer.toHexString(vendorId)
			   + TEXT_PID + Integer.toHexString(productId) + ",USBIdent:(" + deviceIndentificationAttributes + ")");
      List<IUSBDevice> devices = new ArrayList<>();
      // Vendor and product ids are matched first, then the interface attributes narrow the result.
      List<IUSBDevice> devicesVenProd = this.getUSBDevicesInternal(vendorId, productId);
      List<IUSBDevice> devicesVenProdClass = filterListWithDeviceIdentificationAttributes(devicesVenProd, deviceIndentificationAttributes);
      devices.addAll(devicesVenProdClass);
      logger.exiting(CLASS_NAME, methodName, devices);
      return devices;
   }

   public List<IUSBDevice> getUSBDevices(int vendorId, int productId, String serialNumber
      , USBDeviceIdentificationAttributes deviceIndentificationAttributes)
   {
	   String methodName = "getUSBDevices"; 
	   logger.entering(CLASS_NAME, methodName, TEXT_VID + Integer.toHexString(vendorId)
			   + TEXT_PID + Integer.toHexString(productId)
			   + ",SER:" + serialNumber + ",USBIdent:(" + deviceIndentificationAttributes + ")");
      List<IUSBDevice> devices = new ArrayList<IUSBDevice>();
      List<IUSBDevice> devicesVenProd = this.getUSBDevicesInternal(vendorId, productId);
      // The serial number filter runs before the attribute filter;
      // USBFactory.isSerialNumberAsExpected decides what counts as a serial number match.
      List<IUSBDevice> devicesVenProdSer = filterListWithSerialNumber(devicesVenProd, serialNumber);
      List<IUSBDevice> devicesVenProdSerClass = filterListWithDeviceIdentificationAttributes(devicesVenProdSer, deviceIndentificationAttributes);
      devices.addAll(devicesVenProdSerClass);
      logger.exiting(CLASS_NAME, methodName, devices);
      return devices;
   }

   public String getModSeg()
   {
	   return "$MOD$ 131121 1001 USBSimulation Copyright (c) Example Vendor";
   }

   private List<IUSBDevice> filterListWithSerialNumber(List<IUSBDevice> inputList, String serialNumberFilter)
   {
      List<IUSBDevice> devices = new ArrayList<IUSBDevice>();
      for (IUSBDevice dev : inputList)
      {
         String serialNumberOfDevice = dev.getSerialNumber();
         if (USBFactory.isSerialNumberAsExpected(serialNumberOfDevice, serialNumberFilter))
         {
            devices.add(dev);
         }
      }
      return devices;
   }

   private List<IUSBDevice> filterListWithDeviceIdentificationAttributes(List<IUSBDevice> inputList
      , USBDeviceIdentificationAttributes expectedDeviceIndentificationAttributes)
   {
      List<IUSBDevice> devices = new ArrayList<IUSBDevice>();
      for (IUSBDevice dev : inputList)
      {
         // A device whose attributes throw IOException is logged and left out, without ending the
         // loop over the other devices.
         try
         {
            USBDeviceIdentificationAttributes currentDeviceIdentificationAttributes = dev.getUSBDeviceIdentificationAttributes();
            if (currentDeviceIdentificationAttributes.isAsExpected(expectedDeviceIndentificationAttributes))
            {
               devices.add(dev);
            }
         } 
         catch (IOException e)
         {
            this.logger.log(Level.SEVERE, "Cannot compare device identification attributes!", e);
         }
      }
      return devices;
   }

	void pnpEventAttached(USBDevice device) {
		this.logger.log(Level.WARNING, "PnPEvent (device attached) " + device.getDevicePath());
		// The device is added before any listener is told, so a listener calling getUSBDevices
		// from deviceAttached finds it. The contains check keeps a single entry per device.
		synchronized (this.allDevices) {
			if (!this.allDevices.contains(device)) {
				this.allDevices.add(device);
			}
		}
		// Listeners are copied under the lock and notified outside it, on the thread that called
		// simulateDeviceAttached, so a callback may change the listener list safely.
		ArrayList<IUSBDeviceConnectedListener> listenersCopy = new ArrayList<>();
		synchronized (this.listeners) {
			Iterator<IUSBDeviceConnectedListener> it = this.listeners.iterator();
			while (it.hasNext()) {
				listenersCopy.add(it.next());
			}
		}
		for (IUSBDeviceConnectedListener listener : listenersCopy) {
			this.logger.log(Level.FINEST, "notifying...      " + listener + " (" + listener.getClass().getName() + ")");
			listener.deviceAttached(device);
			this.logger.log(Level.FINEST, "notification done " + listener + " (" + listener.getClass().getName() + ")");			
		}
	}

	void pnpEventDetached(USBDevice device) {
		// Only removes the device. Connect listeners are not called here; USBDevice notifies its
		// own disconnect listeners after this returns.
		this.logger.log(Level.WARNING, "PnPEvent (device detached) " + device.getDevicePath());
		synchronized (this.allDevices) {
			// The contains check means removing a device that is not in the list changes nothing.
			if (this.allDevices.contains(device)) {
				this.allDevices.remove(device);
			}
		}
	}
}
