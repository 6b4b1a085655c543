package com.renlavik.accuvac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavik.accuvac.control.UpdateFrameControl;
import com.renlavik.accuvac.gui.MainFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

/**
 * Tab 0: device values and the firmware update, against the device stand-in.
 */
class UpdateFrameTest extends DeviceTest {

	static UpdateFrameControl controller() {
		return FxWindow.call(() -> {
			FXMLLoader loader = new FXMLLoader(MainFrame.class.getResource("UpdateFrame.fxml"), MainFrame.guiLabels);
			try {
				loader.load();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return loader.getController();
		});
	}

	static File image(int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size gives the same bytes for the same size on every run.
		new Random(size).nextBytes(bytes);
		File file = File.createTempFile("firmware", ".bin");
		Files.write(file.toPath(), bytes);
		return file;
	}

	@Test
	void readShowsDeviceValues() {
		window.press(0, "APP_BTN_READ");
		TextArea area = (TextArea) FxWindow.call(() -> window.tab(0).lookup("#infoArea"));
		FxWindow.waitFor("the values", () -> !area.getText().isEmpty());
		String text = FxWindow.call(area::getText);
		assertTrue(text.contains(MainFrame.guiLabels.getString("APP_READFRAME_LBL_SN") + " ; " + device.value("RB1") + "\n"));
		// Each value is a line ending in a newline, and 17 such lines are expected.
		assertEquals(17, text.split("\n").length);
	}

	@Test
	void readWithNoDeviceGivesConnectionFail() {
		SerialLine.noPort();
		window.press(0, "APP_BTN_READ");
		assertEquals(MainFrame.guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"), FxWindow.message());
		// The tab's static error code is 2 here, the same code updateFirmware returns when there
		// is no port.
		assertEquals(2, UpdateFrameControl.error);
	}

	@Test
	void firmwareGoesIntoDevicePageByPage() throws Exception {
		File file = image(300);
		assertEquals(1, (int) controller().updateFirmware(file));
		assertArrayEquals(Files.readAllBytes(file.toPath()), device.flash());
		assertFalse(device.isBootMode());
	}

	@Test
	void tooLargeFirmwareIsRefusedWithoutWrite() throws Exception {
		byte[] before = device.flash();
		// An image of 8193 bytes is refused before any write and without entering boot mode.
		assertEquals(3, (int) controller().updateFirmware(image(8193)));
		assertArrayEquals(before, device.flash());
		assertFalse(device.isBootMode());
	}

	@Test
	void refusedBootModeIsAnErrorWithoutWrite() throws Exception {
		byte[] before = device.flash();
		device.refuseBootMode();
		assertEquals(0, (int) controller().updateFirmware(image(10)));
		assertArrayEquals(before, device.flash());
	}

	@Test
	void firmwareWithNoDeviceGivesNoDevice() throws Exception {
		SerialLine.noPort();
		assertEquals(2, (int) controller().updateFirmware(image(10)));
	}
}
