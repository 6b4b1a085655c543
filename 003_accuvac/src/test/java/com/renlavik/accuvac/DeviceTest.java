package com.renlavik.accuvac;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import stubs.serialdevice.DeviceStandIn;

/**
 * Test helper: the device stand-in on a serial line and the program's main window, new for each
 * test.
 */
abstract class DeviceTest {

	static SerialLine line;
	static DeviceStandIn device;
	FxWindow window;

	@BeforeAll
	static void startDevice() throws Exception {
		line = new SerialLine();
		device = line.startDevice();
	}

	@AfterAll
	static void stopDevice() {
		line.close();
	}

	@BeforeEach
	void open() {
		System.setProperty("gnu.io.rxtx.SerialPorts", line.port.toString());
		window = new FxWindow();
	}

	@AfterEach
	void close() {
		window.close();
	}
}
