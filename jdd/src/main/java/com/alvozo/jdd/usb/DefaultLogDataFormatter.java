package com.alvozo.jdd.usb;

/**
 * Logs data as hex and printable characters, a few lines from the head and tail of the data.
 */
public class DefaultLogDataFormatter extends ALogDataFormatter {

    private static final int BYTES_PER_LINE = 48;

    private final int maxHeadLogLines;

    public DefaultLogDataFormatter() {
        this.maxHeadLogLines = DEFAULT_MAXIMUM_HEAD_LOGLINES;
    }

    /**
     * @param maxLogBytes how many bytes are shown before the data is cut
     */
    public DefaultLogDataFormatter(int maxLogBytes) {
        this.maxHeadLogLines = (maxLogBytes + BYTES_PER_LINE - 1) / BYTES_PER_LINE;
    }

    @Override
    public void appendData(byte[] data, int offset, int length, StringBuffer output) {
        dumpBytes(data, offset, length, output, " data", maxHeadLogLines, DEFAULT_MAXIMUM_TAIL_LOGLINES);
    }
}
