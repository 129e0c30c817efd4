/*
 * Compares two firmware update files at the level of bootloader commands, and can also dump one
 * file's commands as a tab-aligned CSV table. The comparison reads both files into command lists
 * through CommandFactory, groups each list by CommandType in a CommandStructure (optionally
 * dropping progress commands), then compares either the per-type counts or the per-type lists.
 * Command equality comes from CommandWrapper, which reads the two bootloader versions of the
 * enclosing instance. On a mismatch, findDiffs collects each side's unmatched commands, and they
 * are written to that side's log file. The CSV path works only on its own arguments and shares no
 * state with the comparison.
 */
package com.mitatro.jct.firmwaregenerator;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandEncrypted;
import com.mitatro.jct.bootloader.commands.CommandFactory;
import com.mitatro.jct.bootloader.commands.CommandMassStorage;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.commands.CommandVersion3;
import com.mitatro.jct.bootloader.enums.EncryptionType;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class FirmwareFileComparator {
    /**
     * The first file is the reference and the second is checked against it; the two log files
     * receive the commands found only in the respective file.
     */
    private File oldBuild;

    private File newBuild;

    private File onlyInOldBuild;

    private File onlyInNewBuild;
    
    /**
     * Passed to CommandFactory for both files; the caller sets it false for mass storage files.
     */
    private boolean isHeaderIncluded;
    
    private boolean ignoreProgressCommands;

    private int oldBlVersion;

    private int newBlVersion;

    public FirmwareFileComparator(File oldBuildFile, File newBuildFile,
            File onlyInOldBuild, File onlyInNewBuild, int oldBlVersion,
            int newBlVersion, boolean isHeaderIncluded, boolean ignoreProgressCommands) {
        this.oldBuild = oldBuildFile;
        this.newBuild = newBuildFile;
        this.onlyInOldBuild = onlyInOldBuild;
        this.onlyInNewBuild = onlyInNewBuild;
        this.oldBlVersion = oldBlVersion;
        this.newBlVersion = newBlVersion;
        this.isHeaderIncluded = isHeaderIncluded;
        this.ignoreProgressCommands = ignoreProgressCommands;
    }

    /**
     * Returns true when the files match under the rules of compareStructures; both files are
     * parsed completely before anything is compared.
     */
    public boolean compareFirmwareFileStructures()
            throws JctProtocolException, JctResourceException, IOException {
        List<Command> commandsOriginal = CommandFactory.getCommandsFromBytes(
                oldBuild, isHeaderIncluded);
        List<Command> commandsJctBuild = CommandFactory.getCommandsFromBytes(
                newBuild, isHeaderIncluded);
        CommandStructure originalStructure = getCommandStructure(
                commandsOriginal, ignoreProgressCommands);
        CommandStructure jctBuildStructure = getCommandStructure(
                commandsJctBuild, ignoreProgressCommands);
        
        StringBuffer originalLogging = new StringBuffer();
        StringBuffer jctBuildLoggging = new StringBuffer();

        
        // The log files are written only when the comparison fails, so on success onlyInOldBuild
        // and onlyInNewBuild are never used.
        boolean result = compareStructures(originalStructure, jctBuildStructure);
        if (!result) {
            originalLogging.append(
                    "Following commands are only found in " + oldBuild.getName()
                            + "\n\n");
            // findDiffs runs once in each direction, giving one list of commands present only in
            // the old build and one of commands present only in the new build.
            findDiffs(originalStructure, jctBuildStructure, originalLogging);
            jctBuildLoggging.append(
                    "Following commands are only found in " + newBuild.getName()
                            + "\n\n");
            findDiffs(jctBuildStructure, originalStructure, jctBuildLoggging);
            FileUtils.writeStringToFile(onlyInOldBuild, originalLogging.toString(), StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(onlyInNewBuild, jctBuildLoggging.toString(), StandardCharsets.UTF_8);
        }
        return result;
    }

    /**
     * For each type in base, logs the type and then every base command that has no equal command
     * in differs; a type absent from differs is logged in full. removeAll uses
     * CommandWrapper.equals, so one matching command in differs removes every equal base command.
     * For example, two equal base commands against one in differs leave nothing listed. A type
     * heading is logged even when no command under it remains.
     */
    private void findDiffs(CommandStructure base, CommandStructure differs,
            StringBuffer logging) {
        for (Map.Entry<CommandType, List<CommandWrapper>> commandsByTypeEntryBase : base.getCommandsByType()
                .entrySet()) {
            CommandType commandType = commandsByTypeEntryBase.getKey();
            logging.append("\t- Command type: " + commandType.toString() + "\n");
            List<CommandWrapper> commandsDiffers = differs.getCommandsByType()
                    .get(commandType);
            if (commandsDiffers == null) {
                // whole command type is different
                List<CommandWrapper> commandsBase = commandsByTypeEntryBase
                        .getValue();
                for (CommandWrapper commandBase : commandsBase) {
                    logging.append("\t\t- " + commandBase.toString() + "\n");
                }
            } else {
                // only some differ
                List<CommandWrapper> commandsBase = commandsByTypeEntryBase
                        .getValue();
                List<CommandWrapper> commandsBaseCopy = new ArrayList<>();
                commandsBaseCopy.addAll(commandsBase);
                commandsBaseCopy.removeAll(commandsDiffers);
                for (CommandWrapper commandBase : commandsBaseCopy) {
                    logging.append("\t\t- " + commandBase.toString() + "\n");
                }
            }
        }
    }

    /**
     * Commands keep their file order within each type; with the flag set, commands with the
     * PROGRESS id are dropped before grouping, so they count neither in sizes nor in equality.
     */
    private CommandStructure getCommandStructure(List<Command> commands, boolean ignoreProgressCommands) {
        CommandStructure structure = new CommandStructure();
        for (Command command : commands) {
            if (ignoreProgressCommands && command.getCommand() == CommandType.PROGRESS.getId()) {
                continue;
            }
            structure.add(command);
        }
        return structure;
    }

    /**
     * When the totals differ, only per-type counts are checked and command contents are never
     * compared. When the totals match, each original type must exist in the other structure with a
     * list equal element by element under CommandWrapper.equals.
     */
    private boolean compareStructures(CommandStructure originalStructure,
            CommandStructure jctBuildStructure) {
        
        Map<CommandType, List<CommandWrapper>> originalCommandsByType = originalStructure
                .getCommandsByType();
        Map<CommandType, List<CommandWrapper>> jctCommandsByType = jctBuildStructure
                .getCommandsByType();
        
        // Example: an original with 10 commands and a JCT build with 11, where FIELD_BUSES is 1
        // against 2. Then diff is 1 and the field bus difference is 1 - 2 = -1, so the check
        // passes and the loop below decides.
        if (originalStructure.size() != jctBuildStructure.size()) {
            // if numbers are different -> check if only mismatch is related to particular commands
            int diff = jctBuildStructure.size() - originalStructure.size();
            // if there is only one additional command in the JCT firmware, it should be a field bus command
            if (diff == 1) {
                // The one extra command must be a field bus command; all other counts are checked
                // below.
                if (getSizeDifferences(originalStructure, jctBuildStructure)
                        .getOrDefault(CommandType.FIELD_BUSES, 0) != -1) {
                    return false;
                }
            }
            // otherwise check the number of commands for each command type
            
            Map<CommandType, Integer> sizeDifferences = getSizeDifferences(originalStructure, jctBuildStructure);
            
            // The loop stops at the first type that is neither FIELD_BUSES nor WRITE_EEPROM_ESI
            // and has a nonzero difference. For example, WRITE_DATABLOCK at 5 against 4 gives 1
            // and returns false. A skipped type leaves the flag as it was, which is still true at
            // that point.
            boolean expectedSizeDifference = true;
            for (Map.Entry<CommandType, Integer> sizeDifference : sizeDifferences.entrySet()) {
                if (sizeDifference.getKey() == CommandType.FIELD_BUSES || sizeDifference.getKey() == CommandType.WRITE_EEPROM_ESI) {
                    // field bus and EEPROM ESI commands may differ,
                    // so they are left out to catch all other missing or surplus commands
                } else {
                    expectedSizeDifference = sizeDifference.getValue() == 0;
                }
                if (!expectedSizeDifference) {
                    break;
                }
            }
            return expectedSizeDifference;
        }
        
        for (Map.Entry<CommandType, List<CommandWrapper>> commandsByTypeEntryObj : originalCommandsByType
                .entrySet()) {
            // An original type that has no list at all in the JCT build fails the comparison at
            // once.
            List<CommandWrapper> commands = jctCommandsByType.get(commandsByTypeEntryObj
                    .getKey());
            if (commands == null) {
                return false;
            }
            // this also checks that the order of the commands is equal
            if (!commands.equals(commandsByTypeEntryObj.getValue())) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Each entry is the original count minus the JCT count. A type found only in the JCT build
     * appears negative, for example 0 - 2 = -2, and a type found only in the original keeps its
     * full positive count.
     */
    private Map<CommandType, Integer> getSizeDifferences(CommandStructure originalStructure,
            CommandStructure jctBuildStructure) {
        // Map to collect all differences and after that check if all includes a 0 -> that should be the success case
        Map<CommandType, Integer> sizeDifferences = new HashMap<CommandType, Integer>();
        Map<CommandType, List<CommandWrapper>> originalCommandsByType = originalStructure
                .getCommandsByType();
        for (Map.Entry<CommandType, List<CommandWrapper>> commandsByTypeEntry : originalCommandsByType
                .entrySet()) {
            sizeDifferences.put(commandsByTypeEntry.getKey(), commandsByTypeEntry.getValue().size());
        }
        Map<CommandType, List<CommandWrapper>> jctCommandsByType = jctBuildStructure
                .getCommandsByType();
        for (Map.Entry<CommandType, List<CommandWrapper>> commandsByTypeEntry : jctCommandsByType
                .entrySet()) {
            Integer originalSize = sizeDifferences.getOrDefault(commandsByTypeEntry.getKey(), 0);
            Integer jctSize = commandsByTypeEntry.getValue().size();
            sizeDifferences.put(commandsByTypeEntry.getKey(), originalSize - jctSize);
        }
        return sizeDifferences;
    }
    
    /**
     * Uses only its arguments and none of the instance's files, versions or flags.
     */
    public void printCsvFiles(File firmwareFile, File outputCsvFile, boolean massStorage)
            throws IOException, JctProtocolException, JctResourceException {
        generateCsvFileFromFirmware(firmwareFile, outputCsvFile, massStorage);
    }

    /**
     * Writes a header line, then one row per command numbered from 1 in file order. The header
     * flag passed to CommandFactory is the inverse of massStorage, as in main, and Files.write
     * replaces an existing output file.
     */
    private void generateCsvFileFromFirmware(File firmwareFile, File outputCsvFile, boolean massStorage)
            throws IOException, JctProtocolException, JctResourceException {
        List<Command> commands = CommandFactory.getCommandsFromBytes(firmwareFile, !massStorage);
        int counter = 1;
        List<String> lines = new ArrayList<>();
        lines.add(getCsvHeader(massStorage));
        for (Command bootloaderCommand : commands) {
            lines.add(getCsvInfo(counter, bootloaderCommand, massStorage));
            counter++;
        }
        Files.write(outputCsvFile.toPath(), lines, StandardCharsets.UTF_8);
        
    }

    /**
     * Reads the header length and encryption from the serialized command: for mass storage as
     * single bytes at offsets 0 and 1, otherwise as big-endian 16-bit values starting there. The
     * header length selects the columns: 8 prints NA for address, CRC and salt; any other length
     * prints bytes 8-11 and 12-15 as address and CRC. A length of 20 then adds a 16-bit value at
     * offset 16, 32 adds a 16-byte salt, and anything else prints NA.
     */
    private String getCsvInfo(Integer runningNumber, Command bc, boolean massStorage) throws JctResourceException, JctProtocolException {
        byte[] asArray = bc.asArray();
        int headerLength = getIntFromArray(asArray, 0, massStorage);
        int encryption = getIntFromArray(asArray, 1, massStorage); 
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%04d,\t", runningNumber));
        sb.append(String.format("%04d,\t", headerLength));
        if (massStorage) {
            // An encryption value of 0 prints None; every other value prints Simple.
            sb.append((encryption == 0 ? "None" : "Simple") + ",\t\t");
        }
        sb.append(String.format("%04X,\t", bc.getHeaderVersion()));
        sb.append(String.format("%04X,\t", bc.getCommand()));
        sb.append(String.format("%04d,\t", bc.getDataLength()));
        if (headerLength == 8) {
            // no address, crc or salt information
            sb.append("NA,\t\t\tNA,\t\t\tNA,\t\t\t\t\t\t\t\t\t");
        } else {
            // For example, bytes 00 01 20 00 at offset 8 print as 00012000.
            sb.append(String.format("%08X,\t", getLongFromArray(asArray, 8)));
            sb.append(String.format("%08X,\t", getLongFromArray(asArray, 12)));
            if (headerLength == 20) {
                // no salt included
                sb.append(String.format("%04X,\t", getIntFromArray(asArray, 16, false)));
            } else if (headerLength == 32) {
                byte[] salt = Arrays.copyOfRange(asArray, 16, 32);
                for (byte b : salt) {
                    sb.append(String.format("%02X", b));
                }
                sb.append(",\t");
            } else {
                sb.append("NA,\t\t\t\t\t\t\t\t\t");
            }
        }
        // Data is printed as space-separated hex bytes, for example {0x0A, (byte) 0xFF} becomes
        // "0A FF ".
        if (bc.getData() == null || bc.getData().length == 0) {
            sb.append("no data");
        } else {
            byte[] data = bc.getData();
            for (byte b : data) {
                sb.append(String.format("%02X ", b));
            }
        }
        
        return sb.toString();
    }

    /**
     * The column order must match getCsvInfo; only the mass storage variant has the encrypt
     * column.
     */
    private static String getCsvHeader(boolean massStorage) {
        if (massStorage) {
            return "Number,\tHeader,\tencrypt,\tvrs,\tcmd,\tlenght,\taddress,\tcrc32,  \tsalt,\tdata";
        }
        return "Number,\tHeader,\tvrs,\tcmd,\tlenght,\taddress,\tcrc32,  \tsalt,\t\t\t\t\t\t\t\tdata";
    }

    /**
     * Masking with 0xff keeps bytes unsigned. For example, bytes 0x01 0x2C give 300 without mass
     * storage, and with mass storage only the first byte is read, giving 1.
     */
    private static int getIntFromArray(byte[] data, int position, boolean massStorage) {
        if (massStorage) {
            return (data[position] & 0xff);
        }
        return ((data[position] & 0xff) << 8)
                + (data[position + 1] & 0xff);
    }

    /**
     * Each byte is cast to long before shifting, so a leading 0x80 gives 2147483648 and not a
     * negative int.
     */
    private static long getLongFromArray(byte[] data, int position) {
        return ((long)(data[position] & 0xff) << 24)
                + ((long)(data[position + 1] & 0xff) << 16)
                + ((long)(data[position + 2] & 0xff) << 8)
                + ((long)(data[position + 3] & 0xff));
    }

    /**
     * The LinkedHashMap keeps types in first-seen order, which sets the order of type headings in
     * the findDiffs logs.
     */
    private class CommandStructure {
        private Map<CommandType, List<CommandWrapper>> commandsByType = new LinkedHashMap<>();

        public CommandStructure() {
        }

        /**
         * Returns a new map holding the same list objects, so only changes to the map itself are
         * isolated; findDiffs copies a list before removeAll so the structure's lists stay as they
         * are.
         */
        public Map<CommandType, List<CommandWrapper>> getCommandsByType() {
            Map<CommandType, List<CommandWrapper>> commandsByType = new LinkedHashMap<>();
            commandsByType.putAll(this.commandsByType);
            return commandsByType;
        }

        public void add(Command command) {
            // Ids for which fromId returns null are all grouped under UNKOWN; equals still
            // separates them by comparing the raw ids.
            CommandType commandType = CommandType.fromId(command.getCommand());
            if (commandType == null) {
                commandType = CommandType.UNKOWN;
            }
            List<CommandWrapper> commands = commandsByType.get(commandType);
            if (commands == null) {
                commands = new ArrayList<>();
                commandsByType.put(commandType, commands);
            }
            commands.add(new CommandWrapper(command));
        }
        
        public int size() {
            int size = 0;
            for (List<CommandWrapper> commands : commandsByType.values()) {
                size += commands.size();
            }
            return size;
        }
    }

    /**
     * An inner class rather than a static one, so equals can read oldBlVersion and newBlVersion of
     * the enclosing comparator.
     */
    private class CommandWrapper {
        Command command;

        public CommandWrapper(Command command) {
            this.command = command;
        }

        @Override
        public int hashCode() {
            // A constant hash keeps hashCode consistent with the field-by-field equals below;
            // every wrapper therefore shares one hash bucket.
            return 101;
        }

        @Override
        public boolean equals(Object obj) {
            // Check order: the ids must match, and checksum commands are then equal whatever their
            // content. Class, header length and header version are checked unless the bootloader
            // versions differ and the id is one of the four listed. Data length is always checked,
            // data bytes unless this command is CommandEncrypted, and bytes 8 to 15 only when
            // comparableCrcAndOffset allows it.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CommandWrapper other = (CommandWrapper)obj;
            Command otherCommand = other.command;
            if (otherCommand.getCommand() != command.getCommand()) {
                return false;
            }
            if (command.getCommand() == CommandType.CHECKSUM.getId()) {
                // checksum commands are not compared
                return true;
            }
            int[] commandIdsToCompareWithBlVersionInMind = new int[] {
                    CommandType.START_ADDRESS.getId(),
                    CommandType.FIRMWARE_ID.getId(),
                    CommandType.ERASE_DATABLOCK.getId(),
                    CommandType.WRITE_DATABLOCK_IN_DATAFLASH.getId() };
            // Example: with versions 2 and 3 and a START_ADDRESS command, class and header fields
            // are skipped, so commands with different header formats can still match on data
            // length, data and offset/CRC.
            if (oldBlVersion == newBlVersion
                    || !ArrayUtils.contains(commandIdsToCompareWithBlVersionInMind, command.getCommand())) {
                if (otherCommand.getClass() != command.getClass()) {
                    return false;
                }
                if (otherCommand.getHeaderLength() != command.getHeaderLength()) {
                    return false;
                }
                if (otherCommand.getHeaderVersion() != command.getHeaderVersion()) {
                    return false;
                }
            }
            if (otherCommand.getDataLength() != command.getDataLength()) {
                return false;
            }
            if (!(command instanceof CommandEncrypted)) {
                // encrypted command data is different by cause (encryption includes a salt)
                if (!Arrays.equals(otherCommand.getData(),
                        command.getData()))
                {
                    return false;
                }
            }
            if (comparableCrcAndOffset(otherCommand)) {
                try {
                    // Bytes 8 to 15 are the range the CSV prints as address and CRC; a
                    // serialization failure counts as not equal, because equals cannot throw
                    // checked exceptions.
                    byte[] offsetAndCrc = Arrays.copyOfRange(
                            command.asArray(),
                            8, 16);
                    byte[] otherOffsetAndCrc = Arrays.copyOfRange(
                            otherCommand.asArray(),
                            8, 16);

                    if (!Arrays.equals(otherOffsetAndCrc, offsetAndCrc)) {
                        return false;
                    }
                } catch (JctProtocolException | JctResourceException e) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True when both commands are CommandVersion3, both are CommandEncrypted, or both are
         * unencrypted CommandMassStorage commands whose id is not EREASE_SECTOR; any mix of kinds
         * returns false and skips the offset/CRC check.
         */
        private boolean comparableCrcAndOffset(Command otherCommand) {
            if (otherCommand instanceof CommandVersion3 && command instanceof CommandVersion3) {
                return true;
            }
            if (otherCommand instanceof CommandEncrypted && command instanceof CommandEncrypted) {
                return true;
            }
            if (otherCommand instanceof CommandMassStorage) {
                if (((CommandMassStorage)otherCommand).getEncryptionType() == EncryptionType.NONE) {
                    if (otherCommand.getCommand() != CommandType.EREASE_SECTOR.getId()) {
                        if (command instanceof CommandMassStorage) {
                            if (((CommandMassStorage)command).getEncryptionType() == EncryptionType.NONE) {
                                if (command.getCommand() != CommandType.EREASE_SECTOR.getId()) { 
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public String toString() {
            // Supplies the per-command lines that findDiffs writes to the logs.
            return command.toString();
        }
    }
}
