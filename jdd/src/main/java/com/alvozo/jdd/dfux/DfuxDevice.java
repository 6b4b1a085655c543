package com.alvozo.jdd.dfux;

import com.alvozo.jdd.usb.IUSBDevice;
import com.alvozo.jdd.usb.IUSBDeviceConnectedListener;
import com.alvozo.jdd.usb.IUSBDeviceDisconnectedListener;
import com.alvozo.jdd.usb.USBDeviceIdentificationAttributes;
import com.alvozo.jdd.usb.USBFactory;
import com.alvozo.jdd.usb.descriptors.USBDFUFunctionalDescriptor;
import com.alvozo.jdd.usb.enums.EUSBRequestRecipient;
import com.alvozo.jdd.usb.enums.EUSBRequestType;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Internal class holding the USB handle of a DFU capable device.
 * 
 */
public class DfuxDevice implements IUSBDeviceDisconnectedListener, IUSBDeviceConnectedListener {
	/**
	 * Upper bound for the disconnect wait loop in switchToDfuMode(); the loop can overshoot by one
	 * TIMEOUT_DETACH wait, so up to about 65 s.
	 */
	private static final int MAX_WAIT_TIME_1_MINUTE = 60000;
	private static final int EMPIRICAL_DETERMINED_WAIT_TIME_1_SECOND = 1000;
	private static final int EMPIRICAL_DETERMINED_WAIT_TIME_5_SECONDS = 5000;
	private static final String CLASSNAME = DfuxDevice.class.getName();
	private static final Logger LOGGER = Logger.getLogger("com.alvozo.jdd.static.dfux.DfuxDevice");

	/**
	 * Is set to <code>true</code> when communication is open, <code>false</code> else.
	 */
	private boolean fOpen = false;

	/**
	 * When this field is <code>true</code>, the device is in DFU mode, <code>false</code> else.
	 */
	private boolean fDFUMode = false;

	/**
	 * Holds the meta data accessible to open the USB connection.
	 */
	private IUSBDevice usbDevice = null;

	/**
	 * Empty until readFirmwareVersions() runs; with no entries checkModSeg() returns 0.
	 */
	private String[] firmwareVersions = new String[] {};

	/**
	 * Hold the interface of the USB handle.
	 */
	private byte bInterfaceNumber;

	/* Tracks whether the device is currently attached and whether it has been detached */
	private volatile boolean connected;
	/**
	 * Set only by disconnected() and cleared by open() and by switchToDfuMode() before the detach
	 * request, so it records a disconnect that happened after that point.
	 */
	private boolean wasDisconnected;

	/**
	 * At first read of description of device it will be stored here. See {@link DfuxDevice#getDfuFuncDescriptor()}.
	 */
	private USBDFUFunctionalDescriptor dfuFuncDescriptor = null;

	/**
	 * Vendor ID of the device for which the communication shall be opened.
	 */
	private final int vendorId;

	/**
	 * Product ID of the device for which the communication shall be opened.
	 */
	private final int productId;

	/**
	 * Product ID of the device while it is in DFU mode.
	 */
	private final int productIdDfu;

	/**
	 * Serial number of the device for which the communication shall be opened.
	 */
	private final String serialNumber;

	/**
	 * Monitor shared by the listener callbacks and the waits in switchToDfuMode() and reset();
	 * waiters are woken with notifyAll() on it.
	 */
	private final Object notifySyncer;

	/**
	 * True from the start of switchToDfuMode() until a device is accepted; while set,
	 * deviceAttached() refuses the normal-mode product ID and takes only the DFU-mode one.
	 */
	private boolean dfuxDeviceExpected;

	private static final int TIMEOUT_DETACH = 5000;
	private static final int TIMEOUT_CYCLE_PORT = 30000;

