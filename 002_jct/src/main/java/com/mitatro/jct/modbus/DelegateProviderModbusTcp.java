package com.mitatro.jct.modbus;

import com.mitatro.jct.bootloader.BootloaderDelegateEthernet;
import com.mitatro.jct.ethernet.ArpHelper;
import com.mitatro.jct.ethernet.MacAddress;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.DataTypeProviderDynamic;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.provider.DelegateProvider;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.properties.ConnectionPropertyEthernet;
import com.mitatro.jct.sharedresource.SharedResourceDummy;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A delegate provider for communication via Modbus TCP.
 * 
 */
public class DelegateProviderModbusTcp extends DelegateProvider<BootloaderDelegateEthernet, OdDelegateModbusTcp,
												ConnectionPropertyEthernet, SharedResourceDummy> {

	/** The logger. */
	private final Log log = LogFactory.getLog(getClass());

	/** The drive catalogue number. */
	private static final int DRIVE_CATALOGUE_NUMBER = 0x6503;

	/** The drive catalogue number subindex. */
	private static final int DRIVE_CATALOGUE_NUMBER_SUBINDEX = 0x00;

	/** The MAC address. */
	private static final int MAC_ADDRESS = 0x200F;

	/** The MAC address subindex. */
	private static final int MAC_ADDRESS_MAC_ADDRESS = 0x00;

	/**
	 * Without an IP address no delegate is created; the warning is logged only for firmware
	 * connections.
	 */
	@Override
	public Optional<OdDelegateModbusTcp> createOdDelegate(ConnectionPropertyEthernet propertyEthernet, Optional<SharedResourceDummy> resourceProxy) {

		if (propertyEthernet.getInetAddress() == null) {
			if (propertyEthernet.getConnectionType() == ConnectionType.FIRMWARE) {
				log.warn("A firmware connect to a controller is only possible if you provide a proper IP address.");
			}
			return Optional.empty();
		} else {
			Optional<OdDelegateModbusTcp> odDelegate =
					Optional.of(
							new OdDelegateModbusTcp(propertyEthernet.getInetAddress()));
			// Side effect: the remote MAC read from the device is stored in the property, where
			// createBootloaderDelegate and dispose pick it up. If reading fails, the property
			// keeps its previous MAC.
			readMacAddressFromFirmware(odDelegate.get()).ifPresent(propertyEthernet::setRemoteMac);
			return odDelegate;
		}
	}

	@Override
	public Optional<BootloaderDelegateEthernet> createBootloaderDelegate(Optional<OdDelegateModbusTcp> odDelegate,
			ConnectionPropertyEthernet property, Optional<SharedResourceDummy> resourceProxy) {
		// The OD delegate and the resource are ignored; everything depends on the remote MAC and
		// the network interface in the property.
		return loadDelegateForEthernet(property.getRemoteMac(), property.getNetworkInterface());
	}

	@Override
	public void dispose(ConnectionPropertyEthernet connectionProperty) {
		if (connectionProperty == null) {
			return;
		}
		// Firmware connections return here and never remove ARP entries; only other connection
		// types clean up the remote MAC's entries.
		if (connectionProperty.getConnectionType() == ConnectionType.FIRMWARE) {
			return;
		}
		MacAddress remoteMac = connectionProperty.getRemoteMac();
		disposeArpEntry(remoteMac);
	}

	/**
	 * Disposes an ARP entry.
	 *
	 * @param macAddress the MAC address of the ARP entry to delete
	 */
	private void disposeArpEntry(MacAddress macAddress) {
		// A property without a remote MAC has no ARP entry to remove.
		if (macAddress == null) {
			return;
		}
		try {
			new ArpHelper().removeArpEntries(macAddress);
		} catch (JctResourceException | JctProtocolException e) {
			log.error(e);
		}
	}

	/**
	 * Loads the BOOTLOADER delegate for a given remote MAC address and a network interface
	 * and consolidates the ARP entries for the given remote MAC address.
	 * 
	 * @param remoteMac the given remote MAC address
	 * @param networkInterface the given network interface
	 * @return the BOOTLOADER delegate or an empty optional, if it could not be created
	 */
	private Optional<BootloaderDelegateEthernet> loadDelegateForEthernet(MacAddress remoteMac, NetworkInterface networkInterface) {
		// If the constructor throws, the delegate stays null and an empty optional is returned,
		// even when the static ARP entry below is created. If only consolidation throws, the
		// delegate is kept once the static entry succeeds.
		BootloaderDelegateEthernet bootloaderDelegate = null;
		try {
			bootloaderDelegate = new BootloaderDelegateEthernet(remoteMac);
			new ArpHelper().consolidateArpEntries(remoteMac);
		} catch (JctResourceException | JctProtocolException e) {
			// Try to edit the ARP table manually.
			try {
				// The static entry pairs the local interface's hardware address with the remote
				// MAC; a SocketException here is handled like an ARP failure.
				MacAddress localMac = MacAddress.fromBytes(networkInterface.getHardwareAddress());
				new ArpHelper().createStaticArpEntry(localMac, remoteMac);
			} catch (JctResourceException | JctProtocolException | SocketException e1) {
				log.error("No connection to the remote MAC address possible because of the ARP table. Please set the ARP entry manually.", e1);
				bootloaderDelegate = null;
			}
		}
		return Optional.ofNullable(bootloaderDelegate);
	}

	/**
	 * Gets the MAC address of OD objects 0x200F and 0x6503.
	 * If reading 0x200F fails, we assume that an old firmware version is present
	 * and use 0x6503.
	 * 
	 * @param odDelegate the OD delegate to read the MAC address
	 * @return the MAC address or an empty optional, if both commands failed
	 */
	private Optional<MacAddress> readMacAddressFromFirmware(OdDelegate odDelegate) {
		// The string reads below go through this provider, so it is set before either read.
		odDelegate.setDataTypeProvider(new DataTypeProviderDynamic(odDelegate));

		// Object 0x200F is tried first and 0x6503 is the fallback. If both reads fail, the empty
		// string makes getMacAddress return an empty optional.
		String macAddress = readMacAddressFromRegler4(odDelegate)
				.orElse(readMacAddressFromRegler3(odDelegate).orElse(""));
		return getMacAddress(macAddress);
	}

	/**
	 * Gets a proper MAC address from the given MAC address string.
	 * 
	 * @param macAddress the MAC address string to get the MAC address from
	 * @return an optional MAC address or an empty optional, if the MAC address could not be extracted
	 */
	private Optional<MacAddress> getMacAddress(String macAddress) {
		// An empty string means no read succeeded; a string that cannot be parsed is logged and
		// also gives an empty optional.
		if (macAddress.isEmpty()) {
			return Optional.empty();
		}
		try {
			return Optional.of(MacAddress.fromString(macAddress));
		} catch (JctProtocolException e) {
			log.error(e);
			return Optional.empty();
		}
	}

	/**
	 * Reads the MAC address from a Regler3 via the given OD delegate.
	 * 
	 * @param odDelegate the given OD delegate
	 * @return the MAC address or an empty optional, if reading failed
	 */
	private Optional<String> readMacAddressFromRegler3(OdDelegate odDelegate) {
		try {
			return Optional.of(odDelegate.readString(new OdAddress(DRIVE_CATALOGUE_NUMBER, DRIVE_CATALOGUE_NUMBER_SUBINDEX)));
		} catch (JctProtocolException | JctResourceException e) {
			log.error(e);
			return Optional.empty();
		}
	}

	/**
	 * Reads the MAC address from a Regler4 via the given OD delegate.
	 * 
	 * @param odDelegate the given OD delegate
	 * @return the MAC address or an empty optional, if reading failed
	 */
	private Optional<String> readMacAddressFromRegler4(OdDelegate odDelegate) {
		try {
			return Optional.of(odDelegate.readString(new OdAddress(MAC_ADDRESS, MAC_ADDRESS_MAC_ADDRESS)));
		} catch (JctProtocolException | JctResourceException e) {
			// Logged as a warning only, because a failure here is expected on older firmware and
			// the 0x6503 read follows.
			log.warn("Unable to read 0x200F. Assuming an older FW is being used.", e);
			return Optional.empty();
		}
	}
}
