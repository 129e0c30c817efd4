/*
 * Value object that holds the interface name used to connect to the serial device. Equality and
 * hash code depend only on that name and accept null, so two instances with the same name are
 * interchangeable.
 */
package com.mitatro.jct.iolink;

/**
 *  Hold ifName to connect to serial device
 **/
public class IoLinkParameters {

    private final String ifname;

    public IoLinkParameters(String ifname) {
        this.ifname = ifname;
    }

    public String getIfname() {
        return ifname;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null name contributes 0, so the hash is 31 * 1 + 0 = 31. Otherwise it is 31 +
        // ifname.hashCode().
        result = prime * result + ((ifname == null) ? 0 : ifname.hashCode());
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
        // Compares exact classes, so an instance of a subclass is never equal to an
        // IoLinkParameters instance.
        if (getClass() != obj.getClass()) {
              return false;
        }
        
        IoLinkParameters other = (IoLinkParameters) obj;
        // Two instances whose names are both null are equal.
        if (ifname == null) {
            
            if (other.ifname != null) {
                return false;
            }
            
        } else if (!ifname.equals(other.ifname)) {
            
            return false;
            
        }
        
        return true;
        
    }
     
}
