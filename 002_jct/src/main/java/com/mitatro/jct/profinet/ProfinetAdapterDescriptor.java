/*
 * Wraps one pcap4j network interface to identify a Profinet adapter. The manager passes it to each
 * new ProfinetAdapter, which logs the interface when open is called.
 */
package com.mitatro.jct.profinet;

import org.pcap4j.core.PcapNetworkInterface;

public class ProfinetAdapterDescriptor {

    private final PcapNetworkInterface pcapInterface;

    public ProfinetAdapterDescriptor(PcapNetworkInterface pcapInterface) {
        this.pcapInterface = pcapInterface;
    }

    public PcapNetworkInterface getEthernetAdapter() {
        return pcapInterface;
    }


    @Override
    public String toString() {
        return "Profinet  [Ethernet Adapter=" + getEthernetAdapter() + "]";
    }

}
