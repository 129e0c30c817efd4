/*
 * Builds one CSV row describing a single bootloader command, in the column order given by
 * CSV_HEADER. CommandCsvGenerator calls the setters, and toString is then called to render the
 * row. Any field left unset becomes an empty cell, so all command kinds share the same 14 columns.
 * Numbers are written as upper-case hex with a 0x prefix. Byte arrays are written as "|
 * "-separated hex bytes, so they never add extra commas.
 */
package com.mitatro.jct.firmwaregenerator.comparator;

import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.enums.EncryptionType;

import java.util.Optional;

public class CommandCsv {

	/**
	 * Column names, in the exact order toString writes them; adding or moving a column means
	 * changing both places.
	 */
	public static final String CSV_HEADER = "command,command(text),headerLength,headerVersion,address,crc,salt,isEncrypted,dataLength,encryptionType,addressArray,crcArray,saltArray,data";

	public static final String CSV_DIVIDER = ",";

	private static final String FALSE = "False";

	private static final String TRUE = "True";

	/**
	 * command, headerLength and headerVersion always produce a value; a command built without a
	 * header prints 0 for all three.
	 */
	private int command = 0;
	private int headerLength = 0;
	private int headerVersion = 0;
	private Optional<byte[]> data = Optional.empty();
	private Optional<Long> address = Optional.empty();
	private Optional<Long> crc = Optional.empty();
	private Optional<byte[]> salt = Optional.empty();
	private Optional<Boolean> isEncrypted = Optional.empty();
	private Optional<Integer> dataLength = Optional.empty();
	private Optional<EncryptionType> encryptionType = Optional.empty();
	private Optional<byte[]> addressArray = Optional.empty();
	private Optional<byte[]> crcArray = Optional.empty();
	private Optional<byte[]> saltArray = Optional.empty();

	public void setCommand(int command) {
		this.command = command;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	public void setHeaderVersion(int headerVersion) {
		this.headerVersion = headerVersion;
	}

	/**
	 * Each array setter stores a clone, so later changes to the caller's array do not alter the
	 * row. A null argument throws NullPointerException.
	 */
	public void setData(byte[] data) {
		this.data = Optional.of(data.clone());
	}

	public void setAddress(long address) {
		this.address = Optional.of(address);
	}

	public void setCrc(long crc) {
		this.crc = Optional.of(crc);
	}

	public void setSalt(byte[] salt) {
		this.salt = Optional.of(salt.clone());
	}

	public void setEncrypted(boolean isEncrypted) {
		this.isEncrypted = Optional.of(isEncrypted);
	}

	public void setDataLength(int dataLength) {
		this.dataLength = Optional.of(dataLength);
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = Optional.of(encryptionType);
	}

	public void setAddressArray(byte[] addressArray) {
		this.addressArray = Optional.of(addressArray.clone());
	}

	public void setCrcArray(byte[] crcArray) {
		this.crcArray = Optional.of(crcArray.clone());
	}

	public void setSaltArray(byte[] saltArray) {
		this.saltArray = Optional.of(saltArray.clone());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Command ids are padded to four hex digits, for example 5 becomes "0x0005". The second
		// column is the CommandType looked up from that same id.
		sb.append(String.format("0x%04X", Integer.valueOf(command)));
		sb.append(CSV_DIVIDER);
		sb.append(CommandType.fromId(command));
		sb.append(CSV_DIVIDER);
		sb.append(headerLength);
		sb.append(CSV_DIVIDER);
		sb.append(headerVersion);
		sb.append(CSV_DIVIDER);

		// From here on, every helper writes its divider even when the value is absent, so an empty
		// field still takes its column.
		appendOptionalLong(address, sb);
		appendOptionalLong(crc, sb);
		appendOptionalByteArray(salt, sb);

		// When encryption was never set the cell stays empty; otherwise it is "True" or "False",
		// not Java's lower-case form.
		if (isEncrypted.isPresent()) {
			sb.append(isEncrypted.get() ? TRUE : FALSE);
		}
		sb.append(CSV_DIVIDER);

		appendOptionalInteger(dataLength, sb);
		if (encryptionType.isPresent()) {
			sb.append(encryptionType.get().getLabel());
		}
		sb.append(CSV_DIVIDER);

		appendOptionalByteArray(addressArray, sb);
		appendOptionalByteArray(crcArray, sb);
		appendOptionalByteArray(saltArray, sb);
		appendOptionalByteArray(data, sb);
		// Removes the single divider left behind after the data column, so the row has exactly 13
		// commas for 14 columns.
		sb.setLength(sb.length() - CSV_DIVIDER.length());

		return sb.toString();
	}

	/**
	 * Despite the type, the value is printed in hex, for example a dataLength of 16 becomes
	 * "0x0010".
	 */
	private void appendOptionalInteger(final Optional<Integer> data, StringBuilder sb) {
		if (data.isPresent()) {
			sb.append(String.format("0x%04X", data.get()));
		}
		sb.append(CSV_DIVIDER);
	}

	private void appendOptionalLong(final Optional<Long> data, StringBuilder sb) {
		if (data.isPresent()) {
			// this just prints 4 significant bytes because the given data is always singed
			// and thus has 8 bytes in java
			sb.append(String.format("0x%08X", data.get() & 0xFFFFFFFFL));
		}
		sb.append(CSV_DIVIDER);
	}

	/**
	 * A present but empty array gives an empty cell, the same as an absent one.
	 */
	private void appendOptionalByteArray(final Optional<byte[]> data, StringBuilder sb) {
		if (data.isPresent()) {
			sb.append(byteArrayToString(data.get()));
		}
		sb.append(CSV_DIVIDER);
	}

	private String byteArrayToString(byte[] data) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < data.length; i++) {
			// Formatting a Byte with %X treats it as unsigned, so (byte) -85 prints as "0xAB". For
			// example, {0x01, 0xAB} becomes "0x01| 0xAB".
			sb.append(String.format("0x%02X", Byte.valueOf(data[i])));
			if (i != data.length - 1) {
				sb.append("| ");
			}
		}
		return sb.toString();
	}
}
