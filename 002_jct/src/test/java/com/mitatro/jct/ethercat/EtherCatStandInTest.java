/*
 * Picks the loopback descriptor from EtherCatAdapterManager, opens it, and reads and writes on
 * device 1 through OdDelegateEtherCat. The adapter is freed whether or not the checks pass.
 */
package com.mitatro.jct.ethercat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.od.DataTypeProviderDynamic;
import com.mitatro.jct.od.OdAddress;

import java.util.List;

import org.junit.jupiter.api.Test;

/** EtherCAT through the adapter manager (the path without PcapNames) on the stand-in slave. */
class EtherCatStandInTest {

	@Test
	void odDelegateReadsAndWritesOnSlaveOne() throws Exception {
		List<EtherCatAdapterDescriptor> descriptors = EtherCatAdapterManager.getInstance().getAllDescriptors();
		// If no descriptor has the id "lo", get throws and the test fails before using an adapter.
		EtherCatAdapterDescriptor loopback = descriptors.stream().filter(d -> d.getImplementationSpecificId().equals("lo"))
				.findFirst().get();
		EtherCatAdapterProxy adapter = EtherCatAdapterManager.getInstance().use(loopback, new EtherCatParameters(true, "lo"));
		try {
			assertTrue(adapter.getDeviceIds().contains(1));
			OdDelegateEtherCat od = new OdDelegateEtherCat(1, adapter);
			// The provider is built on the same delegate, so data types are resolved through the
			// device itself.
			od.setDataTypeProvider(new DataTypeProviderDynamic(od));
			assertEquals("Stand-in controller", od.readString(new OdAddress(0x1008, 0)));
			// 0x2005 must come back as a signed negative number.
			assertEquals(-100000, od.readNumber(new OdAddress(0x2005, 0)));
			od.writeNumber(new OdAddress(0x2001, 0), 0xBEEF);
			// The written 0xBEEF must read back unchanged.
			assertEquals(0xBEEF, od.readNumber(new OdAddress(0x2001, 0)));
		} finally {
			EtherCatAdapterManager.getInstance().free(adapter);
		}
	}
}
