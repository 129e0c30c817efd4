/*
 * Opens one serial port from Modbus RTU connection properties and builds the OD and bootloader
 * delegates on top of it. The port is cached in sharedResourceProxy: openSharedResource fills it,
 * and both create methods take it as a parameter. createOdDelegate needs the port to be present,
 * and createBootloaderDelegate needs both the port and the OD delegate. dispose returns the port
 * to SerialPortManager and clears the cache, even if freeing throws.
 */
package com.mitatro.jct.modbus;

import com.mitatro.jct.bootloader.BootloaderDelegateModbusSerial;
import com.mitatro.jct.bootloader.BootloaderDelegateOd;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.DelegateProvider;
import com.mitatro.jct.provider.properties.ConnectionPropertyModbusRtu;
import com.mitatro.jct.serial.DataBits;
import com.mitatro.jct.serial.ParityBit;
import com.mitatro.jct.serial.SerialPortDescriptor;
import com.mitatro.jct.serial.SerialPortManager;
import com.mitatro.jct.serial.SerialPortParameters;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.serial.StopBits;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A delegate provider for communication via Modbus RTU.
 *
 */
public class DelegateProviderModbusRtu extends DelegateProvider<BootloaderDelegateOd, OdDelegateModbusSerial,
										ConnectionPropertyModbusRtu, SerialPortProxy> {

	/** The logger. */
	private final Log log = LogFactory.getLog(getClass());

	@Override
	public Optional<SerialPortProxy> openSharedResource(ConnectionPropertyModbusRtu propertyModbusRtu)
			throws JctResourceException, JctProtocolException {
		// When the cached port is present it is returned as is, so calling this again does not ask
		// the manager for the same port a second time.
		if (sharedResourceProxy.isPresent()) {
			return sharedResourceProxy;
		}
		// Data bits are fixed at 8, and the stop bits follow from the parity setting (see
		// getStopBits).
		SerialPortDescriptor descriptor = new SerialPortDescriptor(propertyModbusRtu.getComPort());
		SerialPortParameters serialPortParameters =
				new SerialPortParameters(propertyModbusRtu.getBaudRate(),
						DataBits.BITS_8,
						getStopBits(propertyModbusRtu),
						propertyModbusRtu.getParityBit(),
						propertyModbusRtu.getTransportType());
		// The proxy cached here is the one that dispose later frees.
		sharedResourceProxy = Optional.of(SerialPortManager.getInstance().use(descriptor, serialPortParameters));
		return sharedResourceProxy;
	}

	@Override
	public Optional<OdDelegateModbusSerial> createOdDelegate(ConnectionPropertyModbusRtu propertyModbusRtu, Optional<SerialPortProxy> serialPortProxy) {
		// Without a port there is no OD delegate, and the empty result makes
		// createBootloaderDelegate return empty too.
		if (serialPortProxy.isPresent() == false) {
			return Optional.empty();
		} else {
			return Optional.of(new OdDelegateModbusSerial(serialPortProxy.get(),
					propertyModbusRtu.getAddress(),
					propertyModbusRtu.getTransportType()));
		}
	}

	@Override
	public Optional<BootloaderDelegateOd> createBootloaderDelegate(Optional<OdDelegateModbusSerial> odDelegate, ConnectionPropertyModbusRtu property, Optional<SerialPortProxy> serialPortProxy)
			throws JctResourceException {
		if (odDelegate.isPresent() && serialPortProxy.isPresent()) {
			// The bootloader delegate uses the raw port and the device address, not the OD
			// delegate; the OD delegate only has to exist.
			return Optional.of(new BootloaderDelegateModbusSerial(serialPortProxy.get(), property.getAddress()));
		} else {
			return Optional.empty();
		}
	}

	@Override
	public void dispose(ConnectionPropertyModbusRtu connectionPropertyModbusRtu) {
		// The argument is ignored and only the cached proxy is used, so a second dispose call
		// finds the cache empty and does nothing.
		if (sharedResourceProxy.isPresent() == false) {
			return;
		}
		try {
			SerialPortManager.getInstance().free(sharedResourceProxy.get());
		} catch (Exception e) {
			log.error(e);
		} finally {
			// Clearing the cache in finally means a failed free still lets the next
			// openSharedResource get a fresh port.
			sharedResourceProxy = Optional.empty();
		}
	}

	/**
	 * Gets the stop bits for a Modbus RTU connection.
	 * If the parity bit is odd or even, the stop bits are {@link StopBits#STOP_1}.
	 * Otherwise, the stop bits are {@link StopBits#STOP_2}.
	 * 
	 * @param propertyModbusRtu the given connection property
	 * @return the stop bits for the connection
	 */
	private StopBits getStopBits(ConnectionPropertyModbusRtu propertyModbusRtu) {
		// PARITY_EVEN or PARITY_ODD gives STOP_1, and any other parity value gives STOP_2. With 8
		// data bits, each character then has the same length either way: parity plus one stop bit,
		// or two stop bits.
		return (propertyModbusRtu.getParityBit() == ParityBit.PARITY_EVEN
				|| propertyModbusRtu.getParityBit() == ParityBit.PARITY_ODD)
				? StopBits.STOP_1
				: StopBits.STOP_2;
	}
}
