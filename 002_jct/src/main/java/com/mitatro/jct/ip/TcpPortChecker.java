package com.mitatro.jct.ip;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.utils.TimeUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Supplier;

/**
 * Checks TCP ports for connectability
 */
public class TcpPortChecker {
    private final Inet4Address host;
    private final int tcpPort;

    public TcpPortChecker (Inet4Address host, int tcpPort) {
        this.host = host;
        this.tcpPort = tcpPort;
    }

    /**
     * Blocks until the given TCP port is open (can be connected) or until the timeout occurs
     */
    public void waitUntilOpen (long pollingIntervalMs, long timeOutMs) throws JctProtocolException {
        // Each poll uses the polling interval as its connect timeout, so one attempt blocks for at
        // most about one interval.
        Supplier<Boolean> condition = ()->isOpen(pollingIntervalMs);
        TimeUtils.waitUntilWithNoCheckedExceptionAllowed(condition, pollingIntervalMs, timeOutMs,
                                               String.format ("waiting for TCP port %s:%d to be open", host.getHostAddress(), tcpPort));
    }

    /**
     * @return true if the TCP port can be connected
     */
    public boolean isOpen (long connectionTimeout) {
        // try-with-resources closes the socket right after a successful connect. The port is only
        // probed and no data is sent.
        try (Socket client = new Socket()) {
            InetSocketAddress inetSocketAddress = new InetSocketAddress (host, tcpPort);
            // The timeout is cast to int. As with Socket.connect, 0 waits with no timeout.
            client.connect (inetSocketAddress, (int) connectionTimeout);
        } catch (IOException ex) {
            return false;
        }
        return true;
    }
}
