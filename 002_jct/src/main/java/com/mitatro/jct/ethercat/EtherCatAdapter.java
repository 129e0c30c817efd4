/*
 * Wraps an EtherCatBus behind an open/closed flag that a single lock guards. open() creates the
 * bus on first use, opens the hardware and sets the flag, and close() shuts the hardware down and
 * waits before clearing it. Every read, write, mode change and bus command takes the lock and
 * throws JctUncheckedException while the adapter is closed, so bus calls on one adapter run one at
 * a time, including their waits. getEtherCatDeviceDescriptions and getDeviceIds are the
 * exceptions: they call the bus with neither lock nor check.
 */
package com.mitatro.jct.ethercat;

import com.ethercat.LibraryLoader;
import com.ethercat.lib.EtherCATLib;
import com.ethercat.lib.Result;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Real EtherCAT adapter. To use this Adapter you have to obtain a proxy over an
 * {@link EtherCatAdapterDescriptor} by using a {@link EtherCatAdapterManager}
 * instance. Once you have obtained the proxy you can get a logical delegate
 * using the {@link DelegateProviderEtherCat}
 *
 */
public class EtherCatAdapter implements EtherCatAdapterInterface {

	private static final String OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED = "Operation cannot be done before open() has been called";

	/**
	 * Wait in milliseconds in restartDevice between the switch to boot mode and the switch back to
	 * operational.
	 */
	private static final int RESTART_TO_BOOTLOADER_DELAY = 1000;

	/**
	 * Used as a millisecond sleep after the switch back to operational in restartDevice, and
	 * passed to TimeUtils.sleep after close and after boot or init switches.
	 */
	private static final int RESTART_TO_FIRMWARE_DELAY = 2000;

	private final Log log = LogFactory.getLog(getClass());

	private EtherCatAdapterDescriptor adapterDescriptor;

	/**
	 * Guards isOpen and all use of etherCatBus; each guarded operation holds it for the full bus
	 * call, including any sleep inside it.
	 */
	private final Object lockIsOpen = new Object();

	private volatile boolean isOpen;

	/**
	 * Null until the first open(); it is kept after close(), so a later open() reuses the same bus
	 * and library.
	 */
	private EtherCatBus etherCatBus;

	/**
	 * Package-private, so adapters are created inside this package, for example by the manager; a
	 * new adapter starts closed.
	 */
	EtherCatAdapter(EtherCatAdapterDescriptor adapterDescriptor) {
		this.adapterDescriptor = adapterDescriptor;
		this.isOpen = false;
	}

	@Override
	public void open(EtherCatParameters etherCatParameters) throws JctResourceException {
		log.debug("Opening EtherCat adapter on: " + adapterDescriptor.getDisplayName());

		// The null check runs before the lock is taken, so a missing parameter fails without
		// touching the open state.
		if (etherCatParameters == null) {
			throw new JctResourceException("No EtherCAT parameters found. Unable to open EtherCAT bus.");
		}

		synchronized (lockIsOpen) {
			// A second open() without close() is rejected rather than reopening the hardware.
			if (isOpen) {
				final String msg = "EtherCat adapter already open";
				log.debug(msg);
				throw new JctResourceException(msg);
			}

			getOrCreateEtherCatBus();

			// If openHardware throws, isOpen stays false, but the bus object created above is kept
			// for the next attempt.
			etherCatBus.openHardware(etherCatParameters.getIfname(), etherCatParameters.isCollectDataAtBusStart());

			isOpen = true;
		}
	}

	private EtherCatBus getOrCreateEtherCatBus() throws JctResourceException {
		// The library is loaded only when no bus exists yet, so it is loaded at most once per
		// adapter.
		if (etherCatBus == null) {
			etherCatBus = new EtherCatBus(getOrCreateEtherLib());
		}
		return etherCatBus;
	}

	private EtherCATLib getOrCreateEtherLib() throws JctResourceException {

		EtherCATLib etherCATLib = null;

		try {
			// An IOException from loading the native library becomes a JctResourceException that
			// keeps the cause.
			etherCATLib = new LibraryLoader().initializedOrThrow();
		} catch (IOException e) {
			throw new JctResourceException("Unable to initiate the EtherCAT driver (EtherCATLib.dll).", e);
		}

		return etherCATLib;
	}

	@Override
	public void close() throws JctResourceException {
		log.debug("EtherCat close()");

		synchronized (lockIsOpen) {
			// Closing an adapter that is not open does nothing, so close() can be called more than
			// once.
			if (!isOpen) {
				return;
			}

			etherCatBus.closeHardware();
			try {
				// The lock stays held during this wait, so any other bus call on this adapter
				// blocks until the shutdown delay is over.
				TimeUtils.sleep(RESTART_TO_FIRMWARE_DELAY, "Give bus time to shutdown.");
			} catch (JctTimeoutException e) {
				// A failed wait is rethrown before the flag is cleared, so in that case the
				// adapter still reports itself as open.
				throw new JctResourceException(e.getMessage(), e);
			}
			isOpen = false;
		}
	}

