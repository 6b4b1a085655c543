package com.alvozo.jdd.dfux;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Obtains information from a firmware file.
 */
public class FirmwareFile {

	private static final int LOWEST_PRINTABLE_CHARACTER = 32;

	/**
	 * Length of "$MOD$ nnnnnn nnnn " (18) plus at least one filename character, matching the
	 * offsets ModSeg reads.
	 */
	private static final int MINIMUM_MOD_STRING_LENGTH = 19;
	private static final int INITIAL_MOD_STRING_LENGTH = 32;

	/**
	 * The firmware file to download.
	 */
	private RandomAccessFile fwFile = null;

	/**
	 * Contains a copy of the suffix of the firmware to be downloaded. Only valid after {@link #readSuffix()} call.
	 */
	private final DfuxSuffix suffix = new DfuxSuffix();

	/**
	 * Mod string of the firmware file. Only valid after {@link #readModSeg()} call.
	 */
	private String modSeg;

	/**
	 * The firmware file to download is identified by this filename.
	 */
	private String filename;

	/**
	 * Start position of suffix.
	 */
	private long startPosSuffix;

	private static final int CRC_LENGTH = 4;

	/**
	 * Opens the firmware file for reading.
	 */
	public void open(String filenamePar) throws DfuxException {
		try {
			this.filename = filenamePar;
			this.fwFile = new RandomAccessFile(this.filename, "r");
		} catch (Exception e) {
			throw new DfuxException(DfuxError.OPENING_FIRMWARE_FILE, e);
		}
	}

	public void close() throws DfuxException {
		try {
			this.fwFile.close();
		} catch (Exception e) {
			throw DfuxException.toDfuxException(e);
		}
	}

	public String getFilename() {
		return this.filename;
	}

	public void seek(long position) throws DfuxException {
		try {
			this.fwFile.seek(position);
		} catch (Exception e) {
			throw DfuxException.toDfuxException(e);
		}
	}

	public int read(byte[] buf) throws DfuxException {
		int bytesRead = 0;
		try {
			bytesRead = this.fwFile.read(buf);
		} catch (Exception e) {
			throw new DfuxException(DfuxError.READING_FIRMWARE_FILE, e);
		}
		return bytesRead;
	}

	/**
	 * Fills field {@link #suffix} with data read from firmware file.
	 * 
	 * @throws DfuxException is thrown in case the suffix could not be read.
	 */
	private void readSuffix() throws DfuxException {
		try {
			// The suffix fills the end of the file, e.g. a 1000-byte file with a 16-byte suffix
			// buffer starts it at 984.
			this.startPosSuffix = fwFile.length() - suffix.bufLength();
			fwFile.seek(this.startPosSuffix);
			fwFile.readFully(suffix.getSuffixBuf());
		} catch (IOException e) {
			throw new DfuxException(DfuxError.READING_FIRMWARE_FILE, e);
		}
	}

	/**
	 * Compares values of {@link #suffix} to typical expectation values.
	 * 
	 * @param idVendor Vendor ID of the device for which the file is meant for.
	 * @param idProduct Product ID of the device for which the file is meant for.
	 * @throws DfuxException is thrown in case that the suffix of the firmware lacks the expected values, e.g.
	 * "ucDfuSignature".
	 */
	public void checkSuffix(int idVendor, int idProduct) throws DfuxException {
		readSuffix();

		// 0x0100 is the DFU 1.0 specification version in BCD.
		if (suffix.bcdDFU() != 0x0100) {
			throw new DfuxException(DfuxError.FALSE_SPEC_VERSION);
		}
		if (!(suffix.ucDfuSignature()[0] == 0x44 && suffix.ucDfuSignature()[1] == 0x46 && suffix.ucDfuSignature()[2] == 0x55)) { // "DFU"
			throw new DfuxException(DfuxError.NO_VALID_DFU_SIGNATURE);
		}
		// The length stored in the suffix must equal the size of the suffix buffer.
		if (suffix.bLength() != suffix.bufLength()) {
			throw new DfuxException(DfuxError.SUFFIX_HAS_NOT_RIGHT_SIZE);
		}
		
		// suffix.idVendor() == 0xFFFF must be accepted. It is a wildcard.
		if (suffix.idVendor() != 0xFFFF) {
			if (suffix.idVendor() != idVendor) {
				throw new DfuxException(DfuxError.VID_DOES_NOT_MATCH);
			} else if (suffix.idProduct() != 0xFFFF && suffix.idProduct() != idProduct) {
				throw new DfuxException(DfuxError.PID_DOES_NOT_MATCH);
			}
		}
	}

