package stubs.serialdevice;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the battery-powered device, not its firmware. It serves the device side of the
 * serial protocol on one end of a pseudo-terminal pair made with socat: it reads the host's frames
 * (FE FA 7F LEN payload XOR FD, zero padded) and answers with value, ACK or NAK frames
 * (FE 7F 00 LEN rw cmd cmd2 [sign values] XOR FD) that echo the request's first three bytes. The
 * device values live in memory; writes change them and reads answer from them. "WC  4711" enters
 * the boot mode, where the flash is erased, written page by page and checked; "Wl " leaves it.
 * Usage: java stubs.serialdevice.DeviceStandIn PATH_OF_PTY
 */
public class DeviceStandIn implements Runnable {

	private static final String WRITE_UNLOCK = "0815";
	private static final String ERASE_UNLOCK = "1989";
	private static final String BOOT_UNLOCK = "4711";
	private static final int PAGE_SIZE = 128;
	private static final int PAGE_COUNT = 64;

	private final Map<String, String> values = new ConcurrentHashMap<>();
	private final Map<Integer, byte[]> flash = new TreeMap<>();
	private final DataInputStream in;
	private final OutputStream out;
	private volatile boolean bootMode = false;
	private volatile boolean bootRefused = false;
	private volatile String garbled = "";
	private String unlock = "";
	private int page = -1;

	public DeviceStandIn(String path) throws IOException {
		in = new DataInputStream(new FileInputStream(path));
		out = new FileOutputStream(path);
		values.put("RX ", "BATTERY UNIT 2");
		values.put("RB1", "123456789");
		values.put("RB9", "987654321");
		values.put("RBA", "111222333");
		values.put("RBP", "555666777");
		values.put("RD ", "240315");
		values.put("RV0", "1.3B ");
		values.put("RV1", "2.04");
		values.put("RT1", "215");
		values.put("RTa", "198");
		values.put("RUa", "14800");
		values.put("RKF", "1800");
		values.put("RKD", "2000");
		values.put("RKP", "087");
		values.put("RO2", "01234");
		values.put("RO3", "00567");
		values.put("RZ1", "00042");
		for (int i = 1; i <= 8; i++) {
			values.put("RJ" + i, String.format("%05d", 10 * i));
		}
		values.put("RE0", "01 00 14 11 00 00 00 00");
		for (int code = 1; code <= 17; code++) {
			values.put("RF" + (char) ('0' + code), "000");
		}
		values.put("RF1", "003");
		values.put("RF>", "001");
		values.put("RF;", "002");
		values.put("Ra0", String.valueOf(PAGE_SIZE * PAGE_COUNT));
		values.put("Ra1", String.valueOf(PAGE_COUNT));
	}

	public static void main(String[] args) throws IOException {
		new DeviceStandIn(args[0]).run();
	}

	/**
	 * The value the device holds under a read command, e.g. "RB1".
	 */
	public String value(String command) {
		return values.get(command);
	}

	public boolean isBootMode() {
		return bootMode;
	}

	/**
	 * From now on the device refuses to enter the boot mode.
	 */
	public void refuseBootMode() {
		bootRefused = true;
	}

	/**
	 * From now on the device answers this read command, e.g. "RE0", with text that is no number;
	 * "" ends that.
	 */
	public void garble(String command) {
		garbled = command;
	}

	/**
	 * The bytes written to the flash, in page order.
	 */
	public synchronized byte[] flash() {
		byte[] all = new byte[0];
		for (byte[] bytes : flash.values()) {
			int start = all.length;
			all = Arrays.copyOf(all, start + bytes.length);
			System.arraycopy(bytes, 0, all, start, bytes.length);
		}
		return all;
	}

	@Override
	public void run() {
		try {
			byte[] payload;
			while ((payload = readFrame()) != null) {
				out.write(answer(payload));
				out.flush();
			}
		} catch (IOException e) {
			System.err.println("Serial line closed: " + e.getMessage());
		}
	}

	/**
	 * Skips bytes up to the next frame start (ENQ and the zero padding fall away here) and returns
	 * the payload, or null at the end of the stream.
	 */
	private byte[] readFrame() throws IOException {
		while (true) {
			int b = in.read();
			if (b < 0) {
				return null;
			}
			if (b != 0xFE || in.read() != 0xFA || in.read() != 0x7F) {
				continue;
			}
			int length = in.read();
			if (length < 7) {
				continue;
			}
			byte[] payload = new byte[length - 6];
			in.readFully(payload);
			int xor = in.read();
			in.read();
			return xor(payload, payload.length) == (byte) xor ? payload : new byte[] { '?', '?', '?' };
		}
	}

