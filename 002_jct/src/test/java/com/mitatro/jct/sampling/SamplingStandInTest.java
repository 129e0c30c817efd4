/*
 * Drives the OD-polling, firmware and PDO samplers, OD dump and import, save and restore, device
 * identification and MD5-based OD configuration against a StandInController over Modbus TCP. The
 * run() helper arms a sampler, waits for SAMPLING, lets it collect for a given time and brings it
 * back to IDLE, gathering samples in a synchronized list. Several checks rely on values the
 * controller starts with, for example 4660 at 2001:00, 305419896 at 2002:00 and -1000 at 2004:00.
 * For that reason the first test writes 2001:00 back to 4660 before it ends.
 */
package com.mitatro.jct.sampling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.StandIn;
import com.mitatro.jct.can.Bitrate;
import com.mitatro.jct.can.CanAdapterProxy;
import com.mitatro.jct.can.CanParameters;
import com.mitatro.jct.can.OdDelegateCan;
import com.mitatro.jct.id.DeviceIdentifier;
import com.mitatro.jct.id.DeviceIdentifierUtils;
import com.mitatro.jct.ixxat.IxxatAdapterManager;
import com.mitatro.jct.modbus.OdDelegateModbusTcp;
import com.mitatro.jct.od.DataTypeProviderDynamic;
import com.mitatro.jct.od.Md5BasedOdDelegateConfigurator;
import com.mitatro.jct.od.ObjectDictionaryMetaData;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDump;
import com.mitatro.jct.od.OdImport;
import com.mitatro.jct.od.SaveAndRestoreDelegate;
import com.mitatro.jct.od.SaveAndRestoreDelegateFactory;
import com.mitatro.jct.od.XmlMetaDataReader;
import com.mitatro.stubs.controller.StandInController;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sampling, OD dump and import, save and restore, and identification on the stand-in controller. */
class SamplingStandInTest {

