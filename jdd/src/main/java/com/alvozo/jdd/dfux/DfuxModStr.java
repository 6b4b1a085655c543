package com.alvozo.jdd.dfux;

import com.alvozo.jdd.usb.DefaultLogDataFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DfuxModStr represents modstring information.
 * 
 */
public class DfuxModStr {
	private static final int LOWEST_PRINTABLE_CHARACTER = 32;

	/**
	 * Buffer layout: wLength at bytes 0 and 1, bHdrLength at byte 2, mod string data from byte 3.
	 */
	public static final int OFFSET_WLENGTH_HI = 0;
	public static final int OFFSET_WLENGTH_LO = 1;
	private static final int OFFSET_BHDRLENGTH = 2;
	private static final int OFFSET_BMODSTRING = 3;

	private static final Logger LOGGER = Logger.getLogger("com.alvozo.jdd.static.dfux.DfuxModStr");

	private final byte[] modString;

	
	public DfuxModStr(byte[] modString) {
		this.modString = modString;
	}

	/**
	 * The wLength represents the overall size of returned mod string buffer.
	 * 
	 * @return the wLength information
	 */
	private int wLength() {
		return DfuxUtil.toInt(modString[OFFSET_WLENGTH_LO], modString[OFFSET_WLENGTH_HI]);
	}

	/**
	 * The bHdrLength is the size of a loaded module header.
	 * 
	 * @return the bHdrLength information
	 */
	private byte bHdrLength() {
		return modString[OFFSET_BHDRLENGTH];
	}

	/**
	 * The bModString is starting from index 3 to the wLength value.
	 * 
	 * @return the bModString information
	 */
	byte[] bModString() {
		// The array has wLength bytes but only wLength - 3 are copied, e.g. wLength 100 leaves the
		// last 3 bytes zero.
		byte[] bModString = new byte[wLength()];
		System.arraycopy(modString, OFFSET_BMODSTRING, bModString, 0, wLength() - 3);
		return bModString;
	}

	/**
	 * Returns mod segment at index from module string.
	 * 
	 * @param index the index
	 * @return the {@link String} or <code>null</code> if the the index doesn't exist.
	 */
	public String getModSeg(int index) {
		try {
			// Masked to read the header length as unsigned, e.g. byte -128 gives 128.
			int len = 0xff & bHdrLength();
			// Segments start bHdrLength bytes apart from offset 2; the text of each starts one
			// byte after, so segment 0 begins at byte 3.
			for (int i = 2, j = 0; i < wLength() - 3; i += 0xff & bHdrLength(), j++) {
				if (j != index)
					continue;
				// shorten to the buffer end and drop trailing zero bytes
				while ((i + 1 + len > modString.length) || (modString[i + 1 + len - 1] == 0))
					len--;

				if (len > 0) {
					String modSeg = new String(modString, i + 1, len);
					// cut off trailing data at the first control character or ';'
					for (int ind = 0; ind < modSeg.length(); ind++) {
						if ((modSeg.charAt(ind) < LOWEST_PRINTABLE_CHARACTER) || (modSeg.charAt(ind) == ';')) {
							modSeg = modSeg.substring(0, ind);
							break;
						}
					}
					return modSeg;
				} else {
					return null;
				}
			}
			return null;
		} catch (RuntimeException re) {
			// Logs the whole buffer before rethrowing, e.g. when a short buffer causes an index
			// out of range.
			StringBuffer sb = new StringBuffer();
			DefaultLogDataFormatter dlf = new DefaultLogDataFormatter(100);
			dlf.appendData(modString, 0, modString.length, sb);
			LOGGER.log(Level.SEVERE, "PROGRAMMING ERRROR\n" + sb.toString() + "\n", re);
			throw re;
		}
	}
}
