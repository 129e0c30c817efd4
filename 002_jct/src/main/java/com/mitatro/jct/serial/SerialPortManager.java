package com.mitatro.jct.serial;

import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.sharedresource.SharedResourceManager;
import com.mitatro.jct.sharedresource.SharedResourceProxyFactory;
import com.mitatro.jct.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPortList;

/**
 * Shares serial ports between users. Callers receive SerialPortProxy objects, and real open and
 * close go through this manager.
 */
public class SerialPortManager extends SharedResourceManager<SerialPortInterface, SerialPortProxy, SerialPortDescriptor, SerialPortParameters> {

    /**
     * Shared process-wide instance, whose proxy factory wraps each concrete port in a
     * SerialPortProxy.
     */
    private static final SerialPortManager INSTANCE = new SerialPortManager((concreteObject, descriptor, parameters) -> new SerialPortProxy(concreteObject, descriptor, parameters));

    public SerialPortManager(SharedResourceProxyFactory<SerialPortProxy, SerialPortInterface, SerialPortDescriptor, SerialPortParameters> proxyFactory) {
        super(proxyFactory);
    }

    @Override
    public List<SerialPortDescriptor> getAllDescriptors() throws JctResourceException {
        List<SerialPortDescriptor> descriptors = new ArrayList<>();
        for (String portName : SerialPortList.getPortNames()) {
            descriptors.add(new SerialPortDescriptor(portName));
        }

        return descriptors;
    }

    @Override
    protected SerialPortInterface createNewConcreteObject(SerialPortDescriptor descriptor) throws JctResourceException {
        return new SerialPortJssc(descriptor.getPortName());
    }

    public static SerialPortManager getInstance() {
        return INSTANCE;
    }

    /**
     * Closes the serial port, releasing all of its resources.
     *
     * @param proxy
     *            the serial port that will be closed
     * @throws JctResourceException
     *             on internal failure
     */
    public void close(SerialPortProxy proxy) throws JctResourceException {
        SerialPortDescriptor descriptor = proxy.getDescriptor();
        log.debug("Closing " + descriptor);
        proxy.getSerialPortInterface().close();
    }

    /**
     * Closes and reopens the given port.
     *
     * @param proxy
     *            the serial port to close and reopen
     * @param timeToWaitAfterCloseMs
     *            time to wait between close() and open() calls
     * @param portAvailibilityTimeoutInMs
     *            maximum time to wait for the port to become available again
     * @throws JctResourceException
     *             on internal failure
     * @throws JctTimeoutException
     *             if the port did not become available within the given amount of time
     *
     */
    public void closeAndReopen(SerialPortProxy proxy, long timeToWaitAfterCloseMs, long portAvailibilityTimeoutInMs) throws JctTimeoutException, JctResourceException {
        // Parameters and descriptor are read before closing, so the reopen uses the same port and
        // settings.
        SerialPortParameters parameters = proxy.getParameters();
        SerialPortDescriptor descriptor = proxy.getDescriptor();
        this.close(proxy);
        // The availability timeout only starts after this initial wait.
        TimeUtils.sleep(timeToWaitAfterCloseMs, "port closed, now waiting before using it again");
        long startTime = System.currentTimeMillis();
        // Polls every 500 ms. For example, a 3000 ms timeout allows about six checks. A timeout of
        // zero or less skips the loop and throws at once.
        while ((System.currentTimeMillis() - startTime) < portAvailibilityTimeoutInMs) {
            // Relies on SerialPortDescriptor equality through List.contains.
            if (this.getAllDescriptors().contains(descriptor)) {
                TimeUtils.sleep(500, "additional waiting time before reopening " + descriptor);
                log.debug("Reopening " + descriptor);
                proxy.getSerialPortInterface().open(parameters);
                return;
            } else {
                TimeUtils.sleep(500, "waiting for " + descriptor +" to become available");
            }
        }
        throw new JctTimeoutException(String.format("The serial port \"%s\" didn't become available within the given %dms", descriptor.getPortName(), portAvailibilityTimeoutInMs));
    }
}
