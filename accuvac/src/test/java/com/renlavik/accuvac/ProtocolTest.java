/*
 * Checks the serial framing of RS232Connection by opening it on one end of a socat pseudo-terminal
 * pair, while the test plays the device on the other end. Each test gets a fresh line and
 * connection from open and releases them in close. Outgoing frames are read back raw. Incoming
 * frames are written byte by byte through device, so header, check byte and timeout cases can be
 * built by hand.
 */
package com.renlavik.accuvac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavik.accuvac.connection.ConnectionErrorReason;
import com.renlavik.accuvac.connection.ConnectionException;
import com.renlavik.accuvac.connection.RS232Connection;
import com.renlavik.accuvac.model.Message;

import gnu.io.CommPortIdentifier;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * RS232Connection's frames, with the test playing the device on the other end of the line.
 */
class ProtocolTest {

	SerialLine line;
	RS232Connection connection;
	FileInputStream fromHost;
	FileOutputStream toHost;

	@BeforeEach
	void open() throws Exception {
		// The line must exist before the port lookup, because its constructor names the port in
		// gnu.io.rxtx.SerialPorts.
		line = new SerialLine();
		connection = new RS232Connection(CommPortIdentifier.getPortIdentifier(line.port.toString()));
		connection.open(19200);
		fromHost = new FileInputStream(line.device.toFile());
		toHost = new FileOutputStream(line.device.toFile());
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
		fromHost.close();
		toHost.close();
		line.close();
	}

	/**
	 * Takes ints so that bytes such as 0xFE need no cast at each call; the cast keeps the low
	 * eight bits.
	 */
	void device(int... bytes) throws Exception {
		byte[] frame = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = (byte) bytes[i];
		}
		toHost.write(frame);
	}

	@Test
	void outgoingFramesHaveLengthAndXorOnly() throws Exception {
		connection.write(new byte[] { 'W', 'C', ' ', ' ', '4', '7', '1', '1' });
		connection.write(new byte[] { 'R', 'X', ' ' });
		byte[] sent = new byte[23];
		int n = 0;
		// A read may return fewer bytes than asked, so this loops until both frames, 14 and 9
		// bytes, have arrived.
		while (n < sent.length) {
			n += fromHost.read(sent, n, sent.length - n);
		}
		// The fourth byte is the whole frame length: 8 payload bytes plus 6 framing bytes gives
		// 0x0E. The check byte is the XOR of the payload; the spaces and the ones cancel out, and
		// 'W'^'C'^'4'^'7' gives 0x17.
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFA, 0x7F, 0x0E, 'W', 'C', ' ', ' ', '4', '7', '1', '1', 0x17,
				(byte) 0xFD, (byte) 0xFE, (byte) 0xFA, 0x7F, 0x09, 'R', 'X', ' ', 'R' ^ 'X' ^ ' ', (byte) 0xFD }, sent);
	}

	@Test
	void unsolicitedReplyIsAwaitedNineSeconds() throws Exception {
		Thread late = new Thread(() -> {
			try {
				// The reply comes 1.5 seconds late, so the read passes only if its wait lasts
				// longer than that.
				Thread.sleep(1500);
				device(0xFE, 0x7F, 0x00, 11, 'R', 'c', ' ', ' ', '7', 'R' ^ 'c' ^ ' ' ^ ' ' ^ '7', 0xFD);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		late.start();
		assertEquals("7", connection.readValueWithoutCommand());
		late.join();
	}

	@Test
	void vanishedPortIsDroppedFromTheConnectionList() {
		connection.close();
		// With the connection closed the list has one entry; once noPort names a missing path, the
		// list must come back empty.
		assertEquals(1, RS232Connection.getConnectionList().size());
		SerialLine.noPort();
		assertTrue(RS232Connection.getConnectionList().isEmpty());
	}

	@Test
	void messageFrameCarriesSignAndData() {
		assertArrayEquals(new byte[] { (byte) 0xFE, 0x7F, 0x00, 15, 'R', 'U', 'A', '+', '1', '5', '4', '7', '3', 20, (byte) 0xFD },
				new Message((byte) 0x7F, (byte) 0x00, 'R', 'U', 'A', '+', "15473".toCharArray()).getBytesMessage());
	}

	@Test
	void valueFramesAreAccepted() throws Exception {
		// reply to RF; (error code 11): the echoed ';' is a valid third byte
		device(0xFE, 0x7F, 0x00, 13, 'R', 'F', ';', ' ', '0', '0', '2', 'R' ^ 'F' ^ ';' ^ ' ' ^ '0' ^ '0' ^ '2', 0xFD);
		assertEquals("002", connection.getString(connection.read()));
		device(0xFE, 0x7F, 0x00, 12, 'R', 'T', '1', '-', '1', '5', 'R' ^ 'T' ^ '1' ^ '-' ^ '1' ^ '5', 0xFD);
		assertEquals("-1.5", connection.formatTemperature(connection.getString(connection.read())));
	}

	@Test
	void nakFrameIsNotAcknowledged() throws Exception {
		device(0xFE, 0x7F, 0x00, 9, 'R', '?', '2', 'R' ^ '?' ^ '2', 0xFD);
		assertFalse(connection.readAck(500));
	}

	void rejected(ConnectionErrorReason reason) {
		assertEquals(reason, assertThrows(ConnectionException.class, connection::read).getReason());
	}

	@Test
	void brokenFramesAreRejected() throws Exception {
		rejected(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
		// A zero check byte does not match, and the frame ends in a timeout rather than in an
		// error of its own.
		device(0xFE, 0x7F, 0x00, 11, 'R', 'X', ' ', ' ', 'A', 0x00, 0xFD);
		rejected(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
		// 'J' as the third byte gives an unknown-character error, unlike the ';' echoed in a reply
		// to RF.
		device(0xFE, 0x7F, 0x00, 11, 'R', 'J', 'J', ' ', '1', 'R' ^ 'J' ^ 'J' ^ ' ' ^ '1', 0xFD);
		rejected(ConnectionErrorReason.ERROR_RS232_READ_UNKNOWNCHARACTER);
		// Empties the input so that the lone 0xFF is the first byte the next read sees.
		connection.clearInputBuffer();
		device(0xFF);
		rejected(ConnectionErrorReason.ERROR_RS232_READ_UNKNOWNCHARACTER);
	}
}
