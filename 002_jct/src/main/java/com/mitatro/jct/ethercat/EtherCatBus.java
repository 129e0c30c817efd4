package com.mitatro.jct.ethercat;

import com.ethercat.lib.CharVector;
import com.ethercat.lib.DeviceDescription;
import com.ethercat.lib.DeviceDescriptionVector;
import com.ethercat.lib.EtherCATLib;
import com.ethercat.lib.EthernetDevicesDescription;
import com.ethercat.lib.EthernetDevicesDescriptionVector;
import com.ethercat.lib.IntVector;
import com.ethercat.lib.LogLevel;
import com.ethercat.lib.LongVector;
import com.ethercat.lib.Result;
import com.ethercat.lib.ResultCharArray;
import com.ethercat.lib.ResultLong;
import com.ethercat.lib.ResultLongArray;
import com.ethercat.lib.ShortVector;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.utils.ArrayUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Uses the JNI wrapper of EtherCat master to communicate with the bus
 */
public class EtherCatBus {

    private static final String FAILED_ERROR_MESSAGE = " failed. Error message: ";
    private static final String ON_THE_DEVICE = "' on the device ";
    private static final String THE_OD_ADDRESS = "The OdAddress ";
    private static final int DELAY_FOR_STARTING_BOOTLOADER = 1000;
    private static final int DELAY_FOR_FLASHING_FIRMWARE = 5000;
    /**
     * Serializes calls into the native library. openHardware, rescanBus, writeEeprom, readEeprom
     * and the two list getters call the library without holding it.
     */
    private final Object lock = new Object();
    private EtherCATLib etherCATLib;

    /**
     * @param etherCATLib a library for ethercat communication
     */
    public EtherCatBus(EtherCATLib etherCATLib) {
        this.etherCATLib = etherCATLib;
        // Applies to the library instance passed in, so every EtherCatBus built on it leaves it at
        // Debug.
        this.etherCATLib.setLoggingLevel(LogLevel.Debug);
    }

    /**
     * Open a hardware interface for ethercat
     *
     * @param ifname                   the name of the interface e.g. eth0
     * @param collectDeviceInformation set to true to collect information about all devices on the bus
     * @return result with status and error message
     */
    public Result openHardware(final String ifname, final boolean collectDeviceInformation) {
        return etherCATLib.openHardware(ifname, collectDeviceInformation);
    }

    /**
     * Closes the hardware interface
     */
    public void closeHardware() {
        synchronized (lock) {
            etherCATLib.closeHardware();
        }
    }

    /**
     * Starts the ethercat bus and puts all devices to operation mode (process data can be sent)
     *
     * @return result with status and error message
     */
    public Result startBusToOperational() {
        synchronized (lock) {
            return etherCATLib.startBusToOperational();
        }
    }

    /**
     * Starts the ethercat bus and puts all devices to preoperational mode (process data communication is not possible)
     *
     * @return result with status and error message
     */
    public Result startBusToPreOperational() {
        synchronized (lock) {
            return etherCATLib.startBusToPreOperational();
        }
    }

    /**
     * Starts the ethercat bus and puts all devices to boot mode
     *
     * @return result with status and error message
     */
    public Result startBusToBoot() {
        synchronized (lock) {
            return etherCATLib.startBusToBoot();
        }
    }

    /**
     * Restarts one bus device by putting it into boot mode and back to operation mode
     *
     * @param uid of the device
     * @return result with status and error message
     */
    public Result restartDevice(final int uid) {
        synchronized (lock) {
            // If boot mode fails, its result is returned as is and op mode is never attempted.
            Result result = etherCATLib.putDeviceInBootMode(uid);
            if (!result.GetResult()) {
                return result;
            }

            // An interrupt here returns a failure after boot mode already succeeded, so the device
            // stays in boot mode. The interrupt flag is restored for the caller.
            try {
                TimeUnit.MILLISECONDS.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Result(false, "InterruptedException");
            }

            return etherCATLib.putDeviceFromBootToOpMode(uid);
        }
    }

    /**
     * Puts one device to boot mode
     *
     * @param uid of the device
     * @return result with status and error message
     */
    public Result putDeviceInBootMode(final int uid) {
        synchronized (lock) {
            return etherCATLib.putDeviceInBootMode(uid);
        }
    }

