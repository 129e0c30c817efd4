/*
 * Builds the SPI delegates around one shared serial port proxy. openSharedResource opens the port
 * from the connection's COM port and prescaling factor, then caches the proxy. The OD and
 * bootloader delegates are built on whatever proxy is passed in. dispose hands the cached proxy
 * back to SerialPortManager and clears the cache, so a later open starts over.
 */
package com.mitatro.jct.spi;

import com.mitatro.jct.bootloader.BootloaderDelegateCom2Spi;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.DelegateProvider;
import com.mitatro.jct.provider.properties.ConnectionPropertySpi;
import com.mitatro.jct.serial.SerialPortDescriptor;
import com.mitatro.jct.serial.SerialPortManager;
import com.mitatro.jct.serial.SerialPortProxy;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegateProviderSpi
		extends DelegateProvider<BootloaderDelegateCom2Spi, OdDelegateCom2Spi, ConnectionPropertySpi, SerialPortProxy> {

	private final Log log = LogFactory.getLog(this.getClass());

	@Override
	public Optional<SerialPortProxy> openSharedResource(ConnectionPropertySpi propertySpi)
			throws JctResourceException, JctProtocolException {
		// A cached proxy is returned as is, so a second call with different properties still gets
		// the first port.
		if (sharedResourceProxy.isPresent()) {
			return this.sharedResourceProxy;
		}
		final SerialPortDescriptor descriptor = new SerialPortDescriptor(propertySpi.getComPort());
		final SerialPortParametersCom2Spi serialPortParameters = createSerialPortParametersCom2Spi(
				propertySpi.getPrescalingFactor());
		this.sharedResourceProxy = Optional
				.of(SerialPortManager.getInstance().use(descriptor, serialPortParameters));
		return sharedResourceProxy;
	}

	@Override
	public Optional<OdDelegateCom2Spi> createOdDelegate(ConnectionPropertySpi property,
			Optional<SerialPortProxy> serialPortProxyOptional) throws JctResourceException {
		// Callers must open the shared resource first; an empty proxy is reported as a
		// JctResourceException rather than as an empty result.
		if (!serialPortProxyOptional.isPresent()) {
			throw new JctResourceException("serial port proxy not present");
		}

		SerialPortProxy serialPortProxy = serialPortProxyOptional.get();

		return Optional.of(new OdDelegateCom2Spi(serialPortProxy));
	}

	@Override
	public Optional<BootloaderDelegateCom2Spi> createBootloaderDelegate(
			Optional<OdDelegateCom2Spi> odDelegate, ConnectionPropertySpi property,
			Optional<SerialPortProxy> serialPortProxyOptional) throws JctResourceException {
		if (!serialPortProxyOptional.isPresent()) {
			throw new JctResourceException("serial port proxy not present");
		}

		SerialPortProxy serialPortProxy = serialPortProxyOptional.get();
		// The bootloader talks through a Com2SpiDelegate on the same proxy; the odDelegate
		// argument is not used.
		Com2SpiDelegate com2SpiDelegate = new Com2SpiDelegate(serialPortProxy);

		return Optional.of(new BootloaderDelegateCom2Spi(com2SpiDelegate));
	}

	@Override
	public void dispose(ConnectionPropertySpi connectionPropertySpi) {
		if (!this.sharedResourceProxy.isPresent()) {
			return;
		}
		// An exception from free is only logged, and the finally block clears the cache either
		// way, so a later openSharedResource opens a new port.
		try {
			SerialPortManager.getInstance().free(this.sharedResourceProxy.get());
		} catch (Exception e) {
			this.log.error(e);
		} finally {
			this.sharedResourceProxy = Optional.empty();
		}
	}

	private SerialPortParametersCom2Spi createSerialPortParametersCom2Spi(
			SerialPortParametersCom2Spi.PrescalingFactor prescalingFactor) {
		return new SerialPortParametersCom2Spi(prescalingFactor);
	}
}
