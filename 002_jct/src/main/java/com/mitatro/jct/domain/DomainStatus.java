/*
 * Maps the numeric codes read from a domain's status entry to named states with readable text.
 * INTERRUPTED (-1) is also the value DomainDelegate returns itself after an interrupt or a polling
 * timeout.
 */
package com.mitatro.jct.domain;

import java.util.Arrays;
import java.util.Optional;

public enum DomainStatus {

    OK(0, "OK"), WRITTING_ERROR(1, "Writing error"), WRONG_ADDRESS(2,
            "Wrong domain address"), FLASH_IN_PROCESS(4, "Flash in process"), INTERRUPTED(-1, "Flash Interruped"),
    READ_BLOCK_READY(8, "Next read block ready to read"), LAST_READ_BLOCK_READY(16, "Last read block read to read"),
    READING_ERROR(32, "Reading error");

    private long status;

    private String name;

    DomainStatus(long status, String name) {
        this.status = status;
        this.name = name;
    }

    public long getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    /**
     * Overloads the built-in valueOf(String) with a lookup by numeric code and returns the first
     * match. An unknown code, for example 3, gives an empty Optional.
     */
    public static Optional<DomainStatus> valueOf(long value) {
        return Arrays.stream(DomainStatus.values()).filter(domainStatus -> domainStatus.status == value).findFirst();
    }

    /**
     * Falls back to a fixed text instead of failing when the code matches no constant.
     */
    public static String getNameByValue(long value) {
        Optional<DomainStatus> optionalDomainStatus = DomainStatus.valueOf(value);

        if (optionalDomainStatus.isPresent()) {
            return optionalDomainStatus.get().getName();
        }

        return "Unkown Domain state";
    }

}