	/**
	 * Fills field {@link #modSeg} with data read from firmware file: the text following "$MOD$" up to the first ";"
	 * or control character. If no such mod string is found, "-MOD- 000000 0000 " is used.
	 * 
	 * @throws DfuxException is thrown in case the firmware file could not be read.
	 */
	public void readModSeg() throws DfuxException {
		try {
			long len = fwFile.length();
			long pos = -1;
			int modFound = 0;
			final int MOD_M1_FOUND = 2;
			final int MOD_O_FOUND = 3;
			final int MOD_M2_FOUND = 4;
			final int MOD_DOLLAR_FOUND = 5;

			StringBuffer modId = new StringBuffer(INITIAL_MOD_STRING_LENGTH);

			// Starting with '$' gives the result the same 5-character prefix length that ModSeg
			// offsets assume.
			modId.append('$');
			fwFile.seek(0);

			// Scans from the start of the file; stops at the end of the first mod string (modFound
			// -1) or at end of file, keeping an unterminated string as found.
			while ((modFound >= 0) && (pos < len - 1)) {
				pos++;
				// readByte() is signed, so bytes 0x80 and above are negative and end the mod
				// string like control characters.
				byte b = fwFile.readByte();
				// A '$' before "$MOD" is complete restarts the match, so "$$MOD$" is still found;
				// once in the text, '$' is kept as a character.
				if (b == '$' && modFound < MOD_M2_FOUND) {
					modFound = 1;
					continue;
				}

				switch (modFound) {
				default:
					// ignore
					break;
				case 1:
					modFound = b == 'M' ? MOD_M1_FOUND : 0;
					break;
				case MOD_M1_FOUND:
					modFound = b == 'O' ? MOD_O_FOUND : 0;
					break;
				case MOD_O_FOUND:
					modFound = b == 'D' ? MOD_M2_FOUND : 0;
					break;
				case MOD_M2_FOUND:
					modFound = (b == '$') ? MOD_DOLLAR_FOUND : 0; // $MOD$ found
					if (modFound == MOD_DOLLAR_FOUND) { // $MOD$ found
						modId.append("MOD$");
					}
					break;
				case MOD_DOLLAR_FOUND:
					if ((b == ';') || (b < LOWEST_PRINTABLE_CHARACTER)) {
						modFound = -1;
					} else {
						modId.append((char) b);
					}
					break;
				}
			}

			if (modId.length() >= MINIMUM_MOD_STRING_LENGTH) {
				modSeg = modId.toString(); // found modstring
			} else {
				modSeg = "-MOD- 000000 0000 "; //not found
			}
		} catch (IOException e) {
			throw new DfuxException(DfuxError.READING_FIRMWARE_FILE, e);
		}
	}

	/**
	 * Returns the value of field {@link #modSeg}. Only valid after {@link #readModSeg()} call.
	 * 
	 * @return modSeg value.
	 */
	public String getModSeg() {
		return this.modSeg;
	}

	/**
	 * Return the offset of the DFU suffix in firmware file.
	 * @return start position of the suffix.
	 */
	public long getStartPosSuffix() {
		return this.startPosSuffix;
	}

	/**
	 * Checks CRC.
	 * 
	 * @throws DfuxException is thrown in case that CRC provided in {@link #suffix} is not equal to computed CRC.
	 */
	public void checkCRC() throws DfuxException {
		// Needs checkSuffix() first, since dwCRC comes from the suffix buffer filled by
		// readSuffix().
		if (computeCRC() != this.suffix.dwCRC()) {
			throw new DfuxException(DfuxError.CORRUPT_FIRMWARE_FILE);
		}
	}

	/**
	 * Computes the data's CRC32.
	 * 
	 * @return CRC32 value over data in firmware file (CRC excluded).
	 * @throws DfuxException is thrown in case the firmware file could not be read.
	 */
	private int computeCRC() throws DfuxException {
		// Starts from all ones, and the result is compared as is, with no final inversion.
		int crc = 0xFFFFFFFF;
		try {
			// Every byte except the last four, which hold dwCRC itself, e.g. a 1000-byte file
			// feeds 996 bytes.
			long endPosition = this.fwFile.length() - CRC_LENGTH;
			this.fwFile.seek(0);
			while (endPosition > 0) {
				crc = Crc.getCRC(crc, this.fwFile.readByte());
				endPosition--;
			}
		} catch (Exception e) {
			throw DfuxException.toDfuxException(e);
		}
		return crc;
	}
}
