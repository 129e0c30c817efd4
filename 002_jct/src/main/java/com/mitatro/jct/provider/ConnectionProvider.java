/*
 * Holds one controller connection for the whole process, with one delegate provider per field bus
 * and the OD and bootloader delegates that are currently open. connect validates the property and
 * returns early if a delegate for the requested connection type already exists. Otherwise
 * loadDelegate picks the provider by field bus type, opens its shared resource, creates the OD
 * delegate, and then either activates the firmware or restarts into the bootloader and activates
 * that. Any failure, or a missing delegate afterwards, goes through dispose, which clears both
 * delegates and the key changer before disposing the matching field-bus provider. reboot and
 * getBootloaderKeychange work on whichever delegates are stored at the time.
 */
package com.mitatro.jct.provider;

import com.mitatro.jct.bootloader.BootloaderDelegate;
import com.mitatro.jct.bootloader.keychange.BootloaderKeychange;
import com.mitatro.jct.can.DelegateProviderCanIxxat;
import com.mitatro.jct.can.DelegateProviderCanPeak;
import com.mitatro.jct.can.DelegateProviderZkUsbCan;
import com.mitatro.jct.ethercat.DelegateProviderEtherCat;
import com.mitatro.jct.ethernet.DelegateProviderEthernet;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.iolink.DelegateProviderIoLink;
import com.mitatro.jct.maint.DelegateProviderMaintenance;
import com.mitatro.jct.modbus.DelegateProviderModbusRtu;
import com.mitatro.jct.modbus.DelegateProviderModbusTcp;
import com.mitatro.jct.ms.DelegateProviderUsb;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.profinet.DelegateProviderProfinet;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.properties.AbstractConnectionProperty;
import com.mitatro.jct.provider.properties.ConnectionPropertyCan;
import com.mitatro.jct.provider.properties.ConnectionPropertyEtherCat;
import com.mitatro.jct.provider.properties.ConnectionPropertyEthernet;
import com.mitatro.jct.provider.properties.ConnectionPropertyIoLink;
import com.mitatro.jct.provider.properties.ConnectionPropertyMaintenance;
import com.mitatro.jct.provider.properties.ConnectionPropertyModbusRtu;
import com.mitatro.jct.provider.properties.ConnectionPropertyProfinet;
import com.mitatro.jct.provider.properties.ConnectionPropertySpi;
import com.mitatro.jct.provider.properties.ConnectionPropertyUsb;
import com.mitatro.jct.provider.properties.ConnectionPropertyZkUsbCan;
import com.mitatro.jct.restart.FirmwareRestartDelegateFactory;
import com.mitatro.jct.spi.DelegateProviderSpi;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provider class which holds all needed delegates to connect to a controller.
 */
public class ConnectionProvider {

    /**
     * Eager singleton: the constructor is private, so all callers go through getInstance and share
     * the delegate fields below.
     */
    private static ConnectionProvider instance = new ConnectionProvider();

    public static ConnectionProvider getInstance() {
        return instance;
    }

    private final Log log = LogFactory.getLog(getClass());

    /**
     * There is one provider per field bus, created once and reused across connections;
     * loadDelegate and dispose pick among them by field bus type.
     */
    private DelegateProviderCanIxxat delegateProviderCanIxxat = new DelegateProviderCanIxxat();
    private DelegateProviderZkUsbCan delegateProviderZkUsbCan = new DelegateProviderZkUsbCan();
    private DelegateProviderCanPeak delegateProviderCanPeak = new DelegateProviderCanPeak();
    private DelegateProviderEtherCat delegateProviderEtherCat = new DelegateProviderEtherCat();
    private DelegateProviderEthernet delegateProviderEthernet = new DelegateProviderEthernet();
    private DelegateProviderModbusTcp delegateProviderModbusTcp = new DelegateProviderModbusTcp();
    private DelegateProviderModbusRtu delegateProviderModbusRtu = new DelegateProviderModbusRtu();
    private DelegateProviderSpi delegateProviderSpi = new DelegateProviderSpi();
    private DelegateProviderUsb delegateProviderUsb = new DelegateProviderUsb();
    private DelegateProviderIoLink delegateProviderIoLink = new DelegateProviderIoLink();
    private DelegateProviderProfinet delegateProviderProfinet = new DelegateProviderProfinet();

    /**
     * Owns the serial port claimed for the key changer, which disposeKeyChanger and dispose
     * release.
     */
    private KeyChangeProvider keyChangeProvider = new KeyChangeProvider();
    private DelegateProviderMaintenance delegateProviderMaintenance = new DelegateProviderMaintenance();

    /**
     * These hold the delegates of the current connection, and empty means not connected in that
     * mode. loadDelegate fills them and the private dispose helpers reset them to empty.
     */
    private Optional<BootloaderDelegate> bootloaderDelegate = Optional.empty();
    private Optional<OdDelegate> odDelegate = Optional.empty();

