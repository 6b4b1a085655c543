package com.alvozo.jdd.dfux;

/**
 * Holds date, version and filename of a mod string.
 * 
 */
public class ModSeg {
	
	public final static int MODSEG_IDENTICAL = 0;
	public final static int MODSEG_NEWER = 1;
	public final static int MODSEG_DIFF_FILENAME = 3;
	
	/**
	 * Fixed offsets: date 6 to 11, version 13 to 16, filename from 18. Strings shorter than 18
	 * characters throw; "-MOD- 000000 0000 " gives an empty filename.
	 */
	private final static int OFFSET_DATE_START = "-MOD- ".length();
	private final static int OFFSET_DATE_END = "-MOD- nnnnnn".length();
	private final static int OFFSET_VERSION_START = "-MOD- nnnnnn ".length();
	private final static int OFFSET_VERSION_END = "-MOD- nnnnnn nnnn".length();
	private final static int OFFSET_FILENAME = "-MOD- nnnnnn nnnn ".length(); 

	private final String date;
	private final String version;
	private final String filename;

	public ModSeg(String modSeg) {
		date = modSeg.substring(OFFSET_DATE_START,	OFFSET_DATE_END);
		version = modSeg.substring(OFFSET_VERSION_START, OFFSET_VERSION_END);
		filename = modSeg.substring(OFFSET_FILENAME);
	}

	/**
	 * @return the date field of the mod string -MOD- nnnnnn nnnn filename
	 */
	String getDate() {
		return this.date;
	}

	/**
	 * @return the version field of the mod string -MOD- nnnnnn nnnn filename
	 */
	String getVersion() {
		return this.version;
	}

	/**
	 * @return the filename field of the mod string -MOD- nnnnnn nnnn filename
	 */
	String getFilename() {
		return this.filename;
	}

	/**
	 * Compares two ModSeg.
	 * @param anotherModSeg the mod segment to compare with
	 * @return {@link #MODSEG_NEWER} if filenames are equal and date or version of this object is newer, 
	 * {@link #MODSEG_IDENTICAL} if filename, date and version are identical, 
	 * {@link #MODSEG_DIFF_FILENAME} if filenames are different, a negative value if this object is older.
	 */
	public int compTo(ModSeg anotherModSeg) {
		// Plain string comparisons; the fixed-width digit fields make text order match numeric
		// order, e.g. "0102" is after "0099".
		int result = getFilename().compareTo(anotherModSeg.getFilename());
		if (result != 0)
			return MODSEG_DIFF_FILENAME;
		// Date is checked before version, so a newer date counts as newer even with a lower
		// version. Any negative value means older, not only -1.
		result = this.getDate().compareTo(anotherModSeg.getDate());
		if (result > 0)
			return MODSEG_NEWER;
		if (result != 0)
			return result;

		result = this.getVersion().compareTo(anotherModSeg.getVersion());
		if (result > 0)
			return MODSEG_NEWER;
		if (result != 0)
			return result;
		
		return MODSEG_IDENTICAL;
	}
}
