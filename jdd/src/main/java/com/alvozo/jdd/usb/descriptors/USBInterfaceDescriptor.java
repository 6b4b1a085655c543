/*
 * Immutable holder for an interface's number, class and subclass, each kept as a signed byte, so
 * values of 0x80 and above read as negative unless masked with 0xFF.
 */
package com.alvozo.jdd.usb.descriptors;

/**
 * Interface descriptor: number, class and subclass.
 */
public class USBInterfaceDescriptor {

    private final byte interfaceNumber;
    private final byte interfaceClass;
    private final byte interfaceSubClass;

    public USBInterfaceDescriptor(byte interfaceNumber, byte interfaceClass, byte interfaceSubClass) {
        this.interfaceNumber = interfaceNumber;
        this.interfaceClass = interfaceClass;
        this.interfaceSubClass = interfaceSubClass;
    }

    public byte getInterfaceNumber() {
        return interfaceNumber;
    }

    public byte getInterfaceClass() {
        return interfaceClass;
    }

    public byte getInterfaceSubClass() {
        return interfaceSubClass;
    }
}
