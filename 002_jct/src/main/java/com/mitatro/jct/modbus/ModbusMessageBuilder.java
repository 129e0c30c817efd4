package com.mitatro.jct.modbus;

/**
 * Each builder wraps exactly one ModbusMessage, created in the constructor.
 */
public class ModbusMessageBuilder extends ModbusMessageBuilderBase<ModbusMessageBuilder> {

	/**
	 * Creates a ModbusMessageBuilder instance object.
	 *
	 * @return the builder object
	 */
	public static ModbusMessageBuilder modbusMessage() {
		return new ModbusMessageBuilder();
	}

	/**
	 * Instantiates a new modbus message builder for the ModbusMessage instance.
	 */
	public ModbusMessageBuilder() {
		super(new ModbusMessage());
	}

	/**
	 * Returns the built ModbusMessage object.
	 *
	 * @return the ModbusMessage object
	 */
	public ModbusMessage build() {
		// Returns the same instance on every call, so any with* call made after build changes a
		// message that was already handed out.
		return getInstance();
	}

}
