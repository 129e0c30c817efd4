package com.mitatro.jct.zkusb;

import com.mitatro.jct.exceptions.JctProtocolException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The command specifier defines the position of a segment in a line, which is splitted in multiple segments.
 */
public class CommandSpecifier {

	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Bit layout of the 16-bit value: bit 15 marks the last segment, bit 12 the first segment and
	 * bit 13 the overall size flag. The low 12 bits (mask 0x0FFF) hold the counter.
	 */
	private static final int COMMAND_SPECIFIER_LAST_SEGMENT = 15;
	private static final int COMMAND_SPECIFIER_FIRST_SEGMENT = 12;

	/**
	 * 1: overall size indicator
	 */
	private static final int COMMAND_SPECIFIER_OVERALL_SIZE_INDICATOR = 13;

	/**
	 * Indicator of the last segment
	 */
	boolean lastSegment;

	/**
	 * If True, this is not the real segmentCounter, but an overall number of bytes.
	 */
	private boolean overAllSizeIndicator;

	/**
	 * The first segment - this value must be combined with a segmentCounter of 1.
	 */
	private boolean firstSegement;

	/**
	 * range: 1 - 2^12-1. Must be 1 for the first segment of a message.
	 */
	private int segmentCounter;

	/**
	 * Creates the command specifier.
	 *
	 * @param firstSegement 			If the segment is the first segement in a command.
	 * @param lastSegment 				If the segment is the last segement in a command.
	 * @param segmentCounter 			The segment counter (must be 1 for the first segment).
	 * @param overAllSizeIndicator  	If the segmentCounter is an overall size indicator.
	 * @throws JctProtocolException 	Wrong segment counter.
	 */
	public CommandSpecifier(boolean firstSegement, boolean lastSegement, int segmentCounter, boolean overAllSizeIndicator) throws JctProtocolException{
		setFirstSegement(firstSegement);
		setLastSegment(lastSegement);
		setSegmentCounter(segmentCounter);
		setOverAllSizeIndicator(overAllSizeIndicator);
	}

	/**
	 * Same as the four-argument constructor, with the overall size flag cleared.
	 */
	public CommandSpecifier(boolean firstSegement, boolean lastSegement, int segmentCounter) throws JctProtocolException{
		setFirstSegement(firstSegement);
		setLastSegment(lastSegement);
		setSegmentCounter(segmentCounter);
		setOverAllSizeIndicator(false);
	}

	/**
	 * Integer.decode also accepts "0x" and "#" hex forms and leading-zero octal. So "0x9001" and
	 * "36865" give the same value, while "010" gives 8.
	 */
	public CommandSpecifier(String commandSpecifierValue) throws JctProtocolException{
		Integer value;
		try {
			value = Integer.decode(commandSpecifierValue);
		} catch (NumberFormatException e) {
			throw new JctProtocolException("Cannot parse command specifier, invalid format" + commandSpecifierValue + ", " + e);
		}
		decode(value);
	}

	public CommandSpecifier(int commandSpecifierValue) throws JctProtocolException{
		decode(commandSpecifierValue);
	}

	/**
	 * Checks if the bit at the given bitNumber is set to '1'.
	 *
	 * @param value 		The value.
	 * @param bitNumber 	The bitNumber.
	 * @return True if bit is set, else false.
	 */
	private boolean bitIsSet(int value, int bitNumber){
		return ((value & (1 << bitNumber)) != 0);
	}

	/**
	 * @return True if last segment.
	 */
	public boolean isLastSegment() {
		return lastSegment;
	}

	/**
	 * @param lastSegment Is this the last segment.
	 */
	private void setLastSegment(boolean lastSegment) {
		this.lastSegment = lastSegment;
	}

	/**
	 * @return True if the segmentCounter is a overAllSizeIndicator.
	 */
	public boolean isOverAllSizeIndicator() {
		return overAllSizeIndicator;
	}

