package com.alvozo.jdd.usb;

/**
 * Interface number, class and subclass of a device. In an expected set, a missing field matches
 * any value.
 */
public class USBDeviceIdentificationAttributes {

    private static final byte DFU_CLASS = (byte) 0xFE;
    private static final byte DFU_SUBCLASS = 0x01;

    /** The DFU class and subclass with any interface number. */
    public static final USBDeviceIdentificationAttributes DFUX = new USBDeviceIdentificationAttributes(null, DFU_CLASS, DFU_SUBCLASS);

    private final Byte interfaceNumber;
    private final Byte interfaceClass;
    private final Byte interfaceSubClass;

    public USBDeviceIdentificationAttributes(byte interfaceNumber) {
        this(interfaceNumber, null, null);
    }

    public USBDeviceIdentificationAttributes(byte interfaceNumber, byte interfaceClass, byte interfaceSubClass) {
        this(Byte.valueOf(interfaceNumber), Byte.valueOf(interfaceClass), Byte.valueOf(interfaceSubClass));
    }

    private USBDeviceIdentificationAttributes(Byte interfaceNumber, Byte interfaceClass, Byte interfaceSubClass) {
        this.interfaceNumber = interfaceNumber;
        this.interfaceClass = interfaceClass;
        this.interfaceSubClass = interfaceSubClass;
    }

    /** The interface number, 0 where none is set. */
    public byte getInterfaceNumber() {
        return interfaceNumber == null ? 0 : interfaceNumber;
    }

    /**
     * @param expected the attributes asked for; null matches everything
     * @return whether every field set in expected has the same value here
     */
    public boolean isAsExpected(USBDeviceIdentificationAttributes expected) {
        return expected == null || (matches(expected.interfaceNumber, interfaceNumber)
                && matches(expected.interfaceClass, interfaceClass) && matches(expected.interfaceSubClass, interfaceSubClass));
    }

    private static boolean matches(Byte expected, Byte actual) {
        return expected == null || expected.equals(actual);
    }

    @Override
    public String toString() {
        return "interfaceNumber=" + interfaceNumber + ", interfaceClass=" + interfaceClass + ", interfaceSubClass="
                + interfaceSubClass;
    }
}
