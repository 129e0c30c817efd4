/*
 * Loads an ini file with ini4j and copies its output, input_files, encryption and meta options
 * into one `ArgumentOptions`. The flow is linear: the file is loaded and "format" is checked
 * first, then each option is read, converted and set in turn. Hex values (flash address, field
 * buses) have an optional 0x prefix stripped before parsing; block size and bootloader version are
 * read as decimal. Repeated product-code and path keys are paired by position into maps by
 * `generateMap`. Only the dataflash path and the flash layout path are checked for absence. A
 * missing mandatory key ends in a NullPointerException or NumberFormatException from the
 * conversion rather than a `JctResourceException`.
 */
package com.mitatro.jct.firmwaregenerator;

import com.mitatro.jct.exceptions.JctResourceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ini4j.Ini;
import org.ini4j.Profile;

public class IniParser {

    /**
     * Section names as written in brackets in the ini file.
     */
    private static final String SECTION_OUTPUT = "output";
    private static final String SECTION_META = "meta";
    private static final String SECTION_INPUT_FILES = "input_files";
    private static final String SECTION_ENCRYPTION = "encryption";

    private static final String OPTION_MASTER_KEY_INDEX = "master_key_index";
    private static final String OPTION_PRODUCT_CODES = "product_codes";
    private static final String OPTION_DISPLAY_NAME = "display_name";
    private static final String OPTION_FLASH_ADDRESS = "flash_address";
    private static final String OPTION_LAYOUT = "layout";
    private static final String OPTION_FLASH_LAYOUT_PATH = "flash_layout_path";

    private static final String OPTION_KC_COM_PORT = "kc_com_port";
    private static final String OPTION_KEY_FILE_PATH = "key_file_path";

    /**
     * These product-code and path keys may repeat within input_files; the n-th code belongs to the
     * n-th path.
     */
    private static final String OPTION_EEPROM_BIN_PRODUCT_CODE = "eeprom_bin_product_code";
    private static final String OPTION_EEPROM_BIN_PATH = "eeprom_bin_path";

    private static final String OPTION_ESI_BIN_PRODUCT_CODE = "esi_bin_product_code";
    private static final String OPTION_ESI_BIN_PATH = "esi_bin_path";

    private static final String OPTION_FORMAT = "format";
    private static final String OPTION_FIRMWARE_PATH = "firmware_path";
    private static final String OPTION_DATAFLASH_PATH = "dataflash_path";
    private static final String OPTION_DATAFLASH_ONLY_PATH = "dataflash_only_path";
    private static final String OPTION_OUTPUT_PATH = "output_path";

    private static final String OPTION_FIELD_BUSES = "field_buses";
    private static final String OPTION_BL_VERSION = "bl_version";
    private static final String OPTION_EEPROM_BLOCK_SIZE = "eeprom_block_size";


    private static final Log logger = LogFactory.getLog(IniParser.class);

