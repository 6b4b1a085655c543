/*
 * Renders byte buffers as hex-dump log text; subclasses decide in appendData how a buffer is
 * shown. dumpBytes splits the range into lines of up to 48 bytes. Each line gets a prefixed row
 * with a four-digit hex index and the byte values, then a second row with one character or dot per
 * byte. Long buffers keep only the first and last few lines, with a single skip banner between
 * them.
 */
package com.alvozo.jdd.usb;

public abstract class ALogDataFormatter {
    public abstract void appendData(byte[] data, int offset, int length, StringBuffer output);

    protected static final int DEFAULT_MAXIMUM_HEAD_LOGLINES = 2;
    protected static final int DEFAULT_MAXIMUM_TAIL_LOGLINES = 2;

    /**
     * Only bytes strictly between these bounds, 0x21 through 0x7f, are printed as characters; all
     * others appear as a dot.
     */
    private static final int LOWEST_PRINTABLE_CHARACTER_0X20 = 0x20;
    private static final int HIGHEST_PRINTABLE_CHARACTER_0X80 = 0x80;
    private static final char[] HEX_CHARS;

    static {
        HEX_CHARS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }

    /**
     * Number of bytes per log line
     */
    private static final int MAX_BYTES_PER_LINE = 48;

    public static final String NL = "\r\n";

    protected static void dumpBytes(final byte[] data, final int offset, final int length, final StringBuffer output, final String lineNamePrefix) {
        dumpBytes(data, offset, length, output, lineNamePrefix, DEFAULT_MAXIMUM_HEAD_LOGLINES, DEFAULT_MAXIMUM_TAIL_LOGLINES);
    }

    protected static void dumpBytes(final byte[] data, final int offset, final int length, final StringBuffer output, final String lineNamePrefix, final int maxHeadLogLines, final int maxTailLogLines) {
        // Every dump starts on a new line, so it follows whatever header the caller has already
        // appended.
        output.append(NL);
        if (data == null || offset < 0 || length < 0) {
            output.append(lineNamePrefix).append(" *** invalid buffer:").append(" data:").append(data == null ? "null" : "data").append(" offset:").append(offset).append(" length:").append(length);
            return;
        }
        if (length == 0) {
            output.append(lineNamePrefix).append(" is empty");
            return;
        }
        int startIndex = offset;
        int lineNumber = 1;
        boolean linesSkipped = false;
        for (int bytesRemaining = length; bytesRemaining > 0;) {
            int bytesInThisLine = bytesRemaining;
            if (bytesInThisLine > MAX_BYTES_PER_LINE) {
                bytesInThisLine = MAX_BYTES_PER_LINE;
            }
            // ---------- smart filtering-----------
            if (lineNumber <= maxHeadLogLines || bytesRemaining <= maxTailLogLines * MAX_BYTES_PER_LINE) {
                output.append(lineNamePrefix).append(' ');
                // The index is startIndex, counted from the start of the array rather than from
                // offset, and only its low 16 bits are shown; offset 100 prints as 0064.
                output.append(HEX_CHARS[(startIndex >> 0xc) & 0xf]).append(HEX_CHARS[(startIndex >> 8) & 0xf]).append(HEX_CHARS[(startIndex >> 4) & 0xf]).append(HEX_CHARS[startIndex & 0xf]).append(' ');
                // The range is also cut at data.length, so an offset plus length past the array
                // prints only the bytes that exist.
                for (int i = startIndex; (i < startIndex + bytesInThisLine) && i < data.length; i++) {
                    output.append(HEX_CHARS[(data[i] >> 4) & 0xf]).append(HEX_CHARS[data[i] & 0xf]);
                }

                output.append(NL).append(lineNamePrefix).append("      ");
                for (int i = startIndex; (i < startIndex + bytesInThisLine) && i < data.length; i++) {
                    final int next = data[i] & 0xff;
                    if (next > LOWEST_PRINTABLE_CHARACTER_0X20 && next < HIGHEST_PRINTABLE_CHARACTER_0X80) {
                        output.append(' ').append((char) next);
                    } else {
                        output.append(" .");
                    }
                }
                // No line break follows the final line; the caller decides what comes next.
                if (bytesRemaining > bytesInThisLine) {
                    output.append(NL);
                }
            } else if ((lineNumber > maxHeadLogLines) && !linesSkipped) {
                output.append(lineNamePrefix).append(" **** ------------------------------------------------------------------------------------------------").append(NL).append(lineNamePrefix).append("      ---------     DATA SKIPPED     -----------------------------------------------------------------").append(NL);
                linesSkipped = true;
            }
            startIndex += bytesInThisLine;
            bytesRemaining -= bytesInThisLine;
            lineNumber++;
        }
    }
}
