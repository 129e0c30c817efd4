/*
 * Builds bootloader command objects for firmware and EEPROM uploads and provides byte-array
 * helpers used around them. The `isMassStorage` flag chooses between a mass-storage upload command
 * and a general, encrypted or version-3 command, and the bootloader version decides the address
 * form for data-block commands. The helpers pad data with 0xFF, detect non-0xFF content, count
 * EEPROM blocks, trim EEPROM images, fill arrays randomly and read files. `buildEepromCommand` and
 * `calculateNumberOfBlocks` both use 488 bytes as the mass-storage chunk size. With the same flags
 * and block size, the block count therefore matches the slices that one command per chunk would
 * take. The static `Random` is shared by every call to `fillWithRandomData`.
 */
package com.mitatro.jct.firmwaregenerator;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandEncrypted;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.bootloader.commands.CommandMassStorage;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.commands.CommandVersion3;
import com.mitatro.jct.bootloader.commands.EndianUtil;
import com.mitatro.jct.bootloader.enums.EncryptionType;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychange;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

public class FirmwareGeneratorUtil {

    /**
     * Granule in bytes that `padGenericBinaryData` rounds lengths up to.
     */
    public final static int KBYTE_64 = 64;
    /**
     * The 0xFF byte counts as empty content for padding, emptiness checks and EEPROM trimming.
     */
    public final static byte EMPTY_BYTE = (byte) 0xFF;

    /**
     * Multiplier that turns a kilobyte counter into a byte address for bootloader versions above
     * 2.
     */
    private static final int BLOCK_LENGTH = 1024;
    /**
     * Length of the product-number prefix; only the first four bytes of the encoded number are
     * copied into each EEPROM payload.
     */
    private static final int PRODUCT_NO_SIZE = 4;
    
    private static final int BLOCK_LENGTH_FOR_EEPROM_MASS_STORAGE_CMD = 496 - 4;
    /**
     * Maximum EEPROM payload bytes per mass-storage command, not counting the 4-byte product
     * prefix; also the divisor for mass-storage block counts.
     */
    private static final int MAX_DATA_FOR_EEPROM_MASS_STORAGE_CMD = 488;
    /**
     * EEPROM image limit of 0x1000 (4096) bytes enforced by `cutContentToAllowedMaximum`.
     */
    private static final int MAX_ALLOWED_DATA_FOR_EEPROM = 0x1000;

    private static Random random = new Random();

    public static Command buildGeneralCommand(byte[] data, int command, boolean isMassStorage) {
        if (isMassStorage) {
            return CommandMassStorage.buildFirmwareUploadCommand()
                   .withCommand(command)
                   .withData(data)
                   .build();
        } else {
            return new CommandGeneral.CommandGeneralBuilder()
                   .withCommand(command)
                   .withData(data)
                   .build();
        }
    }

    /**
     * Non-mass-storage targets get a `CommandEncrypted`; mass-storage targets get an upload
     * command with header version 0x201 and `SIMPLE` encryption, and both carry the same address,
     * key file and key changer.
     */
    public static Command buildEncryptedCommand(byte[] data, int command, long address, boolean isMassStorage, File keyFile, BootloaderKeychange keyChanger) {
        if (!isMassStorage) {
            return new CommandEncrypted.Builder()
                   .withCommand(command)
                   .withData(data)
                   .withAddress(address)
                   .withKeyChanger(keyChanger)
                   .withKeyFile(keyFile)
                   .build();
        } else {
            return CommandMassStorage.buildFirmwareUploadCommand()
                   .withCommand(command)
                   .withHeaderVersion(0x201)
                   .withData(data)
                   .withEncryptionType(EncryptionType.SIMPLE)
                   .withAddress(address)
                   .withKeyFile(keyFile)
                   .withKeyChanger(keyChanger)
                   .withAddress(address)
                   .build();
        }
    }

    public static CommandVersion3 buildVersion3Command(int command, byte[] data, long address) {
        return new CommandVersion3.CommandVersion3Builder()
               .withCommand(command)
               .withData(data)
               .withAddress(address)
               .build();
    }

