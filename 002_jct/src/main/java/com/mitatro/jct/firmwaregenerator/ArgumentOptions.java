/*
 * Mutable holder for parsed command-line values, filled through its setters and then read by
 * FirmwareFileConfigurationFactory, which derives one FirmwareFileConfiguration per firmware file
 * from it. The lists firmwareFiles, flashAddresses and layouts are parallel: the factory requires
 * them to have equal sizes and takes entry i of each for configuration i. Every other field is
 * copied unchanged into every configuration. Getters and setters store and return references as
 * they are, so collections passed in stay shared with the caller.
 */
package com.mitatro.jct.firmwaregenerator;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * ArgumentOptions class holds all available options between the command line and the primary object.
 * The object is used for the argument parsing conversions only. 
 */
public class ArgumentOptions {

    /**
     * Must be set before the factory runs, since it calls size() on this list. Its size sets how
     * many configurations are produced; for example, three files give three configurations
     * numbered 1 to 3.
     */
    private List<File> firmwareFiles;
    private File outputFile;

    private File dataFlashFile;

    /**
     * The factory hands the same map instance to every generated configuration, so a change made
     * through one of them is visible through all.
     */
    private Map<Integer, File> esiBinFileMap;
    private Map<Integer, File> eepromBinFileMap;

    private File outputFileDataFlashOnly;
    private File keyFile;
    /**
     * Index-aligned with firmwareFiles and must also be non-null. The factory throws
     * IllegalArgumentException when the sizes differ, for example two files with one address.
     */
    private List<Long> flashAddresses;
    /**
     * Index-aligned with firmwareFiles in the same way as flashAddresses; entry i becomes the
     * layout of configuration i.
     */
    private List<String> layouts;
    private String comPort;
    private String displayedText;
    /**
     * Primitive fields such as this one read as 0 or false when their setter is never called, and
     * those defaults are copied into each configuration.
     */
    private int selectedMasterKey;
    private String productList;
    private String hardwareGroupList;
    private long fieldBusEncoding;
    private boolean massStorage;

    private int bootloaderVersion;
    private int eepromBlockSize;
    /**
     * Copied into each configuration as its flashAddressLayoutFile, under a different name.
     */
    private File flashLayoutFile;

    public List<File> getFirmwareFiles() {
        return firmwareFiles;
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

    public List<Long> getFlashAddresses() {
        return flashAddresses;
    }

    public List<String> getLayouts() {
        return layouts;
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

    public File getFlashLayoutFile() {
        return flashLayoutFile;
    }

    public void setFirmwareFiles(List<File> firmwareFiles) {
        this.firmwareFiles = firmwareFiles;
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

    public void setFlashAddresses(List<Long> flashAddresses) {
        this.flashAddresses = flashAddresses;
    }

    public void setLayouts(List<String> layouts) {
        this.layouts = layouts;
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

    public void setFlashLayoutFile(File flashLayoutFile) {
        this.flashLayoutFile = flashLayoutFile;
    }
}
