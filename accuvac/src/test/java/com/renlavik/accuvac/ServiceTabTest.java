package com.renlavik.accuvac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavik.accuvac.gui.MainFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlavik.accuvac.model.ErrorEntry;

/**
 * Every service-tab job, started by its button, run against the device stand-in.
 */
class ServiceTabTest extends DeviceTest {

	@BeforeEach
	void serviceTab() {
		MainFrame.service = true;
		FxWindow.run(() -> window.tabs.getSelectionModel().select(1));
	}


	static String label(String key) {
		return MainFrame.guiLabels.getString(key);
	}

	@SuppressWarnings("unchecked")
	List<String> errorRows() {
		// Finds the table by its fx:id in tab 1, reads it through FxWindow.call and reduces each
		// row to its message text.
		return FxWindow.call(() -> ((TableView<ErrorEntry>) window.tab(1).lookup("#tableView")).getItems().stream()
				.map(ErrorEntry::getMessage).toList());
	}

	void read() {
		window.press(1, "APP_BTN_READ");
		// A non-empty accu serial number field is taken as the sign that the read has finished.
		FxWindow.waitFor("the read", () -> !window.field("snAccu").getText().isEmpty());
	}

	@Test
	void readFillsAllFieldsAndErrorRows() {
		read();
		assertEquals(device.value("RB1"), window.text("sn"));
		assertEquals("1.3B ", window.text("hwVersion"));
		assertEquals("21.5 °C", window.text("tmpSensor"));
		assertEquals("90.0 %", window.text("soh"));
		assertEquals("87 %", window.text("remCapAccu"));
		assertEquals(device.value("RJ8"), window.text("counterTest"));
		List<String> rows = errorRows();
		assertEquals("ERROR_NR_OVER_TEMP_LADEN_ZELLEN. Count: 003", rows.get(0));
		assertEquals("No error", rows.get(1));
		assertEquals("ERROR_NR_I_MAX_OCD_CURRENT. Count: 002", rows.get(3));
	}

	@Test
	void malformedErrorReplyIsAGeneralErrorAndFreesThePort() {
		// Garbling only the RE0 reply is enough to make the read fail, and the delete fails the
		// same way. The clean read after garble("") shows the port is usable again after both
		// failures.
		device.garble("RE0");
		window.press(1, "APP_BTN_READ");
		assertEquals(label("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"), FxWindow.message());
		window.press(1, "APP_BTN_DELETE");
		assertEquals(label("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"), FxWindow.message());
		device.garble("");
		read();
		assertEquals(device.value("RB1"), window.text("sn"));
	}

	@Test
	void saveWritesServiceFileIntoConfiguredFolder() throws Exception {
		File folder = new File(Configuration.getInstance().readPropFile("folder.serviceFile"));
		window.press(1, "APP_BTN_SAVE");
		assertEquals(label("APP_MAINFRAME_MESSAGE_FILECREATE_SUCCESS"), FxWindow.message());
		File file = new File(MainFrame.CSVFile);
		assertEquals(folder, file.getParentFile());
		assertTrue(file.getName().startsWith("SN" + device.value("RB1") + "_status_"));
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(33, lines.size());
		assertEquals(label("APP_READFRAME_LBL_SN") + " ; " + device.value("RB1") + " ", lines.get(1));
		assertEquals("Error4:  ; Discharge current error level 2. Count: 002 ", lines.get(28));
	}

	@Test
	void printNeedsReadValues() {
		window.press(1, "APP_BTN_PRINT");
		// This message is a literal, not a label from guiLabels.
		assertEquals("No data to print!", FxWindow.message());
	}

	@Test
	void resetCounterZeroesDeviceCounters() {
		window.press(1, "APP_BTN_RESET_COUNTER");
		FxWindow.waitFor("the counters", () -> "00000".equals(window.field("counterPass").getText()));
		assertEquals("00000", window.text("counterTest"));
		assertEquals("00000", device.value("RJ1"));
	}

	@Test
	void deleteErasesErrorHistory() {
		window.press(1, "APP_BTN_DELETE");
		FxWindow.waitFor("the erased history", () -> "00 00 00 00 00 00 00 00".equals(device.value("RE0")));
		FxWindow.waitFor("the table", () -> errorRows().stream().allMatch("No error"::equals));
		assertEquals("000", device.value("RF1"));
	}

	void write(String field, String button, String typed, String key, String stored, String shown) {
		window.type(field, typed);
		window.press(1, button);
		FxWindow.waitFor(key, () -> stored.equals(device.value(key)));
		FxWindow.waitFor(field, () -> shown.equals(window.field(field).getText()));
	}

	void refuse(String field, String button, String typed, String key, String message) {
		String before = device.value(key);
		window.type(field, typed);
		window.press(1, button);
		assertEquals(label(message), FxWindow.message());
		assertEquals(before, device.value(key));
	}

	@Test
	void changeSerialNumber() {
		// The leading space is dropped before storing. A letter in the number is refused and
		// leaves the field empty.
		write("sn", "APP_BTN_CHANGE_SN", " 234567891", "RB1", "234567891", "234567891");
		refuse("sn", "APP_BTN_CHANGE_SN", "12345678a", "RB1", "APP_MAINFRAME_MESSAGE_INPUT_ERROR_SN");
		assertEquals("", window.text("sn"));
	}

	@Test
	void changePumpSerialNumber() {
		write("snPump", "APP_BTN_CHANGE_SN_PUMP", "345678912", "RBP", "345678912", "345678912");
		refuse("snPump", "APP_BTN_CHANGE_SN_PUMP", "3456", "RBP", "APP_MAINFRAME_MESSAGE_INPUT_ERROR_SN");
	}

	@Test
	void changeManufactureDate() {
		// A four-digit year is accepted, stored as YYMMDD (240229) and shown with a two-digit
		// year; the leap day passes, while 02/30 is refused.
		write("manDate", "APP_BTN_CHANGE_MAN_DATE", "02/29/2024", "RD ", "240229", "02/29/24");
		refuse("manDate", "APP_BTN_CHANGE_MAN_DATE", "02/30/24", "RD ", "APP_MAINFRAME_MESSAGE_INPUT_ERROR_DATE");
	}

	@Test
	void changeDeviceOperatingHours() {
		// Hours are stored as five zero-padded digits and shown with " h"; 65535 is refused.
		write("opHoursDev", "APP_BTN_OP_HOURS_DEVICE", "2500 h", "RO2", "02500", "2500 h");
		refuse("opHoursDev", "APP_BTN_OP_HOURS_DEVICE", "65535", "RO2", "APP_MAINFRAME_MESSAGE_INPUT_ERROR_HOURS");
	}

	@Test
	void changePumpOperatingHours() {
		write("opHoursPump", "APP_BTN_OP_HOURS_PUMP", "7", "RO3", "00007", "7 h");
		refuse("opHoursPump", "APP_BTN_OP_HOURS_PUMP", "12a", "RO3", "APP_MAINFRAME_MESSAGE_INPUT_ERROR_HOURS");
	}

	@Test
	void noDeviceGivesConnectionFail() {
		SerialLine.noPort();
		window.press(1, "APP_BTN_READ");
		assertEquals(label("APP_MAINFRAME_ERROR_CONNECTION_FAIL"), FxWindow.message());
	}
}
