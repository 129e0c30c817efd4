/*
 * Opens, caches and frees the serial port used by a maintenance-bus connection, and builds the OD
 * and bootloader delegates on top of it. openSharedResource asks SerialPortManager for a port
 * proxy once and keeps it in the inherited sharedResourceProxy field. Later calls return that same
 * proxy until dispose frees it and empties the field. Both create methods return empty when handed
 * no proxy, so a port must be opened before any delegate can exist. Stop bits are chosen from the
 * parity setting.
 */
package com.mitatro.jct.maint;

import com.mitatro.jct.bootloader.BootloaderDelegateMaintenanceBus;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.OdDelegateModbusSerial;
import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.provider.DelegateProvider;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.properties.ConnectionPropertyMaintenance;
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

public class DelegateProviderMaintenance extends DelegateProvider<BootloaderDelegateMaintenanceBus, OdDelegateModbusSerial, ConnectionPropertyMaintenance, SerialPortProxy >{

    private final Log log = LogFactory.getLog( this.getClass() );
    
    
    @Override
    public void dispose(ConnectionPropertyMaintenance property) {
        // Nothing has been opened, so there is nothing to free.
        if (!sharedResourceProxy.isPresent()) {
            return;
        }

        try {
            SerialPortManager.getInstance().free(sharedResourceProxy.get());
        } catch (Exception e) {
            // A failure while freeing is only logged, so dispose does not throw.
            log.warn(e);
        } finally {
            // Emptying the field in finally, even after a failed free, makes the next
            // openSharedResource ask the manager for a new port instead of returning the old
            // proxy.
            sharedResourceProxy = Optional.empty();
        }

    }

    @Override
    public Optional<SerialPortProxy> openSharedResource(ConnectionPropertyMaintenance propertyMaintenance) throws JctResourceException, JctProtocolException {
       
        //create serial port proxy, unless it is already open
        if(sharedResourceProxy.isPresent()) {
            // The port parameters of the first call stay in effect; a property with other settings
            // passed later is not applied to the already open port.
            return sharedResourceProxy;
        }
        
        SerialPortParameters serialPortParameters = null;
        //if the connectiontype is bootloader, then the bootloader needs MAINTENANCE_VCP as transport type 
        if(propertyMaintenance.getConnectionType() == ConnectionType.BOOTLOADER) {
            serialPortParameters = new SerialPortParameters(propertyMaintenance.getBaudRate(), DataBits.BITS_8, getStopBits(propertyMaintenance), propertyMaintenance.getParityBit(), TransportType.MAINTENANCE_VCP);
        } else {
            serialPortParameters = new SerialPortParameters(propertyMaintenance.getBaudRate(), DataBits.BITS_8, getStopBits(propertyMaintenance), propertyMaintenance.getParityBit(), TransportType.RTU_VCP);
        }
        //serialPortDescriptor encapsulates the portname (e.g. com-port 2) 
        SerialPortDescriptor serialPortDescriptor = new SerialPortDescriptor(propertyMaintenance.getPortName());
        
        // The proxy is cached so later calls share it and dispose can hand it back to the manager.
        sharedResourceProxy = Optional.of(SerialPortManager.getInstance().use(serialPortDescriptor, serialPortParameters));
        
        return sharedResourceProxy;
    }

    
    /**
	 * Creates the Modbus OD delegate for the maintenance bus device.
	 * 
	 * @param property The connection properties for this maintenance bus device.
	 * @param serialPortProxyOptional The serial port proxy to use.
	 * @return The newly created OD delegate, or empty if the properties are incomplete.
	 */
	@Override
    public Optional<OdDelegateModbusSerial> createOdDelegate(ConnectionPropertyMaintenance property,
			Optional<SerialPortProxy> serialPortProxyOptional) throws JctResourceException {
		if (!serialPortProxyOptional.isPresent()) {
			return Optional.empty();
		}
		
		SerialPortProxy serialPortProxy = serialPortProxyOptional.get();
		
		// All four fields must be set, and a Modbus address of -1 counts as unset. The transport
		// type only has to be non-null; the delegate below is always built with RTU_VCP.
		if ( property.getPortName() != null &&
			 !property.getPortName().isEmpty() &&
			 property.getModbusAddress() != -1 &&
			 property.getTransportType() != null ) {

			OdDelegateModbusSerial odDelegate = new OdDelegateModbusSerial(serialPortProxy, property.getModbusAddress(), TransportType.RTU_VCP		);
			
			return Optional.of(odDelegate);
		}
		return Optional.empty();
	}

	@Override
	public Optional<BootloaderDelegateMaintenanceBus> createBootloaderDelegate(Optional<OdDelegateModbusSerial> odDelegate, ConnectionPropertyMaintenance property, Optional<SerialPortProxy> resourceProxyOptional	) throws JctResourceException {
    	// Only the proxy decides the result; the OD delegate and property arguments are not read
    	// here.
    	if ( !resourceProxyOptional.isPresent() ) {
    		return Optional.empty();
    	}
		
		SerialPortProxy serialPortProxy = resourceProxyOptional.get();
		return Optional.of(new BootloaderDelegateMaintenanceBus(serialPortProxy) );
	}
	
	private StopBits getStopBits(ConnectionPropertyMaintenance propertyMaintenance) {
	    // Example: PARITY_EVEN or PARITY_ODD gives STOP_1; any other parity value, including null,
	    // gives STOP_2.
	    if(propertyMaintenance.getParityBit() == ParityBit.PARITY_EVEN || propertyMaintenance.getParityBit() == ParityBit.PARITY_ODD) {
	        return StopBits.STOP_1;
	    } else {
	        return StopBits.STOP_2;
	    }
	}
}
