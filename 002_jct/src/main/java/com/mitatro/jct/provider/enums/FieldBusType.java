package com.mitatro.jct.provider.enums;

/**
 * The different field bus types. Convenience to group the connections of a provider.
 */
public enum FieldBusType {
    /**
     * ConnectionPropertyMaintenance always reports this value. Each other property reports its own
     * constant, or the value set on it.
     */
    MAINTENANCE,
    IOLINK,
    CANIXXAT,
    CANPEAK,
    CANZKUSB,
    ETHERCAT,
    ETHERNET,
    MODBUSTCP,
    MRTU,
    SPI,
    USB,
    PROFINET,
    NONE;
}
