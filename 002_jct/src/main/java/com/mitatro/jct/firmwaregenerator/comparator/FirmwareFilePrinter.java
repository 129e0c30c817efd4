/*
 * Writes a list of commands as a UTF-8 CSV file: one fixed header row, then one row per command,
 * built from CommandCsvGenerator's CommandCsv text. Files.write creates the file or overwrites
 * existing content.
 */
package com.mitatro.jct.firmwaregenerator.comparator;

import com.mitatro.jct.bootloader.commands.Command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FirmwareFilePrinter {

	public static void generateCsvFileFromFirmware(List<Command> commands, File outputCsvFile) throws IOException {
		int counter = 1;
		List<String> lines = new ArrayList<>();
		lines.add("Number,command,command(text),headerLength,headerVersion,address,crc,salt,isEncrypted,dataLength,encryptionType,addressArray,crcArray,saltArray,data");
		for (Command bootloaderCommand : commands) {
			CommandCsv commandCsv = CommandCsvGenerator.createFromCommand(bootloaderCommand);
			// Rows are numbered from 1 in list order, matching the comparator's index pairing.
			lines.add(Integer.toString(counter) + "," + commandCsv.toString());
			counter++;
		}
		Files.write(outputCsvFile.toPath(), lines, StandardCharsets.UTF_8);
	}

	private FirmwareFilePrinter() {
		throw new AssertionError("Utility class");
	}
}
