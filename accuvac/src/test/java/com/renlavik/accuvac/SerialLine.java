package com.renlavik.accuvac;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.serialdevice.DeviceStandIn;

/**
 * Test helper: a pseudo-terminal pair made with socat. The program's side is named in
 * gnu.io.rxtx.SerialPorts; the device side is served by the stand-in or read and written directly.
 */
class SerialLine implements AutoCloseable {

	final Path device;
	final Path port;
	private final Process socat;

	SerialLine() throws IOException, InterruptedException {
		Path dir = Files.createTempDirectory("serial");
		device = dir.resolve("device");
		port = dir.resolve("port");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + port)
				.inheritIO().start();
		for (int i = 0; i < 100 && !(Files.exists(device) && Files.exists(port)); i++) {
			Thread.sleep(50);
		}
		System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
	}

	/** Starts the device stand-in on the device side. */
	DeviceStandIn startDevice() throws IOException {
		DeviceStandIn stand = new DeviceStandIn(device.toString());
		Thread thread = new Thread(stand, "device stand-in");
		thread.setDaemon(true);
		thread.start();
		return stand;
	}

	/** Names no serial port, as on a machine with no device. */
	static void noPort() {
		System.setProperty("gnu.io.rxtx.SerialPorts", "/nonexistent/port");
	}

	@Override
	public void close() {
		socat.destroy();
	}
}
