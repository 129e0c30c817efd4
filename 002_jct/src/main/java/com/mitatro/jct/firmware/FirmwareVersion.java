package com.mitatro.jct.firmware;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A firmware version such as FIR-v2.02-B315 or FIR-v2.03-B5818. Development builds start with DEV-.
 *
 */
public class FirmwareVersion {

    private final String versionString;
    private final Matcher matcher;
    /**
     * Greedy group: "FIR-v2.02-B315" gives prefix "FIR-v2.02" and build 315; strings without
     * "-B<digits>" at the end match nothing.
     */
    private static final Pattern pattern = Pattern.compile("(.*)-B(\\d+)$");
    private final static String UNDEF = "";

    /**
     * A null string throws on creating the matcher.
     */
    public FirmwareVersion(String versionString) {
        this.versionString = versionString;
        matcher = pattern.matcher(versionString);
    }

    public boolean isRelease() {
        return getPrefix().startsWith("FIR-v");
    }

    public boolean isDev() {
        return getPrefix().startsWith("DEV-");
    }

    /**
     * Whether this version is older than the other one. E.g. FIR-v2.02-B315 < FIR-v2.03-B5818. Releases are compared by prefix first, then by build ID. Versions that are not comparable are never older.
     */
    public boolean isOlderThan(FirmwareVersion otherVersion) {
        // Release prefixes compare as strings: "FIR-v2.02" sorts before "FIR-v2.03", so 2.02-B315
        // is older than 2.03-B5818.
        if (!isComparableWith(otherVersion)) {
            return false;
        } else if (isRelease()) {
            int comparePrefix = getPrefix().compareTo(otherVersion.getPrefix());
            if (comparePrefix < 0) {
                return true;
            } else if (comparePrefix > 0) {
                return false;
            }
        }
        // Dev builds and versions that are neither release nor dev are ordered by build ID alone.
        int buildId1 = this.getBuildId();
        int buildId2 = otherVersion.getBuildId();
        return buildId1 < buildId2;
    }

    /**
     * Whether this version is newer than (i.e. > ) the other one. E.g. FIR-v2.03-B5818 > FIR-v2.02-B315. Equal or not comparable versions are never newer.
     */
    public boolean isNewerThan(FirmwareVersion otherVersion) {
        if (!isComparableWith(otherVersion)) {
            return false;
        } else if (this.equals(otherVersion)) {
            return false;
        }

        // Any comparable, unequal version that is not older counts as newer.
        return !this.isOlderThan(otherVersion);
    }

    /**
     * Two firmware versions can be compared if they are both releases or both development builds with the same prefix.
     */
    public boolean isComparableWith(FirmwareVersion otherVersion) {
        // A string without "-B<digits>" at the end is comparable with nothing.
        if (getPrefix().equals(UNDEF) || otherVersion.getPrefix().equals(UNDEF)) {
            return false;
        } else if (this.isRelease() != otherVersion.isRelease()) {
            return false;
        } else if (this.isDev() != otherVersion.isDev()) {
            return false;
        } else if (this.isDev()) {
            return getPrefix().equals(otherVersion.getPrefix()); // development builds need the same prefix
        }
        // Two versions that are neither release nor dev also reach here and count as comparable.
        return true;
    }

    private String getPrefix() {
        if (!matcher.matches()) {
            return UNDEF;
        }
        return matcher.group(1); // e.g. FIR-vx.y
    }

    /**
     * The build ID of FIR-vx.y-Bz is z. Return 0 if the version string doesn't match.
     */
    public int getBuildId() {
        // Digit runs beyond int range make parseInt throw NumberFormatException.
        if (matcher.matches()) {
            return Integer.parseInt(matcher.group(2));
        }
        return 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((versionString == null) ? 0 : versionString.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FirmwareVersion other = (FirmwareVersion) obj;
        if (versionString == null) {
            if (other.versionString != null)
                return false;
        } else if (!versionString.equals(other.versionString))
            return false;
        return true;
    }

}
