package com.mitatro.jct.firmwaregenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * FirmwareFileConfigurationFactory builds main options (the {@link FirmwareFileConfiguration} class) which will
 * be used from the generating process as input parameters.<br/>
 *
 * From one {@link ArgumentOptions} class, could be multiple {@link FirmwareFileConfiguration} generated.
 * Since {@link ArgumentOptions#getFirmwareFiles()} could be more then one!<br/>
 * Each firmware file will be bundled inside one {@link FirmwareFileConfiguration}.
 */
public class FirmwareFileConfigurationFactory {

    /**
     * Throws even when reached through reflection, so the class is only used through its static
     * method.
     */
    private FirmwareFileConfigurationFactory() {
        throw new AssertionError("Utility class");
    }

    /**
     * Method generates the main configuration(s) for the firmware file generation.
     *
     * @param argumentOptions CLI options that have been read out
     * @return the main configuration(s)
     */
    public static List<FirmwareFileConfiguration> generateFromArgumentOptions(ArgumentOptions argumentOptions) {
        // at first check if all parameters have the right amount
        checkNumberOfParameterOrThrow(argumentOptions);
        // Runs only after the size check, so the get(i) lookups in the per-file builder cannot go
        // past the end of the address or layout list.
        return generateFirmwareFileConfigurations(argumentOptions);
    }

    /**
     * Checks the number of firmware file and their relevant arguments.
     * The number of firmware files and their relevant arguments should have the same length.
     *
     * @param argumentOptions CLI options that have been read out
     * @throws IllegalArgumentException if the number of firmware files differs to the other relevant arguments
     */
    private static void checkNumberOfParameterOrThrow(ArgumentOptions argumentOptions) {
        // Throws NullPointerException if any of the three lists is null. Example: 2 firmware
        // files, 2 addresses and 1 layout fail here; 0, 0 and 0 pass and yield an empty result.
        int numberOfFirmwareFiles = argumentOptions.getFirmwareFiles().size();
        int numberOfFlashAddresses = argumentOptions.getFlashAddresses().size();
        int numberOfLayouts = argumentOptions.getLayouts().size();
        if (numberOfFirmwareFiles != numberOfFlashAddresses || numberOfFirmwareFiles != numberOfLayouts) {
            throw new IllegalArgumentException(
                    "Argument mismatch: The number of firmware files (" + numberOfFirmwareFiles + ") differs" +
                    " either from the number of flash addresses (" + numberOfFlashAddresses + ")" +
                    " or the number of layouts (" + numberOfLayouts + ")");
        }
    }

    /**
     * Generate the list of {@link FirmwareFileConfiguration} depending on the number of firmware files.
     *
     * @param argumentOptions CLI options that have been read out
     * @return the list of {@link FirmwareFileConfiguration}
     */
    private static List<FirmwareFileConfiguration> generateFirmwareFileConfigurations(ArgumentOptions argumentOptions) {
        int numberOfFirmwareFiles = argumentOptions.getFirmwareFiles().size();
        // Computed once from the total count and set on every configuration, so it describes the
        // whole run, not the single file.
        boolean isSingleBootloaderFile = numberOfFirmwareFiles == 1;

        List<FirmwareFileConfiguration> firmwareFileConfigurations = new ArrayList<>();
        for (int i = 0; i < numberOfFirmwareFiles; i++) {
            FirmwareFileConfiguration firmwareFileConfiguration = getSingleFirmwareFileConfiguration(argumentOptions, i);
            // Controller numbers start at 1: index 0 becomes controller 1.
            firmwareFileConfiguration.setNumberOfController(i + 1);
            firmwareFileConfiguration.setSingleControllerFile(isSingleBootloaderFile);
            firmwareFileConfigurations.add(firmwareFileConfiguration);
        }
        return firmwareFileConfigurations;
    }

    /**
     * Generates the main configuration for a single firmware file generation.
     *
     * @param argumentOptions CLI options that have been read out
     * @param i               the index of the firmware file
     * @return the main configuration of one firmware file
     */
    private static FirmwareFileConfiguration getSingleFirmwareFileConfiguration(ArgumentOptions argumentOptions, int i) {
        FirmwareFileConfiguration tmpConfig = new FirmwareFileConfiguration();
        // Per-file values: the file, flash address and layout at index i belong together; all
        // other values are the same for every configuration.
        tmpConfig.setFirmwareFile(argumentOptions.getFirmwareFiles().get(i));
        tmpConfig.setOutputFile(argumentOptions.getOutputFile());
        tmpConfig.setDataFlashFile(argumentOptions.getDataFlashFile());
        // The maps are not copied; every configuration refers to the same instances taken from the
        // options.
        tmpConfig.setEsiBinFileMap(argumentOptions.getEsiBinFileMap());
        tmpConfig.setEepromBinFileMap(argumentOptions.getEepromBinFileMap());
        tmpConfig.setOutputFileDataFlashOnly(argumentOptions.getOutputFileDataFlashOnly());
        tmpConfig.setKeyFile(argumentOptions.getKeyFile());
        tmpConfig.setFlashStartAddress(argumentOptions.getFlashAddresses().get(i));
        tmpConfig.setFlashAddressLayoutFile(argumentOptions.getFlashLayoutFile());
        tmpConfig.setLayout(argumentOptions.getLayouts().get(i));
        tmpConfig.setComPort(argumentOptions.getComPort());
        tmpConfig.setDisplayedText(argumentOptions.getDisplayedText());
        tmpConfig.setSelectedMasterKey(argumentOptions.getSelectedMasterKey());
        tmpConfig.setProductList(argumentOptions.getProductList());
        tmpConfig.setHardwareGroupList(argumentOptions.getHardwareGroupList());
        tmpConfig.setFieldBusEncoding(argumentOptions.getFieldBusEncoding());
        tmpConfig.setMassStorage(argumentOptions.isMassStorage());
        tmpConfig.setBootloaderVersion(argumentOptions.getBootloaderVersion());
        tmpConfig.setEepromBlockSize(argumentOptions.getEepromBlockSize());
        return tmpConfig;
    }

}
