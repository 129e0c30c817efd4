package com.mitatro.jct.provider;

import com.mitatro.jct.bootloader.BootloaderDelegate;
import com.mitatro.jct.bootloader.BootloaderDelegateMassStorage;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychange;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychangeFieldbus;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychangeMassStorage;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.provider.properties.AbstractConnectionProperty;
import com.mitatro.jct.provider.properties.ConnectionPropertyUsb;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.DataBits;
import com.mitatro.jct.serial.ParityBit;
import com.mitatro.jct.serial.SerialPortDescriptor;
import com.mitatro.jct.serial.SerialPortManager;
import com.mitatro.jct.serial.SerialPortParameters;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.serial.StopBits;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a final safe key changer instance based on selected serial port and connection type.
 */
public class KeyChangeProvider {

    private final Log log = LogFactory.getLog(getClass());
    /**
     * Holds the serial port claimed from SerialPortManager until dispose frees it.
     */
    private Optional<SerialPortProxy> serialPortKeyChanger = Optional.empty();

    /**
     * Create a safe key changer instance if a bootloader delegate is present.
     *
     * @param keychangerComPort the port where the key changer is connected to
     * @param connectionProperty active connection settings (needed for mass storage to get the USB root)
     * @param bootloaderDelegate the active bootloader delegate; without it no key changer is created
     * @return final instance of the requested key changer if present, is selected by the bootloader delegate
     * @throws JctResourceException
     * @throws JctProtocolException
     */
    public Optional<BootloaderKeychange> getBootloaderKeychange(String keychangerComPort, AbstractConnectionProperty connectionProperty, Optional<BootloaderDelegate> bootloaderDelegate) throws JctResourceException, JctProtocolException {

        // The serial port is claimed only when a bootloader delegate exists. Otherwise no port is
        // touched and the result is empty.
        if (bootloaderDelegate.isPresent()) {
            // Claimed before the delegate type is inspected, so the port stays held until dispose
            // even if no key changer is returned.
            loadSerialPortKeyChanger(keychangerComPort);

            if (bootloaderDelegate.get() instanceof BootloaderDelegateMassStorage) {
                // Assumes a mass-storage bootloader comes with a ConnectionPropertyUsb. Any other
                // property class raises ClassCastException here.
                return getBootloaderKeyChangeMassStorage((ConnectionPropertyUsb) connectionProperty);
            } else {
                //BootloaderDelegateFieldBus
                return getBootloaderKeyChangeFieldBus(bootloaderDelegate);
            }
        }

        return Optional.empty();
    }

    /**
     * Release resources.
     */
    public void dispose() {
        // The field is emptied in finally even if freeing fails. A second call does nothing.
        serialPortKeyChanger.ifPresent(serialPortKeyChangerTmp -> {

            try {
                SerialPortManager.getInstance().free(serialPortKeyChangerTmp);
            } catch (JctResourceException e) {
                log.error(e);
            } finally {
                serialPortKeyChanger = Optional.empty();
            }

        });

    }

    private void loadSerialPortKeyChanger(String keychangerComPort) throws JctResourceException, JctProtocolException {
        // Any previously claimed port is freed first. If use throws, the field stays empty and the
        // exception reaches the caller.
        dispose();
        serialPortKeyChanger = Optional.of(SerialPortManager.getInstance().use(new SerialPortDescriptor(keychangerComPort), getKeyChangerOptions()));
    }

    private Optional<BootloaderKeychange> getBootloaderKeyChangeMassStorage(ConnectionPropertyUsb propertyUsb) {
        if (!serialPortKeyChanger.isPresent()) {
            return Optional.empty();
        }

        return Optional.of(new BootloaderKeychangeMassStorage(propertyUsb.getRoot(), serialPortKeyChanger.get()));

    }

    private Optional<BootloaderKeychange> getBootloaderKeyChangeFieldBus(Optional<BootloaderDelegate> bootloaderDelegate) {
        if (!serialPortKeyChanger.isPresent() || !bootloaderDelegate.isPresent()) {
            return Optional.empty();
        }

        return Optional.of(new BootloaderKeychangeFieldbus(serialPortKeyChanger.get(), bootloaderDelegate.get()));
    }

    private SerialPortParameters getKeyChangerOptions() throws JctProtocolException {
        // Fixed key changer link: 19200 baud, 8 data bits, 1 stop bit, even parity.
        return new SerialPortParameters(
                BaudRate.fromValue(19200),
                DataBits.BITS_8,
                StopBits.STOP_1,
                ParityBit.PARITY_EVEN,
                TransportType.KEY_CHANGER);
    }
}
