package com.mitatro.jct.ip;

import java.net.Inet4Address;
import java.util.List;

/**
 * Scans the network for open tcp ports
 */
public class ScannerTcp {
    
    public List<Integer> scan (Inet4Address fromAddress, Inet4Address toAddress) {
        
        // Always throws UnsupportedOperationException; no address range is scanned.
        throw new UnsupportedOperationException();
    }
}
