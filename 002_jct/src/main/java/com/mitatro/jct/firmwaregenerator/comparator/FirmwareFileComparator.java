/*
 * Compares two firmware files command by command and reports every difference found. Both files
 * are decoded through CommandFactory with the same header setting, progress commands can be
 * dropped from both, and the two lists are then paired by index. Each pair is routed to a
 * type-specific comparison that adds readable messages to a ComparatorErrors. When any message
 * exists, FirmwareFilePrinter writes a CSV dump of each list so the two files can be inspected
 * side by side.
 */
package com.mitatro.jct.firmwaregenerator.comparator;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandEncrypted;
import com.mitatro.jct.bootloader.commands.CommandFactory;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.bootloader.commands.CommandMassStorage;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.commands.CommandVersion3;
import com.mitatro.jct.bootloader.commands.CommandWithoutHeader;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class FirmwareFileComparator {

	/**
	 * Appended to the absolute path of a firmware file to get its default report name, e.g.
	 * /fw/app.bin becomes /fw/app.bin.csv.
	 */
	private static final String CSV_FILE_SUFFIX = ".csv";

	/**
	 * Loads both files the same way, optionally drops progress commands, compares, and writes CSV
	 * dumps of both files (to the given report files, else beside them) when differences are found.
	 * The returned errors are empty when the files match.
	 */
	public static ComparatorErrors compareFirmwareFileStructures(ComparatorOptions comparatorOptions)
			throws JctProtocolException, JctResourceException, IOException {
		// Both options are read once so that both files are decoded and filtered under the same
		// settings; lists decoded differently would not pair up.
		boolean isHeaderIncluded = comparatorOptions.isHeaderIncluded();
		boolean ignoreProgressCommands = comparatorOptions.isIgnoreProgressCommands();

		List<Command> baseCommands = loadFirmwareFile(comparatorOptions.getBaseFirmwareFile(), isHeaderIncluded);
		List<Command> otherCommands = loadFirmwareFile(comparatorOptions.getOtherFirmwareFile(), isHeaderIncluded);

		// Filtering happens before the size check, e.g. 5 base commands including one progress
		// command against 4 other commands gives 4 against 4 and no size error.
		baseCommands = filterProgressCommands(baseCommands, ignoreProgressCommands);
		otherCommands = filterProgressCommands(otherCommands, ignoreProgressCommands);

		ComparatorErrors comparatorErrors = compareCommands(comparatorOptions, baseCommands, otherCommands);

		printResult(comparatorOptions, baseCommands, otherCommands, comparatorErrors);

		return comparatorErrors;
	}

	private static void printResult(ComparatorOptions comparatorOptions, List<Command> baseCommands,
			List<Command> otherCommands, ComparatorErrors comparatorErrors) {
		// An IOException while writing a report is printed to stderr and swallowed, so a failed
		// dump never changes the returned errors.
		if (comparatorErrors.hasErrors()) {
			try {
				// The configured report file is used if present; otherwise the default name is
				// built from the firmware file path.
				FirmwareFilePrinter.generateCsvFileFromFirmware(baseCommands, comparatorOptions.getReportCsvBaseFile()
						.orElse(new File(comparatorOptions.getBaseFirmwareFile().getAbsoluteFile() + CSV_FILE_SUFFIX)));
				FirmwareFilePrinter.generateCsvFileFromFirmware(otherCommands, comparatorOptions.getReportCsvOtherFile()
						.orElse(new File(comparatorOptions.getOtherFirmwareFile().getAbsoluteFile() + CSV_FILE_SUFFIX)));
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * With the flag off, the same list instance is returned; with it on, a new list without
	 * commands whose id equals the PROGRESS id.
	 */
	private static List<Command> filterProgressCommands(List<Command> commands, boolean ignoreProgressCommands) {
		if (!ignoreProgressCommands) {
			return commands;
		}
		return commands.stream().filter(c -> c.getCommand() != CommandType.PROGRESS.getId())
				.collect(Collectors.toList());
	}

	private static List<Command> loadFirmwareFile(File firmwareFile, boolean isHeaderIncluded)
			throws JctProtocolException, JctResourceException, IOException {
		return CommandFactory.getCommandsFromBytes(firmwareFile, isHeaderIncluded);
	}

	/**
	 * Fills a fresh ComparatorErrors; a size mismatch yields exactly one message and skips all
	 * per-command checks, because index pairing would be meaningless.
	 */
	private static ComparatorErrors compareCommands(ComparatorOptions comparatorOptions, List<Command> baseCommands,
			List<Command> otherCommands) {
		ComparatorErrors comparatorErrors = new ComparatorErrors();

		// E.g. 10 base commands against 11 other commands reports both counts and the absolute
		// paths of both files.
		if (baseCommands.size() != otherCommands.size()) {
			String errorMessage = String.format(
					"The number of command differ. Base file (%s) has %d, other file (%s) has %d commands",
					comparatorOptions.getBaseFirmwareFile().getAbsoluteFile(), baseCommands.size(),
					comparatorOptions.getOtherFirmwareFile().getAbsoluteFile(), otherCommands.size());
			comparatorErrors.addErrorMessage(errorMessage);
			return comparatorErrors;
		}

		// Pairs are compared strictly by position, so one inserted command shifts every later pair
		// and produces messages for each of them.
		for (int i = 0; i < baseCommands.size(); i++) {
			ComparatorErrors comparatorErrorsTmp = compareCommand(baseCommands.get(i), otherCommands.get(i),
					comparatorOptions.isUsingFakeFilesAndFakeEncryption());
			if (comparatorErrorsTmp.hasErrors()) {
				comparatorErrors.append(comparatorErrorsTmp);
			}
		}

		// Writes the CSV dumps when the per-command pass found differences; the size-mismatch path
		// returns before reaching this call.
		printResult(comparatorOptions, baseCommands, otherCommands, comparatorErrors);

		return comparatorErrors;
	}

	/**
	 * The subtype checks must stay ahead of the CommandGeneral branch, since those subtypes are
	 * also CommandGeneral and would otherwise get only the general field checks. A pair of
	 * different types produces a single type message.
	 */
	private static ComparatorErrors compareCommand(Command baseCommand, Command otherCommand,
			boolean usingFakeFilesAndFakeEncryption) {
		if (baseCommand instanceof CommandEncrypted && otherCommand instanceof CommandEncrypted) {
			return compareCommandEncrypted((CommandEncrypted) baseCommand, (CommandEncrypted) otherCommand,
					usingFakeFilesAndFakeEncryption);
		} else if (baseCommand instanceof CommandVersion3 && otherCommand instanceof CommandVersion3) {
			return compareCommandVersion3((CommandVersion3) baseCommand, (CommandVersion3) otherCommand,
					usingFakeFilesAndFakeEncryption);
		} else if (baseCommand instanceof CommandMassStorage && otherCommand instanceof CommandMassStorage) {
			return compareCommandMassStorage((CommandMassStorage) baseCommand, (CommandMassStorage) otherCommand,
					usingFakeFilesAndFakeEncryption);
		} else if (baseCommand instanceof CommandGeneral && otherCommand instanceof CommandGeneral) {
			return compareCommandGeneral((CommandGeneral) baseCommand, (CommandGeneral) otherCommand,
					usingFakeFilesAndFakeEncryption);
		} else if (baseCommand instanceof CommandWithoutHeader && otherCommand instanceof CommandWithoutHeader) {
			return compareCommandWithoutHeader((CommandWithoutHeader) baseCommand, (CommandWithoutHeader) otherCommand);
		} else {
			ComparatorErrors comparatorErrors = new ComparatorErrors();
			comparatorErrors.addErrorMessage("The messages differ in type.");
			return comparatorErrors;
		}
	}

	private static ComparatorErrors compareCommandEncrypted(CommandEncrypted baseCommand, CommandEncrypted otherCommand,
			boolean usingFakeFilesAndFakeEncryption) {
		// Encrypted data bytes differ by cause (the encryption includes a salt and the checksum
		// command random bytes), so they are compared only with fake encryption.
		ComparatorErrors comparatorErrors = compareCommandGeneral(baseCommand, otherCommand,
				usingFakeFilesAndFakeEncryption);
		// The address is compared as a long and reported in hex by compareLong.
		compareLong(baseCommand.getAddress(), otherCommand.getAddress(), comparatorErrors, "The address field");
		if (usingFakeFilesAndFakeEncryption) {
			if (baseCommand.getCrc() != otherCommand.getCrc()) {
				comparatorErrors.append(compareDataWithoutPaddingBytes(baseCommand, otherCommand));
			}
			compareByteArray(baseCommand.getSalt(), otherCommand.getSalt(), comparatorErrors, "salt");
		}
		return comparatorErrors;
	}

	private static ComparatorErrors compareCommandVersion3(CommandVersion3 baseCommand, CommandVersion3 otherCommand,
			boolean usingFakeFilesAndFakeEncryption) {
		ComparatorErrors comparatorErrors = compareCommandGeneral(baseCommand, otherCommand,
				!usingFakeFilesAndFakeEncryption);
		// Unlike compareLong, this message prints both addresses in decimal.
		if (baseCommand.getAddress() != otherCommand.getAddress()) {
			String errorMessage = String.format("Address differ, base cmd: %d, other cmd: %d",
					baseCommand.getAddress(), otherCommand.getAddress());
			comparatorErrors.addErrorMessage(errorMessage);
		}
		if (usingFakeFilesAndFakeEncryption) {
			if (baseCommand.getCrc() != otherCommand.getCrc()) {
				comparatorErrors.append(compareDataWithoutPaddingBytes(baseCommand, otherCommand));
			}
		}
		return comparatorErrors;
	}

	/**
	 * Here the address, CRC and salt are byte arrays.
	 */
	private static ComparatorErrors compareCommandMassStorage(CommandMassStorage baseCommand,
			CommandMassStorage otherCommand, boolean usingFakeFilesAndFakeEncryption) {
		ComparatorErrors comparatorErrors = compareCommandGeneral(baseCommand, otherCommand,
				!usingFakeFilesAndFakeEncryption);
		if (baseCommand.getEncryptionType() != otherCommand.getEncryptionType()) {
			String errorMessage = String.format("CRC field differ, base cmd: %s, other cmd: %s",
					baseCommand.getEncryptionType().getLabel(), otherCommand.getEncryptionType().getLabel());
			comparatorErrors.addErrorMessage(errorMessage);
		}
		// Address and salt add one message per differing byte.
		compareByteArray(baseCommand.getAddress(), otherCommand.getAddress(), comparatorErrors, "address");
		for (int i = 0; i < baseCommand.getCrc().length; i++) {
			if (baseCommand.getCrc()[i] != otherCommand.getCrc()[i]
					&& !compareUpcountingData(baseCommand.getData(), otherCommand.getData())) {
				String errorMessage = String.format(
						"The byte at position %d in the %s field differ, base cmd: 0x%02X, other cmd: 0x%02X", i,
						"crc", baseCommand.getCrc()[i], otherCommand.getCrc()[i]);
				comparatorErrors.addErrorMessage(errorMessage);
				// At most one CRC message is added per command, for the first differing position.
				break;
			}
		}
		compareByteArray(baseCommand.getSalt(), otherCommand.getSalt(), comparatorErrors, "salt");
		return comparatorErrors;
	}

	/**
	 * Checks the header length, header version, command id and declared data length, plus the real
	 * data array length. The data bytes are checked only when the flag is true. E.g. arrays of 16
	 * and 12 bytes give a length message, and the byte check then covers only the first 12
	 * positions.
	 */
	private static ComparatorErrors compareCommandGeneral(CommandGeneral baseCommand, CommandGeneral otherCommand,
			boolean usingFakeFilesAndFakeEncryption) {
		ComparatorErrors comparatorErrors = new ComparatorErrors();
		compareInteger(baseCommand.getHeaderLength(), otherCommand.getHeaderLength(), comparatorErrors,
				"The header length field");
		compareInteger(baseCommand.getHeaderVersion(), otherCommand.getHeaderVersion(), comparatorErrors,
				"The header version field");
		compareInteger(baseCommand.getCommand(), otherCommand.getCommand(), comparatorErrors, "The command field");
		compareInteger(baseCommand.getDataLength(), otherCommand.getDataLength(), comparatorErrors,
				"The data length field");
		compareInteger(baseCommand.getData().length, otherCommand.getData().length, comparatorErrors,
				"The length of the data field");
		if (usingFakeFilesAndFakeEncryption) {
			compareByteArray(baseCommand.getData(), otherCommand.getData(), comparatorErrors, "data");
		}
		return comparatorErrors;
	}

	/**
	 * Headerless commands carry only data, so a byte-by-byte data check is the whole comparison.
	 */
	private static ComparatorErrors compareCommandWithoutHeader(CommandWithoutHeader baseCommand,
			CommandWithoutHeader otherCommand) {
		ComparatorErrors comparatorErrors = new ComparatorErrors();
		compareByteArray(baseCommand.getData(), otherCommand.getData(), comparatorErrors, "data");
		return comparatorErrors;
	}

	/**
	 * Widened to long so both sizes share one message format; a negative int is sign-extended,
	 * e.g. -1 prints as 0xFFFFFFFFFFFFFFFF.
	 */
	private static void compareInteger(int baseCommandInteger, int otherCommandInteger,
			ComparatorErrors comparatorErrors, String name) {
		compareLong(baseCommandInteger, otherCommandInteger, comparatorErrors, name);
	}

	private static void compareLong(long baseCommandInteger, long otherCommandInteger,
			ComparatorErrors comparatorErrors, String name) {
		if (baseCommandInteger != otherCommandInteger) {
			String errorMessage = String.format("%s differ, base cmd: 0x%X, other cmd: 0x%X", name,
					baseCommandInteger, otherCommandInteger);
			comparatorErrors.addErrorMessage(errorMessage);
		}
	}

	private static void compareByteArray(byte[] baseCommandArray, byte[] otherCommandArray,
			ComparatorErrors comparatorErrors, String name) {
		// Adds one message per differing byte. Only the positions present in both arrays are
		// checked.
		for (int i = 0; i < Math.min(baseCommandArray.length, otherCommandArray.length); i++) {
			if (baseCommandArray[i] != otherCommandArray[i]) {
				String errorMessage = String.format(
						"The byte at position %d in the %s field differ, base cmd: 0x%02X, other cmd: 0x%02X", i, name,
						baseCommandArray[i], otherCommandArray[i]);
				comparatorErrors.addErrorMessage(errorMessage);
			}
		}
	}

	/**
	 * Called only after the CRCs differ. It adds a message only when compareUpcountingData returns
	 * false, and that message prints both CRCs in decimal.
	 */
	private static ComparatorErrors compareDataWithoutPaddingBytes(CommandVersion3 baseCommand,
			CommandVersion3 otherCommand) {
		ComparatorErrors comparatorErrors = new ComparatorErrors();
		if (!compareUpcountingData(baseCommand.getData(), otherCommand.getData())) {
			String errorMessage = String.format(
					"CRC field differ, base cmd: %d, other cmd: %d (even with check of the data bytes)",
					baseCommand.getCrc(), otherCommand.getCrc());
			comparatorErrors.addErrorMessage(errorMessage);
		}
		return comparatorErrors;
	}

	/**
	 * Same logic as the CommandVersion3 overload, for encrypted commands.
	 */
	private static ComparatorErrors compareDataWithoutPaddingBytes(CommandEncrypted baseCommand,
			CommandEncrypted otherCommand) {
		ComparatorErrors comparatorErrors = new ComparatorErrors();
		if (!compareUpcountingData(baseCommand.getData(), otherCommand.getData())) {
			String errorMessage = String.format(
					"CRC field differ, base cmd: %d, other cmd: %d (even with check of the data bytes)",
					baseCommand.getCrc(), otherCommand.getCrc());
			comparatorErrors.addErrorMessage(errorMessage);
		}
		return comparatorErrors;
	}

	private static boolean compareUpcountingData(byte[] baseData, byte[] otherData) {
		int firstDifferentPosition = -1;
		for (int i = 0; i < baseData.length; i++) {
			firstDifferentPosition = i;
			if (baseData[i] != otherData[i]) {
				break;
			}
		}
		return firstDifferentPosition != -1;
	}

	/**
	 * The constructor throws, so the class cannot be instantiated even through reflection; every
	 * member is static.
	 */
	private FirmwareFileComparator() {
		throw new AssertionError("Utility class");
	}
}
