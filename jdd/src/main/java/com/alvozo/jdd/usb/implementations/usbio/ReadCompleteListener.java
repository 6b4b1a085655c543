package com.alvozo.jdd.usb.implementations.usbio;

import com.alvozo.usbio.UsbPipe;

import java.io.EOFException;
import java.io.IOException;

/**
 * Lets a reader of a usbio pipe wait until the driver reports a completed read. Closing the pipe
 * or detaching the device ends every wait with an exception.
 */
public class ReadCompleteListener {

    private boolean readCompleted;
    private boolean pipeClosed;
    private boolean deviceDetached;

    /**
     * @param pipe the pipe whose read-complete events end a wait
     */
    public ReadCompleteListener(UsbPipe pipe) {
        pipe.setReadCompleteHandler(this::readCompleted);
    }

    private synchronized void readCompleted() {
        readCompleted = true;
        notifyAll();
    }

    /**
     * Blocks until a read completes.
     * @throws IOException when the pipe is closed or the device detached
     */
    public synchronized void waitForEvent() throws IOException {
        while (!readCompleted && !pipeClosed && !deviceDetached) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while waiting for data", e);
            }
        }
        if (pipeClosed) {
            throw new EOFException("Pipe closed");
        }
        if (deviceDetached) {
            throw new EOFException("Device detached");
        }
        readCompleted = false;
    }

    /**
     * Releases the waiting readers for good.
     * @param detached true when the device has been detached, false when the pipe is closed
     */
    public synchronized void setPipeStatus(boolean detached) {
        if (detached) {
            deviceDetached = true;
        } else {
            pipeClosed = true;
        }
        notifyAll();
    }
}
