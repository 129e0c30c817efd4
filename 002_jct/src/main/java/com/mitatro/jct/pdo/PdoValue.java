/*
 * Immutable pairing of an object dictionary address with a long value, both set once in the
 * constructor and exposed only through getters and the toString form.
 */
package com.mitatro.jct.pdo;

import com.mitatro.jct.od.OdAddress;

public class PdoValue {

    private final OdAddress odAddress;
    
    private final long rawValue;
    
    
    public PdoValue(OdAddress odAddress, long rawValue) {
        
        this.odAddress = odAddress;
        this.rawValue = rawValue;
    }

    
    public OdAddress getOdAddress() {
        
        return odAddress;
    }

    
    public long getRawValue() {
        
        return rawValue;
    }

    
    @Override
    public String toString() {
        
        return "PdoValue [odAddress=" + odAddress + ", rawValue=" + rawValue + "]";
    }
}
