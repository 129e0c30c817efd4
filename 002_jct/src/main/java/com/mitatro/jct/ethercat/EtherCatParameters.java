/*
 * Holds the two settings for opening an EtherCAT adapter: the network interface name and whether
 * device information is collected at bus start. Instances compare and hash by both values, so
 * separately built objects with equal settings behave as one key.
 */
package com.mitatro.jct.ethercat;

public class EtherCatParameters {
    private boolean collectDataAtBusStart;
    private String ifname;

    public EtherCatParameters(boolean collectDataAtBusStart, String ifname) {
        this.collectDataAtBusStart = collectDataAtBusStart;
        this.ifname = ifname;
    }

    public boolean isCollectDataAtBusStart() {
        return collectDataAtBusStart;
    }

    public String getIfname() {
        return ifname;
    }

    /**
     * Both setters change the hash, so an instance changed while stored as a hash key can no
     * longer be found under its old hash.
     */
    public void setCollectDataAtBusStart(boolean collectDataAtBusStart) {
        this.collectDataAtBusStart = collectDataAtBusStart;
    }

    public void setIfname(String ifname) {
        this.ifname = ifname;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. For example,
        // (true, null) gives 31*1+1231 = 1262, then 31*1262+0 = 39122.
        result = prime * result + (collectDataAtBusStart ? 1231 : 1237);
        result = prime * result + ((ifname == null) ? 0 : ifname.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing with getClass means a subclass instance never equals a plain
        // EtherCatParameters, even when both fields match.
        if (getClass() != obj.getClass())
            return false;
        EtherCatParameters other = (EtherCatParameters) obj;
        if (collectDataAtBusStart != other.collectDataAtBusStart)
            return false;
        // Treats two null interface names as equal, so that case avoids calling equals on null.
        if (ifname == null) {
            if (other.ifname != null)
                return false;
        } else if (!ifname.equals(other.ifname))
            return false;
        return true;
    }

}
