/*
 * Immutable key that pairs an index with a subindex. Equality and hashing both use the two fields,
 * so it works as a map or set key. compareTo orders by index first and then by subindex, which
 * agrees with equals. toString gives the zero-padded hex form that appears in trace lines and
 * error messages.
 */
package com.mitatro.jct.od;

/**
 * An OdAddress is built from an index and subindex and a comparison for OdAddress objects is implemented.
 */
public class OdAddress implements Comparable<OdAddress> {

    private final int index;
    private final int subindex;

    public OdAddress(int index, int subindex) {
        this.index = index;
        this.subindex = subindex;
    }

    public int getIndex() {
        return index;
    }

    public int getSubIndex() {
        return subindex;
    }

    @Override
    public int hashCode() {
        // Combines both fields with the usual multiplier of 31, consistent with equals. For
        // example, 1010:00 hashes to 31 * (31 + 4112) + 0 = 128433.
        final int prime = 31;
        int result = 1;
        result = prime * result + index;
        result = prime * result + subindex;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OdAddress other = (OdAddress) obj;
        if (index != other.index) {
            return false;
        }
        if (subindex != other.subindex) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // For example, index 0x1010 with subindex 1 gives "1010:01". The widths are minimums, so
        // larger values print in full.
        return String.format("%04X:%02X", index, subindex);
    }

    @Override
    public int compareTo(OdAddress other) {
        // Uses direct comparisons, so far-apart values cannot overflow the way a difference could.
        // Index decides first, so 1000:05 sorts before 1001:00.
        if (index < other.index) {
            return -1;
        } else if (index > other.index) {
            return 1;
        } else if (subindex < other.subindex) {
            return -1;
        } else if (subindex > other.subindex) {
            return 1;
        } else {
            return 0;
        }
    }
}