    /**
     * Returns an `Optional` that is always present when no exception is thrown.
     */
    public static Optional<ArgumentOptions> parseIniFile(File iniFile) throws JctResourceException {
        logger.debug("Reading file " + iniFile.getAbsolutePath());
        Ini ini = null;
        try {
            ini = new Ini(iniFile);
        } catch (IOException e) {
            // I/O failures while loading are wrapped so callers only handle
            // `JctResourceException`.
            throw new JctResourceException("Reading of the ini file " + iniFile.getAbsolutePath() + " failed.", e);
        }
        ArgumentOptions argOpts = new ArgumentOptions();

        String format = ini.get(SECTION_OUTPUT, OPTION_FORMAT); // (get = Get the specified option as a string)
        logger.debug("format is " + format);
        // The comparison is case-sensitive, so only lowercase "bin" or "fw" passes; a missing key
        // fails here with a NullPointerException.
        if(!format.equals("bin") && !format.equals("fw")) {
            throw new JctResourceException("The format in the ini file " + iniFile.getAbsolutePath() + " is \"" + format + "\" but only the options \"bin\" and \"fw\" are allowed.");
        }
        // "bin" selects mass-storage output and "fw" does not; this flag later chooses command
        // builders and chunk sizes.
        argOpts.setMassStorage(format.equals("bin"));


        String outputPath = ini.fetch(SECTION_OUTPUT, OPTION_OUTPUT_PATH); // (fetch = Get the specified option as a string)
        logger.debug("output path: " + outputPath);
        // The output path is mandatory because `new File(null)` throws.
        argOpts.setOutputFile(new File(outputPath));

        String outputDataflashOnlyPath = ini.fetch(SECTION_OUTPUT, OPTION_DATAFLASH_ONLY_PATH); // (fetch = Get the specified option as a string)
        logger.debug("dataflash only output path: " + outputDataflashOnlyPath);
        argOpts.setOutputFileDataFlashOnly(new File(outputDataflashOnlyPath));

        String dataflashPath = ini.fetch(SECTION_INPUT_FILES, OPTION_DATAFLASH_PATH); // (fetch = Get the specified option as a string)
        // The dataflash input is optional and is left unset when absent.
        if(dataflashPath != null) {
            logger.debug("dataflash input file: " + dataflashPath);
            argOpts.setDataFlashFile(new File(dataflashPath));
        }

        String firmwarePath = ini.fetch(SECTION_INPUT_FILES, OPTION_FIRMWARE_PATH); // (fetch = Get the specified option as a string)
        logger.debug("firware input file: " + firmwarePath);
        ArrayList<File> firmwareFiles = new ArrayList<File>();
        // The ini form supports a single firmware file, wrapped in a list.
        firmwareFiles.add(new File(firmwarePath));
        argOpts.setFirmwareFiles(firmwareFiles);

        // ESI files are mapped first, then EEPROM files; both come from input_files.
        addBinPaths(ini, argOpts);
        addEepromPaths(ini, argOpts);

        String eepromBlockSizeString = ini.fetch(SECTION_INPUT_FILES, OPTION_EEPROM_BLOCK_SIZE);
        // Parsed as decimal; a missing key throws NumberFormatException.
        Integer eepromBlockSize = Integer.parseInt(eepromBlockSizeString);
        logger.debug("eeprom block size: " + eepromBlockSizeString);
        argOpts.setEepromBlockSize(eepromBlockSize);

        // ini4j converts the value to Integer; an absent key gives null.
        Integer masterKeyIndex = ini.fetch(SECTION_ENCRYPTION, OPTION_MASTER_KEY_INDEX, Integer.class); // (fetch = Get the specified option as an integer)
        logger.debug("master key index: " + masterKeyIndex);
        argOpts.setSelectedMasterKey(masterKeyIndex);

        String keyFilePath = ini.fetch(SECTION_ENCRYPTION, OPTION_KEY_FILE_PATH);
        logger.debug("key file path: " + keyFilePath);
        argOpts.setKeyFile(new File(keyFilePath));

        String comPort = ini.fetch(SECTION_ENCRYPTION, OPTION_KC_COM_PORT); // (fetch = Get the specified option as a string)
        logger.debug("com port: " + comPort);
        argOpts.setComPort(comPort);

        String flashAddressString = ini.fetch(SECTION_META, OPTION_FLASH_ADDRESS);
        // Only a lowercase "0x" is stripped, and the rest is always read as hex. Example: "0x8000"
        // and "8000" both give 32768, while "0X8000" fails to parse.
        flashAddressString = flashAddressString.startsWith("0x")
                ? flashAddressString.substring(2, flashAddressString.length())
                : flashAddressString;
        Long flashAddressNumber = Long.parseLong(flashAddressString, 16);
        logger.debug("flash start address: " +flashAddressNumber);
        ArrayList<Long> flashAddresses = new ArrayList<Long>();
        flashAddresses.add(flashAddressNumber);
        argOpts.setFlashAddresses(flashAddresses);

        // One layout for the one controller, as -layout gives it; the flash layout file is optional.
        argOpts.setLayouts(new ArrayList<>(Collections.singletonList(ini.fetch(SECTION_META, OPTION_LAYOUT))));
        String flashLayoutPath = ini.fetch(SECTION_META, OPTION_FLASH_LAYOUT_PATH);
        // The flash layout file is optional and is left unset when absent.
        if (flashLayoutPath != null) {
            argOpts.setFlashLayoutFile(new File(flashLayoutPath));
        }

        String displayName = ini.fetch(SECTION_META, OPTION_DISPLAY_NAME);
        logger.debug("name to display: " +displayName);
        argOpts.setDisplayedText(displayName);

        String productCodes = ini.fetch(SECTION_META, OPTION_PRODUCT_CODES);
        logger.debug("product codes: " + productCodes);
        // Product codes are passed on as the raw string without parsing here.
        argOpts.setProductList(productCodes);

        // This key is used as a literal rather than a constant.
        String hardwareGroupCodes = ini.fetch(SECTION_META, "hardware_group_codes");
        logger.debug("hardware group codes: " +hardwareGroupCodes);
        argOpts.setHardwareGroupList(hardwareGroupCodes);

        String fieldBusesString = ini.fetch(SECTION_META, OPTION_FIELD_BUSES);
        // Same prefix handling as the flash address. Example: "0x11" gives 17. The log shows the
        // stripped string, not the number.
        fieldBusesString = fieldBusesString.startsWith("0x")
                ? fieldBusesString.substring(2, fieldBusesString.length())
                : fieldBusesString;
        Long fieldBuses = Long.parseLong(fieldBusesString, 16);
        logger.debug("field buses: " + fieldBusesString);
        argOpts.setFieldBusEncoding(fieldBuses);

        String blVersionString = ini.fetch(SECTION_META, OPTION_BL_VERSION);
        // The bootloader version is decimal; values above 2 switch data-block commands to byte
        // addresses in `FirmwareGeneratorUtil`.
        Integer blVersion = Integer.parseInt(blVersionString);
        logger.debug("bl version: " + blVersionString);
        argOpts.setBootloaderVersion(blVersion);

        return Optional.of(argOpts);
    }

