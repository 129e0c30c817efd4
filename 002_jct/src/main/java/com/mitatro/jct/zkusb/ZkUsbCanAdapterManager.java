/*
 * Lists serial ports that may host ZK-USB-CAN adapters and hands them out as shared
 * MitatroAdapterProxy objects. Ports come from jssc's SerialPortList and are wrapped as
 * CanAdapterDescriptor whose display name is the port name. That name is what ZkUsbAdapter later
 * opens. New adapters are ZkUsbAdapter objects that stay closed until opened through the proxy.
 */
package com.mitatro.jct.zkusb;

import com.mitatro.jct.can.CanAdapterDescriptor;
import com.mitatro.jct.can.CanParameters;
import com.mitatro.jct.can.MitatroAdapter;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.serial.SerialPortDescriptor;
import com.mitatro.jct.sharedresource.SharedResourceManager;
import com.mitatro.jct.sharedresource.SharedResourceProxyFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jssc.SerialPortList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZkUsbCanAdapterManager extends
		SharedResourceManager<MitatroAdapter, MitatroAdapterProxy, CanAdapterDescriptor, CanParameters> {

	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Shared instance returned by getInstance; it builds each proxy through the
	 * MitatroAdapterProxy constructor.
	 */
	private static final ZkUsbCanAdapterManager INSTANCE = new ZkUsbCanAdapterManager(MitatroAdapterProxy::new);

	public ZkUsbCanAdapterManager(final SharedResourceProxyFactory<MitatroAdapterProxy, MitatroAdapter, CanAdapterDescriptor, CanParameters> proxyFactory) {
		super(proxyFactory);
	}

	@Override
	protected MitatroAdapter createNewConcreteObject(final CanAdapterDescriptor descriptor) throws JctResourceException {
		return new ZkUsbAdapter(descriptor);
	}

	@Override
	public List<CanAdapterDescriptor> getAllDescriptors() throws JctResourceException {
		// Every serial port present is listed, whether or not a ZK adapter is attached to it.
		return enumerateDevices()
				.stream()
				.map(this::convertDescription)
				.collect(Collectors.toList());
	}

	private CanAdapterDescriptor convertDescription(final SerialPortDescriptor serialPortDescription) {
		// The anonymous subclass makes getDisplayName return the bare port name, which
		// ZkUsbAdapter.open passes to SerialPortManager as the port to claim.
		return new CanAdapterDescriptor(serialPortDescription) {
			@Override
			public String getDisplayName() {
				return serialPortDescription.getPortName();
			}
		};
	}

	public List<SerialPortDescriptor> enumerateDevices() {
		List<SerialPortDescriptor>  descriptors = new ArrayList<>();
		for (String portName : SerialPortList.getPortNames()) {
			descriptors.add(new SerialPortDescriptor(portName));
		}
		return descriptors;
	}

	public static ZkUsbCanAdapterManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates an {@link MitatroAdapterProxy} for the adapter on the given serial port.
	 *
	 * @param serial              serial port name of the adapter
	 * @param modbusConfiguration CAN parameters for the adapter
	 * @return newly created {@link MitatroAdapterProxy}
	 * @throws JctResourceException when no adapter is found on the port or the {@link MitatroAdapterProxy} couldn't be created
	 */
	public MitatroAdapterProxy useAdapterWithSerial(final String serial,
													final CanParameters modbusConfiguration) throws JctResourceException {
		for (SerialPortDescriptor serialPorts : enumerateDevices()) {
			// Matches the exact port name, for example COM3, and uses the first match; a null
			// serial throws NullPointerException here.
			if (serial.equals(serialPorts.getPortName())) {
				return use(convertDescription(serialPorts), modbusConfiguration);
			}
		}

		throw new JctResourceException("No Zk-USB-CAN adapter found with COM Prot: " + serial);
	}
}
