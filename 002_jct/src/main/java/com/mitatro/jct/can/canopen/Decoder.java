package com.mitatro.jct.can.canopen;

import com.mitatro.jct.can.CanOpenMessage;
import com.mitatro.jct.can.enums.CommandSpecifier;
import com.mitatro.jct.can.enums.NmtState;
import com.mitatro.jct.can.enums.SdoType;
import com.mitatro.jct.exceptions.JctProtocolException;

import java.util.Optional;

/**
 * CAN and OD decoder for reading different message-data. Is used as a utility
 * class.
 *
 */
public class Decoder
{
	/**
	 * Same value as Defines.COBID_SYNC.
	 */
	private final static int COBID_SYNC = 0x80;

	/**
	 * Gets the CANOpen-index of a {@link CanOpenMessage} in the order of: Byte 2
	 * -> most significant byte, Byte 1 -> least significant byte.
	 *
	 * @param canMessage
	 *            the message from which the index should be received
	 * @return the od-index as {@link Optional} which can be empty if it's no SDO
	 *         message.
	 */
	public static Optional<Integer> getIndex(CanOpenMessage canMessage)
	{
		if (isSdoMessage(canMessage))
		{
			int tmp = 0;
			// Byte 2 is shifted in first as the high byte: data[1] = 0x18, data[2] = 0x10 gives
			// 0x1018.
			for (int i = 2; i > 0; i--)
			{
				tmp <<= 8;
				tmp |= toUnsignedInt(canMessage.getData()[i]);
			}
			return Optional.of(tmp);
		}
		return Optional.empty();
	}

	/**
	 * Gets the CANOpen-sub-index of a {@link CanOpenMessage} present at byte 3.
	 *
	 * @param canMessage
	 *            the message from which the sub-index should be received
	 * @return the od-sub-index as {@link Optional} which can be empty if it's no
	 *         SDO message.
	 */
	public static Optional<Integer> getSubindex(CanOpenMessage canMessage)
	{
		if (isSdoMessage(canMessage))
		{
			return Optional.of(toUnsignedInt(canMessage.getData()[3]));
		}
		return Optional.empty();
	}

	/**
	 * Gets the CANOpen-data of a {@link CanOpenMessage} represented as {@link Long}.
	 *
	 * @param canMessage the message from which the data has to be received
	 * @return the long represented data of the message.
	 * @throws JctProtocolException if the message has no data length info.
	 */
	public static long getSdoValue(CanOpenMessage canMessage) throws JctProtocolException
	{
		// The length comes only from the fixed command byte table below, so segmented and other
		// frames end in an exception.
		Optional<Integer> optonalInteger = getDataLengthFromMessageInfo(canMessage);
		if (!optonalInteger.isPresent())
		{
			throw new JctProtocolException("Message has not data length info: " + canMessage.toString());
		}
		int length = optonalInteger.get();
		long retVal = 0;
		for (int i = 0; i < length; i++)
		{
			// The unsigned conversion keeps a byte such as 0xFF from sign-extending and setting
			// all upper bits of retVal.
			retVal |= toUnsignedLong(canMessage.getData()[i + 4]) << (i * 8);
		}
		return retVal;
	}

	/**
	 * Interpret a signed byte as an unsigned value when casting it to an integer value
	 * @param b byte to be interpreted
	 * @return unsigned integer value
	 */
	public static int toUnsignedInt(byte b)
	{
		// (byte) 0x80 becomes 128, not -128.
		return b & 0xFF;
	}

	/**
	 * Interpret a signed byte as an unsigned value when casting it to a long value
	 * @param b byte to be interpreted
	 * @return unsigned long value
	 */
	public static long toUnsignedLong(byte b) {
		return b & 0xFF;
	}

	/**
	 * Returns true if the given {@link CanOpenMessage} is an SDO message
	 * (either transit or receive).
	 *
	 * @param canMessage
	 *            the message from which the id should be received
	 * @return true, if it is an SDO message
	 */
	public static boolean isSdoMessage(CanOpenMessage canMessage)
	{
		return isSdoTxMessage(canMessage) || isSdoRxMessage(canMessage);
	}