    /**
     * Takes one slice of `data` starting at `counter`, prefixes it with the product number and
     * uses `counter` as the command address; `counter` must not exceed `data.length`. Example:
     * 1000 bytes at counter 976 in mass-storage mode gives length min(488, 24) = 24 and a 28-byte
     * payload.
     */
    public static Command buildEepromCommand(byte[] data, int counter, CommandType type, int productNumber, boolean isMassStorage, int eepromSize) {
        
        // Mass storage commands are limited in data length and use little endian for the product number
        int length = 0;
        byte[] productAsByte;
        if (isMassStorage) {
            length = Math.min(MAX_DATA_FOR_EEPROM_MASS_STORAGE_CMD, (data.length-counter));
            productAsByte = EndianUtil.toLittleEndianLong(productNumber);
        } else {
            length = Math.min(eepromSize, data.length - counter);
            productAsByte = EndianUtil.toBigEndianLong(productNumber);
        }

        // Payload layout: 4 product-number bytes followed by `length` data bytes.
        byte[] dataWithProductNumber = new byte[length + PRODUCT_NO_SIZE];
        System.arraycopy(productAsByte, 0, dataWithProductNumber, 0, PRODUCT_NO_SIZE);
        System.arraycopy(data, counter, dataWithProductNumber, PRODUCT_NO_SIZE, length);

        if (isMassStorage) {
            return CommandMassStorage.buildFirmwareUploadCommand()
                   .withCommand(type.getId())
                   .withAddress(counter)
                   .withData(dataWithProductNumber)
                   .build();
        } else {
            // Without mass storage the slice goes out as a version-3 command whose address is the
            // byte offset `counter`.
            return FirmwareGeneratorUtil.buildVersion3Command(type.getId(), dataWithProductNumber, counter);
        }
    }

    /**
     * For counter 3, a bootloader version 3 gets byte address 3072 in a version-3 command, while
     * version 2 or lower gets the raw counter 3 through `withDataLength` of a general command.
     */
    public static Command buildCommandByBlVersion(CommandType commandType, int counterInKb, byte[] data, int bootloaderVersion) throws JctProtocolException {
        if (commandType == CommandType.ERASE_DATABLOCK || commandType == CommandType.WRITE_DATABLOCK_IN_DATAFLASH) {
            // Bootloader versions above 2 expect a byte address instead of a kilobyte counter
            int address = (bootloaderVersion > 2 ? counterInKb * BLOCK_LENGTH : counterInKb);

            if (bootloaderVersion > 2) {
                return buildVersion3Command(commandType.getId(), data, address);
            } else {
                return new CommandGeneral.CommandGeneralBuilder()
                       .withCommand(commandType.getId())
                       .withData(data)
                       .withDataLength(address)
                       .build();
            }
        } else {
            // Every other command type is rejected, so callers may only pass the two data-block
            // types.
            throw new JctProtocolException("Only the command types ERASE_DATABLOCK and WRITE_DATABLOCK_IN_DATAFLASH are allowed. The command type tried was: " + commandType.name());
        }
    }



    public static byte[] padGenericBinaryData(byte[] data) {
        // Rounds up to a multiple of 64 and fills the tail with 0xFF. Example: 100 bytes gives
        // ceil(100/64) = 2, so 128 bytes, the last 28 being 0xFF. An empty input gives an empty
        // array.
        byte[] paddedData = new byte[(int)(Math.ceil(data.length / (float)KBYTE_64) * KBYTE_64)];
        Arrays.fill(paddedData, EMPTY_BYTE);
        System.arraycopy(data, 0, paddedData, 0, data.length);
        return paddedData;
    }

    /**
     * Returns true at the first byte other than 0xFF in [`readStartPointer`, `readEndPointer`). An
     * empty array is false whatever the pointers are; otherwise both pointers must lie within the
     * array.
     */
    public static boolean isContentNotEmpty(byte[] firmwareContent, int readStartPointer, int readEndPointer) {
        if(firmwareContent.length == 0) {
            return false;
        }
        for (int i = readStartPointer; i < readEndPointer; i++) {
            if (firmwareContent[i] != (byte) 0xFF) {
                return true;
            }
        }
        return false;
    }

    public static int calculateNumberOfBlocks(byte[] binContent, boolean isMassStorage, int eepromBlockSize) {
        // A double divisor keeps the division from truncating. Example: 1000 bytes in mass-storage
        // mode gives ceil(1000/488) = 3 blocks.
        double devider = isMassStorage ? MAX_DATA_FOR_EEPROM_MASS_STORAGE_CMD : eepromBlockSize;
        return (int) Math.ceil(binContent.length / devider);
    }

    /**
     * Scans from the end down to index 4096 and throws if any byte there is not 0xFF; otherwise it
     * returns exactly 4096 bytes. Shorter content skips the loop and is padded by `copyOfRange`
     * with zero bytes, not 0xFF.
     */
    public static byte[] cutContentToAllowedMaximum(byte[] content) throws JctResourceException {
        for(int i = content.length-1; i >= MAX_ALLOWED_DATA_FOR_EEPROM; i--) {
            if(content[i] != FirmwareGeneratorUtil.EMPTY_BYTE) {
                throw new JctResourceException("Found Eeprom data which is bigger than " + MAX_ALLOWED_DATA_FOR_EEPROM + " bytes! That is not allowed.");
            }
        }
        return Arrays.copyOfRange(content, 0, MAX_ALLOWED_DATA_FOR_EEPROM);
    }
    
    /**
     * Overwrites the given array in place using the shared `Random`.
     */
    public static void fillWithRandomData(byte[] data) {
        random.nextBytes(data);
    }
    
    public static byte[] loadBinaryFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private FirmwareGeneratorUtil() {
        throw new AssertionError("Utility class");
    }

}
