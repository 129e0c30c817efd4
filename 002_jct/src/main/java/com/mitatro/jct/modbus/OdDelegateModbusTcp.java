/*
 * Sends Modbus messages over a TCP socket to a device, opening the connection on first use and
 * reopening it after any failure. Each exchange writes the request, then runs a `TcpReader` on a
 * single-thread executor and waits for the bytes it collects. Any I/O failure, interruption or
 * empty reply closes the socket, so the next call reconnects. `communicationLock` guards the
 * socket, streams and read timeout.
 */
package com.mitatro.jct.modbus;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.CommunicationTracing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OdDelegateModbusTcp extends OdDelegateModbus {

	private final Log log = LogFactory.getLog(this.getClass());

	/**
	 * Unit address given to the base class for all TCP requests.
	 */
	private static final int DEFAULT_MODBUS_ADDRESS = 5;
	/**
	 * Standard Modbus TCP port, used when no port is given.
	 */
	private static final int DEFAULT_TCP_MODBUS_PORT = 502;

	private Inet4Address ipAddress;
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	private final Object communicationLock = new Object();
	private int tcpPort;
	/**
	 * Overwritten on each `transmit` call with that call's timeout and passed to the reader task.
	 */
	private int readTimeOut = 1000;

	public OdDelegateModbusTcp(Inet4Address ipAddress) {
		this(ipAddress, DEFAULT_TCP_MODBUS_PORT);
	}

	public OdDelegateModbusTcp(Inet4Address ipAddress, int tcpPort) {
		super(DEFAULT_MODBUS_ADDRESS);
		this.transportType = TransportType.TCP_IP;
		this.ipAddress = ipAddress;
		this.tcpPort = tcpPort;
	}

	@Override
	protected ModbusMessage transmit(ModbusMessage transmitMessage, int timeOut)
			throws JctResourceException, JctProtocolException {
		transmitMessage.setTransportType(transportType);
		// The timeout and the exchange share the lock, so a concurrent call cannot change
		// `readTimeOut` between setting and reading.
		synchronized (communicationLock) {
			readTimeOut = timeOut;
			return transmitTcpMessage(transmitMessage);
		}
	}

	private ModbusMessage transmitTcpMessage(ModbusMessage mm) throws JctResourceException, JctProtocolException {
		log.debug("Try to transmit modbus tcp message: " + mm);
		ModbusMessage answerMessage = null;
		synchronized (communicationLock) {
			try {

				// Connects lazily; a closed or never-opened socket is replaced before writing.
				openTcpConnectionIfNeccessary();
				CommunicationTracing.notifyTracers("TX: " + mm.toString());
				output.write(mm.toByteArray());
				output.flush();

			} catch (IOException e) {
				// Closing on write failure forces a fresh connection on the next attempt.
				closeTcpConnection();
				throw new JctResourceException("IOException ocurred transmitting the message " + mm.toString(), e);
			}
			// A new executor per exchange runs the blocking read; the reader applies
			// `readTimeOut`, while `task.get()` itself waits without a limit.
			ExecutorService service = Executors.newFixedThreadPool(1);
			Future<List<Byte>> task = service.submit(new TcpReader(input, readTimeOut));
			List<Byte> data = null;
			boolean success = false;
			try {
				data = task.get(); // wait for TcpReader task
				success = true;
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				closeTcpConnection();
				throw new JctProtocolException("Interrupted", ex);
			} catch (ExecutionException ex) {
				closeTcpConnection();
				throw new JctResourceException("Failed to receive data from socket", ex);
			} finally {
				// Stop the reader thread
				service.shutdownNow();
			}
			// An empty reply closes the connection and is reported as a timeout.
			checkForErrors(data, success);
			answerMessage = new ModbusMessage(ArrayUtil.toPrimitiveByteArray(data), ModbusUtil.Direction.RESPONSE, transportType);
			CommunicationTracing.notifyTracers("RX: " + answerMessage.toString());
		}
		return answerMessage;
	}

	/**
	 * Close failures are ignored so cleanup always runs through socket and both streams; the
	 * fields stay set and are replaced on the next open.
	 */
	private void closeTcpConnection() {
		synchronized (communicationLock) {
			try {
				if (socket != null && !socket.isClosed())
					socket.close();
			} catch (IOException e) {
			}
			try {
				if (output != null)
					output.close();
			} catch (IOException e) {
			}
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
			}
		}
	}

	private void openTcpConnectionIfNeccessary() throws JctResourceException {
		synchronized (communicationLock) {
			if (socket == null || socket.isClosed()) {
				try {
					socket = new Socket();
					// The connect attempt is bounded by the base timeout, not by `readTimeOut`.
					socket.connect(new InetSocketAddress(ipAddress, tcpPort), timeOutMs);
					input = new DataInputStream(socket.getInputStream());
					output = new DataOutputStream(socket.getOutputStream());
				} catch (IOException e) {
					closeTcpConnection();
					String msg = String.format("Error opening connection to %s:%d", ipAddress.getHostAddress(), tcpPort);
					throw new JctResourceException(msg, e);
				}
			}
		}
	}

	private void checkForErrors(List<Byte> data, boolean success) throws JctTimeoutException {
		if (data == null || data.isEmpty()) {
			closeTcpConnection();
			if (success)
				throw new JctTimeoutException("Timeout.");
		}
	}

	public Inet4Address getInet4Address() {
		return ipAddress;
	}

	public int getDefaultModbusTcpPort() {
		return DEFAULT_TCP_MODBUS_PORT;
	}

	@Override
	public void dispose() {
		// The socket is closed before the base disposal runs.
		closeTcpConnection();
		super.dispose();
	}

	@Override
	public String toString() {
		return String.format("OdDelegateModbusTcp [%s:%d]", ipAddress.getHostAddress(), tcpPort);
	}
}
