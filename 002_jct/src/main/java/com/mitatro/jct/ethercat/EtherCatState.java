package com.mitatro.jct.ethercat;

/**
 * The devices EtherCat states
 */
public enum EtherCatState {
    /**
     * EtherCat bus state Init
     */
    INIT("Init"),
    /**
     * EtherCat bus state pre operational
     */
    PRE_OPERATIONAL("PreOperational"),
    /**
     * EtherCat bus state boot
     */
    BOOT("Boot"),
    /**
     * EtherCat bus state safe operational
     */
    SAFE_OPERATIONAL("SafeOperational"),
    /**
     * EtherCat bus state operational
     */
    OPERATIONAL("Operational"),
    /**
     * EtherCat bus state acknowledge
     */
    ACKNOWLEDGE("Acknowledge"),

    /**
     * EtherCat bus state error
     */
    ERROR("Error");

    /**
     * Display text only. EtherCatBus maps library states by constant name, so renaming a constant
     * breaks that mapping while changing this text does not.
     */
    private String abbreviation;

    EtherCatState(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getAbbreviation() {
        return abbreviation;
    }
}
