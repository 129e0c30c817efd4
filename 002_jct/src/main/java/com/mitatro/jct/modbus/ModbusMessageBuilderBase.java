package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;

import java.util.Optional;

/**
 * Self-referencing type parameter: chained with* calls return the subclass type. The unchecked
 * casts hold only if a subclass passes itself as GeneratorT.
 */
class ModbusMessageBuilderBase<GeneratorT extends ModbusMessageBuilderBase<GeneratorT>> {


	/**
	 * Instance of the current message. The ModbusMessageBuilder methods change instance attributes.
	 *
	 */
	private ModbusMessage instance;

	/**
	 * Creates the builder for the given message instance.
	 */
	protected ModbusMessageBuilderBase(ModbusMessage aInstance) {
		// The message is kept and changed in place by every with* call, not copied.
		this.instance = aInstance;
	}

	/**
	 * Returns the modbus message instance of the ModbusMessageBuilder.
	 *
	 * @return instance Returns the modbus message instance of the ModbusMessageBuilder.
	 */
	protected ModbusMessage getInstance() {
		return instance;
	}

	/**
	 * Sets the address of the ModbusMessage.
	 *
	 * @param aValue the address of the modbus message
	 * @return the current ModbusMessageBuilder object
	 * @throws JctProtocolException if the address cannot be set
	 */
	public GeneratorT withAddress(int aValue) throws JctProtocolException {
		// The setter's exception passes through unchanged; settings applied before the failing
		// call stay on the message.
		instance.setAddress(aValue);
		return (GeneratorT) this;
	}

	/**
	 * Sets the access type of the ModbusMessage.
	 *
	 * @param aValue the access type of the ModbusMessage
	 * @return the current ModbusMessageBuilder object
	 */
	public GeneratorT withAccess(ModbusUtil.AccessType aValue) {
		instance.setAccessType(aValue);
		return (GeneratorT) this;
	}

	/**
	 * Sets the Index of the ModbusMessage.
	 *
	 * @param aValue the Index of the ModbusMessage
	 * @throws JctProtocolException 
	 * @return the current ModbusMessageBuilder object
	 */
	public GeneratorT withIndex(int aValue) throws JctProtocolException {
		instance.setIndex(aValue);
		return (GeneratorT) this;
	}

	/**
	 * Sets the Subindex of the ModbusMessage.
	 *
	 * @param aValue the Subindex of the ModbusMessage
	 * @throws JctProtocolException 
	 * @return the current ModbusMessageBuilder object
	 */
	public GeneratorT withSubIndex(int aValue) throws JctProtocolException {
		instance.setSubIndex(aValue);
		return (GeneratorT) this;
	}

	/**
	 * Sets the data of the ModbusMessage.
	 *
	 * @param aValue the data of the ModbusMessage
	 * @return the current ModbusMessageBuilder object
	 */
	public GeneratorT withData(Byte[] aValue) {
		// Boxed overload of withData; the primitive one follows.
		instance.setData(aValue);
		return (GeneratorT) this;
	}

	/**
	 * Sets the data of the ModbusMessage.
	 *
	 * @param aValue the data of the ModbusMessage
	 * @return the current ModbusMessageBuilder object
	 */
	public GeneratorT withData(byte[] aValue) {
		instance.setData(aValue);
		return (GeneratorT) this;
	}

	/**
	 * Sets the node ID of the ModbusMessage.
	 *
	 * @param aValue the node ID of the ModbusMessage
	 * @return the current ModbusMessageBuilder object
	 */
	public GeneratorT withNodeId(int aValue) throws JctProtocolException {
		// Both node ID overloads delegate to the message's own setter for their argument type.
		instance.setNodeId(aValue);
		return (GeneratorT) this;
	}

	/**
	 * Sets the node ID of the ModbusMessage.
	 *
	 * @param aValue the node ID of the ModbusMessage
	 * @return the current ModbusMessageBuilder object
	 */
	public GeneratorT withNodeId(Byte aValue) throws JctProtocolException {
		instance.setNodeId(aValue);
		return (GeneratorT) this;
	}

	/**
	 * Sets the Starting address of the ModbusMessage.
	 *
	 * @param aValue the starting address of the ModbusMessage
	 * @return the current ModbusMessageBuilder object
	 */
	public GeneratorT withStartingAddress(int aValue) throws JctProtocolException {
		instance.setStartingAddress(aValue);
		return (GeneratorT) this;
	}

	
	public GeneratorT withFunctionCode(Byte aValue) {
		instance.setFunctionCode(aValue);
		return (GeneratorT) this;
	}
	
	public GeneratorT withMeiType(Byte aValue) {
		instance.setMeiType(aValue);
		return (GeneratorT) this;
	}
	
	/**
	 * getMessageBuilders sets this to the chunk length, which is at most 240.
	 */
	public GeneratorT withNumberOfDataAvailable(int aValue) throws JctProtocolException {
		instance.setNumberOfDataAvailable(aValue);
		return (GeneratorT) this;
	}
	
	/**
	 * An empty optional is passed straight to the message; getMessageBuilders always passes a
	 * value.
	 */
	public GeneratorT withCounterByte(Optional<Byte> aValue) {
		instance.setCounterByte(aValue);
		return (GeneratorT) this;
	}
	
	public GeneratorT withNetworkId(Optional<Byte> aValue) {
		instance.setNetworkId(aValue);
		return (GeneratorT) this;
	}
	
	public GeneratorT withEncodedData(Optional<Byte> aValue) {
		instance.setEncodedData(aValue);
		return (GeneratorT) this;
	}
	
	public GeneratorT withProtocolOptions(byte aValue) {
		instance.setProtocolOptions(aValue);
		return (GeneratorT) this;
	}

	public GeneratorT withTransportType(TransportType aValue) {
		instance.setTransportType(aValue);
		return (GeneratorT) this;
	}

	public GeneratorT withTransactionIdentifier(int aValue) {
		instance.setTransactionIdentifier(aValue);
		return (GeneratorT) this;
	}

	public GeneratorT withProtocolIdentifier(int aValue) {
		instance.setProtocolIdentifier(aValue);
		return (GeneratorT) this;
	}

	public GeneratorT withTcpIpLength(int aValue) {
		instance.setTcpIpLength(aValue);
		return (GeneratorT) this;
	}

	public GeneratorT withUintIdentifier(byte aValue) {
		instance.setUintIdentifier(aValue);
		return (GeneratorT) this;
	}

}
