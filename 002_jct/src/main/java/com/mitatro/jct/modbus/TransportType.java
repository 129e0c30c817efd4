package com.mitatro.jct.modbus;

/**
 * Enum class which list up all transport types supported by library.
 *
 */
public enum TransportType {
	/**
	 * serial communication where the speed is controlled via Modbus master
	 */
	RTU_SERIAL,

	/**
	 * serial communication where the speed is controlled via Selen, e.g. firmware update
	 */
	RTU_VCP, 
	
	/**
	 * Modbus over TCP
	 */
	TCP_IP, 
	
	/**
	 * Modbus over SPI
	 */
	SPI,
	
	/**
	 * KeyChanger 
	 */
	KEY_CHANGER,
	
	/**
	 * serial communication where the speed is controlled via Modbus master
	 */
    MAINTENANCE_VCP,
    
    /**
     * ZK USB CAN Adapter
     */
    ZK_USB_CAN
}
