/*
 * Sends bootloader commands as UDP datagrams to port 4711 on the IPv4 address that the ARP helper
 * resolves for a given MAC address, and returns the reply datagram. The address is looked up on
 * first use and then cached. Each command opens a fresh socket and tries the send/receive pair up
 * to five times before failing with a JctProtocolException.
 */
package com.mitatro.jct.bootloader;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.ethernet.ArpHelper;
import com.mitatro.jct.ethernet.MacAddress;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.CommunicationTracing;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.SocketException;
import java.util.Arrays;

public class BootloaderDelegateEthernet extends BootloaderDelegate {
  /** The port for BL via Ethernet. */
  private static final int BOOTLOADER_ETHERNET_PORT = 4711;

  private static final int MAX_SENDING_ATTEMPTS = 5;

  /**
   * Timeout in milliseconds for receiving the packet.
   */
  private static final int RECEIVE_TIMEOUT = 5000;

  private MacAddress remoteMac = null;
  private ArpHelper arpHelper = new ArpHelper();

  /**
   * Set only by getIpAddressOrThrow, and never cleared once it is set.
   */
  private Inet4Address inet4AddressCached = null;

  public BootloaderDelegateEthernet(MacAddress remoteMac) {
    super(new BootloaderFunctionsStandard());
    this.remoteMac = remoteMac;
  }

  public Inet4Address getIpAddressOrThrow() throws JctResourceException {
    if (inet4AddressCached != null) {
      return inet4AddressCached;

    } else {
      // If the lookup throws, the cache stays null and the next call tries again.
      inet4AddressCached = arpHelper.getIpAddressOrThrow(remoteMac);
      log.debug(String.format("Using following end point for bootloader: %s:%d (MAC: %s)",
          inet4AddressCached.getHostAddress(), BOOTLOADER_ETHERNET_PORT, remoteMac.toString()));

      return inet4AddressCached;
    }
  }

  @Override
  public void rebootBootloader(boolean waitForAnswer) throws JctProtocolException, JctResourceException {
    rebootBootloaderWithNormalCommand(512, waitForAnswer);
  }

  @Override
  protected void send(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    // The answer is discarded, but send still waits for a reply and retries like any other
    // command.
    sendAndExpectAnswer(bootloaderCommand);
  }

  @Override
  public byte[] sendAndExpectAnswer(Command bootloaderCommand) throws JctProtocolException, JctResourceException {
    try (DatagramSocket clientSocket = new DatagramSocket()) {
      // Each receive waits up to 5000 ms; a timeout surfaces as an IOException and costs one
      // attempt.
      clientSocket.setSoTimeout(RECEIVE_TIMEOUT);

      byte[] data = bootloaderCommand.asArray();
      DatagramPacket sendPacket = new DatagramPacket(data, data.length, getIpAddressOrThrow(), BOOTLOADER_ETHERNET_PORT);
      // Replies longer than 1056 bytes are cut to the buffer size, because DatagramSocket discards
      // the excess.
      byte[] receiveData = new byte[1056];
      DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

      // Send and receive are repeated together, so a lost reply leads to the command being sent
      // again.
      for (int attempt = 1; attempt <= MAX_SENDING_ATTEMPTS; attempt++) {
        try {
          notifyTX(sendPacket);
          clientSocket.send(sendPacket);
          clientSocket.receive(receivePacket);
          notifyRX(receivePacket);
          break;
        } catch (IOException ioException) {
          if (attempt == MAX_SENDING_ATTEMPTS) {
            // Rethrown from the last attempt so the outer handlers wrap it; a SocketException,
            // being an IOException subclass, is matched by the first of them.
            throw ioException;
          } else {
            log.debug("Error while sending bootloader command via Ethernet. Error:", ioException);
            log.debug("Another attempt to send the data will be made. Next attempt number is: " + (attempt + 1));
          }
        }
      }

      // receive sets the packet length to the number of bytes received and the offset is 0, so
      // this copies exactly the reply.
      return Arrays.copyOfRange(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength());

    } catch (SocketException e) {
      throw new JctProtocolException("SocketException while sending bootloader command " + bootloaderCommand.toString(), e);

    } catch (IOException e) {
      throw new JctProtocolException("IOException while sending bootloader command " + bootloaderCommand.toString(), e);
    }
  }

  private void notifyTX(DatagramPacket sendPacket) {
    CommunicationTracing.notifyTracers(
        "TX   to: " + sendPacket.getAddress().toString() + " | Data: " + ArrayUtil.toString(sendPacket.getData()));

  }

  private void notifyRX(DatagramPacket receivePacket) {
    CommunicationTracing.notifyTracers(
        "RX from: " + receivePacket.getAddress().toString() + " | Data: " + ArrayUtil.toString(receivePacket.getData()));
  }

  @Override
  public void startFirmware() throws JctProtocolException, JctResourceException {
    assertCommandMode();

    throw new UnsupportedOperationException();
  }

  @Override
  public void dispose() {
    // nop
  }
}