	/**
	 * Returns true if the given {@link CanOpenMessage} is an SDO transit message.
	 *
	 * @param canMessage
	 *            the message from which the id should be received
	 * @return true, if it is an SDO message
	 */
	public static boolean isSdoTxMessage(CanOpenMessage canMessage)
	{
		// Server-to-client SDO ids are 0x580 plus the node id, so node 5 replies on 0x585.
		return canMessage.getCobId() >= Defines.COBID_TX_SDO_NODEID_LOWER_LIMIT
				&& canMessage.getCobId() <= Defines.COBID_TX_SDO_NODEID_UPPER_LIMIT;
	}

	/**
	 * Returns true if the given {@link CanOpenMessage} is an SDO receive message.
	 *
	 * @param canMessage
	 *            the message from which the id should be received
	 * @return true, if it is an SDO message
	 */
	public static boolean isSdoRxMessage(CanOpenMessage canMessage)
	{
		// Client-to-server SDO ids are 0x600 plus the node id, so node 5 is addressed on 0x605.
		return canMessage.getCobId() >= Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT
				&& canMessage.getCobId() <= Defines.COBID_RX_SDO_NODEID_UPPER_LIMIT;
	}

	/**
	 * Returns true if the given {@link CanOpenMessage} is an SDO upload request message.
	 *
	 * @param canMessage
	 *            the message from which the id should be received
	 * @return true, if it is a SDO upload request message
	 */
	public static boolean isSdoUploadRequest(CanOpenMessage canMessage)
	{
		// 0x40: command specifier 2 (upload initiation)
		return isSdoMessage(canMessage) && (canMessage.getData()[0] == 0x40);
	}

	/**
	 * Returns true if the given {@link CanOpenMessage} is an NMT receive message.
	 *
	 * @param canMessage
	 *            the message from which the id should be received
	 * @return true, if it is an NMT receive message
	 */
	public static boolean isNmtRxMessage(CanOpenMessage canMessage)
	{
		// Heartbeat and boot-up COB-IDs are 0x700 plus the node id, so 0x700 to 0x77F pass here.
		return (canMessage.getCobId() >= Defines.COBID_BOOTUP_NODEGUARDING_LOWER_LIMIT
				&& canMessage.getCobId() <= Defines.COBID_BOOTUP_NODEGUARDING_UPPER_LIMIT);
	}

	/**
	 * Extracts the length of the data in a {@link CanOpenMessage}
	 *
	 * @param canMessage
	 *            the message from which the data length has to be received
	 * @return an {@link Optional} which can be empty if no extraction can be made.
	 */
	public static Optional<Integer> getDataLengthFromMessageInfo(CanOpenMessage canMessage)
	{
		if (isSdoMessage(canMessage))
		{
			// Data bytes are signed, so case labels above 0x7F need a (byte) cast to match.
			switch (canMessage.getData()[0])
			{
			// Bits 2 and 3 hold 4 minus the byte count: 0x4B gives (0x4B >> 2) & 3 = 2, so 4 - 2 =
			// 2 bytes; 0x2x are download requests, 0x4x upload responses.
			case 0x23: /* fall through */
			case 0x43:
				return Optional.of(4);
			case 0x27: /* fall through */
			case 0x47:
				return Optional.of(3);
			case 0x2b: /* fall through */
			case 0x4b:
				return Optional.of(2);
			case 0x2f: /* fall through */
			case 0x4f:
				return Optional.of(1);
			default:
				break;
			}
		}

		return Optional.empty();
	}

