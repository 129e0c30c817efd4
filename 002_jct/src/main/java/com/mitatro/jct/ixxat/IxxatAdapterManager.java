package com.mitatro.jct.ixxat;

import com.mitatro.jct.can.CanAdapter;
import com.mitatro.jct.can.CanAdapterDescriptor;
import com.mitatro.jct.can.CanAdapterProxy;
import com.mitatro.jct.can.CanParameters;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.sharedresource.SharedResourceManager;
import com.mitatro.jct.sharedresource.SharedResourceProxyFactory;
import com.mitatro.jct.utils.EnvironmentParameters;

import de.ixxat.vci3.IDisposable;
import de.ixxat.vci3.IVciDeviceManager;
import de.ixxat.vci3.IVciEnumDevice;
import de.ixxat.vci3.VciDeviceInfo;
import de.ixxat.vci3.VciServer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Manager class to create IXXAT adapters (within a proxy).
 * <p>
 * A shared instance is available through {@link #getInstance()}. Adapters can be obtained with
 * {@link #use(CanAdapterDescriptor, CanParameters) use(CanAdapterDescriptor, CanParameters)} and
 * {@link #useAny(CanParameters)}.
 */
public class IxxatAdapterManager
		extends SharedResourceManager<CanAdapter, CanAdapterProxy, CanAdapterDescriptor, CanParameters> {

	public IxxatAdapterManager(
			SharedResourceProxyFactory<CanAdapterProxy, CanAdapter, CanAdapterDescriptor, CanParameters> proxyFactory) {
		super(proxyFactory);
	}

	/**
	 * Shared instance whose proxies are built with CanAdapterProxy's constructor.
	 */
	private static final IxxatAdapterManager INSTANCE = new IxxatAdapterManager(CanAdapterProxy::new);

	@Override
	protected CanAdapter createNewConcreteObject(CanAdapterDescriptor descriptor) throws JctResourceException {

		// Devices are enumerated afresh, so only adapters currently attached can be matched.
		List<VciDeviceInfo> devicesInfo = enumerateDevices();
		// The id must be a Long; another type fails with ClassCastException.
		Long requestedVciId = (Long) descriptor.getImplementationSpecificId();

		for (VciDeviceInfo vciDeviceInfo : devicesInfo) {
			Long vciId = vciDeviceInfo.m_qwVciObjectId;

			// Matching is by VCI object id via Long.equals, so boxed values compare by value.
			if (requestedVciId.equals(vciId)) {
				return new IxxatAdapter(convertDescription(vciDeviceInfo));
			}
		}

		throw new JctResourceException("No matching adapter found: " + descriptor.toString());
	}

	@Override
	public List<CanAdapterDescriptor> getAllDescriptors() throws JctResourceException {
		return enumerateDevices().stream().map(this::convertDescription).collect(Collectors.toList());
	}

	/**
	 * Obtains an adapter that can be used with the given parameters if any such adapter is available.
	 * <p>
	 * If Environment Parameter "PNDS_CAN_IXXAT_SERIAL" or "JCT_CAN_IXXAT_SERIAL" are set, their value is
	 * used as serial of the IXXAT dongle to be used. If both are set, "PNDS_CAN_IXXAT_SERIAL" takes
	 * precedence.
	 * 
	 * @param canParameters the CAN parameters to match
	 * @return the adapter proxy
	 */
	@Override
	public CanAdapterProxy useAny(CanParameters canParameters) throws JctResourceException {
		// Checked in this order; the first one that is set wins.
		String[] parameterNames = {
			"PNDS_CAN_IXXAT_SERIAL",
			"JCT_CAN_IXXAT_SERIAL"
		};
		for(String parameterName : parameterNames) {
			String value = EnvironmentParameters.get(parameterName);
			if(value != null) {
				log.info(String.format("Using IXXAT serial \"%s\" provided in parameter \"%s\"", value, parameterName));
				// If the serial is set but not found, this throws and there is no fallback to any
				// other adapter.
				return useAdapterWithSerial(value, canParameters);
			}
		}
		return super.useAny(canParameters);
	}

	private CanAdapterDescriptor convertDescription(VciDeviceInfo vciDeviceInfo) {
		// The display name is the unique hardware id, the same value useAdapterWithSerial compares
		// against the serial.
		return new CanAdapterDescriptor(vciDeviceInfo.m_qwVciObjectId) {
			@Override
			public String getDisplayName() {
				return vciDeviceInfo.m_strUniqueHardwareId;
			}
		};
	}

	/**
	 * Enumerates devices.
	 * 
	 * @return a list with all devices found
	 * @throws JctResourceException if the VCI objects cannot be initialized or reset
	 */
	private List<VciDeviceInfo> enumerateDevices() throws JctResourceException {

		VciServer vciServer = null;
		IVciDeviceManager deviceManager = null;
		IVciEnumDevice vciEnumDevice = null;

		try {
			vciServer = new VciServer();
			deviceManager = vciServer.GetDeviceManager();
			vciEnumDevice = deviceManager.EnumDevices();
		} catch (Throwable e) {
			disposeVciObject(vciServer);
			disposeVciObject(deviceManager);
			disposeVciObject(vciEnumDevice);
			IxxatAdapter.throwJctResourceException(e,
					"Failed to initalize VCI objects, check if VCI V3 Java API is installed correctly");
		}

		// A null enumerator fails here with an unchecked exception, before the checked ones below
		// are reached.
		IxxatAdapter.assertNotNull("vciEnumDevice",vciEnumDevice);

		List<VciDeviceInfo> vciDeviceInfoList = new ArrayList<VciDeviceInfo>();

		try {
			if (vciEnumDevice == null) {
				throw new JctResourceException("vciEnumDevice is null");
			}
			vciEnumDevice.Reset();
		} catch (Throwable e) {
			disposeVciObject(vciServer);
			disposeVciObject(deviceManager);
			disposeVciObject(vciEnumDevice);
			IxxatAdapter.throwJctResourceException(e,"Failed to reset vciEnumDevice");
		}

		boolean moreDevices = true;

		// Next() throws once there are no more devices
		while (moreDevices) {
			try {
				if (vciEnumDevice != null) {
					VciDeviceInfo currentVciDeviceInfo = vciEnumDevice.Next();
					vciDeviceInfoList.add(currentVciDeviceInfo);
				} else {
					throw new JctResourceException("vciEnumDevice is null");
				}
			} catch (Throwable e) {
				// Any exception ends the enumeration, so a failure partway returns the devices
				// read so far.
				moreDevices = false;
			}
		}

		// Only reached after a successful reset; the earlier failures dispose these objects
		// before throwing.
		disposeVciObject(vciServer);
		disposeVciObject(deviceManager);
		disposeVciObject(vciEnumDevice);

		return vciDeviceInfoList;
	}

	/**
	 * Disposes a VCI object.
	 * 
	 * @param o object to be disposed, must be an instance of IDisposable or null
	 */
	private void disposeVciObject(Object o) {
		if (o != null) {
			IDisposable dis = (IDisposable) o;
			try {
				dis.Dispose();
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	public static IxxatAdapterManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Matches the serial exactly (case-sensitive) against each device's unique hardware id; the
	 * first match is used.
	 */
	public CanAdapterProxy useAdapterWithSerial(String serial, CanParameters canParameters) throws JctResourceException {
		for (VciDeviceInfo vciDeviceInfo : enumerateDevices()) {
			if(serial.equals(vciDeviceInfo.m_strUniqueHardwareId)) {
				return use(convertDescription(vciDeviceInfo),canParameters);
			}
		}			
		throw new JctResourceException("No IXXAT adapter found with serial: " + serial);
	}
}