    /**
     * Builds the EEPROM product-code-to-file map from input_files.
     */
    private static void addEepromPaths(final Ini ini, final ArgumentOptions argOpts) throws JctResourceException {
        Profile.Section section = ini.get(SECTION_INPUT_FILES);
        Map<Integer, File> eepromMap = generateMap(section, OPTION_EEPROM_BIN_PRODUCT_CODE, OPTION_EEPROM_BIN_PATH);

        argOpts.setEepromBinFileMap(eepromMap);
    }

    /**
     * Builds the ESI product-code-to-file map from input_files.
     */
    private static void addBinPaths(final Ini ini, ArgumentOptions argOpts) throws JctResourceException {
        Profile.Section section = ini.get(SECTION_INPUT_FILES);
        Map<Integer, File> esiMap = generateMap(section, OPTION_ESI_BIN_PRODUCT_CODE, OPTION_ESI_BIN_PATH);

        argOpts.setEsiBinFileMap(esiMap);
    }

    /**
     * Pairs all values of the code key with all values of the path key by index. Example: codes
     * 100, 200 and paths a.bin, b.bin give {100→a.bin, 200→b.bin}. Unequal counts throw; a
     * repeated code keeps the later path, because `HashMap.put` overwrites.
     */
    private static Map<Integer, File> generateMap(Profile.Section section, String productCode, String path) throws JctResourceException {
        int[] productCodeArray = section.fetchAll(productCode, int[].class); // Fetch all product codes and their file paths from the ini section
        String[] eepromPathArray = section.fetchAll(path, String[].class);
        if(productCodeArray.length != eepromPathArray.length) {
            throw new JctResourceException("The ini file has " + eepromPathArray.length + " eeprom files but " + productCodeArray.length + " product codes (every file needs exactly one product code).");
        }
        Map<Integer, File> eepromMap = new HashMap<>();
        for(int i = 0; i < eepromPathArray.length; i++) {
            eepromMap.put(productCodeArray[i], new File(eepromPathArray[i]));
        }
        return eepromMap;
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private IniParser() {
        throw new AssertionError("Utility class");
    }

}
