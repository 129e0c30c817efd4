package com.mitatro.jct.can.canopen;

import com.mitatro.jct.can.CanOpenMessage;
import com.mitatro.jct.can.enums.CommandSpecifier;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.enums.Length;

/**
 * CAN and OD coder for insertion of different message-data. Is used as a
 * utility-class.
 *
 */
public class Coder
{
	/**
	 * Set the represented long data to a {@link CanOpenMessage}, starting at byte 4.
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param length
	 *            the length of the data which should be set
	 * @param sdoData
	 *            the data which should be set
	 */
	public static void setSdoData(CanOpenMessage canMessage, Length length, long sdoData) {
		// Writes length bytes little-endian from byte 4, and bits above length bytes are dropped;
		// length 2 with 0x1234 gives data[4] = 0x34, data[5] = 0x12.
		for (int i=0; i<length.getLength(); i++)
			canMessage.getData()[4 + i] = (byte) ((sdoData >> i * 8) & 0xFF);
	}
	
	/**
	 * Set the represented long data to a {@link CanOpenMessage}, starting at byte 4.
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param length
	 *            the length of the data which should be set
	 * @param sdoData
	 *            the data which should be set
	 */
	public static void setSdoValue(CanOpenMessage canMessage, Length length, long sdoData)
	{
		// Same byte layout as setSdoData.
		for (int i=0; i<length.getLength(); i++)
			canMessage.getData()[4 + i] = (byte) ((sdoData >> i * 8) & 0xFF);
	}

	/**
	 * Sets the index of a {@link CanOpenMessage} in the order of: Byte 2 -> most
	 * significant byte, Byte 1 -> least significant byte.
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param index the od-index to set
	 * @throws JctProtocolException if the od-index value is beyond the allowed range
	 */
	public static void setSdoIndex(CanOpenMessage canMessage, int index) throws JctProtocolException
	{
		// Index 0x1018 gives data[1] = 0x18 and data[2] = 0x10; values outside 0 to 0xFFFF are
		// rejected, not truncated.
		if(index<=0xFFFF && index>=0){
			canMessage.getData()[2] = (byte) ((index >> 8) & 0xFF);
			canMessage.getData()[1] = (byte) (index & 0xFF);
		}
		else
		{
			throw new JctProtocolException("The index " + index + " is outside of the scope from 0x0000 to 0xFFFF");
		}
	}

	/**
	 * Sets the sub-index of a {@link CanOpenMessage} in the order of: Byte 3.
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param subIndex the od-sub-index to set
	 * @throws JctProtocolException the sub-index value is beyond the allowed range
	 */
	public static void setSdoSubindex(CanOpenMessage canMessage, int subIndex) throws JctProtocolException
	{
		// Rejected rather than truncated, so 0x100 never silently becomes sub-index 0.
		if(subIndex<=0xFF && subIndex>=0){
			canMessage.getData()[3] = (byte) (subIndex & 0xFF);
		}
		else
		{
			throw new JctProtocolException("The subindex " + subIndex + " is outside of the scope from 0x00 to 0xFF");
		}
	}

	/**
	 * Sets the command specifier of a {@link CanOpenMessage}. The command specifier is present at the first byte
	 * from bit 5, to bit 8.
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param commandSpecifier
	 *            the command specifier to attach
	 * @param pendingCommandRead
	 *            specifies, if the current read request is a command request or a command response. The frames are for
	 *            example used for UPLOAD_SEGMENT, are interpreted differently from the server and from the client
	 */
	public static void setCommandSpecifier(CanOpenMessage canMessage, CommandSpecifier commandSpecifier, boolean pendingCommandRead)
	{
		// The same 3-bit number means different commands in each direction: 3 is UPLOAD_SEGMENT
		// when pendingCommandRead is true but INIT_DOWNLOAD when false.
		int tmpValue = 0;
		switch (commandSpecifier)
		{
		case DOWNLOAD_SEGMENT:
			if (pendingCommandRead)
			{
				tmpValue = 0;
			}
			else
			{
				tmpValue = 1;
			}
			break;
		case INIT_DOWNLOAD:
			if (pendingCommandRead)
			{
				tmpValue = 1;
			}
			else
			{
				tmpValue = 3;
			}
			break;
		case INIT_UPLOAD:
			tmpValue = 2;
			break;
		case UPLOAD_SEGMENT:
			if (pendingCommandRead)
			{
				tmpValue = 3;
			}
			else
			{
				tmpValue = 0;
			}
			break;
		case ABORT_TRANSFER:
			tmpValue = 4;
			break;
		case BLOCK_UPLOAD:
			if (pendingCommandRead)
			{
				tmpValue = 5;
			}
			else
			{
				tmpValue = 6;
			}
			break;
		case BLOCK_DOWNLOAD:
			if (pendingCommandRead)
			{
				tmpValue = 6;
			}
			else
			{
				tmpValue = 5;
			}
			break;
		default:
			throw new JctUncheckedException("The Command specifier " + commandSpecifier + " is not implemented or allowed.");
		}
		// ORed into bits 5 to 7 without clearing them first, so those bits must be zero
		// beforehand; INIT_UPLOAD gives 2 << 5 = 0x40.
		canMessage.getData()[0] |= tmpValue << 5;
	}

