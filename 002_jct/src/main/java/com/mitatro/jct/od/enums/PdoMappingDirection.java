/*
 * Distinguishes three PDO mapping states: none, receive and transmit.
 */
package com.mitatro.jct.od.enums;

public enum PdoMappingDirection {
	NO_PDO, RX_PDO, TX_PDO;
}
