package com.alvozo.jdd.usb.implementations.test.simulation;

/**
 * Interface for USB device simulation.
 * 
 * 
 * 
 */
public interface ISimulatedUsbDevice {

	/**
	 * Retrieve USB cable state.
	 * 
	 * @return USB cable state
	 */
	ESimulatedUsbCableState getSimulatedUsbCableState();


	/**
	 * Simulates a detached USB device.
	 * 
	 * This has no influence if cable state is permanently unplugged!!
	 * 
	 * @throws IllegalStateException if cable state is permanently unplugged
	 */
	void simulateDeviceDetached() throws IllegalStateException;


	/**
	 * Simulates an attached USB device.
	 * 
	 * This has no influence if cable state is permanently unplugged!!
	 * 
	 * @throws IllegalStateException if cable state is permanently unplugged
	 */
	void simulateDeviceAttached() throws IllegalStateException;


	/**
	 * Retrieve simulated IN end point.
	 * 
	 * @param id end point id
	 * 
	 * @return ISimulatedUSBEndpoint or <code>null</code> if no simulated end point
	 *         exists for given end point id
	 */
	ISimulatedInEndpoint getSimulatedInEndpoint(byte id);


	/**
	 * Retrieve simulated OUT end point.
	 * 
	 * @param id end point id
	 * 
	 * @return ISimulatedUSBEndpoint or <code>null</code> if no simulated end point
	 *         exists for given end point id
	 */
	ISimulatedOutEndpoint getSimulatedOutEndpoint(byte id);
}
