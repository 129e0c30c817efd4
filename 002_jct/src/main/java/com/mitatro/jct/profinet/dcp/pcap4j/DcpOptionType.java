/*
 * Names the 16-bit DCP option codes as pcap4j NamedNumber constants and maps raw codes back to
 * them. Each constant is built from a short value and a display name. The static block then puts
 * it into a shared registry keyed by that value. getInstance looks codes up in the registry and
 * register adds or replaces entries at run time. valueAsString prints the code as four unsigned
 * hex digits, and compareTo orders constants by their signed short value.
 */
package com.mitatro.jct.profinet.dcp.pcap4j;

import java.util.HashMap;
import java.util.Map;

import org.pcap4j.packet.namednumber.NamedNumber;

public final class DcpOptionType extends NamedNumber<Short, DcpOptionType>{

	private static final long serialVersionUID = 3237036811104069456L;

	/**
	 * Every code here is below 0x8000 except ALL_SELECTOR_REQUEST_ALL, so the casts keep them
	 * positive. The high byte matches the name prefix: 0x01 for IP, 0x02 for DEVICE_PROPERTIES,
	 * 0x03 for DHCP, 0x05 for CONTROL and 0x06 for DEVICE_INITAIVE.
	 */
	public static final DcpOptionType IP_MAC_ADDRESS = new DcpOptionType((short) 0x0101, "IP_MAC_ADDRESS");
	public static final DcpOptionType IP_PARAMETER = new DcpOptionType((short) 0x0102, "IP_PARAMETER");
	public static final DcpOptionType IP_FULL_IPSUITE = new DcpOptionType((short) 0x0103, "IP_FULL_IPSUITE");
	public static final DcpOptionType DEVICE_PROPERTIES_DEVICE_VENDOR = new DcpOptionType((short) 0x0201, "DEVICE_PROPERTIES_DEVICE_VENDOR");
	public static final DcpOptionType DEVICE_PROPERTIES_NAME_OF_STATION = new DcpOptionType((short) 0x0202, "DEVICE_PROPERTIES_NAME_OF_STATION");
	public static final DcpOptionType DEVICE_PROPERTIES_DEVICE_ID = new DcpOptionType((short) 0x0203, "DEVICE_PROPERTIES_DEVICE_ID");
	public static final DcpOptionType DEVICE_PROPERTIES_DEVICE_ROLE = new DcpOptionType((short) 0x0204, "DEVICE_PROPERTIES_DEVICE_ROLE");
	public static final DcpOptionType DEVICE_PROPERTIES_DEVICE_OPTIONS = new DcpOptionType((short) 0x0205, "DEVICE_PROPERTIES_DEVICE_OPTIONS");
	public static final DcpOptionType DEVICE_PROPERTIES_ALIAS_NAME_OF_STATION = new DcpOptionType((short) 0x0206, "DEVICE_PROPERTIES_ALIAS_NAME_OF_STATION");
	public static final DcpOptionType DEVICE_PROPERTIES_DEVICE_INSTANCE = new DcpOptionType((short) 0x0207, "DEVICE_PROPERTIES_DEVICE_INSTANCE");
	public static final DcpOptionType DEVICE_PROPERTIES_OEM_DEVICE_ID = new DcpOptionType((short) 0x0208, "DEVICE_PROPERTIES_OEM_DEVICE_ID");
	public static final DcpOptionType DHCP_HOST_NAME = new DcpOptionType((short) 0x030C , "DHCP_HOST_NAME");
	public static final DcpOptionType DHCP_VENDOR_SPECIFIC_INFORMATION = new DcpOptionType((short) 0x032B, "DHCP_VENDOR_SPECIFIC_INFORMATION");
	public static final DcpOptionType DHCP_SERVER_IDENTIFIER = new DcpOptionType((short) 0x0336, "DHCP_SERVER_IDENTIFIER");
	public static final DcpOptionType DHCP_PARAMETER_REQUEST_LIST = new DcpOptionType((short) 0x0337, "DHCP_PARAMETER_REQUEST_LIST");
	public static final DcpOptionType DHCP_CLASS_IDENTIFIER = new DcpOptionType((short) 0x033C, "DHCP_CLASS_IDENTIFIER");
	public static final DcpOptionType DHCP_DHCP_CLIENT_IDENTIFIER = new DcpOptionType((short) 0x033D, "DHCP_DHCP_CLIENT_IDENTIFIER");
	public static final DcpOptionType DHCP_FULLY_QUALIFIED_DOMAIN_NAME = new DcpOptionType((short) 0x0351, "DHCP_FULLY_QUALIFIED_DOMAIN_NAME");
	public static final DcpOptionType DHCP_UUID_CLIENT_IDENTIFIER = new DcpOptionType((short) 0x0361, "DHCP_UUID_CLIENT_IDENTIFIER");
	public static final DcpOptionType DHCP_DHCP = new DcpOptionType((short) 0x03FF, "DHCP_DHCP");
	public static final DcpOptionType CONTROL_START = new DcpOptionType((short) 0x0501, "CONTROL_START");
	public static final DcpOptionType CONTROL_STOP = new DcpOptionType((short) 0x0502, "CONTROL_STOP");
	public static final DcpOptionType CONTROL_SIGNAL = new DcpOptionType((short) 0x0503, "CONTROL_SIGNAL");
	public static final DcpOptionType CONTROL_RESPOND = new DcpOptionType((short) 0x0504, "CONTROL_RESPOND");
	public static final DcpOptionType CONTROL_FACTORY_RESET = new DcpOptionType((short) 0x0505, "CONTROL_FACTORY_RESET");
	public static final DcpOptionType CONTROL_RESTET_TO_FACTORY = new DcpOptionType((short) 0x0506, "CONTROL_RESTET_TO_FACTORY");
	public static final DcpOptionType DEVICE_INITAIVE_DEVICE_INITIATIVE = new DcpOptionType((short) 0x0601, "DEVICE_INITAIVE_DEVICE_INITIATIVE");
	/**
	 * (short) 0xFFFF is stored as -1. valueAsString still prints 0xFFFF through its mask, but
	 * compareTo places this constant before every other one.
	 */
	public static final DcpOptionType ALL_SELECTOR_REQUEST_ALL = new DcpOptionType((short) 0xFFFF, "ALL_SELECTOR_REQUEST_ALL");
	/**
	 * 0x0000 is also put into the registry, so getInstance((short) 0) returns this constant
	 * itself.
	 */
	public static final DcpOptionType UNKNOWN_OPTION = new DcpOptionType((short) 0x0000, "UNKNOWN_OPTION");

