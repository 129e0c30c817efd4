/*
 * Names DCP service identifiers as pcap4j NamedNumber constants and maps raw 16-bit values back to
 * them through a registry filled in the static block. UNKNOWN is not put into the registry. So a
 * lookup of 0x0000, or of any value not yet added through register, returns a new UNKNOWN
 * instance.
 */
package com.mitatro.jct.profinet.dcp.pcap4j;

import java.util.HashMap;
import java.util.Map;

import org.pcap4j.packet.namednumber.NamedNumber;

public final  class ServiceId extends NamedNumber<Short, ServiceId>{
	private static final long serialVersionUID = -5312630826801954261L;

	
	/**
	 * Each request and respond pair shares its high byte and differs in the low byte: 0x00 for the
	 * request and 0x01 for the respond. HELLO_REQUEST has no respond constant.
	 */
	public static final ServiceId GET_REQUEST = new ServiceId((short) 0x0300, "GET_REQUEST");
	public static final ServiceId GET_RESPOND = new ServiceId((short) 0x0301, "GET_RESPOND");
	public static final ServiceId SET_REQUEST = new ServiceId((short) 0x0400, "SET_REQUEST");
	public static final ServiceId SET_RESPOND = new ServiceId((short) 0x0401, "SET_RESPOND");
	public static final ServiceId IDENTIFY_REQUEST = new ServiceId((short) 0x0500, "IDENTIFY_REQUEST");
	public static final ServiceId IDENTIFY_RESPOND = new ServiceId((short) 0x0501, "IDENTIFY_RESPOND");
	public static final ServiceId HELLO_REQUEST = new ServiceId((short) 0x0600, "HELLO_REQUEST");
	public static final ServiceId UNKNOWN = new ServiceId((short)0x0000 ,"UNKNOWN");
	
	private static final Map<Short, ServiceId> registry = new HashMap<Short, ServiceId>();
	
	static{
		registry.put(GET_REQUEST.value(), GET_REQUEST);
		registry.put(GET_RESPOND.value(), GET_RESPOND);
		registry.put(SET_REQUEST.value(), SET_REQUEST);
		registry.put(SET_RESPOND.value(), SET_RESPOND);
		registry.put(IDENTIFY_REQUEST.value(), IDENTIFY_REQUEST);
		registry.put(IDENTIFY_RESPOND.value(), IDENTIFY_RESPOND);
		registry.put(HELLO_REQUEST.value(), HELLO_REQUEST);
	}
	public ServiceId(Short value, String name) {
		super(value, name);
	}
	
	public static ServiceId getInstance(Short value) {
	      // Keys are signed Short values, and every constant here is below 0x8000. So a raw value
	      // read as an unsigned int, such as 0x0501, casts to the same positive short and finds
	      // IDENTIFY_RESPOND.
	      if (registry.containsKey(value)) {
	        return registry.get(value);
	      } else {
	        return new ServiceId((short)0x0000,"UNKNOWN");
	      }
	    }

	    /**
	     * @param instance
	     *          a ServiceId
	     * @return ServiceId
	     */
	    public static ServiceId register(ServiceId instance) {
	      return registry.put(instance.value(), instance);
	    }
	    

	    /* (non-Javadoc)
	     * @see org.pcap4j.packet.namednumber.NamedNumber#valueAsString()
	     */
	    @Override
	    public String valueAsString() {
	      // The mask keeps four hex digits even for codes of 0x8000 or above added through
	      // register, which are stored as negative shorts.
	      return String.format("0x%04X",value().shortValue() & 0xFFFF); 
	    }
	    
	    /* (non-Javadoc)
	     * @see org.pcap4j.packet.namednumber.NamedNumber#compareTo(org.pcap4j.packet.namednumber.NamedNumber)
	     */
	    @Override
	    public int compareTo(ServiceId o) {
	      // The signed comparison orders the built-in constants by code, from GET_REQUEST (0x0300)
	      // up to HELLO_REQUEST (0x0600).
	      return this.value().compareTo(o.value());
	    }
}
