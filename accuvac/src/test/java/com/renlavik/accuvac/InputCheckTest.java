/*
 * Checks the input rules and value conversions the service-tab writes depend on, calling
 * WriteFrameControl and RS232Connection directly rather than through the window. Dates are month
 * first, hours go up to 65534, and device dates are six digits, year first.
 */
package com.renlavik.accuvac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavik.accuvac.connection.RS232Connection;
import com.renlavik.accuvac.control.WriteFrameControl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The input checks and conversions the service-tab writes rest on.
 */
class InputCheckTest {

	/**
	 * Built once on the FX thread and shared by every test here.
	 */
	static WriteFrameControl control;

	@BeforeAll
	static void create() {
		// Starts the JavaFX toolkit and runs MainFrame.start, which sets up Configuration, before
		// the control is built.
		new FxWindow().close();
		control = FxWindow.call(WriteFrameControl::new);
	}

	@Test
	void serialNumberIsNineDigits() {
		// Surrounding spaces are accepted, but the length must be exactly nine and every character
		// a digit.
		assertTrue(control.checkInputSerialNumber(" 123456789 "));
		assertFalse(control.checkInputSerialNumber("12345678"));
		assertFalse(control.checkInputSerialNumber("1234567890"));
		assertFalse(control.checkInputSerialNumber("12345678a"));
	}

	@Test
	void dateMustExist() {
		// 2024 is a leap year and 2023 is not, so the day must exist.
		assertTrue(control.checkInputDate("02/29/24"));
		assertTrue(control.checkInputDate("12.31.2023"));
		assertFalse(control.checkInputDate("02/29/23"));
		assertFalse(control.checkInputDate("04/31/23"));
		assertFalse(control.checkInputDate("13/01/23"));
		assertFalse(control.checkInputDate("01-01-23"));
		assertFalse(control.checkInputDate("01/01/203"));
		// Month and day each need two digits.
		assertFalse(control.checkInputDate("1/1/23"));
		assertFalse(control.checkInputDate(""));
	}

	@Test
	void hoursAreAtMost65534() {
		assertTrue(control.checkInputHours("65534"));
		assertTrue(control.checkInputHours("42 h"));
		// 65535 is one past the accepted maximum.
		assertFalse(control.checkInputHours("65535"));
		assertFalse(control.checkInputHours("123456"));
		assertFalse(control.checkInputHours("-1"));
	}

	@Test
	void conversionsBetweenScreenAndDevice() {
		// A two- or four-digit year gives the same device form: 03/15/2024 becomes 240315.
		assertEquals("240315", control.getDateReverse("03/15/2024"));
		assertEquals("240315", control.getDateReverse("03.15.24"));
		assertEquals("03/15/24", control.getDate("240315"));
		// The unit suffix is dropped and the number is padded to five digits.
		assertEquals("00042", control.fillWithZeros("42 h"));
		RS232Connection connection = new RS232Connection();
		assertEquals("7", connection.removeLeadingZeros("007"));
		assertEquals("0", connection.removeLeadingZeros("000"));
		assertEquals("0.5", connection.removeLeadingZeros("0.5"));
		// The device sends tenths of a degree: 215 becomes 21.5.
		assertEquals("21.5", connection.formatTemperature("215"));
	}
}
