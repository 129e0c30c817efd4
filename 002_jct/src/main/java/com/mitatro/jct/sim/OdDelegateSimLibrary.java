/*
 * Reads and writes object dictionary entries of a simulated device through the SimManager's
 * extended API. Each call that reaches the API holds the manager's lock, so a value call and its
 * following od_last_code query are not interleaved with another thread's access. readNumber,
 * writeRawNumber and readString turn any code other than ABORT_NOERROR into a JctProtocolException
 * naming the abort code. readRawNumber builds a number from little-endian bytes. Float and domain
 * access only trace the request, then throw.
 */
package com.mitatro.jct.sim;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;

/**
 * The delegate for working with the simulation library.
 */
public class OdDelegateSimLibrary extends OdDelegate {

	private SimManager simManager;

	/**
	 * @param simManager The manager providing the simulation API and its lock.
	 */
	public OdDelegateSimLibrary(SimManager simManager) {
		this.simManager = simManager;
	}

	@Override
	public long readNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		// Without the lock, another access between the read and od_last_code could replace the
		// code being checked.
		synchronized (simManager.getLock()) {
			tracer.readNumber(odAddress);
            long value = getApi().od_read_int(odAddress.getIndex(), odAddress.getSubIndex());
            long error = getApi().od_last_code();

			if (error != CanAbortCode.ABORT_NOERROR.getValue()) {
				throw new JctProtocolException(
						String.format("Error while trying to read %s: %s", odAddress, CanAbortCode.toString(error)));
			}

			return value;

		}
	}

	@Override
	public float readFloat(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readFloat(odAddress);
		// The tracer sees the attempt even though it always fails.
		throw new JctProtocolException("Not supported yet");
	}

	private SimApiExtended getApi() throws JctResourceException {
		// Each access asks the manager for the API again rather than keeping its own reference.
		return simManager.getSimApiExtended();
	}

	@Override
	public long readRawNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		synchronized (simManager.getLock()) {
			tracer.readNumber(odAddress);
			byte[] bytes = getApi().od_read_bytes(odAddress.getIndex(), odAddress.getSubIndex());

			// bytes are little endian
			long value = 0;
			// Walking from the last byte down makes it the most significant. For bytes {0x34,
			// 0x12}, value becomes 0x12, then 0x12 << 8 plus 0x34 = 0x1234.
			for (int index = bytes.length - 1; index >= 0; index--) {
				// The 0xFF mask stops sign extension, so byte 0xFF adds 255 instead of -1.
				long b = (long) bytes[index] & 0xFF;
				value <<= 8;
				value += b & 0xFF;
			}

			return value;

		}
	}

	@Override
	public void writeRawNumber(OdAddress odAddress, long value) throws JctProtocolException, JctResourceException {
		synchronized (simManager.getLock()) {
			tracer.writeNumber(odAddress, value);
			getApi().od_write_raw(odAddress.getIndex(), odAddress.getSubIndex(), value);
            // The write returns nothing, so success is known only from the code read right after
            // it.
            long error = getApi().od_last_code();

			if (error != CanAbortCode.ABORT_NOERROR.getValue()) {
				// The value appears in decimal and hex, e.g. "255 (0xFF)".
				throw new JctProtocolException(String.format("Error while trying to write %d (0x%X) in %s: %s", value,
						value, odAddress, CanAbortCode.toString(error)));
			}
		}
	}

	@Override
	public String readString(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		synchronized (simManager.getLock()) {
			tracer.readString(odAddress);
            String value = getApi().od_read_str(odAddress.getIndex(), odAddress.getSubIndex());
            long error = getApi().od_last_code();

			if (error != CanAbortCode.ABORT_NOERROR.getValue()) {
				throw new JctProtocolException(
						String.format("Error while trying to read %s: %s", odAddress, CanAbortCode.toString(error)));
			}

			return value;

		}
	}

	@Override
	public void writeBytesToDomain(OdAddress odAddress, byte[] block) throws JctProtocolException, JctResourceException {
		tracer.writeDomain(odAddress, block);
		// Unchecked, unlike the float case, so a caller catching only JctProtocolException will
		// not catch it.
		throw new JctUncheckedException("No domain available");
	}

	@Override
	public byte[] readBytesFromDomain(OdAddress odAddress) throws JctProtocolException, JctResourceException {
		tracer.readDomain(odAddress);
		throw new JctUncheckedException("No domain available");
	}

	@Override
	public String toString() {
		return "OdDelegateSimLibrary";
	}

	public SimManager getSimManager() {
		return simManager;
	}
}
