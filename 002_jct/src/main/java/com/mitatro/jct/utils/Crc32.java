package com.mitatro.jct.utils;

/**
 * Computes CRC32 values using 0x12345678 as the default CRC32 init value
 */
public class Crc32 {
	/**
	 * CRC32 polynomial
	 */
	private static final int CRC_POLYNOMIAL = 0x04C11DB7;

	/**
	 * CRC32 table size
	 */
	private static final int CRC_TABLE_SIZE = 256;

	/**
	 * Default CRC32 initialization value
	 */
	private static final int DEFAULT_CRC_INIT = 0x12345678;
	private static int[] pTable;

	static {
		// Entry i is i placed in the top byte and then put through 8 shift-and-XOR steps, most
		// significant bit first.
		pTable = new int[CRC_TABLE_SIZE];
		for (int i = 0; i < CRC_TABLE_SIZE; i++) {
			int crc = i << 24;
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x80000000) != 0) {
					crc = (crc << 1) ^ CRC_POLYNOMIAL;
				} else {
					crc <<= 1;
				}
			}
			pTable[i] = crc;
		}
	}

	/**
	 * Calculates the CRC32 with the default init value
	 *
	 * @param bytes      : byte[]
	 * @param startindex : index of bytes
	 * @param length     : length of checked area from start
	 * @return CRC32
	 */
	public static int calculateBootloaderCrc32(byte[] bytes, int startindex, int length) {
		return calculateCrc32(bytes, startindex, length, DEFAULT_CRC_INIT);
	}

	/**
	 * startindex + length must stay within bytes. Length 0 returns crcInit unchanged.
	 */
	public static int calculateCrc32(byte[] bytes, int startindex, int length, int crcInit) {
		int m_CurrentCRC = crcInit;
		for (int i = startindex; i < startindex + length; i++) {
			// The top byte of the CRC picks the table entry while the new byte is shifted in at
			// the bottom. No bit reflection or final XOR is applied.
			int ptableIndex = (m_CurrentCRC >> 24) & 0xFF;
			m_CurrentCRC = (m_CurrentCRC << 8 | bytes[i] & 0xFF) ^ pTable[ptableIndex];
		}
		return m_CurrentCRC;
	}

	private Crc32() {
		throw new AssertionError("Utility class");
	}
}