    /**
     * Puts one device to Init state
     *
     * @param uid of the device
     * @return result with status and error message
     */
    public Result putDeviceInInitMode(final int uid) {
        synchronized (lock) {
            return etherCATLib.putDeviceInInitMode(uid);
        }
    }

    /**
     * Puts one bus device from boot mode operation mode
     *
     * @param uid of the device
     * @return result with status and error message
     */
    public Result putDeviceFromBootToOpMode(final int uid) {
        synchronized (lock) {
            return etherCATLib.putDeviceFromBootToOpMode(uid);
        }
    }

    /**
     * Updates the firmware of the given slave
     *
     * @param uid        the slave id
     * @param sourceFile file with content
     * @return result with status and error message
     */
    public Result firmwareUpdateOnOneDevice(final int uid, final File sourceFile) throws JctResourceException {
        // Reads the file before taking the lock. An unreadable file throws JctResourceException
        // without touching the device, and disk I/O does not block other bus calls.
        final CharVector buffer = getCharVector(sourceFile);
        synchronized (lock) {
            // Order matters: boot mode, wait DELAY_FOR_STARTING_BOOTLOADER, write the image as
            // "firmware.bin", wait DELAY_FOR_FLASHING_FIRMWARE, then back to op mode. The lock is
            // held throughout, so other locked calls wait at least 6000 ms.
            Result result = etherCATLib.putDeviceInBootMode(uid);
            if (!result.GetResult()) {
                return result;
            }

            try {
                TimeUnit.MILLISECONDS.sleep(DELAY_FOR_STARTING_BOOTLOADER);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Result(false, "Interrupted");
            }

            result = etherCATLib.writeFileOverEtherCat(uid, buffer, "firmware.bin");
            if (!result.GetResult()) {
                return result;
            }

            // An interrupt or failed write from here on returns with the device still in boot
            // mode.
            try {
                TimeUnit.MILLISECONDS.sleep(DELAY_FOR_FLASHING_FIRMWARE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Result(false, "Interrupted");
            }

            return etherCATLib.putDeviceFromBootToOpMode(uid);
        }
    }

    /**
     * Rescan the bus to detect all slave devices. Note the id of the devices may change.
     *
     * @param collectDeviceInformation if true the device information are collected again
     *                                 e.g. vendor id of the device, serial number
     * @return result with status and error message
     */
    public Result rescanBus(boolean collectDeviceInformation) {
        // Runs without the lock. Ids from getDeviceIdList obtained before this call may no longer
        // match afterwards.
        return etherCATLib.rescanBus(collectDeviceInformation);
    }

    /**
     * Returns the state of the bus device
     *
     * @param slaveId of the device
     * @return state of the device
     */
    public EtherCatState getDeviceState(final int slaveId) {
        synchronized (lock) {
            com.ethercat.lib.EtherCatState deviceState = etherCATLib.getOneDeviceState(slaveId);
            // Maps by constant name via Enum.valueOf, not by abbreviation. A library state whose
            // name has no identical constant here throws IllegalArgumentException.
            return geEtherCatState(deviceState);
        }
    }

    /**
     * Returns a list of all network interfaces and their description
     * @return map ethercat interfaces with the interface name as key
     */
    public Map<String, String> getNetworkInterfaces() {
        synchronized (lock) {
            final Map<String, String> ethernetDeviceDescriptions = new HashMap<>();
            EthernetDevicesDescriptionVector descriptionVector = etherCATLib.getEthernetDevicesDescriptionList();
            for (int i = 0; i < descriptionVector.capacity(); i++) {
                EthernetDevicesDescription devicesDescription = descriptionVector.get(i);
                // Interfaces are keyed by name. If two entries share a name, the later one
                // overwrites the earlier.
                ethernetDeviceDescriptions.put(devicesDescription.getName(), devicesDescription.getDescription());
            }
            return ethernetDeviceDescriptions;
        }
    }

    /*
     * OD read and write
     */

    /**
     * Reads a Od number
     *
     * @param slaveId  of the Device
     * @param odAddress OdAddress of the entry e.g. {A603:00}
     * @return value of the Od number
     */
    public long readRawNumber(final int slaveId, final OdAddress odAddress) throws JctProtocolException {
        synchronized (lock) {
            int index = odAddress.getIndex();
            short subIndex = (short) odAddress.getSubIndex();
            ResultLong numberRaw = etherCATLib.readOdNumberRaw(slaveId, index, subIndex);
            if (!numberRaw.GetResult()) {
                throw new JctProtocolException(THE_OD_ADDRESS + odAddress.toString() + " could not be read.");
            }
            return numberRaw.getLong();
        }
    }

    /**
     * Reads a string or octet-string
     *
     * @param slaveId       of the Device
     * @param odAddress      OdAddress of the entry e.g. {1009:00}
     * @param isOctetString true if the entry has the octet-string datatype
     * @return value as string
     */
    public String readString(final int slaveId, final OdAddress odAddress, final boolean isOctetString) throws JctProtocolException {
        synchronized (lock) {
            int index = odAddress.getIndex();
            // On success the string value is carried in the result's message, which is returned
            // directly.
            Result result = etherCATLib.readOdString(slaveId, index, isOctetString);
            if (!result.GetResult()) {
                throw new JctProtocolException(THE_OD_ADDRESS + odAddress.toString() + " could not be read.");
            }
            return result.GetMessage();
        }
    }

    /**
     * Writes a Od number
     *
     * @param slaveId  of the Device
     * @param odAddress OdAddress of the entry e.g. {A603:00}
     * @param length    the length in bytes
     * @param value     value of the od entry
     */
    public void writeRawNumber(final int slaveId, final OdAddress odAddress,
                               final int length, final long value) throws JctProtocolException {
        synchronized (lock) {
            int index = odAddress.getIndex();
            short subIndex = (short) odAddress.getSubIndex();
            // length is the size of the entry in bytes. value is passed as is, with no range check
            // against length.
            Result result = etherCATLib.writeOdNumberRaw(slaveId, index, subIndex, length, value);
            if (!result.GetResult()) {
                throw new JctProtocolException(THE_OD_ADDRESS + odAddress.toString() + " could not be written with the value " + value + ". Error message: " + result.GetMessage());
            }
        }
    }

    /*
     * File Over EtherCat (FoE)
     */

    /**
     * Writes data into a file on the slave FoE
     *
     * @param slaveId         of the Device
     * @param data            byte array with data
     * @param destinationFile destination (slave file name)
     */
    public void writeFileContentOverEtherCat(final int slaveId, final byte[] data,
                                             final String destinationFile) throws JctProtocolException {
        // The byte array is copied into a CharVector inside the lock, unlike
        // firmwareUpdateOnOneDevice, which converts before locking.
        synchronized (lock) {
            writeFileContent(slaveId, data, destinationFile);
        }
    }

    /**
     * writes file into the slave FoE
     *
     * @param slaveId         of the Device
     * @param sourceFile      source (PC file)
     * @param destinationFile destination (slave file name)
     */
    public void writeFileOverEtherCat(final int slaveId, final File sourceFile,
                                      final String destinationFile) throws JctProtocolException, JctResourceException {
        synchronized (lock) {
            writeFile(slaveId, sourceFile, destinationFile);
        }
    }

    /**
     * Writes eeprom data
     *
     * @param slaveId       of the Device
     * @param eepromAddress eeprom address offset
     * @param data          eeprom data byte array
     */
    public Result writeEeprom(int slaveId, int eepromAddress, byte[] data)
            throws JctProtocolException {
        // Each byte is sign-extended into a short, e.g. byte 0xFF becomes -1, not 255. On failure
        // this throws, so a returned Result always reports success.
        ShortVector buffer = getShortVector(data);
        Result result = etherCATLib.writeEsiEeprom(slaveId, eepromAddress, buffer);
        if (!result.GetResult()) {
            throw new JctProtocolException("Writing eeprom data on the device " + slaveId +
                    FAILED_ERROR_MESSAGE + result.GetMessage());
        }
        return result;
    }

    /**
     * Reads eeprom data
     *
     * @param slaveId       of the Device
     * @param eepromAddress eeprom address offset
     * @param length        amount of eeprom data to read
     */
    public byte[] readEeprom(int slaveId, int eepromAddress, int length)
            throws JctProtocolException {
        // Runs without the lock. The returned array is four times as long as the value list, e.g.
        // 3 values give 12 bytes.
        ResultLongArray result = etherCATLib.readEsiEeprom(slaveId, eepromAddress, length);
        if (!result.GetResult()) {
            throw new JctProtocolException("Reading eeprom data on the device " + slaveId +
                    FAILED_ERROR_MESSAGE + result.GetMessage());
        }
        /* each value of the result is converted into 4 bytes */
        return getByteArray(result.getLongArray());
    }

    /**
     * writes file into the slave FoE
     *
     * @param slaveId         of the Device
     * @param sourceFile      source (PC file)
     * @param destinationFile destination (slave file name)
     */
    public void writeFileOverEtherCat(final int slaveId, final String sourceFile,
                                      final String destinationFile) throws JctProtocolException, JctResourceException {
        synchronized (lock) {
            writeFile(slaveId, new File(sourceFile), destinationFile);
        }
    }

    /**
     * reads file from the slave FoE and writes it to the given file
     *
     * @param slaveId         of the Device
     * @param sourceFile      source (slave file name)
     * @param destinationFile destination (PC file)
     */
    public void readFileOverEtherCat(final int slaveId, final String sourceFile,
                                     final File destinationFile) throws JctProtocolException, JctResourceException {
        synchronized (lock) {
            readFile(slaveId, sourceFile, destinationFile);
        }
    }

    /**
     * reads file from the slave FoE and writes it to the given file
     *
     * @param slaveId         of the Device
     * @param sourceFile      source (slave file name)
     * @param destinationFile destination (PC file)
     */
    public void readFileOverEtherCat(final int slaveId, final String sourceFile,
                                     final String destinationFile) throws JctProtocolException, JctResourceException {
        synchronized (lock) {
            readFile(slaveId, sourceFile, new File(destinationFile));
        }
    }

    /**
     * Reads the content of a file from the slave FoE
     *
     * @param slaveId    of the Device
     * @param sourceFile source (slave file name)
     */
    public byte[] readFileContentOverEtherCat(final int slaveId, final String sourceFile) throws JctProtocolException {
        synchronized (lock) {
            // Unlike readFile, the failure message here leaves out the library's error message.
            ResultCharArray result = etherCATLib.readFileOverEtherCat(slaveId, sourceFile);
            if (!result.GetResult()) {
                throw new JctProtocolException("Reading '" + sourceFile + ON_THE_DEVICE + slaveId
                    + " failed.");
            } else {
                CharVector charVector = result.getCharArray();
                return getByteArray(charVector);
            }
        }
    }

    private void writeFile(final int slaveId, final File sourceFile, final String destinationFile) throws JctProtocolException,
        JctResourceException {
        final CharVector buffer = getCharVector(sourceFile);
        writeFile(slaveId, buffer, destinationFile);
    }

    private void writeFile(final int slaveId, final CharVector data, final String destinationFile) throws JctProtocolException {
        Result result;
        result = etherCATLib.writeFileOverEtherCat(slaveId, data, destinationFile);

        if (!result.GetResult()) {
            throw new JctProtocolException("Writing data to '" + destinationFile + ON_THE_DEVICE + slaveId
                + FAILED_ERROR_MESSAGE + result.GetMessage());
        }
    }

    private void writeFileContent(final int slaveId, final byte[] data, final String destinationFile) throws JctProtocolException {
        Result result;
        final CharVector buffer = getCharVector(data);
        result = etherCATLib.writeFileOverEtherCat(slaveId, buffer, destinationFile);
        if (!result.GetResult()) {
            throw new JctProtocolException("Writing data to '" + destinationFile + ON_THE_DEVICE + slaveId
                + FAILED_ERROR_MESSAGE + result.GetMessage());
        }
    }


    private void readFile(final int slaveId, final String sourceFile, final File destinationFile) throws JctProtocolException,
        JctResourceException {
        ResultCharArray result = etherCATLib.readFileOverEtherCat(slaveId, sourceFile);
        if (result.GetResult()) {
            try {
                CharVector charVector = result.getCharArray();
                byte[] data = getByteArray(charVector);
                // The bytes are stored as received. An existing destination file is overwritten, not
                // appended to.
                FileUtils.writeByteArrayToFile(destinationFile, data, false);
            } catch (IOException e) {
                throw new JctResourceException("Writing file content to '" + destinationFile.getName() + "' failed.", e);
            }
        } else {
            throw new JctProtocolException("Reading '" + sourceFile + ON_THE_DEVICE + slaveId
                + FAILED_ERROR_MESSAGE + result.GetMessage());
        }
    }

    private List<EtherCatDeviceDescription> getDeviceDescriptions(DeviceDescriptionVector descriptionVector) {
        final List<EtherCatDeviceDescription> descriptions = new ArrayList<>();
        for (int i = 0; i < descriptionVector.capacity(); i++) {
            DeviceDescription deviceDescription = descriptionVector.get(i);
            EtherCatDeviceDescription etherCatDeviceDescription = new EtherCatDeviceDescription();
            etherCatDeviceDescription.setName(deviceDescription.getName());
            etherCatDeviceDescription.setNumber(deviceDescription.getDeviceNumber());
            etherCatDeviceDescription.setSerialNumber(deviceDescription.getSerialNumber());
            etherCatDeviceDescription.setUniqueId(deviceDescription.getUniqueId());
            etherCatDeviceDescription.setVendorId(deviceDescription.getVendorId());
            descriptions.add(etherCatDeviceDescription);
        }
        return descriptions;
    }

    private List<Integer> getDeviceIds(IntVector intVector) {
        final List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < intVector.capacity(); i++) {
            int id = intVector.get(i);
            ids.add(id);
        }
        return ids;
    }

