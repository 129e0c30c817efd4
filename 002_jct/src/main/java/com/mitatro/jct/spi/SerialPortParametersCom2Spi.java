/*
 * Serial settings for the Com2Spi link: the chosen prescaling factor picks the baud rate, while
 * data bits, stop bits, parity and transport are fixed.
 */
package com.mitatro.jct.spi;

import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.DataBits;
import com.mitatro.jct.serial.ParityBit;
import com.mitatro.jct.serial.SerialPortParameters;
import com.mitatro.jct.serial.StopBits;

public class SerialPortParametersCom2Spi extends SerialPortParameters {

	/**
	 * Each factor is paired with a baud rate that falls as the factor rises; for example,
	 * FACTOR_16 gives 38400 baud.
	 */
	public enum PrescalingFactor {
		FACTOR_2(2, BaudRate.BAUD_115200),
		FACTOR_4(4, BaudRate.BAUD_57600),
		FACTOR_8(8, BaudRate.BAUD_56000),
		FACTOR_16(16, BaudRate.BAUD_38400),
		FACTOR_32(32, BaudRate.BAUD_28800),
		FACTOR_64(64, BaudRate.BAUD_19200),
		FACTOR_128(128, BaudRate.BAUD_14400),
		FACTOR_256(256, BaudRate.BAUD_9600);

		private int factor;
		private BaudRate baudrate;

		private PrescalingFactor(int factor, BaudRate baudrate) {
			this.factor = factor;
			this.baudrate = baudrate;
		}

		public int getFactor() {
			return factor;
		}

		public BaudRate getBaudrate() {
			return baudrate;
		}
	}

	public SerialPortParametersCom2Spi(PrescalingFactor factor) {
		// Always 8 data bits, 1 stop bit, even parity and SPI transport.
		super(factor.getBaudrate(), DataBits.BITS_8, StopBits.STOP_1, ParityBit.PARITY_EVEN,
				TransportType.SPI);
	}

}
