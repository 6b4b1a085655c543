package com.renlavik.accuvac;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stubs.serialdevice.DeviceStandIn;

/**
 * Test helper: a serial line with the device stand-in on it and the program's main window, new for
 * each test.
 */
abstract class DeviceTest {

	SerialLine line;
	DeviceStandIn device;
	FxWindow window;

	@BeforeEach
	void open() throws Exception {
		line = new SerialLine();
		device = line.startDevice();
		window = new FxWindow();
	}

	@AfterEach
	void close() {
		window.close();
		line.close();
	}
}