    private ConnectionProvider() {
    }

    /**
     * Get a safe key changer instance
     *
     * @param keychangerComPort serial com port of the key changer
     * @param connectionProperty used to check to used Field Bus
     * @return final instance if the requested key changer is supported
     * @throws JctResourceException
     * @throws JctProtocolException
     */
    public Optional<BootloaderKeychange> getBootloaderKeychange(String keychangerComPort, AbstractConnectionProperty connectionProperty) throws JctResourceException, JctProtocolException {
        // The key change provider returns empty without claiming any serial port when no
        // bootloader delegate is stored.
        return keyChangeProvider.getBootloaderKeychange(keychangerComPort, connectionProperty, getBootloaderDelegate());
    }

    /**
     * Gets the bootloader delegate.
     *
     * @return the bootloader delegate.
     */
    public Optional<BootloaderDelegate> getBootloaderDelegate() {
        return bootloaderDelegate;
    }

    /**
     * Gets the od delegate.
     *
     * @return the od delegate.
     */
    public Optional<OdDelegate> getOdDelegate() {
        return odDelegate;
    }

    /**
     * Reboot the controller based on the given connection property. This will check if the
     * controller's firmware delegate or the bootloader delegate is present and call it's reboot interface.
     *
     * @param connectionProperty
     */
    public void reboot(AbstractConnectionProperty connectionProperty) {
        try {
            // The connection type chooses the delegate. If the matching delegate is absent,
            // nothing happens and nothing is logged; any other connection type only logs an error.
            if (connectionProperty.getConnectionType() == ConnectionType.FIRMWARE) {
                Optional<OdDelegate> optionalOdDelegate = getOdDelegate();
                if (optionalOdDelegate.isPresent()) {

                    OdDelegate tmpDelegate = optionalOdDelegate.get();
                    // A new restart delegate is built around the stored OD delegate on every call.
                    new FirmwareRestartDelegateFactory().create(tmpDelegate).restartFirmware();
                }
            } else if (connectionProperty.getConnectionType() == ConnectionType.BOOTLOADER) {
                Optional<BootloaderDelegate> optionalBootloaderDelegate = getBootloaderDelegate();
                if (optionalBootloaderDelegate.isPresent()) {
                    optionalBootloaderDelegate.get().rebootBootloader();
                }
            } else {
                log.error("No Delegate present");
            }
        } catch (JctProtocolException | JctResourceException e) {
            // Protocol and resource failures are logged and not rethrown, so reboot returns
            // normally either way.
            log.error("Could not restart controller", e);
        }
    }

