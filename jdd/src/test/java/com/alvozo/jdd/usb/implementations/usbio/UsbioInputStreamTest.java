/*
 * Drives USBInputStream over a UsbPipe whose read-complete events reach a ReadCompleteListener:
 * data put on the pipe completes a read, and close or detach end a read that is waiting. readLater
 * starts a read on another thread and sleeps 200 ms so the read is already blocked when the test
 * goes on.
 */
package com.alvozo.jdd.usb.implementations.usbio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvozo.jdd.usb.descriptors.USBEndpointDescriptor;
import com.alvozo.jdd.usb.enums.EUSBPipeType;
import com.alvozo.usbio.UsbPipe;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Reading a usbio pipe through the stream, with the driver API stand-in.
 */
class UsbioInputStreamTest {

    final UsbPipe pipe = new UsbPipe();
    final USBInputStream stream = new USBInputStream(pipe, new ReadCompleteListener(pipe), "test", "usbio", "in", 64,
            new USBEndpointDescriptor((byte) 0x81, EUSBPipeType.BULK, 64));

    CompletableFuture<Integer> readLater(byte[] buffer) throws InterruptedException {
        CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> {
            try {
                return stream.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                // The IOException is wrapped unchecked so it can leave the supplier; get then
                // reports it inside an ExecutionException.
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(200);
        return result;
    }

    @Test
    void readsPipeData() throws Exception {
        pipe.put(new byte[] { 1, 2, 3 });
        byte[] buffer = new byte[16];
        assertEquals(3, stream.read(buffer, 0, 16));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(buffer, 3));
    }

    @Test
    void readWaitsForReadCompleteEvent() throws Exception {
        byte[] buffer = new byte[16];
        CompletableFuture<Integer> read = readLater(buffer);
        // Nothing has been put yet, so after the 200 ms the read is still waiting.
        assertTrue(!read.isDone());
        pipe.put(new byte[] { 7 });
        assertEquals(1, read.get(5, TimeUnit.SECONDS));
        assertEquals(7, buffer[0]);
    }

    @Test
    void cancelledRequestIsRetried() throws Exception {
        // The pipe is aborted before data arrives, and the stream still returns the 2 bytes put
        // afterwards.
        pipe.abortPipe();
        pipe.put(new byte[] { 9, 9 });
        assertEquals(2, stream.read(new byte[16], 0, 16));
    }

    @Test
    void errorSimulationFailsNextReadOnly() throws Exception {
        stream.enableErrorSimulation();
        // Error simulation fails only the next read; the read after it returns data as usual.
        assertThrows(IOException.class, () -> stream.read(new byte[16], 0, 16));
        pipe.put(new byte[] { 5 });
        assertEquals(1, stream.read(new byte[16], 0, 16));
    }

    @Test
    void closeAndDetachEndWaitingReads() throws Exception {
        CompletableFuture<Integer> read = readLater(new byte[16]);
        stream.close();
        // A read waiting when the stream is closed returns -1 instead of throwing.
        assertEquals(-1, read.get(5, TimeUnit.SECONDS));

        UsbPipe otherPipe = new UsbPipe();
        USBInputStream other = new USBInputStream(otherPipe, new ReadCompleteListener(otherPipe), "test", "usbio", "in", 64,
                new USBEndpointDescriptor((byte) 0x81, EUSBPipeType.BULK, 64));
        CompletableFuture<Integer> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return other.read(new byte[16], 0, 16);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(200);
        other.usbDeviceDetached();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> waiting.get(5, TimeUnit.SECONDS));
        // The IOException from the detach sits two causes deep: ExecutionException wraps the
        // IllegalStateException from the supplier, which wraps it.
        assertTrue(failure.getCause().getCause() instanceof IOException);
    }
}
