package com.mitatro.jct.console.odbuilders;

import com.mitatro.jct.ethernet.NetworkInterfaces;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.serial.SerialPortDescriptor;
import com.mitatro.jct.serial.SerialPortManager;
import com.mitatro.jct.utils.OperatingSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Console prompts for the builder interviews. An empty line or a read error comes back as null, so
 * callers can apply defaults.
 */
public class BuilderUtils {

	private final Log logger = LogFactory.getLog(getClass());
	private PrintWriter writer;
	private BufferedReader reader;
	private boolean inputClosed;

	BuilderUtils(BufferedReader reader, PrintWriter writer) {
		this.writer = writer;
		this.reader = reader;
	}

	/**
	 * The first IPv4 address of the host; a host with IPv6 addresses only is refused.
	 */
	static Inet4Address getIpv4Address(String hostname) throws UnknownHostException, JctResourceException {
		for (InetAddress candidate : InetAddress.getAllByName(hostname)) {
			if (candidate instanceof Inet4Address) {
				return (Inet4Address) candidate;
			}
		}
		throw new JctResourceException("No IPv4 address for host: " + hostname);
	}

	public String promptForSerialPort() {
		String portList = getPortList();
		String portEnteredValue = null;

		// Repeats the prompt until something non-empty is entered or input ends; the serial port has no default.
		while (portEnteredValue == null && !inputClosed) {
			portEnteredValue = promptAndReadLine("Serial port" + portList);
		}
		if (portEnteredValue == null) return null;

		// Handle the case when only the port number is entered but not with a COM prefix
		if (portEnteredValue.matches("^\\d+$") && OperatingSystem.isWindows()) {
			portEnteredValue = "COM" + portEnteredValue;
		}
		return portEnteredValue;
	}

	public NetworkInterface promptForNetworkInterface() throws JctResourceException {
		List<NetworkInterface> networkInterfaceList = getNetworkInterfaces();
		String portEnteredValue = null;
		int i = 0;

		writer.print("\n");
		// Entries are numbered from 1, so the choice is mapped back with lineNumber - 1.
		for (NetworkInterface networkInterface : networkInterfaceList) {
			i++;
			writer.print(i + ". " + networkInterface.getDisplayName());
			writer.print("\n");
		}

		while (portEnteredValue == null && !inputClosed) {
			portEnteredValue = promptAndReadLine("Select Network Interface: ");
		}

		try {
			int lineNumber = Integer.parseInt(portEnteredValue);
			return networkInterfaceList.get(lineNumber - 1);
		} catch (Exception e) {
			throw new JctResourceException("Could not get ethernet adapter: " + e);
		}
	}
	
	/**
	 * Emits a prompt and tries to read a line from the console. If nothing was
	 * entered, the default value is returned.
	 * @param promptLabel The label to be displayed at prompt.
	 * @param defaultValue The default value in case the user enters nothing.
	 * @return The value read from console, or possibly the default value.
	 */
	public String promptAndReadLineWithDefault(String promptLabel, String defaultValue) {
		// Example: ("Node ID", "1") shows "Node ID [1]: ".
		promptLabel = String.format("%s [%s]", promptLabel, defaultValue);
		String value = promptAndReadLine(promptLabel);
		if (value == null) return defaultValue;
		else return value;
	}
	
	/**
	 * Emits a prompt and tries to read a line from the console.
	 * @param promptLabel The label to be displayed at prompt.
	 * @return The value read from console, or null.
	 */
	public String promptAndReadLine(String promptLabel) {
		writer.print(promptLabel + ": ");
		writer.flush();
		try {
			String line = reader.readLine();
			if (line == null) inputClosed = true;
			// An empty line counts as no input and gives null; at end of input readLine already
			// returns null.
			if (!"".equals(line))
				return line;
			return null;
		}
		catch (IOException e) {
			inputClosed = true;
			return null;
		}
	}

	private String getPortList() {
		try {
			List<SerialPortDescriptor> allDescriptors = SerialPortManager.getInstance().getAllDescriptors();
			return " ("
					+ allDescriptors.stream().map(SerialPortDescriptor::getPortName)
					.collect(Collectors.joining(", ")) + ")";
		} catch (JctResourceException e) {
			logger.error(e.getMessage());
		}
		// If listing fails, the error is logged and the prompt is shown without a port list.
		return "";
	}

	private List<NetworkInterface> getNetworkInterfaces() {
		try {
			return NetworkInterfaces.getAllEthernetAndWifiInterfaces();
		} catch (JctResourceException e) {
			logger.error(e.getMessage());
		}
		
		// On failure the list is empty, so any selection in promptForNetworkInterface() throws.
		return Collections.emptyList();
	}
}