	/**
	 * Static initializers run in textual order, so this map has to be declared and created above
	 * the static block that fills it.
	 */
	private static final Map<Short, DcpOptionType> registry = new HashMap<Short, DcpOptionType>();

	static {
		// A constant left out of these puts is never returned by getInstance, so each new constant
		// needs its own put. Keys are unique, so if two constants shared a value, only the later
		// put would stay mapped.
		registry.put(IP_MAC_ADDRESS.value(), IP_MAC_ADDRESS);
		registry.put(IP_PARAMETER.value(), IP_PARAMETER);
		registry.put(IP_FULL_IPSUITE.value(), IP_FULL_IPSUITE);
		registry.put(DEVICE_PROPERTIES_DEVICE_VENDOR.value(), DEVICE_PROPERTIES_DEVICE_VENDOR);
		registry.put(DEVICE_PROPERTIES_NAME_OF_STATION.value(), DEVICE_PROPERTIES_NAME_OF_STATION);
		registry.put(DEVICE_PROPERTIES_DEVICE_ID.value(), DEVICE_PROPERTIES_DEVICE_ID);
		registry.put(DEVICE_PROPERTIES_DEVICE_ROLE.value(), DEVICE_PROPERTIES_DEVICE_ROLE);
		registry.put(DEVICE_PROPERTIES_DEVICE_OPTIONS.value(), DEVICE_PROPERTIES_DEVICE_OPTIONS);
		registry.put(DEVICE_PROPERTIES_ALIAS_NAME_OF_STATION.value(), DEVICE_PROPERTIES_ALIAS_NAME_OF_STATION);
		registry.put(DEVICE_PROPERTIES_DEVICE_INSTANCE.value(), DEVICE_PROPERTIES_DEVICE_INSTANCE);
		registry.put(DEVICE_PROPERTIES_OEM_DEVICE_ID.value(), DEVICE_PROPERTIES_OEM_DEVICE_ID);
		registry.put(DHCP_HOST_NAME.value(), DHCP_HOST_NAME);
		registry.put(DHCP_VENDOR_SPECIFIC_INFORMATION.value(), DHCP_VENDOR_SPECIFIC_INFORMATION);
		registry.put(DHCP_SERVER_IDENTIFIER.value(), DHCP_SERVER_IDENTIFIER);
		registry.put(DHCP_PARAMETER_REQUEST_LIST.value(), DHCP_PARAMETER_REQUEST_LIST);
		registry.put(DHCP_CLASS_IDENTIFIER.value(), DHCP_CLASS_IDENTIFIER);
		registry.put(DHCP_DHCP_CLIENT_IDENTIFIER.value(), DHCP_DHCP_CLIENT_IDENTIFIER);
		registry.put(DHCP_FULLY_QUALIFIED_DOMAIN_NAME.value(), DHCP_FULLY_QUALIFIED_DOMAIN_NAME);
		registry.put(DHCP_UUID_CLIENT_IDENTIFIER.value(), DHCP_UUID_CLIENT_IDENTIFIER);
		registry.put(DHCP_DHCP.value(), DHCP_DHCP);
		registry.put(CONTROL_START.value(), CONTROL_START);
		registry.put(CONTROL_STOP.value(), CONTROL_STOP);
		registry.put(CONTROL_SIGNAL.value(), CONTROL_SIGNAL);
		registry.put(CONTROL_RESPOND.value(), CONTROL_RESPOND);
		registry.put(CONTROL_FACTORY_RESET.value(), CONTROL_FACTORY_RESET);
		registry.put(CONTROL_RESTET_TO_FACTORY.value(), CONTROL_RESTET_TO_FACTORY);
		registry.put(DEVICE_INITAIVE_DEVICE_INITIATIVE.value(), DEVICE_INITAIVE_DEVICE_INITIATIVE);
		registry.put(ALL_SELECTOR_REQUEST_ALL.value(), ALL_SELECTOR_REQUEST_ALL);
		registry.put(UNKNOWN_OPTION.value(), UNKNOWN_OPTION);
	}

