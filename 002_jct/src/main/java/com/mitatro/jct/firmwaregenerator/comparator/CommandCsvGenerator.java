/*
 * Turns a bootloader Command into a CommandCsv row by checking its concrete type and copying that
 * type's fields. Encrypted, version 3 and mass storage commands first take the common header
 * fields through createFromCommandGeneral, then add their own. Commands without a header carry
 * only data. Any other type is rejected.
 */
package com.mitatro.jct.firmwaregenerator.comparator;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandEncrypted;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.bootloader.commands.CommandMassStorage;
import com.mitatro.jct.bootloader.commands.CommandVersion3;
import com.mitatro.jct.bootloader.commands.CommandWithoutHeader;

public class CommandCsvGenerator {

	/**
	 * Only static factory methods are offered, so no instance is needed.
	 */
	private CommandCsvGenerator() {

	}

	public static CommandCsv createFromCommand(final Command command) {

		// Encrypted, version 3 and mass storage commands are all passed to
		// createFromCommandGeneral, so they are CommandGenerals too. They must be tested before
		// the CommandGeneral branch, or they would be caught there and lose their extra columns.
		if (command instanceof CommandEncrypted) {
			return createFromCommandEncrypted((CommandEncrypted) command);

		} else if (command instanceof CommandVersion3) {
			return createFromCommandVersion3((CommandVersion3) command);

		} else if (command instanceof CommandMassStorage) {
			return createFromCommandMassStorage((CommandMassStorage) command);

		} else if (command instanceof CommandGeneral) {
			return createFromCommandGeneral((CommandGeneral) command);

		} else if (command instanceof CommandWithoutHeader) {
			return createFromCommandWithoutHeader((CommandWithoutHeader) command);

		} else {
			// Unknown Command subtypes fail loudly rather than yielding a partly filled row.
			throw new IllegalArgumentException("given command is not of known type");
		}
	}

	private static CommandCsv createFromCommandEncrypted(final CommandEncrypted command) {
		CommandCsv commandCsv = createFromCommandGeneral(command);

		commandCsv.setAddress(command.getAddress());
		commandCsv.setCrc(command.getCrc());
		// Only this branch fills the salt column; version 3 commands leave it empty.
		commandCsv.setSalt(command.getSalt());

		return commandCsv;
	}

	private static CommandCsv createFromCommandVersion3(final CommandVersion3 command) {
		CommandCsv commandCsv = createFromCommandGeneral(command);

		commandCsv.setAddress(command.getAddress());
		commandCsv.setCrc(command.getCrc());

		return commandCsv;
	}

	private static CommandCsv createFromCommandMassStorage(final CommandMassStorage command) {
		CommandCsv commandCsv = createFromCommandGeneral(command);

		commandCsv.setEncryptionType(command.getEncryptionType());
		// Mass storage commands supply address, CRC and salt as byte arrays, so they fill the
		// array columns instead of the numeric address and crc columns.
		commandCsv.setAddressArray(command.getAddress());
		commandCsv.setCrcArray(command.getCrc());
		commandCsv.setSaltArray(command.getSalt());

		return commandCsv;
	}

	private static CommandCsv createFromCommandGeneral(final CommandGeneral command) {
		CommandCsv commandCsv = new CommandCsv();

		commandCsv.setHeaderLength(command.getHeaderLength());
		commandCsv.setHeaderVersion(command.getHeaderVersion());
		commandCsv.setDataLength(command.getDataLength());
		commandCsv.setData(command.getData());
		// The command id is copied only for header-carrying commands.
		commandCsv.setCommand(command.getCommand());

		return commandCsv;
	}

	private static CommandCsv createFromCommandWithoutHeader(final CommandWithoutHeader command) {
		// Header fields are not set here, so the row shows command 0 and header length and version
		// 0, with only the data column filled.
		CommandCsv commandCsv = new CommandCsv();

		commandCsv.setData(command.getData());

		return commandCsv;
	}
}
