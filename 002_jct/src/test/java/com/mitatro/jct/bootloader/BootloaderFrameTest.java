/*
 * Checks the bootloader frame rules from both ends: it builds answer frames by hand and decodes
 * them, builds commands with their builders and parses them back, and splits concatenated frames.
 * The tests share only the answer helper, and each asserts both the good path and how bad input is
 * refused.
 */
package com.mitatro.jct.bootloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandFactory;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.bootloader.commands.CommandVersion3;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.utils.Crc32;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The frame rules the bootloader delegates rest on: answer decoding, CRC, parsing. */
class BootloaderFrameTest {

	/**
	 * Wraps data in an eight-byte header of four big-endian shorts, the last being the data
	 * length; for the 15-byte version payload the frame is 23 bytes.
	 */
	private static byte[] answer(byte[] data) {
		return ByteBuffer.allocate(8 + data.length).putShort((short) 8).putShort((short) 0x200).putShort((short) 0xB5A4)
				.putShort((short) data.length).put(data).array();
	}

	@Test
	void versionAnswerIsDecodedAndShortOrFailedAnswersAreErrors() throws Exception {
		// Three big-endian ints (product 1, hardware 0x0102, bootloader 3) then a three-byte ASCII
		// tag, 12 + 3 = 15 bytes.
		byte[] values = ByteBuffer.allocate(15).putInt(1).putInt(0x0102).putInt(3).put("TAG".getBytes(StandardCharsets.US_ASCII))
				.array();
		VersionValues version = AnswerMessageDecoder.deconstructVersionMessage(answer(values));
		assertEquals(1, version.getProductID());
		assertEquals(0x0102, version.getHardwareVersion());
		assertEquals(3, version.getBootloaderVersion());
		assertEquals("TAG", version.getBootloaderReleaseTag());
		// Four data bytes are too few for the three ints, so decoding must refuse them.
		assertThrows(JctProtocolException.class, () -> AnswerMessageDecoder.deconstructVersionMessage(answer(new byte[4])));
		byte[] failed = answer("FAILED    1234".getBytes(StandardCharsets.US_ASCII));
		assertThrows(JctProtocolException.class, () -> AnswerMessageDecoder.deconstructVersionMessage(failed));
		// A payload of "BUSY" must be recognised as busy once read back as a string.
		assertTrue(AnswerMessageDecoder.isAnswerBusy(AnswerMessageDecoder.getCommandDataAsString(answer("BUSY".getBytes()))));
	}

	@Test
	void version3FrameCarriesTheCrcOfItsDataAndParsesBack() throws Exception {
		byte[] data = { 1, 2, 3, 4, 5 };
		CommandVersion3 command = new CommandVersion3.CommandVersion3Builder().withCommand(0x8500).withData(data)
				.withAddress(0x08020000L).build();
		byte[] frame = command.asArray();
		// The CRC of the data is read as a big-endian int from frame offset 12.
		assertEquals(Crc32.calculateBootloaderCrc32(data, 0, data.length), ByteBuffer.wrap(frame).getInt(12));
		Command parsed = CommandFactory.getFromByteArray(frame);
		assertTrue(parsed instanceof CommandVersion3);
		assertEquals(0x08020000L, ((CommandVersion3) parsed).getAddress());
		assertArrayEquals(data, parsed.getData());
		// the CRC is not the plain byte sum: a swapped pair changes it
		assertTrue(Crc32.calculateBootloaderCrc32(new byte[] { 2, 1 }, 0, 2) != Crc32.calculateBootloaderCrc32(new byte[] { 1, 2 }, 0, 2));
	}

	@Test
	void framesAreSplitByTheirHeadersAndUnknownVersionsRefused() throws Exception {
		byte[] first = new CommandGeneral.CommandGeneralBuilder().withCommand(0x2085).withData(new byte[] { 9 }).build().asArray();
		byte[] second = new CommandVersion3.CommandVersion3Builder().withCommand(0x6C93).withData(new byte[4]).build().asArray();
		byte[] both = new byte[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		// Each frame's header tells where it ends, so the two concatenated frames come back as two
		// commands.
		assertEquals(2, CommandFactory.getCommandsFromBytes(both).size());
		byte[] unknown = first.clone();
		// Overwriting header byte 3 with 0x77 must make the frame unparseable.
		unknown[3] = 0x77;
		assertThrows(JctProtocolException.class, () -> CommandFactory.getFromByteArray(unknown));
	}
}