	@Override
	public boolean isOpen() {
		// Reads under the lock, so the result never reflects an open() or close() that is still
		// running.
		synchronized (lockIsOpen) {
			return isOpen;
		}
	}

	@Override
	public long readRawNumber(int slaveId, OdAddress odAddress) throws JctProtocolException {
		log.debug("Read Raw " + odAddress + " from EtherCAT Slave Id: " + slaveId);

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			return etherCatBus.readRawNumber(slaveId, odAddress);
		}
	}

	@Override
	public String readString(int slaveId, OdAddress odAddress, boolean isOctetString) throws JctProtocolException {
		log.debug("Read String " + odAddress + " from EtherCAT Slave Id: " + slaveId);

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			return etherCatBus.readString(slaveId, odAddress, isOctetString);
		}
	}

	@Override
	public void writeRawNumber(int slaveId, OdAddress odAddress, int length, long value) throws JctProtocolException {
		log.debug("Write Raw " + odAddress + "=" + value + " to EtherCAT Slave Id: " + slaveId);

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			etherCatBus.writeRawNumber(slaveId, odAddress, length, value);
		}
	}

	@Override
	public void writeFileContentOverEtherCat(int slaveId, byte[] data, String destinationFile) throws JctProtocolException, JctResourceException {
		log.debug("Write bytes to " + destinationFile + " using EtherCAT Slave Id: " + slaveId);

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			etherCatBus.writeFileContentOverEtherCat(slaveId, data, destinationFile);
		}
	}

	@Override
	public void writeFileOverEtherCat(int slaveId, File sourceFile, String destinationFile) throws JctProtocolException, JctResourceException {
		log.debug("Write file " + sourceFile + " to " + destinationFile + " using EtherCAT Slave Id: " + slaveId);

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			etherCatBus.writeFileOverEtherCat(slaveId, sourceFile, destinationFile);
		}
	}

	@Override
	public void writeFileOverEtherCat(int slaveId, String sourceFile, String destinationFile) throws JctProtocolException, JctResourceException {

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			etherCatBus.writeFileOverEtherCat(slaveId, sourceFile, destinationFile);

		}

	}

	@Override
	public boolean writeEeprom(int slaveId, int eepromAddress, byte[] data) throws JctResourceException, JctProtocolException {
		log.debug("Write EEprom (Address: " + eepromAddress + ") using EtherCAT Slave Id: " + slaveId);
		boolean success = false;
		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			Result result = etherCatBus.writeEeprom(slaveId, eepromAddress, data);
			// The boolean from the bus Result is the only outcome returned; the Result's message
			// is not passed on.
			success = result.GetResult();
		}
		return success;
	}

	@Override
	public byte[] readEeprom(int slaveId, int eepromAddress, int length) throws JctResourceException, JctProtocolException {
		log.debug("Read EEprom (Address: " + eepromAddress + ") using EtherCAT Slave Id: " + slaveId);
		byte[] content;

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			content = etherCatBus.readEeprom(slaveId, eepromAddress, length);
		}
		return content;
	}

	@Override
	public void readFileOverEtherCat(int slaveId, String sourceFile, File destinationFile) throws JctProtocolException, JctResourceException {
		log.debug("Read file " + sourceFile + " to " + destinationFile + " using EtherCAT Slave Id: " + slaveId);

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			etherCatBus.readFileOverEtherCat(slaveId, sourceFile, destinationFile);
		}
	}

	@Override
	public void readFileOverEtherCat(int slaveId, String sourceFile, String destinationFile) throws JctProtocolException, JctResourceException {

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			etherCatBus.readFileOverEtherCat(slaveId, sourceFile, destinationFile);
		}
	}

	@Override
	public byte[] readFileContentOverEtherCat(int slaveId, String sourceFile) throws JctProtocolException, JctResourceException {
		byte[] content;
		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			content = etherCatBus.readFileContentOverEtherCat(slaveId, sourceFile);
		}
		return content;
	}

	@Override
	public EtherCatState getDeviceState(int slaveId) {
		log.debug("Get device state of EtherCAT Slave Id: " + slaveId);

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			return etherCatBus.getDeviceState(slaveId);
		}
	}

	@Override
	public boolean restartDevice(int slaveId) {
		log.debug("Restart device using EtherCAT Slave Id: " + slaveId);

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}

			// Back to bootstate
			Result result = etherCatBus.putDeviceInBootMode(slaveId);
			// If the switch to boot fails, the method returns at once and never tries to return
			// the device to operational.
			if (!result.GetResult()) {
				return false;
			}

			// give the device time to switch to boot mode
			try {
				TimeUnit.MILLISECONDS.sleep(RESTART_TO_BOOTLOADER_DELAY);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so that callers can still see it, and the
				// restart counts as failed.
				Thread.currentThread().interrupt();
				return false;
			}

			// continue back to operational
			result = etherCatBus.putDeviceFromBootToOpMode(slaveId);
			try {
				TimeUnit.MILLISECONDS.sleep(RESTART_TO_FIRMWARE_DELAY);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}

			return result.GetResult();
		}
	}

	@Override
	public boolean putDeviceInBootMode(int slaveId) {
		log.debug("Put device into boot mode using EtherCAT Slave Id: " + slaveId);

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			Result result = etherCatBus.putDeviceInBootMode(slaveId);
			boolean success = result.GetResult();
			// The wait is skipped when the bus reports the device as already in boot, since no
			// switch took place; a timeout from the wait is ignored and the result still counts.
			if (success && !"Already in Boot".equals(result.GetMessage())) {
				try {
					TimeUtils.sleep(RESTART_TO_FIRMWARE_DELAY, "Give bus time to switch to boot.");
				} catch (JctTimeoutException e) {
					// the wait is best effort only
				}
			}
			// Only a failure is logged here; the caller gets false and the message stays in the
			// log.
			if (!success) {
				log.error("Exception while setting device " + slaveId + " to boot mode. Error: " + result.GetMessage());
			}

			return success;
		}
	}

	@Override
	public boolean putDeviceInInitMode(int slaveId) {
		log.debug("Put device into init mode using EtherCAT Slave Id: " + slaveId);

		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			Result result = etherCatBus.putDeviceInInitMode(slaveId);
			boolean success = result.GetResult();
			// Same rule as for boot mode: no wait when the device is already in init, and a
			// failure is returned without being logged.
			if (success && !"Already in Init".equals(result.GetMessage())) {
				try {
					TimeUtils.sleep(RESTART_TO_FIRMWARE_DELAY, "Give bus time to switch to init.");
				} catch (JctTimeoutException e) {
					// the wait is best effort only
				}
			}

			return success;
		}
	}

	@Override
	public boolean putDeviceFromBootToOpMode(int slaveId) {
		log.debug("Put device from boot to operational mode using EtherCAT Slave Id: " + slaveId);
		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			// No wait follows this switch, unlike restartDevice, so the caller must allow the
			// device time before using it.
			return etherCatBus.putDeviceFromBootToOpMode(slaveId).GetResult();
		}
	}

	@Override
	public boolean startBusToPreOperational() {
		log.debug("Start bus in pre-operational mode");
		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			return etherCatBus.startBusToPreOperational().GetResult();
		}
	}

	@Override
	public boolean startBusToOperational() {
		log.debug("Start bus in operational mode");
		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			return etherCatBus.startBusToOperational().GetResult();
		}
	}

	@Override
	public boolean startBusToBoot() {
		log.debug("Start bus in boot mode");
		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			return etherCatBus.startBusToBoot().GetResult();
		}
	}

	@Override
	public boolean firmwareUpdateOnOneDevice(int slaveId, File sourceFile) throws JctResourceException {
		log.debug("Firmwareupdate on device " + slaveId + " File: " + sourceFile);
		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			return etherCatBus.firmwareUpdateOnOneDevice(slaveId, sourceFile).GetResult();
		}
	}

	@Override
	public boolean rescanBus(boolean collectDeviceInformation) {
		log.debug("Rescan bus");
		synchronized (lockIsOpen) {
			if (!isOpen) {
				throw new JctUncheckedException(OPERATION_CANNOT_BE_DONE_BEFORE_OPEN_HAS_BEEN_CALLED);
			}
			return etherCatBus.rescanBus(collectDeviceInformation).GetResult();
		}
	}

	@Override
	public List<EtherCatDeviceDescription> getEtherCatDeviceDescriptions() {
		log.debug("Get EtherCAT device description");
		// Not guarded by the lock or the open check; it relies on etherCatBus having been created
		// by an earlier open().
		return etherCatBus.getEtherCatDeviceList();
	}

	@Override
	public List<Integer> getDeviceIds() {
		log.debug("Get Device ids");
		// Like the device descriptions, this reaches the bus without the lock and needs a bus
		// created by an earlier open(); it also answers after close().
		return etherCatBus.getDeviceIdList();
	}
}
