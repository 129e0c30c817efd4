/*
 * Builds an EtherCAT OdDelegate through the shared ConnectionProvider. The interview picks a
 * network interface by its number in a printed list and stores a device id. buildInternal turns
 * both into firmware connection properties, connects, and takes the delegate the provider then
 * offers. cleanUp disposes the connection named by those same properties.
 */
package com.mitatro.jct.console.odbuilders;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.provider.ConnectionProvider;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.properties.ConnectionPropertyEtherCat;
import com.mitatro.jct.provider.properties.ConnectionPropertyEtherCatBuilder;

import java.net.NetworkInterface;
import java.util.Optional;

public class BuilderEtherCAT extends Builder {

	public static final String TYPE_VALUE = "ethercat";
	public static final String DEVICEID = "deviceid";

	/**
	 * Kept only in this field, not in keyValues, so the interface is missing from getLocator. A
	 * builder filled by build(KeyValues) without an interview on this instance fails with
	 * Network-Interface is null.
	 */
	NetworkInterface networkInterface = null;
	ConnectionPropertyEtherCat etherCatConnectionProperty = null;

	@Override
	public void interviewInternal() throws JctResourceException {
		keyValues.set(TYPE, TYPE_VALUE);
		// A non-numeric or out-of-range choice makes promptForNetworkInterface throw
		// JctResourceException; for example, entering 0 asks for index -1.
		networkInterface = utils.promptForNetworkInterface();
		keyValues.set(DEVICEID, utils.promptAndReadLineWithDefault("Device Id", "1"));
	}

	@Override
	public OdDelegate buildInternal() throws JctProtocolException, JctResourceException {

		final long deviceId = this.keyValues.getIntOrThrow(DEVICEID);
		if (networkInterface == null) {
			throw new JctResourceException("Network-Interface is null");
		}

		etherCatConnectionProperty = generateEtherCatProperties(networkInterface, (int) deviceId);

		if (!(ConnectionProvider.getInstance().connect(etherCatConnectionProperty))) {
			throw new JctResourceException("Could not connect to adapter:" + etherCatConnectionProperty);
		}

		Optional<OdDelegate> optionalOdDelegate = ConnectionProvider.getInstance().getOdDelegate();
		if (optionalOdDelegate.isPresent()) {
			odDelegate = optionalOdDelegate.get();
		} else {
			throw new JctResourceException("Cannot find delegate");
		}
		return odDelegate;
	}

	private ConnectionPropertyEtherCat generateEtherCatProperties(final NetworkInterface networkInterface,
			final int deviceId) throws JctResourceException {
		return new ConnectionPropertyEtherCatBuilder().withConnnectionType(ConnectionType.FIRMWARE)
				.withDeviceId(deviceId).withNetworkInterface(networkInterface).build();
	}

	@Override
	public void cleanUp() throws JctProtocolException, JctResourceException {
		// Null until buildInternal has built the properties, so cleanUp does nothing if build
		// never got that far.
		if (etherCatConnectionProperty != null) {
			ConnectionProvider.getInstance().dispose(etherCatConnectionProperty);
		}
	}

	@Override
	public String getTypeString() {
		return TYPE_VALUE;
	}
}
