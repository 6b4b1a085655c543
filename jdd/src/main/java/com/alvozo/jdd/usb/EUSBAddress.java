/*
 * Names known USB devices by their vendor and product id pair, with UNKNOWN (0, 0) as the
 * fallback. lookup scans the constants in declaration order and returns the first one whose two
 * ids both match. This turns ids read from a device into a named constant.
 */
package com.alvozo.jdd.usb;

public enum EUSBAddress {
    RM3_ATM(0x0AA7, 0x4101),
    RM3_ATS(0x0AA7, 0x4130),
    RM3_CCDM(0x0AA7, 0x4109),
    RM3_CRS(0x0AA7, 0x4120),
    RM3_POS(0x0AA7, 0x4140),
    RM3_RDS(0x0AA7, 0x4128),
    RM2(0x0590, 0x004A),
    CMDV4(0x0AA7, 0x4100),
    MOVE_ATS(0x1154, 0x0002),
    MOVE_CRS(0x1154, 0x0003),
    MOVE_POS(0x1154, 0x0004),
    MOVE_CCDM(0x1154, 0x0008),
    MOVE_CCDM_CHEQUE(0x1154, 0x0009),
    BNR_LINE_XLA(0x1154, 0xbeb1),
    CEL_ATS(0x0AA7, 0x4535),
    CEL_CTM(0x0AA7, 0x4533),
    CEL_POS(0x0AA7, 0x4531),
    SEL_CTM(0x0AA7, 0x4532),
    SEL_PS(0x0AA7, 0x4530),
    SEL_SHUTTER(0x0AA7, 0x4536),
    SEL_TERMINAL(0x0AA7, 0x4534),
    SEL_CSEV4(0x0AA7, 0x4500),
    SEL_CCB(0x0AA7, 0x4520),
    SEL_CDL(0x0AA7, 0x4537),
    SEL_MLC32(0x0AA7, 0x4538),
    SEL_ACO(0x0AA7, 0x0b03),
    TLU(0x0AA7, 0x4507),
    CHD_V2CU(0x04a4, 0x008b),
    CHD_V2XU(0x0590, 0x0035),
    CHD_ICM330(0x077a, 0x1016),
    CMDV7(0x0AA7, 0x4107),
    UNKNOWN(0, 0);

    private final int vendorId;
    private final int productId;

    private EUSBAddress(final int vendor, final int product) {
        this.vendorId = vendor;
        this.productId = product;
    }

    /**
     * @return Returns the vendorId.
     */
    public int getVendorId() {
        return this.vendorId;
    }

    /**
     * @return Returns the productId.
     */
    public int getProductId() {
        return this.productId;
    }

    /**
     * A linear search over values(). A pair that matches no constant, such as (0x0AA7, 0x9999),
     * yields UNKNOWN rather than null, and lookup(0, 0) also yields UNKNOWN.
     */
    public static EUSBAddress lookup(final int vendor, final int product) {
        for (final EUSBAddress address : EUSBAddress.values()) {
            if (address.vendorId == vendor && address.productId == product) {
                return address;
            }
        }
        // not found
        return UNKNOWN;
    }
}