    private byte[] getByteArray(final CharVector charVector) {
        byte[] data = new byte[(int) charVector.capacity()];
        for (int i = 0; i < charVector.capacity(); i++) {
            char charResult = charVector.get(i);
            // Keeps only the low 8 bits of each char, e.g. 0xFFFF becomes byte -1. This restores
            // bytes that getCharVector sign-extended.
            data[i] = (byte) charResult;
        }
        return data;
    }

    private byte[] getByteArray(final LongVector longVector) throws JctProtocolException {
        byte[] data = new byte[0];
        for (int i = 0; i < longVector.capacity(); i++) {
            long longResult = longVector.get(i);
            data = ArrayUtils.addAll(data, ArrayUtil.longToByteArray(longResult,4));
        }
        return data;
    }

    private EtherCatState geEtherCatState(com.ethercat.lib.EtherCatState etherCatState) {
        return EtherCatState.valueOf(etherCatState.toString());
    }

    private CharVector getCharVector(final File sourceFile) throws JctResourceException {
        final CharVector buffer = new CharVector();
        try {
            byte[] byteArray = FileUtils.readFileToByteArray(sourceFile);
            for (byte b : byteArray) {
                // A negative byte is sign-extended when cast to char, e.g. byte -1 (0xFF) becomes
                // char 0xFFFF. getByteArray turns it back into -1.
                buffer.add((char) b);
            }
            return buffer;
        } catch (IOException e) {
            throw new JctResourceException("The source file could not be read.", e);
        }
    }

    private CharVector getCharVector(final byte[] data) {
        final CharVector buffer = new CharVector();
        for (byte b : data) {
            buffer.add((char) b);
        }
        return buffer;
    }

    private ShortVector getShortVector(final byte[] data) {
        final ShortVector buffer = new ShortVector();
        for (byte b : data) {
            buffer.add((short) b);
        }
        return buffer;
    }


    /*
     * Getter of EtherCat information of the bus
     */

    /**
     * @return all information of the bus devices
     */
    public List<EtherCatDeviceDescription> getEtherCatDeviceList() {
        // Calls the library without the lock.
        return getDeviceDescriptions(etherCATLib.getEtherCatDeviceList());
    }

    /**
     * Returns a list with all bus device ids for identification
     * @return list of bus device ids for identification
     */
    public List<Integer> getDeviceIdList() {
        return getDeviceIds(etherCATLib.getDeviceIdList());
    }
}
