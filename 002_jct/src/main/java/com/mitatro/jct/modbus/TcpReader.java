package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.utils.ArrayUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class TcpReader implements Callable<List<Byte>> {

	private DataInputStream input;
	private int timeOut;

	private static final int MBAP_HEADER_SIZE = 6;

	public TcpReader(DataInputStream input, int timeOut) {
		this.input = input;
		this.timeOut = timeOut;
	}

	@Override
	public List<Byte> call() throws IOException, InterruptedException, JctProtocolException {
		long startTime = System.currentTimeMillis();
		List<Byte> list = new ArrayList<>();

		// After the timeout has elapsed, a few additional polling rounds are allowed before giving up
		final int MAX_ADDITIONAL_RETRIES = 3;
		int additionalRetries = 0;

		while (true) {
			long elapsed = System.currentTimeMillis() - startTime;

			// Past the timeout the loop still polls four more times, sleeping at least 1 ms each
			// round, and throws on the fifth check.
			if (elapsed > timeOut) {
				// Check if retry is needed
				if (additionalRetries > MAX_ADDITIONAL_RETRIES) {
					throw new JctTimeoutException("Timeout while waiting for TCP answer, elapsed=" + elapsed + " , additionalRetries=" + additionalRetries);
				} else {
					additionalRetries++;
				}
			}

			int inputAvailable = input.available();
			// Reads one byte at a time and checks after each one. This returns exactly at the end
			// of a frame and leaves any following bytes in the stream.
			while (inputAvailable >= 1) {
				list.add(input.readByte());
				inputAvailable = input.available();

				if (checkForFullMessage(list))
					return list;
			}

			//The calling thread should give other threads the ability to run. Part of the Thread.sleep() contract is that the calling thread will go to sleep (temporarily cease execution) for at least the specified sleep duration
			TimeUnit.MILLISECONDS.sleep(1);
		}
	}

	/**
	 * MBAP header contains the length of the remaining message. MBAP header is characterized by 6 bytes and the length
	 * information is found on bytes 5 and 6.
	 *
	 * @throws JctProtocolException
	 */

	private static boolean checkForFullMessage(List<Byte> list) throws JctProtocolException {
		// First check the length information in  MBAP
		if (list.size() < MBAP_HEADER_SIZE)
			return false;

		// Get message length
		byte[] lengthData = { list.get(4), list.get(5) };
		int length = ArrayUtil.byteArrayTo16BitIntegerHighByteFirst(lengthData);

		// The length field counts the bytes after the 6-byte header. For example, a length of 6
		// completes the frame at 12 bytes. Equality only works because bytes are added one at a
		// time.
		return (length + MBAP_HEADER_SIZE) == list.size();
	}
}
