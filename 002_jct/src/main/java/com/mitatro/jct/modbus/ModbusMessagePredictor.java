package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.serial.MessagePredictor;
import com.mitatro.jct.utils.ArrayUtil;

import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The {@link ModbusMessagePredictor} class is responsible for retrieving a Modbus message of a byte list.
 *
 */
public class ModbusMessagePredictor implements MessagePredictor {

	/** The logger. */
	private final Log logger = LogFactory.getLog(getClass());

	/** The Modbus transport type for decoding. */
	private TransportType transportType;

	/**
	 * Defines the transport type, which has to be available for the decoding of a byte list into a Modbus message.
	 *
	 * @param transportType the transport type
	 */
	public ModbusMessagePredictor(TransportType transportType) {
		this.transportType = transportType;
	}

	/**
	 * Gets the transport type.
	 *
	 * @return the transport type
	 */
	public TransportType getTransportType() {
		return transportType;
	}

	/**
	 * Sets the transport type.
	 *
	 * @param transportType the new transport type
	 */
	public void setTransportType(TransportType transportType) {
		this.transportType = transportType;
	}

	/**
	 * The transport type must be set before this is called, because the length calculation depends
	 * on it.
	 */
	@Override
	public Optional<Integer> getNextMessageLength(List<Byte> data) throws JctProtocolException {
		return ModbusUtil.calculateMessageLength(data, transportType);
	}

	@Override
	public Optional<InternalMessage> getMessage(List<Byte> data, int length) {
		// Only the first length bytes are decoded and the rest of the list is ignored. A length
		// above data.size() makes subList throw IndexOutOfBoundsException.
		byte[] messageData = ArrayUtil.toPrimitiveByteArray(data.subList(0, length));
		ModbusMessage modbusMessage;
		try {
			// The bytes are always decoded as a response.
			modbusMessage = new ModbusMessage(messageData, ModbusUtil.Direction.RESPONSE, transportType);
		} catch (JctProtocolException e) {
			// Invalid data is logged and reported as an empty optional instead of an exception.
			logger.error("Invalid message data", e);
			return Optional.empty();
		}
		return Optional.of(modbusMessage);
	}

}
