/*
 * Names Ethernet type values as pcap4j NamedNumber constants and maps raw 16-bit values back to
 * them through a static registry. Only PROFINET is put into the registry at load. Until register
 * adds more, every other value, 0x0000 included, makes getInstance return a new UNKNOWN instance.
 */
package com.mitatro.jct.profinet.dcp.pcap4j;

import java.util.HashMap;
import java.util.Map;

import org.pcap4j.packet.namednumber.NamedNumber;

public final class Etype extends NamedNumber<Short, Etype> {

	private static final long serialVersionUID = 6476326032798181221L;

	public static final Etype PROFINET = new Etype((short)0x8892 ,"PROFINET");
	public static final Etype UNKNOWN = new Etype((short)0x0000 ,"UNKNOWN");

	private static final Map<Short, Etype> registry = new HashMap<Short, Etype>();

	static {

		registry.put(PROFINET.value(),	PROFINET);
	}

	
	public Etype(Short value, String name) {
		super(value, name);
	}
	/**
     * @param value value
     * @return an Etype object.
     */
    public static Etype getInstance(Short value) {
      if (registry.containsKey(value)) {
        return registry.get(value);
      } else {
        return new Etype((short)0x0000,"UNKNOWN");
      }
    }

    /**
     * @param instance
     *          an Etype
     * @return Etype
     */
    public static Etype register(Etype instance) {
      return registry.put(instance.value(), instance);
    }
    

    /* (non-Javadoc)
     * @see org.pcap4j.packet.namednumber.NamedNumber#valueAsString()
     */
    @Override
    public String valueAsString() {
      // The mask keeps the low 16 bits of the sign-extended short, so (short) 0x8892, which is
      // negative, still prints as 0x8892.
      return String.format("0x%04X",value().shortValue() & 0xFFFF); 
    }
    
    /* (non-Javadoc)
     * @see org.pcap4j.packet.namednumber.NamedNumber#compareTo(org.pcap4j.packet.namednumber.NamedNumber)
     */
    @Override
    public int compareTo(Etype o) {
      return this.value().compareTo(o.value());
    }
}
