/*
 * Names the 16-bit frame ID values as pcap4j NamedNumber constants and maps raw values back to
 * them through a registry filled in the static block. getInstance matches only exact registered
 * values, and register adds or replaces entries. valueAsString prints four unsigned hex digits,
 * and compareTo orders constants by their signed short value. DcpPacket uses this type for its
 * frame ID and rejects a null one when building.
 */
package com.mitatro.jct.profinet.dcp.pcap4j;

import java.util.HashMap;
import java.util.Map;

import org.pcap4j.packet.namednumber.NamedNumber;

public final class FrameId extends NamedNumber<Short, FrameId> {

	private static final long serialVersionUID = 6476326032798181221L;

	/**
	 * Values from 0x8000 up, such as ALARM_HIGH, the DCP constants and RTC_START, do not fit a
	 * short and are stored as negative numbers. For example, (short) 0xFEFE is -258, so raw values
	 * must be cast the same way before lookup.
	 */
	public static final FrameId PTCP_RT_SYNC_PDU_WITH_FOLLOW_UP = new FrameId((short)0x0020 ,"PTCP_RT_SYNC_PDU_WITH_FOLLOW_UP");
	public static final FrameId PTCP_RT_SYNC_PDU = new FrameId((short)0x0080 ,"PTCP_RT_SYNC_PDU");
	public static final FrameId ALARM_HIGH = new FrameId((short)0xFC01, "ALARM_HIGH");
	public static final FrameId ALARM_LOW = new FrameId((short)0xFE01, "ALARM_LOW");
	public static final FrameId DCP_HELLO_REQ_PDU = new FrameId((short)0xFEFC, "DCP_HELLO_REQ_PDU");
	public static final FrameId DCP_GET_SET_PDU = new FrameId((short)0xFEFD, "DCP_GET_SET_PDU");
	public static final FrameId DCP_IDENTIFY_REQ_PDU = new FrameId((short)0xFEFE, "DCP_IDENTIFY_REQ_PDU");
	public static final FrameId DCP_IDENTIFY_RES_PDU = new FrameId((short)0xFEFF, "DCP_IDENTIFY_RES_PDU");
	public static final FrameId PTCP_ANNOUNCE_PDU = new FrameId((short)0xFF00, "PTCP_ANNOUNCE_PDU");
	public static final FrameId PTCP_FOLLOW_UP_PDU = new FrameId((short)0xFF20, "PTCP_FOLLOW_UP_PDU");
	public static final FrameId PTCP_DELAY_REQ_PDU = new FrameId((short)0xFF40, "PTCP_DELAY_REQ_PDU");
	public static final FrameId PTCP_DELAY_RES_WITH_FOLLOW_UP = new FrameId((short)0xFF41, "PTCP_DELAY_RES_WITH_FOLLOW_UP");
	public static final FrameId PTCP_DELAY_FU_RES_WITH_FOLLOW_UP = new FrameId((short)0xFF42, "PTCP_DELAY_FU_RES_WITH_FOLLOW_UP");
	public static final FrameId PTCP_DELAY_RES_PDU = new FrameId((short)0xFF43, "PTCP_DELAY_RES_PDU");
	/**
	 * RTC_START and RTC_END are two single registered values, not a range. getInstance((short)
	 * 0xC001) finds no key and returns UNKNOWN.
	 */
	public static final FrameId RTC_START = new FrameId((short)0xC000, "RTC_START");
	public static final FrameId RTC_END = new FrameId((short)0xF7FF, "RTC_END");
	public static final FrameId UNKNOWN = new FrameId((short)0x0000, "UNKNOWN");

	private static final Map<Short, FrameId> registry = new HashMap<Short, FrameId>();

	static {

		registry.put(PTCP_RT_SYNC_PDU_WITH_FOLLOW_UP.value(),	PTCP_RT_SYNC_PDU_WITH_FOLLOW_UP);
		registry.put(PTCP_RT_SYNC_PDU.value(), PTCP_RT_SYNC_PDU);
		registry.put(ALARM_HIGH.value(), ALARM_HIGH);
		registry.put(ALARM_LOW.value(), ALARM_LOW);
		registry.put(DCP_HELLO_REQ_PDU.value(), DCP_HELLO_REQ_PDU);
		registry.put(DCP_GET_SET_PDU.value(), DCP_GET_SET_PDU);
		registry.put(DCP_IDENTIFY_REQ_PDU.value(), DCP_IDENTIFY_REQ_PDU);
		registry.put(DCP_IDENTIFY_RES_PDU.value(), DCP_IDENTIFY_RES_PDU);
		registry.put(PTCP_ANNOUNCE_PDU.value(), PTCP_ANNOUNCE_PDU);
		registry.put(PTCP_FOLLOW_UP_PDU.value(), PTCP_FOLLOW_UP_PDU);
		registry.put(PTCP_DELAY_REQ_PDU.value(), PTCP_DELAY_REQ_PDU);
		registry.put(PTCP_DELAY_RES_WITH_FOLLOW_UP.value(), PTCP_DELAY_RES_WITH_FOLLOW_UP);
		registry.put(PTCP_DELAY_FU_RES_WITH_FOLLOW_UP.value(), PTCP_DELAY_FU_RES_WITH_FOLLOW_UP);
		registry.put(PTCP_DELAY_RES_PDU.value(), PTCP_DELAY_RES_PDU);
		registry.put(RTC_START.value(), RTC_START);
		registry.put(RTC_END.value(), RTC_END);
		registry.put(UNKNOWN.value(), UNKNOWN);
	}

	
	public FrameId(Short value, String name) {
		super(value, name);
	}
	/**
     * @param value value
     * @return a FrameId object.
     */
    public static FrameId getInstance(Short value) {
      // An unmatched value yields a new instance with value 0x0000 and name UNKNOWN. A lookup of
      // 0x0000 itself returns the registered UNKNOWN constant.
      if (registry.containsKey(value)) {
        return registry.get(value);
      } else {
        return new FrameId((short)0x0000,"UNKNOWN");
      }
    }

    /**
     * @param instance
     *          a FrameId
     * @return FrameId
     */
    public static FrameId register(FrameId instance) {
      return registry.put(instance.value(), instance);
    }
    

    /* (non-Javadoc)
     * @see org.pcap4j.packet.namednumber.NamedNumber#valueAsString()
     */
    @Override
    public String valueAsString() {
      // The mask keeps the low 16 bits, so (short) 0xFEFD, which is -259, prints as 0xFEFD.
      return String.format("0x%04X",value().shortValue() & 0xFFFF); 
    }
    
    /* (non-Javadoc)
     * @see org.pcap4j.packet.namednumber.NamedNumber#compareTo(org.pcap4j.packet.namednumber.NamedNumber)
     */
    @Override
    public int compareTo(FrameId o) {
      // The comparison is signed, so values from 0x8000 up sort before the positive ones:
      // ALARM_HIGH (-1023) sorts before PTCP_RT_SYNC_PDU (128).
      return this.value().compareTo(o.value());
    }
}