	/**
	 * Creates the object pre initialized.
	 * 
	 * @param vendorId
	 *            The Vendor ID of the device for which the communication shall be opened.
	 * @param productId
	 *            The Product ID of the device for which the communication shall be opened.
	 * @param serialNumber
	 *            The serial number of the device for which the communication shall be opened.
	 */
	DfuxDevice(int vendorId, int productId, String serialNumber) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.serialNumber = serialNumber;
		// Sets the top bit of the 16-bit product ID, e.g. 0x0123 becomes 0x8123; an ID that
		// already has that bit maps to itself.
		this.productIdDfu = productId | 0x8000;
		this.notifySyncer = new Object();
	}

	/**
	 * Opens communication with the device. Requires former initiation with
	 * {@link DfuxDevice#DfuxDevice(int, int, String)}.
	 * 
	 * @throws DfuxException
	 *             is thrown in case of errors, e.g. the device was not found.
	 */
	public void open() throws DfuxException {
		final String methodName = "open";

		LOGGER.entering(CLASSNAME, methodName, "idVendor=" + DfuxUtil.toHexString(vendorId) + ",idProduct="
				+ DfuxUtil.toHexString(productId) + ",serialNumber=" + serialNumber);

		this.usbDevice = null;

		List<IUSBDevice> myDevices;
		// first look for already  in dfu-mode waiting matching device
		if (this.serialNumber != null && !this.serialNumber.equalsIgnoreCase(""))
			myDevices = USBFactory.getUSBDevices(this.vendorId, this.productIdDfu, this.serialNumber, USBDeviceIdentificationAttributes.DFUX);
		else
			myDevices = USBFactory.getUSBDevices(this.vendorId, this.productIdDfu, USBDeviceIdentificationAttributes.DFUX);
		// A matching device already under the DFU-mode product ID is taken in preference to one
		// under the normal product ID.
		if (!myDevices.isEmpty()) {
			fDFUMode = true;
		}
		else {
			// A null or empty serial number matches any device, the same rule as
			// isSerialNumberEq().
			if (this.serialNumber != null && !this.serialNumber.equalsIgnoreCase("")) 
				myDevices = USBFactory.getUSBDevices(this.vendorId, this.productId, this.serialNumber, USBDeviceIdentificationAttributes.DFUX);
			else
				myDevices = USBFactory.getUSBDevices(this.vendorId, this.productId, USBDeviceIdentificationAttributes.DFUX);
			fDFUMode = false;
		}
		// If several devices match, the first one returned is used.
		if (myDevices.size()>=1) {
			this.usbDevice = myDevices.get(0);
		}
		if(this.usbDevice == null) {
			throw new DfuxException(DfuxError.DEVICE_NOT_FOUND, "The device has not been found.");
		}
		else {
			try {
				bInterfaceNumber = usbDevice.getUSBDeviceIdentificationAttributes().getInterfaceNumber();
			} catch (IOException e) {
				throw new DfuxException(DfuxError.DEVICE_NOT_FOUND, "The device has not been found, because the interface number could not be get.");
			}
		}
		usbDevice.addUSBDeviceDisconnectedListener(this);
		
		usbDevice.setLoggingParameter("DFUX_Loader", "DFUX_Device");

		// Setting fOpen and connected before registering with the factory makes deviceAttached()
		// ignore attach events until the next disconnect.
		fOpen = true;
		connected = true;
		wasDisconnected = false;

		USBFactory.addUSBDeviceListener(this);
		
		LOGGER.exiting(CLASSNAME, methodName);
	}

	/**
	 * Close the communication with the device. After closing a call to {@link #open()} will be accepted.
	 * @throws DfuxException in case of any error.
	 */
	public void close() throws DfuxException {
		final String methodName = "close";
		LOGGER.entering(CLASSNAME, methodName);

		// Unregistered from the factory, so a closed device hears no further attach events.
		fDFUMode = false;
		if(usbDevice != null) {
			usbDevice.removeUSBDeviceDisconnectedListener(this);
			usbDevice.close();
		}
		fOpen = false;
		USBFactory.removeUSBDeviceListener(this);
		
		LOGGER.exiting(CLASSNAME, methodName);
	}

	/**
	 * Sends DFU_DETACH, waits for the device to leave the bus (cycling the port if it stays), then
	 * waits for it to return. Throws GENERAL_ERROR if it never leaves and DEVICE_NOT_FOUND if it
	 * does not come back.
	 */
	public void switchToDfuMode() throws DfuxException {
		final String methodName = "switchToDfuMode";
		LOGGER.entering(CLASSNAME, methodName);

		try {
			int detachTout = getDfuFuncDescriptor().getDetachTimeOut();
			// The request timeout is capped at 100 ms, e.g. a descriptor value of 1000 sends 100.
			int timeOut = Math.min(detachTout, 100);
			// Set before the detach so the re-enumerated device is accepted only under the
			// DFU-mode product ID.
			dfuxDeviceExpected = true;
			int waited = 0;
			synchronized (this.notifySyncer) {
				// The detach is sent while holding the monitor, so disconnected() blocks until
				// wait() releases it and its notification cannot be lost.
				this.wasDisconnected = false;
				
				try {
					this.requestDetach(timeOut);
				} catch (DfuxException e) {
					// A failed detach is not fatal; the disconnect wait and the port cycle below
					// still run.
					LOGGER.log(Level.FINE, "Request detach failed!", e);
				}
				try {
					this.notifySyncer.wait(TIMEOUT_DETACH);
				} catch (InterruptedException e) {
					// ignored, the disconnect state is checked below
				}
				// Still attached after the first wait: cycling the port forces it off the bus.
				if (connected) {
					try {
						usbDevice.cyclePort();
					} catch (IOException usbex) {
						// ignored, the device may already be gone
					}
				}
				long start = System.currentTimeMillis();
				while (!this.wasDisconnected && waited < MAX_WAIT_TIME_1_MINUTE) {
					try {
						this.notifySyncer.wait(TIMEOUT_DETACH);
					} catch (InterruptedException e) {
						// ignored, the loop condition is checked again
					}
					// Elapsed time is taken from the clock, so spurious wakeups and ignored
					// interrupts cannot stretch the limit.
					waited = (int) (System.currentTimeMillis() - start);
				}
			}
			if (!this.wasDisconnected) {
				String msg = "The device is not gone during last " + waited + " milliseconds!";
				LOGGER.log(Level.SEVERE, msg);
				throw new DfuxException(DfuxError.GENERAL_ERROR, msg);
			}
			// Per-wait limit, e.g. detachTout 2000 gives 10000 + 5000 = 15000 ms, detachTout 8000
			// gives 18000 ms.
			int sleepTime = 10000 + Math.max(detachTout, TIMEOUT_DETACH); 
			synchronized (this.notifySyncer) {
				if (!connected) {
					LOGGER.fine("Waiting up to " + sleepTime + "ms for re-attached dfu device.");
					this.notifySyncer.wait(sleepTime);
				}				
			}
			LOGGER.fine("Waiting " + EMPIRICAL_DETERMINED_WAIT_TIME_1_SECOND + "ms if device detaches again....");
			// The device may re-attach and detach again; connected is checked again after each 1 s
			// pause, three rounds in all.
			Thread.sleep(EMPIRICAL_DETERMINED_WAIT_TIME_1_SECOND);
			synchronized (this.notifySyncer) {
				if (!connected) {
					LOGGER.fine("Waiting up to " + sleepTime + "ms for re-attached dfu device.");
					this.notifySyncer.wait(sleepTime);
				}				
			}
			LOGGER.fine("Waiting " + EMPIRICAL_DETERMINED_WAIT_TIME_1_SECOND + "ms if device detaches again....");
			Thread.sleep(EMPIRICAL_DETERMINED_WAIT_TIME_1_SECOND);
			synchronized (this.notifySyncer) {
				if (!connected) {				
					LOGGER.fine("Waiting up to " + sleepTime + "ms for re-attached dfu device.");
					this.notifySyncer.wait(sleepTime);
				}				
			}
			if (!this.connected) {
				throw new DfuxException(DfuxError.DEVICE_NOT_FOUND, "Switching to dfu mode failed. The device has not re-attached.");
			}
			LOGGER.fine("Device is connected.");
		} catch (InterruptedException e) {
			// Only interrupts during the re-attach phase end up here; those in the detach phase
			// are swallowed.
			throw DfuxException.toDfuxException(e);
		}
		LOGGER.exiting(CLASSNAME, methodName);
	}

	/**
	 * Returns if the connection is open.
	 * 
	 * @return Returns <code>true</code> if the connection is open.
	 */
	public boolean isOpen() {
		return fOpen;
	}

	/**
	 * Returns if the device is in DFU mode.
	 * 
	 * @return Returns <code>true</code> if the device is in DFU mode, else <code>false</code>.
	 */
	public boolean isDFUMode() {
		return fDFUMode;
	}

	/**
	 * Cycles the port and waits for re-attach like switchToDfuMode(). A failed cycle or an
	 * interrupt is only logged; the connected check at the end decides.
	 */
	public void reset() throws DfuxException {
		final String methodName = "reset";
		LOGGER.entering(CLASSNAME, methodName, usbDevice);
		try {
			usbDevice.cyclePort();
		} catch (IOException e) {
			LOGGER.info("cycle port failed, possibly because of automatic device reset");
		}
		try {
			final int magicSleepTime250 = 250;
			final int magicSleepTime1000 = 1000;
			// wait for the device to re-attach, checking several times in case it detaches again
			Thread.sleep(magicSleepTime250);
			// Up to three 30 s waits with 1 s pauses between them, in case the device detaches
			// again after re-attaching.
			synchronized (this.notifySyncer) {
				if (!connected) {
					this.notifySyncer.wait(TIMEOUT_CYCLE_PORT);
				}
			}
			Thread.sleep(magicSleepTime1000);
			synchronized (this.notifySyncer) {
				if (!connected) {
					this.notifySyncer.wait(TIMEOUT_CYCLE_PORT);
				}
			}
			Thread.sleep(magicSleepTime1000);
			synchronized (this.notifySyncer) {
				if (!connected) {
					this.notifySyncer.wait(TIMEOUT_CYCLE_PORT);
				}
			}
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE, "Interrupted!", e);
		}
		if (!connected) {
			throw new DfuxException(DfuxError.DEVICE_NOT_FOUND, "Device not re-attached after reset.");
		}
		LOGGER.exiting(CLASSNAME, methodName);
	}

	/**
	 * Reads the firmware versions of the device.
	 * @throws DfuxException in case of any error.
	 */
	public void readFirmwareVersions() throws DfuxException {
		final String methodName = "readModHdr";
		LOGGER.entering(CLASSNAME, methodName);
		this.firmwareVersions = Dfux.getFirmwareVersions(this.usbDevice);
		LOGGER.exiting(CLASSNAME, methodName, Arrays.toString(this.firmwareVersions));
	}
	
	public String[] getFirmwareVersion() {
		return firmwareVersions;
	}

	/**
	 * Compares the mod string of the firmware file with the firmware versions read from the device.
	 * @param modSegFile mod segment of the firmware file
	 * @return the result of {@link ModSeg#compTo(ModSeg)} for the first firmware on the device with the same
	 *         filename, otherwise the result of the last comparison (or 0 if there are no firmware versions).
	 */
	int checkModSeg(ModSeg modSegFile) {
		int result = 0;
		for (int i = 0; i < this.firmwareVersions.length; i++) {
			ModSeg modSegHW = new ModSeg(this.firmwareVersions[i]);
			result = modSegFile.compTo(modSegHW);
			if (result != ModSeg.MODSEG_DIFF_FILENAME) {
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Returns the DFU functional descriptor. It is read from the device on the first call and cached afterwards.
	 * 
	 * @return descriptor of the DFU compatible device.
	 */
	public USBDFUFunctionalDescriptor getDfuFuncDescriptor() throws DfuxException {
		LOGGER.entering(CLASSNAME, "getDfuFuncDescriptor");
		// Cached per attached device; deviceAttached() clears it so the next call reads from the
		// new device.
		if (null == this.dfuFuncDescriptor) {
			try {
				this.dfuFuncDescriptor = usbDevice.readUSBDfuFunctionalDescriptor();
			} catch (Exception e) {
				throw DfuxException.toDfuxException(e);
			}
		}
		LOGGER.exiting(CLASSNAME, "getDfuFuncDescriptor", dfuFuncDescriptor);
		return this.dfuFuncDescriptor;
	}

	public void requestDetach(int timeOut) throws DfuxException {
		final String methodName = "requestDetach";
		LOGGER.entering(CLASSNAME, methodName);
		try {
			this.usbDevice.classOrVendorRequestOut(null, 0, EUSBRequestType.REQUESTTYPE_TYPE_CLASS, 
					EUSBRequestRecipient.REQUESTTYPE_RECIPIENT_INTERFACE, (byte) 0, // DFU_DETACH
					(short) this.bInterfaceNumber, (short) (0xffff & timeOut));
		} catch (Exception e) {
			throw DfuxException.toDfuxException(e);
		}
		LOGGER.exiting(CLASSNAME, methodName);
	}

	/**
	 * DFU_DNLOAD: bufferSize bytes of buf form the data stage and blockNumber goes in wValue.
	 */
	public void requestDnload(byte[] buf, int bufferSize, short blockNumber) throws DfuxException {
		
		LOGGER.log(Level.FINE, "requestDnload(buf=*, bufferSize=" + bufferSize + ", blockNumber=" + blockNumber + ")"); 
		
				
		try {
			this.usbDevice.classOrVendorRequestOut(buf, bufferSize,
											EUSBRequestType.REQUESTTYPE_TYPE_CLASS,
											EUSBRequestRecipient.REQUESTTYPE_RECIPIENT_INTERFACE,
											(byte) 1, // DFU_DNLOAD
											(short) this.bInterfaceNumber, blockNumber);
		} catch (Exception e) {
			throw DfuxException.toDfuxException(e);
		}
		
		LOGGER.log(Level.FINE, "requestDnload returns"); 
	}

	public DfuxStatus requestGetStatus() throws DfuxException {
		final String methodName = "requestGetStatus";
		LOGGER.entering(CLASSNAME, methodName);
		DfuxStatus status = new DfuxStatus();
		try {
			// DFU_GETSTATUS: the device reply fills the status buffer of a new DfuxStatus.
			this.usbDevice.classOrVendorRequestIn(status.getStatusBuf(), status.getStatusBuf().length,
									EUSBRequestType.REQUESTTYPE_TYPE_CLASS,
									EUSBRequestRecipient.REQUESTTYPE_RECIPIENT_INTERFACE,
									(byte) 3, // DFU_GETSTATUS
									(short) this.bInterfaceNumber, (short) 0);
		} catch (Exception e) {
			throw DfuxException.toDfuxException(e);
		}
		LOGGER.exiting(CLASSNAME, methodName, "DfuxStatus:\n" + status.toString());
		return status;
	}
	
	void configureDevice() throws DfuxException {
		try {
			this.usbDevice.setConfiguration(0);
		} catch (Exception e) {
			throw DfuxException.toDfuxException(e);
		}
	}
	
	public void disconnected() {
		synchronized (this.notifySyncer) {
			// Both flags change under the monitor before notifyAll(), so a woken waiter sees them.
			this.connected = false;
			this.wasDisconnected = true;
			this.notifySyncer.notifyAll();			
		}
	}

	public void deviceAttached(IUSBDevice device) {
		// Only attach events while open and after a disconnect are considered; all others are
		// ignored.
		if (this.fOpen && !this.connected) {
			int devPrdId = device.getProductId();
			USBDeviceIdentificationAttributes currentUSBDeviceIdentificationAttributes = null;
			try {
				currentUSBDeviceIdentificationAttributes = device.getUSBDeviceIdentificationAttributes();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Got exception while trying to get usb device identification attributes! Ignoring device!", e);
				return;
			}
			if (this.vendorId == device.getVendorId() ) {
				// Normal-mode ID is accepted only when no switch to DFU mode is pending.
				if ((this.productId == devPrdId && !this.dfuxDeviceExpected && currentUSBDeviceIdentificationAttributes.isAsExpected(USBDeviceIdentificationAttributes.DFUX) && isSerialNumberEq(device))) {
					// Expected device in "normal" mode 
					fDFUMode = false;
				} else if (this.productIdDfu == devPrdId 
						&& currentUSBDeviceIdentificationAttributes.isAsExpected(USBDeviceIdentificationAttributes.DFUX) 
						&& isSerialNumberEq(device)) {
					// Expected device in "dfu" mode
					fDFUMode = true;
				} else {
					LOGGER.finest("Dislike the following device: " + device);
					return;
				}

				LOGGER.finest("Accepting the following device as mine because it meets my requirements: " + device);
				// Later requests go to the newly attached device, so the interface number,
				// listener and descriptor cache are taken from it.
				this.bInterfaceNumber = currentUSBDeviceIdentificationAttributes.getInterfaceNumber();
				dfuxDeviceExpected = false;

				usbDevice = device;
				usbDevice.addUSBDeviceDisconnectedListener(this);

				this.dfuFuncDescriptor = null;

				// Set before notifyAll() so woken waiters see it; volatile makes it visible to the
				// checks outside the monitor.
				this.connected = true;
				
				usbDevice.setLoggingParameter("DFUX_Loader", "DFUX_Device");
				
				synchronized (this.notifySyncer) {
					this.notifySyncer.notifyAll();
				}
			}
			else {
				LOGGER.finest("Dislike the following device: " + device);
			}
		}
	}

	private boolean isSerialNumberEq(IUSBDevice dev) {
		// A null or empty expected serial number matches any device.
		return this.serialNumber == null  || this.serialNumber.equalsIgnoreCase("") ||
				USBFactory.isSerialNumberAsExpected(dev.getSerialNumber(), this.serialNumber);
	}

}
