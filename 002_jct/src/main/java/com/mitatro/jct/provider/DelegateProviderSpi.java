/*
 * Opens one serial port for SPI communication and reuses it for every delegate this provider
 * creates. The port is opened once through the port manager and cached in the inherited
 * sharedResourceProxy field. Both delegate factories read that cached port, so openSharedResource
 * must run before them. dispose hands the port back to the manager and clears the cache, so the
 * next open acquires the port again.
 */
package com.mitatro.jct.provider;

import com.mitatro.jct.bootloader.BootloaderDelegateCom2Spi;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.properties.ConnectionPropertySpi;
import com.mitatro.jct.serial.SerialPortDescriptor;
import com.mitatro.jct.serial.SerialPortManager;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.spi.Com2SpiDelegate;
import com.mitatro.jct.spi.OdDelegateCom2Spi;
import com.mitatro.jct.spi.SerialPortParametersCom2Spi;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class DelegateProviderSpi creates and stores the necessary delegates for
 * the SPI interface.
 */
public class DelegateProviderSpi extends DelegateProvider<BootloaderDelegateCom2Spi, OdDelegateCom2Spi, ConnectionPropertySpi, SerialPortProxy>
{
	/** The log. */
	private final Log log = LogFactory.getLog(getClass());

	@Override
	public Optional<SerialPortProxy> openSharedResource(final ConnectionPropertySpi propertySpi)
			throws JctResourceException, JctProtocolException
	{
	    // A port that is already open is returned as is, and propertySpi is ignored. A different
	    // COM port or prescaling factor only takes effect after dispose.
	    if (sharedResourceProxy.isPresent()) {
	        return sharedResourceProxy;
        }
		// The port is identified by its COM name, and the SPI parameters are built from the
		// configured prescaling factor.
		final SerialPortDescriptor descriptor = new SerialPortDescriptor(propertySpi.getComPort());
		final SerialPortParametersCom2Spi serialPortParameters = createSerialPortParametersCom2Spi(propertySpi.getPrescalingFactor());
		// The manager's use call supplies the proxy, and caching it here makes later calls return
		// the same port.
		sharedResourceProxy = Optional.of(SerialPortManager.getInstance().use(descriptor, serialPortParameters));
		return sharedResourceProxy;
	}

	@Override
	public Optional<OdDelegateCom2Spi> createOdDelegate(ConnectionPropertySpi property, Optional<SerialPortProxy> serialPortProxy)
	{
		// Optional.get throws NoSuchElementException if no port was opened. The property argument
		// is not used here.
		return Optional.of(new OdDelegateCom2Spi(serialPortProxy.get()));
	}

	@Override
	public Optional<BootloaderDelegateCom2Spi> createBootloaderDelegate(Optional<OdDelegateCom2Spi> odDelegate, ConnectionPropertySpi property, Optional<SerialPortProxy> serialPortProxy) throws JctResourceException
	{
		// The bootloader path talks over the same cached port through a Com2SpiDelegate wrapper.
		// The odDelegate argument is not used.
		final Com2SpiDelegate com2SpiDelegate = new Com2SpiDelegate(serialPortProxy.get());
		return Optional.of(new BootloaderDelegateCom2Spi(com2SpiDelegate));
	}

	@Override
	public void dispose(ConnectionPropertySpi connectionPropertySpi)
	{
	    // If no port was opened, there is nothing to free, so repeated dispose calls are harmless.
	    if (!sharedResourceProxy.isPresent()) {
	        return;
        }
	    try
	    {
	        SerialPortManager.getInstance().free(sharedResourceProxy.get());
	    }
	    catch (final Exception e)
	    {
	        // A failure to free the port is logged and not rethrown, so dispose never throws from
	        // this block.
	        log.error(e);

	    }
	    finally
	    {
            // The cache is cleared even when free failed, so a later openSharedResource opens the
            // port anew.
            sharedResourceProxy = Optional.empty();
        }
	}

	/**
	 * Creates the serial port parameters for the SPI bus with the given
	 * prescaling factor.
	 *
	 * @param prescalingFactor
	 *            The prescaling factor.
	 * @return The new serial port parameters.
	 * @throws JctResourceException
	 *             If the prescaling factor is incorrect.
	 */
	private SerialPortParametersCom2Spi createSerialPortParametersCom2Spi(
			final SerialPortParametersCom2Spi.PrescalingFactor prescalingFactor) throws JctResourceException
	{
		return new SerialPortParametersCom2Spi(prescalingFactor);
	}
}