	synchronized byte[] answer(byte[] p) {
		if (page >= 0) {
			flash.put(page, p);
			page = -1;
			return ack(new byte[] { 'W', 0, ' ' }, true);
		}
		if (p.length < 3) {
			return ack(new byte[] { 'W', 0, ' ' }, false);
		}
		String command = new String(p, 0, 3, StandardCharsets.ISO_8859_1);
		String arg = new String(p, 3, p.length - 3, StandardCharsets.ISO_8859_1).trim();
		if (command.charAt(0) == 'R') {
			String value = garbled.equals(command) ? "??"
					: "Ra2".equals(command) ? (bootMode ? String.valueOf(PAGE_SIZE) : null)
					: "Rc ".equals(command) ? String.format("%02X", xor(flash(), flash().length) & 0xFF)
					: values.get(command);
			return value == null ? ack(p, false) : value(p, value);
		}
		return ack(p, write(command, arg));
	}

	private boolean write(String command, String arg) {
		switch (command) {
		case "WC ":
			unlock = arg;
			bootMode |= BOOT_UNLOCK.equals(arg) && !bootRefused;
			return !BOOT_UNLOCK.equals(arg) || !bootRefused;
		case "WB1":
			return store("RB1", arg, 9, "");
		case "WBP":
			return store("RBP", arg, 9, "");
		case "WD ":
			return store("RD ", arg, 6, WRITE_UNLOCK);
		case "WO2":
			return store("RO2", arg, 5, WRITE_UNLOCK);
		case "WO3":
			return store("RO3", arg, 5, WRITE_UNLOCK);
		case "WJ ":
			if (!WRITE_UNLOCK.equals(unlock)) {
				return false;
			}
			for (int i = 1; i <= 8; i++) {
				values.put("RJ" + i, "00000");
			}
			return true;
		case "WF ":
			if (!ERASE_UNLOCK.equals(unlock)) {
				return false;
			}
			values.replaceAll((key, value) -> key.startsWith("RF") ? "000" : value);
			return true;
		case "WE0":
			return store("RE0", "00 00 00 00 00 00 00 00", 23, ERASE_UNLOCK);
		case "We ":
			flash.clear();
			return bootMode;
		case "Wp ":
			page = bootMode && arg.matches("[0-9A-F]{3}") ? Integer.parseInt(arg, 16) : -1;
			return page >= 0 && page < PAGE_COUNT;
		case "Wc ":
			return bootMode && arg.matches("[0-9A-F]{2}");
		case "Wl ":
			boolean wasBoot = bootMode;
			bootMode = false;
			return wasBoot;
		default:
			return false;
		}
	}

	private boolean store(String key, String value, int length, String unlockNeeded) {
		if (!unlock.equals(unlockNeeded) && !unlockNeeded.isEmpty()
				|| value.length() != length || !value.matches("[0-9 ]+")) {
			return false;
		}
		values.put(key, value);
		return true;
	}

	private static byte xor(byte[] bytes, int length) {
		byte xor = 0;
		for (int i = 0; i < length; i++) {
			xor ^= bytes[i];
		}
		return xor;
	}

	private static byte[] value(byte[] request, String value) {
		byte[] v = value.getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = new byte[4 + v.length];
		System.arraycopy(request, 0, body, 0, 3);
		body[3] = ' ';
		System.arraycopy(v, 0, body, 4, v.length);
		return frame(body);
	}

	private static byte[] ack(byte[] request, boolean ok) {
		return frame(new byte[] { request[0], (byte) (ok ? '>' : '?'), request[2] });
	}

	/**
	 * FE 7F 00 LEN body XOR FD, where LEN is the whole frame length for value frames.
	 */
	private static byte[] frame(byte[] body) {
		byte[] frame = new byte[body.length + 6];
		frame[0] = (byte) 0xFE;
		frame[1] = 0x7F;
		frame[2] = 0x00;
		frame[3] = (byte) frame.length;
		System.arraycopy(body, 0, frame, 4, body.length);
		frame[frame.length - 2] = xor(body, body.length);
		frame[frame.length - 1] = (byte) 0xFD;
		return frame;
	}
}