	   /**
     * @param value value
     * @param name name
     */
    public DcpOptionType(Short value, String name) {
      super(value, name);
    }
	
    /**
     * @param value value
     * @return a DcpOptionType object.
     */
    public static DcpOptionType getInstance(Short value) {
      // Looks up a signed short key, so a caller holding the code as an unsigned int must cast it
      // to short first; for example, 0xFFFF becomes (short) -1 and matches
      // ALL_SELECTOR_REQUEST_ALL. An unmatched code such as 0x0401 yields a new instance with
      // value 0x0000 and name UNKNOWN_OPTION, so the original code is not kept.
      if (registry.containsKey(value)) {
        return registry.get(value);
      } else {
        return new DcpOptionType((short)0x0000, "UNKNOWN_OPTION");
      }
    }

    /**
     * @param instance
     *          a DcpOptionType
     * @return DcpOptionType
     */
    public static DcpOptionType register(DcpOptionType instance) {
      // Maps the instance under its value, replacing any entry with the same value. It returns
      // what HashMap.put returns: the previously mapped constant, or null if the value was new.
      return registry.put(instance.value(), instance);
    }
    

    /* (non-Javadoc)
     * @see org.pcap4j.packet.namednumber.NamedNumber#valueAsString()
     */
    @Override
    public String valueAsString() {
      // value() widens with sign extension, and the 0xFFFF mask keeps only the low 16 bits. So -1
      // prints as 0xFFFF and 0x0101 prints as 0x0101.
      return String.format("0x%04X",value() & 0xFFFF); 
    }
    
    /* (non-Javadoc)
     * @see org.pcap4j.packet.namednumber.NamedNumber#compareTo(org.pcap4j.packet.namednumber.NamedNumber)
     */
    @Override
    public int compareTo(DcpOptionType o) {
      // Short.compareTo is a signed comparison. So 0xFFFF (-1) sorts before 0x0000 and 0x0101, not
      // after them as an unsigned order would.
      return this.value().compareTo(o.value());
    }

}