	/**
	 * Retrieve an SDO frame type
	 *
	 * @param canMessage
	 *            The {@link CanOpenMessage canOpenMessage} to be decoded.
	 * @return The {@link SdoType SdoType} containing the information regarding the
	 *         type of frame.
	 */
	@SuppressWarnings("squid:MethodCyclomaticComplexity")
	public static Optional<SdoType> getSdoMessageType(CanOpenMessage canMessage)
	{
		if (isSdoMessage(canMessage))
		{
			switch (canMessage.getData()[0])
			{
			case 0x23: /* fall through */
			case 0x27: /* fall through */
			case 0x2b: /* fall through */
			case 0x2f:
				return Optional.of(SdoType.SDO_DOWNLOAD_REQUEST);
			case (byte) 0x60:
				return Optional.of(SdoType.SDO_DOWNLOAD_RESPONSE_OK);
			case 0x40:
				return Optional.of(SdoType.SDO_UPLOAD_REQUEST);
			case 0x43: /* fall through */
			case 0x47: /* fall through */
			case 0x4b: /* fall through */
			case 0x4f:
				return Optional.of(SdoType.SDO_UPLOAD_RESPONSE_OK);
			// (byte) 0x80 is -128, the value the signed data byte holds.
			case (byte) 0x80: // The msb has to be set for SDO_ERROR messages!
				return Optional.of(SdoType.SDO_ERROR);
			default:
				break;
			}
		}

		return Optional.empty();
	}

	/**
	 * Retrieve the NMT state reported by a {@link CanOpenMessage}
	 *
	 * @param canMessage
	 *            The {@link CanOpenMessage canOpenMessage} to be decoded.
	 * @return An {@link NmtState NmtState} containing the state reported by the
	 *         message.
	 */
	public static Optional<NmtState> getNmtState(CanOpenMessage canMessage)
	{
		if (isNmtRxMessage(canMessage))
		{
			byte data = canMessage.getData()[0];
			// A zero byte means boot-up and is checked before the length test, so a boot-up frame
			// is accepted whatever its length.
			if (data == 0)
			{
				return Optional.of(NmtState.BOOTUP);
			}
			else if ((data & 0x7F) == 0 || canMessage.getDataLength() != 1)
			{
				return Optional.empty();
			}
			else
			{
				// Bit 7 is ignored, so 0x05 and 0x85 both map to OPERATIONAL.
				switch (data & 0x7F)
				{
				case 0:
					return Optional.of(NmtState.INIT);
				case 4:
					return Optional.of(NmtState.STOP);
				case 5:
					return Optional.of(NmtState.OPERATIONAL);
				case 127:
					return Optional.of(NmtState.PRE_OPERATIONAL);
				default:
					return Optional.empty();
				}
			}
		}
		else
		{
			return Optional.empty();
		}
	}

	/**
	 * Returns true if the given {@link CanOpenMessage} is an SDO error message.
	 *
	 * @param canMessage
	 *            the message from which the id should be received
	 * @return true, if it is an SDO error message
	 */
	public static boolean isSdoErrorMessage(CanOpenMessage canMessage)
	{
		return isSdoMessage(canMessage) && canMessage.getData()[0] == (byte) 0x80;
	}

	/**
	 * Provides a human readable error description from the data provided via
	 * CanOpen message.
	 *
	 * @param canMessage
	 *            received {@link CanOpenMessage} containing the error code
	 * @return textual representation of the error
	 */
	public static String getSdoErrorDescription(CanOpenMessage canMessage)
	{
		int errorVal = 0;
		// The abort code is little-endian in bytes 4 to 7: 00 00 02 06 gives 0x06020000,
		// ABORT_OBJECT_NOT_EXISTING; unknown codes map to ABORT_GENERIC_ERROR.
		for (int i = 0; i < 4; i++)
		{
			errorVal |= toUnsignedInt(canMessage.getData()[i + 4]) << (i * 8);
		}
		return Defines.ErrorCode.fromValue(errorVal).toString();
	}

	/**
	 * Gets the command specifier which is stored at the first byte from bit 5, to
	 * bit 8 of a CAN message.
	 *
	 * @param canMessage
	 *            the message from which the command specifier has to be extracted
	 * @return the extracted command specifier
	 */
	public static CommandSpecifier getCommandSpecifierRequest(CanOpenMessage canMessage)
	{
		CommandSpecifier retVal;

		// Masking before the shift drops the sign bits, so value is 0 to 7: 0x80 gives 4,
		// ABORT_TRANSFER, and only 7 reaches the default.
		int value = (canMessage.getData()[0] & 0xE0) >> 5;
		switch (value)
		{
		case 0:
			retVal = CommandSpecifier.DOWNLOAD_SEGMENT;
			break;
		case 1:
			retVal = CommandSpecifier.INIT_DOWNLOAD;
			break;
		case 2:
			retVal = CommandSpecifier.INIT_UPLOAD;
			break;
		case 3:
			retVal = CommandSpecifier.UPLOAD_SEGMENT;
			break;
		case 4:
			retVal = CommandSpecifier.ABORT_TRANSFER;
			break;
		case 5:
			retVal = CommandSpecifier.BLOCK_UPLOAD;
			break;
		case 6:
			retVal = CommandSpecifier.BLOCK_DOWNLOAD;
			break;
		default:
			retVal = CommandSpecifier.NO_SDO_COMMAND;
			break;
		}
		return retVal;
	}

