/*
 * Describes the input for generating output from one firmware file;
 * FirmwareFileConfigurationFactory builds it from ArgumentOptions, and it is then only read
 * through its getters. firmwareFile, flashStartAddress and layout come from position i of the
 * matching ArgumentOptions lists. numberOfController and singleControllerFile are derived from i
 * and the list size. Every other field is copied as is from the options, so configurations made in
 * one run differ only in numberOfController, firmwareFile, flashStartAddress and layout.
 */
package com.mitatro.jct.firmwaregenerator;

import java.io.File;
import java.util.Map;

/**
 * FirmwareFileConfiguration class holds all available options for the firmware file generation.
 * The object is used for message or command generation only. Details of the messages or commands must
 * be resolved during generation.
 */
public class FirmwareFileConfiguration {

    /**
     * Entry i of ArgumentOptions.getFirmwareFiles(); each configuration holds exactly one file,
     * unlike the list in the options.
     */
    private File firmwareFile;
    private File outputFile;

    private File dataFlashFile;

    /**
     * Shared by reference with ArgumentOptions and with every other configuration from the same
     * run, because the factory passes the getter result straight to the setter.
     */
    private Map<Integer, File> esiBinFileMap;
    private Map<Integer, File> eepromBinFileMap;

    private File outputFileDataFlashOnly;
    private File keyFile;
    /**
     * Boxed because it is taken directly from the List<Long> of flash addresses. It is null only
     * if that list holds null at this index, so code that unboxes it must allow for that.
     */
    private Long flashStartAddress;
    private String layout;
    private String comPort;
    private String displayedText;
    private int selectedMasterKey;
    private String productList;
    private String hardwareGroupList;
    private long fieldBusEncoding;
    private boolean massStorage;
    private int bootloaderVersion;
    /**
     * Copied unchanged from the options like the other scalar settings; it is 0 if never set
     * there, since primitives default to 0.
     */
    private int eepromBlockSize;

    /**
     * One-based position of this configuration in the factory's list, set to i + 1; with three
     * firmware files the values are 1, 2 and 3. It holds 0 if the setter is never called.
     */
    private int numberOfController;

    /**
     * True only when exactly one firmware file was given; with two or more files every
     * configuration, including the first, gets false.
     */
    private boolean singleControllerFile;

    /**
     * Takes the value of ArgumentOptions.getFlashLayoutFile(); the field name differs from the
     * option's.
     */
    private File flashAddressLayoutFile;

    public File getFirmwareFile() {
        return firmwareFile;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public File getDataFlashFile() {
        return dataFlashFile;
    }

    public Map<Integer, File> getEsiBinFileMap() {
        return esiBinFileMap;
    }

    public Map<Integer, File> getEepromBinFileMap() {
        return eepromBinFileMap;
    }

    public File getOutputFileDataFlashOnly() {
        return outputFileDataFlashOnly;
    }

    public File getKeyFile() {
        return keyFile;
    }

    public Long getFlashStartAddress() {
        return flashStartAddress;
    }

    public String getLayout() {
        return layout;
    }

    public String getComPort() {
        return comPort;
    }

    public String getDisplayedText() {
        return displayedText;
    }

    public int getSelectedMasterKey() {
        return selectedMasterKey;
    }

    public String getProductList() {
        return productList;
    }

    public String getHardwareGroupList() {
        return hardwareGroupList;
    }

    public long getFieldBusEncoding() {
        return fieldBusEncoding;
    }

    public boolean isMassStorage() {
        return massStorage;
    }

    public int getBootloaderVersion() {
        return bootloaderVersion;
    }

    public int getEepromBlockSize() {
        return eepromBlockSize;
    }

    public int getNumberOfController() {
        return numberOfController;
    }

    public boolean isSingleControllerFile() { return singleControllerFile; }

    public File getFlashAddressLayoutFile() {
        return flashAddressLayoutFile;
    }

    public void setFirmwareFile(File firmwareFile) {
        this.firmwareFile = firmwareFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setDataFlashFile(File dataFlashFile) {
        this.dataFlashFile = dataFlashFile;
    }

    public void setEsiBinFileMap(Map<Integer, File> esiBinFileMap) {
        this.esiBinFileMap = esiBinFileMap;
    }

    public void setEepromBinFileMap(Map<Integer, File> eepromBinFileMap) {
        this.eepromBinFileMap = eepromBinFileMap;
    }

    public void setOutputFileDataFlashOnly(File outputFileDataFlashOnly) {
        this.outputFileDataFlashOnly = outputFileDataFlashOnly;
    }

    public void setKeyFile(File keyFile) {
        this.keyFile = keyFile;
    }

    public void setFlashStartAddress(Long flashStartAddress) {
        this.flashStartAddress = flashStartAddress;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    public void setDisplayedText(String displayedText) {
        this.displayedText = displayedText;
    }

    public void setSelectedMasterKey(int selectedMasterKey) {
        this.selectedMasterKey = selectedMasterKey;
    }

    public void setProductList(String productList) {
        this.productList = productList;
    }

    public void setHardwareGroupList(String hardwareGroupList) {
        this.hardwareGroupList = hardwareGroupList;
    }

    public void setFieldBusEncoding(long fieldBusEncoding) {
        this.fieldBusEncoding = fieldBusEncoding;
    }

    public void setMassStorage(boolean massStorage) {
        this.massStorage = massStorage;
    }

    public void setBootloaderVersion(int bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }

    public void setEepromBlockSize(int eepromBlockSize) {
        this.eepromBlockSize = eepromBlockSize;
    }

    public void setNumberOfController(int numberOfController) {
        this.numberOfController = numberOfController;
    }

    public void setSingleControllerFile(boolean singleControllerFile) {
        this.singleControllerFile = singleControllerFile;
    }

    public void setFlashAddressLayoutFile(File flashAddressLayoutFile) {
        this.flashAddressLayoutFile = flashAddressLayoutFile;
    }
}