    /**
     * Tears down in a fixed order: the bootloader delegate, the OD delegate and the key changer
     * first, then the provider for the property's field bus. Each instanceof check guards its
     * cast, so a property whose class does not fit its field bus type gets only the first three
     * steps.
     */
    public void dispose(AbstractConnectionProperty connectionProperty) {

        disposeBootloaderDelegate();
        disposeOdDelegate();
        disposeKeyChanger();

        switch (connectionProperty.getFieldBusType()) {
            case CANIXXAT:
                if (connectionProperty instanceof ConnectionPropertyCan) {
                    delegateProviderCanIxxat.dispose((ConnectionPropertyCan) connectionProperty);
                }
                break;
            case CANZKUSB:
                if (connectionProperty instanceof ConnectionPropertyZkUsbCan) {
                    delegateProviderZkUsbCan.dispose((ConnectionPropertyZkUsbCan) connectionProperty);
                }
                break;
            case CANPEAK:
                // CAN Peak accepts the same ConnectionPropertyCan class as CAN Ixxat but disposes
                // through its own provider.
                if (connectionProperty instanceof ConnectionPropertyCan) {
                    delegateProviderCanPeak.dispose((ConnectionPropertyCan) connectionProperty);
                }
                break;
            case ETHERCAT:
                if (connectionProperty instanceof ConnectionPropertyEtherCat) {
                    delegateProviderEtherCat.dispose((ConnectionPropertyEtherCat) connectionProperty);
                }
                break;
            case ETHERNET:
                if (connectionProperty instanceof ConnectionPropertyEthernet) {
                    delegateProviderEthernet.dispose((ConnectionPropertyEthernet) connectionProperty);
                }
                break;
            case MODBUSTCP:
                // Modbus TCP uses the Ethernet property class but its own provider.
                if (connectionProperty instanceof ConnectionPropertyEthernet) {
                    delegateProviderModbusTcp.dispose((ConnectionPropertyEthernet) connectionProperty);
                }
                break;
            case MRTU:
                if (connectionProperty instanceof ConnectionPropertyModbusRtu) {
                    delegateProviderModbusRtu.dispose((ConnectionPropertyModbusRtu) connectionProperty);
                }
                break;
            case IOLINK:
                if (connectionProperty instanceof ConnectionPropertyIoLink) {
                    delegateProviderIoLink.dispose((ConnectionPropertyIoLink) connectionProperty);
                }
                break;
            case PROFINET:
                if (connectionProperty instanceof ConnectionPropertyProfinet) {
                    delegateProviderProfinet.dispose((ConnectionPropertyProfinet) connectionProperty);
                }
                break;
            case SPI:
                if (connectionProperty instanceof ConnectionPropertySpi) {
                    delegateProviderSpi.dispose((ConnectionPropertySpi) connectionProperty);
                }
                break;
            case USB:
                if (connectionProperty instanceof ConnectionPropertyUsb) {
                    delegateProviderUsb.dispose((ConnectionPropertyUsb) connectionProperty);
                }
                break;
            case MAINTENANCE:
                if (connectionProperty instanceof ConnectionPropertyMaintenance) {
                    delegateProviderMaintenance.dispose((ConnectionPropertyMaintenance) connectionProperty);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispose key changer.
     */
    public void disposeKeyChanger() {
        keyChangeProvider.dispose();
    }

    /**
     * Dispose errors are only logged, and the finally block empties the field anyway, so a failing
     * delegate is still forgotten and the next connect builds a new one.
     */
    private void disposeOdDelegate() {
        if (odDelegate.isPresent()) {
            try {
                odDelegate.get().dispose();
            } catch (Exception e) {
                log.error(e);
            } finally {
                odDelegate = Optional.empty();
            }
        }
    }

    /**
     * Follows the same log-and-empty pattern as disposeOdDelegate, for the bootloader delegate.
     */
    private void disposeBootloaderDelegate() {
        if (bootloaderDelegate.isPresent()) {
            try {
                bootloaderDelegate.get().dispose();
            } catch (Exception e) {
                log.error(e);
            } finally {
                bootloaderDelegate = Optional.empty();
            }
        }
    }

    /**
     * Returns true when a delegate of the requested type is present after the call. A null
     * property returns false. An existing matching delegate returns true without touching the bus.
     * An invalid property, or one whose validation throws, returns false before anything is
     * opened.
     */
    public boolean connect(AbstractConnectionProperty connectionProperty) {

        if (connectionProperty == null) {
            log.warn("Connection to controller can only be done with a valid connection property");
            return false;
        }

        if (isAlreadyConnected(connectionProperty)) {
            return true;
        }

        try {
            // Validity is checked against the property's own connection type.
            if (!connectionProperty.isValid(connectionProperty.getConnectionType())) {
                log.warn("Connection to controller cannot be opened because of invalid connection property");
                return false;
            }
        } catch (JctResourceException e) {
            log.warn("Connection to controller cannot be opened because of invalid connection property");
            return false;
        }

        return loadDelegate(connectionProperty);
    }

    /**
     * In single threaded application to we don't expect that a user call this method parallel.
     *
     * @param connectionProperty
     * @return
     */
    private boolean isAlreadyConnected(AbstractConnectionProperty connectionProperty) {
        // A FIRMWARE request counts as connected only if the OD delegate exists, and a BOOTLOADER
        // request only if the bootloader delegate exists. Any other connection type is never
        // treated as already connected.
        ConnectionType connectionType = connectionProperty.getConnectionType();

        // only one controller connection is tracked at a time
        return checkForBootloader(connectionType) || checkForFirmware(connectionType);
    }

    private boolean checkForFirmware(ConnectionType connectionType) {
        return connectionType == ConnectionType.FIRMWARE && odDelegate.isPresent();
    }

    private boolean checkForBootloader(ConnectionType connectionType) {
        return connectionType == ConnectionType.BOOTLOADER && bootloaderDelegate.isPresent();
    }

    /**
     * Runs the per-bus loadDelegate and then checks the result. Protocol, resource and runtime
     * exceptions are logged, the connection is fully disposed and false is returned. Without an
     * exception, a BOOTLOADER request that left no bootloader delegate, or a FIRMWARE request with
     * no OD delegate, is also disposed and reported as failure.
     */
    private boolean loadDelegate(AbstractConnectionProperty connectionProperty) {
        try {
            switch (connectionProperty.getFieldBusType()) {
                case CANIXXAT:
                    loadDelegate(connectionProperty, delegateProviderCanIxxat);
                    break;
                case CANZKUSB:
                    loadDelegate(connectionProperty, delegateProviderZkUsbCan);
                    break;
                case CANPEAK:
                    loadDelegate(connectionProperty, delegateProviderCanPeak);
                    break;
                case ETHERCAT:
                    loadDelegate(connectionProperty, delegateProviderEtherCat);
                    break;
                case ETHERNET:
                    loadDelegate(connectionProperty, delegateProviderEthernet);
                    break;
                case MODBUSTCP:
                    loadDelegate(connectionProperty, delegateProviderModbusTcp);
                    break;
                case MRTU:
                    loadDelegate(connectionProperty, delegateProviderModbusRtu);
                    break;
                case IOLINK:
                    loadDelegate(connectionProperty, delegateProviderIoLink);
                    break;
                case PROFINET:
                    loadDelegate(connectionProperty, delegateProviderProfinet);
                    break;
                case SPI:
                    loadDelegate(connectionProperty, delegateProviderSpi);
                    break;
                case USB:
                    loadDelegate(connectionProperty, delegateProviderUsb);
                    break;
                case MAINTENANCE:
                    loadDelegate(connectionProperty, delegateProviderMaintenance);
                    break;
                // An unlisted field bus type loads nothing, so the presence check below decides
                // the result.
                default:
                    break;
            }
        } catch (JctResourceException | JctProtocolException | RuntimeException e) {
            log.error("Could not connect to controller via " + connectionProperty.getFieldBusType().name(), e);
            dispose(connectionProperty);
            return false;
        }

        if (connectionProperty.getConnectionType() == ConnectionType.BOOTLOADER && !bootloaderDelegate.isPresent()) {
            dispose(connectionProperty);
            return false;
        } else if (connectionProperty.getConnectionType() == ConnectionType.FIRMWARE && !odDelegate.isPresent()) {
            dispose(connectionProperty);
            return false;
        } else {
            return true;
        }

    }

    /**
     * Executes different steps to initialize a field bus delegate.
     * <ol>
     * <li>Open shared resource.
     * <li>Create od delegate.
     * <li>Boot to bootloader or activate firmware.
     * </ol>
     *
     * @param connectionProperty
     * @param delegateProvider
     * @throws JctProtocolException
     * @throws JctResourceException
     */
    private void loadDelegate(AbstractConnectionProperty connectionProperty, DelegateProvider delegateProvider) throws JctProtocolException, JctResourceException {

        // This is read before the maintenance override below changes the property's type, so the
        // original request still decides whether the bootloader path runs.
        boolean wantToConnectToBootloader = connectionProperty.getConnectionType() == ConnectionType.BOOTLOADER;

        if (isMaintainanceProperty(connectionProperty)) {
            // Maintenance properties always start in FIRMWARE mode, so the OD delegate is created
            // against the firmware even when the bootloader is wanted.
            connectionProperty.setConnectionType(ConnectionType.FIRMWARE);
        }

        // This uses a raw type, so the generic checks of the provider do not apply here; the
        // property must already match the provider chosen by field bus type.
        Optional sharedResource = delegateProvider.openSharedResource(connectionProperty);
        // The OD delegate goes into the shared field at once, so if a later step throws, the
        // caller's dispose can still release it.
        odDelegate = delegateProvider.createOdDelegate(connectionProperty, sharedResource);

        if (wantToConnectToBootloader) {
            // This step is a no-op inside the provider when the OD delegate is empty or its
            // firmware probe fails.
            delegateProvider.restartToBootloader(odDelegate, connectionProperty, sharedResource);

            if (isMaintainanceProperty(connectionProperty)) {
                if (sharedResource.isPresent()) { // only dispose an existing shared connection
                    // This dispose also empties odDelegate, so the bootloader delegate below is
                    // created from an empty OD delegate on this path.
                    dispose(connectionProperty);
                    try {
                        // Waits 4000 ms between disposing and reopening the shared resource.
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before turning the interruption into a
                        // JctResourceException, which the outer loadDelegate handles by disposing.
                        Thread.currentThread().interrupt();
                        throw new JctResourceException("Failed to pause thread: " + e); //$NON-NLS-1$
                    }

                }
                // The property keeps the BOOTLOADER type after this call, and the provider opens
                // the shared resource again under that type.
                connectionProperty.setConnectionType(ConnectionType.BOOTLOADER);
                sharedResource = delegateProvider.openSharedResource(connectionProperty);
            }

            // The delegate is stored before activation, so if activateBootloader throws, the
            // caller's dispose can still release it.
            bootloaderDelegate = delegateProvider.createBootloaderDelegate(odDelegate, connectionProperty, sharedResource);
            delegateProvider.activateBootloader(bootloaderDelegate);
        } else {
            // Throws JctResourceException when the firmware probe fails, and the caller then
            // disposes.
            delegateProvider.activateFirmware(odDelegate, connectionProperty, sharedResource);
        }
    }

    private boolean isMaintainanceProperty(AbstractConnectionProperty property) {
        return property instanceof ConnectionPropertyMaintenance;
    }
}
