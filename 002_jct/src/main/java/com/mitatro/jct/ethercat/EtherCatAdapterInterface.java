package com.mitatro.jct.ethercat;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.sharedresource.SharedResourceConcrete;

import java.io.File;
import java.util.List;

/**
 * Operations of a single EtherCAT adapter. It is opened and closed through the shared-resource
 * contract using EtherCatParameters. Slave ids start from 1.
 */
public interface EtherCatAdapterInterface extends SharedResourceConcrete<EtherCatParameters> {
	/**
	 * Gets the current state of a device
	 * 
	 * @param slaveId
	 *            Slave id of the device starting from 1
	 * @return current device {@link EtherCatState}
	 */
	EtherCatState getDeviceState(int slaveId);

	/**
	 * Reads the specified file from the drive over the EtherCAT bus.
	 * 
	 * @param slaveId
	 *            Serial number of the sub-devices starting from 1
	 * @param sourceFile
	 *            Source file on the device
	 * @return The content of the file
	 * @throws JctResourceException
	 * @throws JctProtocolException
	 */
	byte[] readFileContentOverEtherCat(int slaveId, String sourceFile) throws JctProtocolException, JctResourceException;

	/**
	 * Reads the specified file from the drive over the EtherCAT bus.
	 * 
	 * @param slaveId
	 *            Serial number of the sub-devices starting from 1
	 * @param sourceFile
	 *            Source file on the device
	 * @param destinationFile
	 *            Destination file on which the content of the source file will
	 *            be written.
	 * 
	 * @throws JctResourceException
	 * @throws JctProtocolException
	 */
	void readFileOverEtherCat(int slaveId, String sourceFile, File destinationFile) throws JctProtocolException, JctResourceException;

	/**
	 * Reads the specified file from the drive over the EtherCAT bus.
	 * 
	 * @param slaveId
	 *            Serial number of the sub-devices starting from 1
	 * @param sourceFile
	 *            Source file on the device
	 * @param destinationFile
	 *            Destination path on which the content of the source file will
	 *            be written.
	 * 
	 * @throws JctResourceException
	 * @throws JctProtocolException
	 */
	void readFileOverEtherCat(int slaveId, String sourceFile, String destinationFile) throws JctProtocolException, JctResourceException;

	/**
	 * Reads the value from the drive over the EtherCAT bus.
	 * 
	 * @param slaveId
	 *            Serial number of the sub-devices starting from 1
	 * @param odAddress
	 *            The OdAdress to be read
	 * @return the value as long
	 * @throws JctProtocolException
	 */
	long readRawNumber(int slaveId, OdAddress odAddress) throws JctProtocolException;

	/**
	 * Reads the value from the drive over the EtherCAT bus.
	 * 
	 * @param slaveId
	 *            Serial number of the sub-devices starting from 1
	 * @param odAddress
	 *            The OdAdress to be read
	 * @param isOctetString
	 *            true for octetstrings
	 * @return the string value
	 * @throws JctProtocolException
	 */
	String readString(int slaveId, OdAddress odAddress, boolean isOctetString) throws JctProtocolException;

	/**
	 * Writes a value to a drive over the EtherCAT bus.
	 * 
	 * @param slaveId
	 *            Serial number of the sub-devices starting from 1
	 * @param address
	 *            The destination address
	 * @param type
	 *            number of bytes to be written
	 * @param value
	 *            Value to be written
	 * @throws JctProtocolException
	 */
	void writeRawNumber(int slaveId, OdAddress address, int type, long value) throws JctProtocolException;

	/**
	 * Writes the specified content to a file on the drive over the EtherCAT bus.
	 * 
	 * @param slaveId
	 *            Serial number of the sub-devices starting from 1
	 * @param content
	 *            Content of the file
	 * @param destinationFile
	 *            Destination file on the device
	 * @throws JctResourceException
	 * @throws JctProtocolException
	 */
	void writeFileContentOverEtherCat(int slaveId, byte[] content, String destinationFile) throws JctProtocolException, JctResourceException;

	/**
	 * Uploads the specified file to the drive over the EtherCAT bus.
	 * 
	 * @param slaveId
	 *            - Serial number of the sub-devices starting from 1
	 * @param srcFile
	 *            - Source file
	 * @param destinationFile
	 *            - Destination file on the device
	 * @throws JctResourceException
	 * @throws JctProtocolException
	 */
	void writeFileOverEtherCat(int slaveId, File srcFile, String destinationFile) throws JctProtocolException, JctResourceException;

	/**
	 * Uploads the specified file to the drive over the EtherCAT bus.
	 * 
	 * @param slaveId
	 *            Serial number of the sub-devices starting from 1
	 * @param srcPath
	 *            Source file path
	 * @param destinationFile
	 *            Destination file on the device
	 * @throws JctResourceException
	 * @throws JctProtocolException
	 */
	void writeFileOverEtherCat(int slaveId, String srcPath, String destinationFile) throws JctProtocolException, JctResourceException;

	/**
	 * Requests the whole bus to go to operational. The result flag from the library is returned,
	 * and failure gives false rather than an exception.
	 */
	boolean startBusToOperational();

	/**
	 * Requests the whole bus to go to pre-operational; failure gives false.
	 */
	boolean startBusToPreOperational();

	/**
	 * Requests the whole bus to go to boot mode; failure gives false.
	 */
	boolean startBusToBoot();

	/**
	 * Restarts one device through boot mode and back to operational. Returns false when any step
	 * fails or a wait is interrupted.
	 */
	boolean restartDevice(int slaveId);

	/**
	 * Returns false on failure instead of throwing. A device already in boot mode counts as
	 * success.
	 */
	boolean putDeviceInBootMode(int slaveId);

	/**
	 * Returns false on failure instead of throwing. A device already in init mode counts as
	 * success.
	 */
	boolean putDeviceInInitMode(int slaveId);

	/**
	 * Moves one device from boot mode to operational; returns the result flag from the library.
	 */
	boolean putDeviceFromBootToOpMode(int slaveId);

	/**
	 * Returns the result flag from the library for the update of one device.
	 */
	boolean firmwareUpdateOnOneDevice(int slaveId, File firmwareFile) throws JctResourceException;

	/**
	 * The flag is passed to the bus scan and selects whether device information is collected
	 * again.
	 */
	boolean rescanBus(boolean doReDetect);

	/**
	 * The adapter must be open. A failed write returns false, while a closed adapter throws
	 * unchecked.
	 */
	boolean writeEeprom(int slaveId, int eepromAddress, byte[] uploadFile) throws JctResourceException, JctProtocolException;

	/**
	 * The adapter must be open, otherwise an unchecked exception is thrown.
	 */
	byte[] readEeprom(int slaveId, int eepromAddress, int length) throws JctResourceException, JctProtocolException;

	List<EtherCatDeviceDescription> getEtherCatDeviceDescriptions();

	/**
	 * DelegateProviderEtherCat checks the configured device id against this list and rejects an
	 * empty list or more than 10 entries.
	 */
	List<Integer> getDeviceIds();

}
