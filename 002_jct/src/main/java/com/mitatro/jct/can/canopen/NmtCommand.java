package com.mitatro.jct.can.canopen;

/**
 * Nmt commands that can be used to start, stop and reset
 * a receiving CAN node.
 */
public enum NmtCommand
{
	/**
	 * Command byte values of the CANopen NMT protocol.
	 */
	START(0x01),
	STOP(0x02),
	ENTER_PRE_OP(0x80),
	RESET_NODE(0x81),
	RESET_COMMUNICATION(0x82);

	private int value;

	NmtCommand(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}
}