	/**
	 * Gets the command specifier which is stored at the first byte from bit 5, to
	 * bit 8 of a CAN message.
	 *
	 * @param canMessage
	 *            the message from which the command specifier has to be extracted
	 * @return the extracted command specifier
	 */
	public static CommandSpecifier getCommandSpecifierResponse(CanOpenMessage canMessage)
	{
		CommandSpecifier retVal;

		// Same 3 bits as getCommandSpecifierRequest, read from the other side, so 0, 1, 3, 5 and 6
		// name different commands.
		int value = (canMessage.getData()[0] & 0xE0) >> 5;
		switch (value)
		{
		case 0:
			retVal = CommandSpecifier.UPLOAD_SEGMENT;
			break;
		case 1:
			retVal = CommandSpecifier.DOWNLOAD_SEGMENT;
			break;
		case 2:
			retVal = CommandSpecifier.INIT_UPLOAD;
			break;
		case 3:
			retVal = CommandSpecifier.INIT_DOWNLOAD;
			break;
		case 4:
			retVal = CommandSpecifier.ABORT_TRANSFER;
			break;
		case 5:
			retVal = CommandSpecifier.BLOCK_DOWNLOAD;
			break;
		case 6:
			retVal = CommandSpecifier.BLOCK_UPLOAD;
			break;
		default:
			retVal = CommandSpecifier.NO_SDO_COMMAND;
			break;
		}
		return retVal;
	}

	/**
	 * Gets the normal transfer bit stored in the sdo command. If the bit is set, the
	 * entire data transfers at one, otherwise the entire transfer will be divided
	 * in more segments.
	 *
	 * @param canMessage
	 *            the message from which the normal transfer bit has to be extracted
	 * @return the {@link Boolean} value of the normal transfer bit.
	 */
	public static boolean isNormalTransfer(CanOpenMessage canMessage)
	{
		// Inverted sense: bit 1 clear means normal transfer.
		return (canMessage.getData()[0] & (1 << 1)) != (1 << 1);
	}

	/**
	 * Gets the size indicated bit (bit 0) stored in the sdo command.
	 *
	 * @param canMessage
	 *            the message from which the size indicated bit has to be extracted
	 * @return the {@link Boolean} value of the size indicated bit.
	 */
	public static boolean isSizeIndicated(CanOpenMessage canMessage)
	{
		return (canMessage.getData()[0] & 1) == 1;
	}

	/**
	 * Checks if the command specifier of the message indicates an SDO abort.
	 *
	 * @param message The message to be checked
	 * @return true if the command specifier indicates an abort, false otherwise
	 */
	public static boolean isSdoAbortMessage(CanOpenMessage message)
	{
		// Checks only byte 0 and not the COB-ID, unlike isSdoErrorMessage.
		return message.getData()[0] == (byte) 0x80;
	}

	/**
	 * Gets the toggle bit stored as bit four in the first byte (index 0) of the sdo command.
	 *
	 * @param canMessage the message from which the toggle bit has to be extracted
	 * @return the {@link Boolean} value of the toggle bit.
	 */
	public static boolean isToggleBitSet(CanOpenMessage canMessage)
	{
		return (canMessage.getData()[0] & 0x10) == 0x10;
	}

	/**
	 * Gets the last segment bit stored as LSB 0 in a given canMessage.
	 *
	 * @param canMessage
	 *            the message from which the last segment bit has to be extracted
	 * @return the {@link Boolean} value of the last segment bit.
	 */
	public static boolean isLastSegment(CanOpenMessage canMessage)
	{
		return (canMessage.getData()[0] & 1) == 1;
	}

