/*
 * Defines the block-info values used in DCP blocks as pcap4j NamedNumber constants. They are kept
 * in a static registry keyed by their short value, which getInstance reads and register extends.
 */
package com.mitatro.jct.profinet.dcp.pcap4j;

import java.util.HashMap;
import java.util.Map;

import org.pcap4j.packet.namednumber.NamedNumber;

public final class BlockInfo extends NamedNumber<Short, BlockInfo> {

	private static final long serialVersionUID = -2531088206113918180L;

	public static final BlockInfo IP_SET = new BlockInfo((short) 1, "IP_SET");

	public static final BlockInfo IP_SET_VIA_DHCP = new BlockInfo((short) 2, "IP_SET_VIA_DHCP");

	public static final BlockInfo IP_CONFLICT = new BlockInfo((short) 0x80, "IP_CONFLICT");

	public static final BlockInfo RESERVED = new BlockInfo((short) 0, "RESERVED");

	private static final Map<Short, BlockInfo> registry = new HashMap<Short, BlockInfo>();

	static {
		BlockInfo.registry.put(BlockInfo.IP_SET.value(), BlockInfo.IP_SET);
		BlockInfo.registry.put(BlockInfo.IP_SET_VIA_DHCP.value(), BlockInfo.IP_SET_VIA_DHCP);
		BlockInfo.registry.put(BlockInfo.IP_CONFLICT.value(), BlockInfo.IP_CONFLICT);
		BlockInfo.registry.put(BlockInfo.RESERVED.value(), BlockInfo.RESERVED);
	}

	public BlockInfo(final Short value, final String name) {
		super(value, name);
	}

	/**
	 * An unknown value maps to a new object with value 0 named RESERVED, so the original number is
	 * lost; for example, 0x0003 comes back as 0.
	 */
	public static BlockInfo getInstance(final Short value) {

		if (BlockInfo.registry.containsKey(value)) {
			return BlockInfo.registry.get(value);
		} else {
			return new BlockInfo((short) 0, "RESERVED");
		}
	}

	/**
	 * Adds or replaces the entry for type's value in the shared registry and returns the entry it
	 * replaced, or null if there was none.
	 */
	public static BlockInfo register(final BlockInfo type) {
		return BlockInfo.registry.put(type.value(), type);
	}

	/**
	 * Masks the value to 16 bits and prints four hex digits, so IP_CONFLICT gives 0x0080.
	 */
	public String valueAsString() {
		return String.format("0x%04X", value() & 0xFFFF);
	}

	@Override
	public int compareTo(final BlockInfo o) {
		return value().compareTo(o.value());
	}

}