	/**
	 * @param overAllSizeIndicator	If the segmentCounter is a overAllSizeIndicator.
	 */
	private void setOverAllSizeIndicator(boolean overAllSizeIndicator) {
		this.overAllSizeIndicator = overAllSizeIndicator;
	}

	/**
	 * @return True if the command represents the first segment.
	 */
	public boolean isFirstSegement() {
		return firstSegement;
	}

	/**
	 * @param firstSegement If the command is the first segment.
	 */
	private void setFirstSegement(boolean firstSegement) {
		this.firstSegement = firstSegement;
	}

	/**
	 * range: 1 - 2^12-1. Must be 1 for the first segment of a message.
	 *
	 * @return The segment counter.
	 */
	public int getSegmentCounter() {
		return segmentCounter;
	}

	/**
	 * range: 1 - 2^12-1. Must be 1 for the first segment of a message.
	 *
	 * @param segmentCounter 			The segment counter.
	 * @throws JctProtocolException 	If illegal value.
	 */
	public void setSegmentCounter(int segmentCounter) throws JctProtocolException {
		// Accepts 1 to 4095 ((int) Math.pow(2,12) - 1). Zero and negative values throw.
		if(segmentCounter > 0  && segmentCounter <= (int) Math.pow(2,12) - 1){
			this.segmentCounter = segmentCounter;
		}else{
			throw new JctProtocolException("Invalid segment counter value (0xFFF>segmentCounter>0) "+ " " + segmentCounter);
		}
	}

	/**
	 * Creates a complete Command Specifier (16 bit).
	 *
	 * @return The command specifier value.
	 * @throws JctProtocolException If the first segment does not have a segment counter of 1.
	 */
	public int createCommandSpecifierValue() throws JctProtocolException{
		// Worked example: first and last segment with counter 1 gives 0x8000 | 0x1000 | 0x0001 =
		// 0x9001. Bits 15, 13 and 12 are added to the counter here.
		int commandSpecifier = segmentCounter;
		if(overAllSizeIndicator){
			commandSpecifier = commandSpecifier | (1 << COMMAND_SPECIFIER_OVERALL_SIZE_INDICATOR);
		}
		if(lastSegment){
			commandSpecifier = commandSpecifier | (1 << COMMAND_SPECIFIER_LAST_SEGMENT);
		}
		if(firstSegement){
			// The first-segment rule is checked here, not in the constructors. A specifier with
			// first set and counter 2 can be built, but encoding it throws.
			if(segmentCounter != 1){
				throw new JctProtocolException("Cannot create Command Specifier value, the first segment must have a segment counter of 1");
			}
			commandSpecifier = commandSpecifier | (1 << COMMAND_SPECIFIER_FIRST_SEGMENT);
		}
		return commandSpecifier;
	}

	/**
	 * Decodes the Command Specifier with the given value of a received segment.
	 *
	 * @param commandSpecifierValue 	The value of the command specifier.
	 * @throws JctProtocolException 	If not a valid value.
	 */
	private void decode(int commandSpecifierValue) throws JctProtocolException {
		// The range check covers the whole 16-bit word, not the counter alone. For example 0x8000
		// passes and gives a last segment with segmentCounter 0, because decode bypasses
		// setSegmentCounter.
		if(	commandSpecifierValue >= 1 &&
			commandSpecifierValue <= 0xFFFF){

			this.lastSegment = bitIsSet(commandSpecifierValue,COMMAND_SPECIFIER_LAST_SEGMENT);
			this.firstSegement = bitIsSet(commandSpecifierValue,COMMAND_SPECIFIER_FIRST_SEGMENT);
			this.overAllSizeIndicator = bitIsSet(commandSpecifierValue,COMMAND_SPECIFIER_OVERALL_SIZE_INDICATOR);
			// Example: 0x2400 gives overall size flag set, first and last clear, and counter 0x400
			// = 1024.
			this.segmentCounter = commandSpecifierValue & 0x0FFF;

		}else{
			throw new JctProtocolException("Cannot parse command specifier, invalid value (0x0001-0xFFFF)" + commandSpecifierValue);
		}
	}
}