	/**
	 * Gets the length of the data of a segmented message.
	 *
	 * @param canMessage
	 *            the message from which the segmented data length has to be
	 *            extracted
	 * @return the {@link Integer} of the length of the data.
	 */
	public static int getSdoSegmentedLength(CanOpenMessage canMessage)
	{
		// Bits 1 to 3 hold the number of unused bytes: 0x0B gives (0x0B & 0xE) >> 1 = 5, so 7 - 5
		// = 2 data bytes; the result is always 0 to 7.
		return 7 - ((canMessage.getData()[0] & 0xE) >> 1);
	}

	/**
	 * Gets the data of a segmented message.
	 *
	 * @param canMessage
	 *            the message from which the segmented data has to be extracted
	 * @return the data bytes of the segment
	 */
	public static byte[] getSdoSegmentedValue(CanOpenMessage canMessage)
	{
		int length = getSdoSegmentedLength(canMessage);
		byte[] retVal = new byte[length];

		int i = 1;
		int j = 0;
		// Copies bytes 1 to length, the segment payload after the command byte.
		while (i < length + 1)
		{
			retVal[j] = canMessage.getData()[i];
			i++;
			j++;
		}

		return retVal;
	}

	/**
	 * Gets the block size stored in a given canMessage.
	 *
	 * @param canMessage
	 *            the message from which the block size has to be extracted
	 * @return the {@link Integer} value of the block size.
	 */
	public static int getBlockSize(CanOpenMessage canMessage)
	{
		int retVal = 0;
		// Reads bytes 4 to 7 little-endian, all four bytes, not just byte 4.
		for (int i = 0; i < 4; i++)
		{
			retVal |= toUnsignedInt(canMessage.getData()[i + 4]) << (i * 8);
		}
		return retVal;
	}

	/**
	 * Gets the sequence number of the block data.
	 *
	 * @param canMessage
	 *            the message from which the block sequence number has to be
	 *            extracted
	 * @return the {@link Integer} value of the block sequence number.
	 */
	public static int getBlockSequenceNumber(CanOpenMessage canMessage)
	{
		// Bit 7 is dropped, so the result is 0 to 127.
		return canMessage.getData()[0] & 0x7F;
	}

	/**
	 * Checks whether the last block segment flag (MSB of byte 0) is set.
	 *
	 * @param canMessage
	 *            the message from which the flag has to be extracted
	 * @return the {@link Boolean} value of the flag.
	 */
	public static boolean isLastBlockSegment(CanOpenMessage canMessage)
	{
		return (canMessage.getData()[0] & 0x80) == 0x80;
	}

	/**
	 * Returns true if the given byte represents a segmented or block upload
	 *
	 * @param headerByte First byte of the CAN message
	 * @return true if the given byte represents a segmented or block upload, false otherwise
	 */
	public static boolean isSegmentedOrBlockUpload(byte headerByte)
	{
		// Masking before the shift keeps scs within 0 to 7: 0x41 gives scs 2 with bit 1 clear and
		// returns true, while 0x43 with bit 1 set returns false.
		int scs = (headerByte & 0xE0) >> 5;
		int isExpetitedTransfer = (headerByte & 0x2) >> 1;
		// A block upload returns true whatever bit 1 holds.
		return (scs == Defines.SCS_SEGMENTED_UPLOAD && isExpetitedTransfer == Defines.NORMAL_TRANSFER)
				|| scs == Defines.SCS_BLOCK_UPLOAD;
	}

	/**
	 * Returns true if the given {@link CanOpenMessage} is a synchronization message
	 *
	 * @param canMessage
	 *            the message from which the id should be received
	 * @return true, if it is an SYNC message
	 */
	public static boolean isSyncMessage(CanOpenMessage canMessage)
	{
		return canMessage.getCobId() == COBID_SYNC;
	}

	/**
	 * Helper class has only static methods and should not be instantiated.
	 */
	private Decoder() {
		throw new AssertionError("Utility class");
	}

}