	/**
	 * Tests write this object to steer triggers and always restore it; OTHER is only read.
	 */
	private static final OdAddress VALUE = new OdAddress(0x2001, 0);
	private static final OdAddress OTHER = new OdAddress(0x2002, 0);
	private static StandInController controller;
	private static OdDelegateModbusTcp od;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 is passed for Modbus TCP and the real port is read back with getModbusTcpPort.
		controller = StandIn.controller("--modbus-tcp", "0");
		od = new OdDelegateModbusTcp((Inet4Address) InetAddress.getByName("127.0.0.1"), controller.getModbusTcpPort());
		od.setDataTypeProvider(new DataTypeProviderDynamic(od));
	}

	@AfterAll
	static void stop() throws Exception {
		od.dispose();
		controller.close();
	}

	/**
	 * Replaces the sampler's listener with a fresh list, so samples from earlier use of the same
	 * sampler are not returned.
	 */
	private static List<Sample> run(SamplerDelegate sampler, long runMs) throws Exception {
		List<Sample> samples = Collections.synchronizedList(new ArrayList<>());
		sampler.setSampleListener(samples::add);
		// an immediate trigger passes ARMED at once, so wait for SAMPLING
		sampler.requestState(SamplerState.ARMED);
		sampler.waitForState(SamplerState.SAMPLING, 5000);
		Thread.sleep(runMs);
		// The list is returned only after the state change to IDLE has been requested with a 5000
		// ms limit.
		sampler.changeState(SamplerState.IDLE, 5000);
		return samples;
	}

	@Test
	void odPollingSamplesToCsvAndCanBeArmedAgain() throws Exception {
		SamplerDelegateOdPolling sampler = new SamplerDelegateOdPolling(od);
		sampler.addChannel(VALUE);
		sampler.addChannel(OTHER);
		// Polls both channels every 20 ms.
		sampler.setPeriod(20);
		sampler.setStartTrigger(Trigger.immediate());
		File csv = Files.createTempFile("samples", ".csv").toFile();
		// Each channel's CSV column is named through this map.
		SamplerListenerCsvWriter writer = new SamplerListenerCsvWriter(csv, Map.of(VALUE, "value", OTHER, "other"));
		sampler.setSampleListener(writer);
		List<String> transitions = Collections.synchronizedList(new ArrayList<>());
		// Transitions are recorded as FROM>TO strings, which the check below counts.
		sampler.setStateTransitionListener((from, to) -> transitions.add(from + ">" + to));
		sampler.requestState(SamplerState.ARMED);
		sampler.waitForState(SamplerState.SAMPLING, 5000);
		Thread.sleep(200);
		// re-arming from SAMPLING goes through IDLE and CONFIGURING, and the sampler keeps working
		sampler.requestState(SamplerState.ARMED);
		Thread.sleep(200);
		sampler.changeState(SamplerState.IDLE, 5000);
		// Arming again from SAMPLING must pass through IDLE and reach SAMPLING a second time, so
		// ARMED>SAMPLING appears exactly twice.
		assertTrue(transitions.contains("SAMPLING>IDLE") && Collections.frequency(transitions, "ARMED>SAMPLING") == 2,
				transitions.toString());
		// The writer is disposed before its file is read.
		writer.dispose();
		List<String> lines = Files.readAllLines(csv.toPath());
		// More than five lines are required, and the second line must show 4660, the start value
		// of 2001:00.
		assertTrue(lines.size() > 5 && lines.get(1).contains("4660"), lines.toString());

		od.writeNumber(VALUE, 0);
		// The time reference is reset so that timestamps of the second run count from its own
		// trigger.
		sampler.resetTimeReference();
		// With 2001:00 at 0 this trigger needs a value above 10, so no sample arrives during the
		// 100 ms wait; writing 11 fires it.
		sampler.setStartTrigger(Trigger.onValueBigger(VALUE, 10));
		List<Sample> samples = Collections.synchronizedList(new ArrayList<>());
		sampler.setSampleListener(samples::add);
		sampler.changeState(SamplerState.ARMED, 5000);
		Thread.sleep(100);
		assertTrue(samples.isEmpty());
		od.writeNumber(VALUE, 11);
		sampler.waitForState(SamplerState.SAMPLING, 5000);
		Thread.sleep(100);
		sampler.changeState(SamplerState.IDLE, 5000);
		// The first sample is the value that fired the trigger.
		assertEquals(11, samples.get(0).getValue());
		assertTrue(samples.get(0).getRelativeTimestamp() < 10_000, "relative to the trigger, not the epoch");
		// Puts 2001:00 back to the 4660 it held before this test.
		od.writeNumber(VALUE, 4660);
		sampler.dispose();
	}

	@Test
	void immediateTriggerTimesAreRelativeToTheStart() throws Exception {
		SamplerDelegateOdPolling sampler = new SamplerDelegateOdPolling(od);
		sampler.addChannel(OTHER);
		sampler.setPeriod(10);
		sampler.setStartTrigger(Trigger.immediate());
		List<Sample> samples = run(sampler, 100);
		assertFalse(samples.isEmpty());
		// Each timestamp lies from 0 up to below 10000, which shows it counts from the start and
		// not from the epoch.
		assertTrue(samples.stream().allMatch(s -> s.getRelativeTimestamp() >= 0 && s.getRelativeTimestamp() < 10_000));
		sampler.dispose();
	}

	@Test
	void firmwareSamplerFillsItsBuffersUntilFull() throws Exception {
		SamplerDelegateFirmwareV2 sampler = new SamplerDelegateFirmwareV2(od);
		// With one buffer per channel, the sampler stops by itself once the buffers are full; the
		// latch counts down on exactly that SAMPLING to IDLE step.
		sampler.setNumberOfBuffersPerChannel(1);
		sampler.addChannel(VALUE);
		sampler.addChannel(OTHER);
		sampler.setPeriod(1);
		sampler.setStartTrigger(Trigger.immediate());
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		sampler.setStateTransitionListener((from, to) -> {
			if (from == SamplerState.SAMPLING && to == SamplerState.IDLE) {
				done.countDown();
			}
		});
		List<Sample> samples = Collections.synchronizedList(new ArrayList<>());
		sampler.setSampleListener(samples::add);
		sampler.requestState(SamplerState.ARMED);
		assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
		// Two channels with one buffer each give exactly 2 times getNumberOfSamplesPerBuffer
		// samples, for example 200 for 100 samples per buffer.
		assertEquals(2 * sampler.getNumberOfSamplesPerBuffer(), samples.size());
		assertTrue(samples.stream().anyMatch(s -> s.getAddress().equals(OTHER) && s.getValue() == 305419896L));
		sampler.dispose();
	}

	@Test
	void firmwareSamplerTriggersWithTheSignOfTheObject() throws Exception {
		OdAddress negative = new OdAddress(0x2004, 0);
		SamplerDelegateFirmwareV2 sampler = new SamplerDelegateFirmwareV2(od);
		sampler.addChannel(VALUE);
		sampler.setPeriod(1);
		// 2004:00 holds -1000
		sampler.setStartTrigger(Trigger.onValueBigger(negative, 0));
		sampler.requestState(SamplerState.ARMED);
		Thread.sleep(300);
		// -1000 is not above 0, so after 300 ms the sampler is still ARMED.
		assertEquals(SamplerState.ARMED, sampler.getCurrentState());
		sampler.changeState(SamplerState.IDLE, 5000);
		// -1000 is below 0, so this trigger fires as soon as the run is armed.
		sampler.setStartTrigger(Trigger.onValueSmaller(negative, 0));
		assertFalse(run(sampler, 50).isEmpty());
		sampler.dispose();
	}

	@Test
	void pdoSamplerReceivesTheTpdosOfTheCanNode() throws Exception {
		// Uses whichever Ixxat adapter is present at 1000 kbit/s, talking to node 1.
		CanAdapterProxy adapter = IxxatAdapterManager.getInstance().useAny(new CanParameters(Bitrate.CIA_1000_KBIT));
		OdDelegateCan can = new OdDelegateCan(adapter, 1);
		can.setDataTypeProvider(new DataTypeProviderDynamic(can));
		try {
			// a TPDO on every SYNC, and a second run on the same adapter gets its own SYNC period
			for (int period : new int[] { 10, 2 }) {
				SamplerDelegatePdo sampler = new SamplerDelegatePdo(can, adapter, 1);
				sampler.addChannel(VALUE);
				sampler.addChannel(OTHER);
				sampler.setPeriod(period);
				sampler.setStartTrigger(Trigger.immediate());
				List<Sample> samples = run(sampler, 600);
				long others = samples.stream().filter(s -> s.getAddress().equals(OTHER) && s.getValue() == 305419896L).count();
				// Asks for more than 300 divided by the period samples of OTHER in a 600 ms run:
				// more than 30 at 10 ms and more than 150 at 2 ms.
				assertTrue(others > 300 / period, period + " ms: " + others);
				// one step per SYNC: every port gets the SYNC before the node's answer to it, unless
				// a loaded machine holds the stand-in node back for a period (at 2 ms the stand-in
				// scheduler's own jitter may skip one)
				List<Long> stamps = samples.stream().filter(s -> s.getAddress().equals(OTHER))
						.map(Sample::getRelativeTimestamp).toList();
				// Counts neighbouring OTHER timestamps exactly 1 apart; at 10 ms at least 90
				// percent of the gaps must be such steps, for example 54 of 60 gaps for 61
				// samples.
				long steps = IntStream.range(1, stamps.size()).filter(i -> stamps.get(i) - stamps.get(i - 1) == 1).count();
				assertTrue(period != 10 || steps >= (stamps.size() - 1) * 9 / 10, stamps.toString());
				// Each sampler is disposed within its loop round, while the CAN delegate and
				// adapter are released only once, after both periods.
				sampler.dispose();
			}
		} finally {
			can.dispose();
			IxxatAdapterManager.getInstance().free(adapter);
		}
	}

	@Test
	void dumpedObjectsImportBackAndCommentsAreNoErrors() throws Exception {
		// 9999:00 does not exist; the dump lists it as a comment line, and the import must skip
		// that line without reporting an error.
		List<OdAddress> addresses = new ArrayList<>(List.of(new OdAddress(0x2002, 0), new OdAddress(0x2006, 0),
				new OdAddress(0x3000, 2), new OdAddress(0x9999, 0)));
		String dump = OdDump.dumpOd(od, addresses, Optional.empty());
		assertTrue(dump.contains("2002:00=305419896") && dump.contains("// The object 9999:00"), dump);
		// 3000:02 is changed to 99 so the import has to write back the dumped 20.
		od.writeNumber(new OdAddress(0x3000, 2), 99);
		List<String> errors = OdImport.importOd(dump, od,
				new XmlMetaDataReader().parse(new File("src/main/resources/od/example-od.xml")));
		assertEquals(List.of(), errors);
		assertEquals(20, od.readNumber(new OdAddress(0x3000, 2)));
		assertEquals(List.of("Invalid OD command: \"20O1:00=5\" at line 2"),
				OdImport.importOd("2002:00=305419896\n20O1:00=5", od, new ObjectDictionaryMetaData()));
		// The saveable category Misc_Config comes back lowercased as misc_config.
		assertEquals("misc_config", new XmlMetaDataReader().parse("<objectDictionary><entry index=\"0x2001\">"
				+ "<saveable>Misc_Config</saveable><subEntry subindex=\"0x00\"><dataType>UNSIGNED16</dataType><access>read only</access>"
				+ "<pdoMapping>NO_PDO</pdoMapping></subEntry></entry></objectDictionary>").getObjectMetaData(0x2001).getSaveCategory());
	}

	@Test
	void saveRestoreAndIdentification() throws Exception {
		SaveAndRestoreDelegate saveAndRestore = new SaveAndRestoreDelegateFactory().create(od);
		od.writeNumber(new OdAddress(0x2003, 0), 7);
		saveAndRestore.save(1, 2000);
		saveAndRestore.restore(1);
		// After restore, 2003:00 reads -5 and not the 7 written before the save.
		assertEquals(-5, od.readNumber(new OdAddress(0x2003, 0)));

		DeviceIdentifier identifier = DeviceIdentifierUtils.fromFirmwareOd(od);
		assertEquals("SN-0001234", identifier.getSerialNumber());
		// The unique id is the hexadecimal form of the string UID-42.
		assertEquals(DeviceIdentifierUtils.toHexadecimal("UID-42"), identifier.getUniqueId());

		Path dir = Files.createTempDirectory("md5");
		// The example OD is copied under the file name the configurator is expected to find for
		// this controller.
		Files.copy(Path.of("src/main/resources/od/example-od.xml"), dir.resolve("0123ABCD4567EF0189ABCDEF00C0FFEE.xml"));
		// A second delegate is configured here, so the shared od keeps its
		// DataTypeProviderDynamic.
		OdDelegateModbusTcp configured = new OdDelegateModbusTcp((Inet4Address) InetAddress.getByName("127.0.0.1"),
				controller.getModbusTcpPort());
		configured.setDataTypeProvider(new DataTypeProviderDynamic(configured));
		assertEquals(Md5BasedOdDelegateConfigurator.ReturnCode.SUCCESS,
				new Md5BasedOdDelegateConfigurator(dir.toFile(), configured).configure());
		assertTrue(configured.getDataTypeProvider() instanceof ObjectDictionaryMetaData);
		configured.dispose();
	}
}
