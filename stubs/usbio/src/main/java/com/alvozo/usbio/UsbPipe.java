package com.alvozo.usbio;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * STAND-IN for a pipe of the Windows USB driver API, which cannot be had here. It reads from the
 * data handed to it with {@link #put(byte[])} and calls its read-complete handler when data
 * arrives; {@link #abortPipe()} cancels the next read request as the driver does.
 */
public class UsbPipe {

    private final Deque<byte[]> data = new ArrayDeque<>();
    private Runnable readCompleteHandler = () -> { };
    private boolean closed;
    private boolean aborted;

    /** Data arriving from the device. */
    public void put(byte[] bytes) {
        Runnable handler;
        synchronized (this) {
            data.add(bytes.clone());
            handler = readCompleteHandler;
        }
        handler.run();
    }

    public synchronized void setReadCompleteHandler(Runnable handler) {
        readCompleteHandler = handler;
    }

    /** Cancels the pending read request. */
    public synchronized void abortPipe() {
        aborted = true;
    }

    /**
     * @return the bytes copied, at most one arrived packet
     * @throws UsbNoMoreBufferException when no data is ready
     * @throws UsbException when the pipe is closed or the request was cancelled
     */
    public synchronized int read(byte[] buf, int offset, int length) throws UsbException {
        if (closed) {
            throw new UsbException(UsbException.ERR_PIPE_CLOSED, "Pipe closed");
        }
        if (aborted) {
            aborted = false;
            throw new UsbException(UsbException.ERR_CANCELED, "Request canceled");
        }
        byte[] packet = data.poll();
        if (packet == null) {
            throw new UsbNoMoreBufferException();
        }
        int count = Math.min(length, packet.length);
        System.arraycopy(packet, 0, buf, offset, count);
        if (count < packet.length) {
            byte[] rest = new byte[packet.length - count];
            System.arraycopy(packet, count, rest, 0, rest.length);
            data.addFirst(rest);
        }
        return count;
    }

    /** Drops the data not read yet. */
    public synchronized void resetPipe() throws UsbException {
        data.clear();
    }

    public synchronized void close() {
        closed = true;
    }
}
