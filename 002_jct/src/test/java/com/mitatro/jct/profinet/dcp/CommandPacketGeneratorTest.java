package com.mitatro.jct.profinet.dcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mitatro.jct.profinet.dcp.pcap4j.DcpHeader;

import org.junit.jupiter.api.Test;

/** The DCP requests carry as many bytes as their lengths declare. */
class CommandPacketGeneratorTest {

	@Test
	void blinkCarriesTheBytesItDeclares() {
		DcpHeader header = CommandPacketGenerator.generateBlinkCommand().build().getHeader();
		assertEquals(12 + header.getDataLength(), header.getRawData().length);
	}
}