	/**
	 * Sets the normal transfer bit of the sdo command. If the bit is set, the entire data transfers at one, otherwise
	 * it will be divided in more segments.
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param normalTransfer
	 *            specifies if the normal transit bit should be set.
	 */
	public static void setSdoNormalTransfer(CanOpenMessage canMessage, boolean normalTransfer)
	{
		// Inverted sense: bit 1 is set when normalTransfer is false and cleared when it is true.
		if (!normalTransfer)
		{
			canMessage.getData()[0] |= 1 << 1;
		}
		else
		{
			canMessage.getData()[0] &= ~(1 << 1);
		}
	}

	/**
	 * Sets the size indicated bit (bit 0) of the sdo command.
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param sizeIndicated
	 *            specifies if the size indicated bit should be set.
	 */
	public static void setSdoSizeIndicated(CanOpenMessage canMessage, boolean sizeIndicated)
	{
		if (sizeIndicated)
		{
			canMessage.getData()[0] |= 1;
		}
		else
		{
			canMessage.getData()[0] &= ~1;
		}
	}

	/**
	 * Sets the length bit of a {@link CanOpenMessage}. The length is two bits long from 3. to 4. bit of Byte 0.
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param length
	 *            the length of the set data.
	 */
	public static void setSdoLength(CanOpenMessage canMessage, Length length)
	{
		// Bits 2 and 3 hold 4 minus the byte count, ORed in: length 2 gives 0x08, and with 0x20 |
		// 0x02 | 0x01 the byte becomes 0x2B.
		canMessage.getData()[0] |= (4 - length.getLength()) << 2;
	}

	/**
	 * Sets the toggle bit in {@link CanOpenMessage}
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param toggleBit
	 *            the 4th bit representing the toggle bit.
	 */
	public static void setToggleBit(CanOpenMessage canMessage, boolean toggleBit)
	{
		if (toggleBit)
		{
			canMessage.getData()[0] |= 1 << 4;
		}
		else
		{
			canMessage.getData()[0] &= ~(1 << 4);
		}
	}

	/**
	 * Alternates the toggle bit of a {@link CanOpenMessage}
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 */
	public static void alternateToggleBit(CanOpenMessage canMessage)
	{
		// Passes the inverse of the current bit 4, so each call flips it.
		setToggleBit(canMessage, (canMessage.getData()[0] & (1 << 4)) != (1 << 4));
	}

	/**
	 * Sets the last segment bit in {@link CanOpenMessage}
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param lastSegment
	 *            the last bit of byte zero representing the last segment bit.
	 */
	public static void setLastSegment(CanOpenMessage canMessage, boolean lastSegment)
	{
		// Shares bit 0 with the size indicated bit; which one it means depends on the frame type.
		if (lastSegment)
		{
			canMessage.getData()[0] |= 1;
		}
		else
		{
			canMessage.getData()[0] &= ~1;
		}
	}

	/**
	 * Sets the block size at byte 4.
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param blockSize
	 *            the block size
	 */
	public static void setBlockSize(CanOpenMessage canMessage, int blockSize)
	{
		// Only the low 8 bits of blockSize are kept.
		canMessage.getData()[4] = (byte) blockSize;
	}

	/**
	 * Sets the subcommand for block upload of a {@link CanOpenMessage}. The subcommand is present at the first byte
	 * from bit 1, to bit 2.
	 *
	 * @param canMessage
	 *            the message which is getting the data attached
	 * @param subCommand
	 *            the command subcommand to attach
	 */
	public static void setClientSubcommand(CanOpenMessage canMessage, int subCommand)
	{
		// Only bits 0 and 1 of subCommand are ORed in; other bits already in byte 0 stay as they
		// are.
		canMessage.getData()[0] |= subCommand & 3;
	}

	private Coder() {
		// Throws even when the constructor is reached by reflection.
		throw new AssertionError("Utility class");
	}
}
