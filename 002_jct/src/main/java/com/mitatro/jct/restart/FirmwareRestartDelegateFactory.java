/*
 * Chooses a restart strategy by testing the concrete type of the given object dictionary delegate.
 * The tests run in order, and the first match returns. REST and Modbus TCP get a TCP strategy
 * built from address and port, the simulation library and EtherCAT get their own strategies, and
 * Modbus serial over a VCP transport gets a VCP or maintenance strategy. Everything else falls
 * back to the naive strategy.
 */
package com.mitatro.jct.restart;

import com.mitatro.jct.can.OdDelegateCan;
import com.mitatro.jct.ethercat.OdDelegateEtherCat;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.modbus.OdDelegateModbusSerial;
import com.mitatro.jct.modbus.OdDelegateModbusTcp;
import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.rest.OdDelegateRest;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.sim.OdDelegateSimLibrary;
import com.mitatro.jct.spi.OdDelegateCom2Spi;

import java.net.Inet4Address;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a FirmwareRestartDelegate based on the firmware connection in the passed OdDelegate
 *
 */
public class FirmwareRestartDelegateFactory {

	protected final Log log = LogFactory.getLog(this.getClass());

	/**
	 * @param odDelegate
	 * @return the restart delegate matching the type of the given OdDelegate
	 */
	public FirmwareRestartDelegate create(OdDelegate odDelegate) {
		// Stays true only when no known type matched. Modbus serial with another transport, SPI
		// and CAN clear it, so they reach the naive default silently.
		boolean warnAboutDefault = true;
		if (odDelegate instanceof OdDelegateRest) {
			OdDelegateRest oddr = (OdDelegateRest) odDelegate;
			Inet4Address inet4Address = oddr.getInet4Address();
			int port = oddr.getTcpPort();
			return new FirmwareRestartDelegateTcp(oddr, inet4Address, port);
		}
		if (odDelegate instanceof OdDelegateModbusTcp) {
			OdDelegateModbusTcp oddr = (OdDelegateModbusTcp) odDelegate;
			Inet4Address inet4Address = oddr.getInet4Address();
			// Uses the port from getDefaultModbusTcpPort.
			int port = oddr.getDefaultModbusTcpPort();
			return new FirmwareRestartDelegateTcp(oddr, inet4Address, port);
		}

		if (odDelegate instanceof OdDelegateSimLibrary) {
			return new FirmwareRestartDelegateSimLib((OdDelegateSimLibrary) odDelegate);
		}

		if (odDelegate instanceof OdDelegateModbusSerial) {
			OdDelegateModbusSerial odDelegateModbusSerial = (OdDelegateModbusSerial) odDelegate;
			// A serial transport other than the two VCP kinds skips both branches and ends at the
			// naive default.
			if (odDelegateModbusSerial.getTransportType() == TransportType.RTU_VCP) {
				return new FirmwareRestartDelegateVcp(odDelegateModbusSerial, (SerialPortProxy) odDelegateModbusSerial.getSerialPort());
			} else if (odDelegateModbusSerial.getTransportType() == TransportType.MAINTENANCE_VCP) {
				return new FirmwareRestartDelegateMaintainance(odDelegateModbusSerial, (SerialPortProxy) odDelegateModbusSerial.getSerialPort());
			}
			warnAboutDefault = false;
		}
		else if (odDelegate instanceof OdDelegateEtherCat) {
			return new FirmwareRestartDelegateEtherCat(odDelegate);
		}
		else if (odDelegate instanceof OdDelegateCom2Spi) {
			warnAboutDefault = false;
		}
		else if (odDelegate instanceof OdDelegateCan) {
			warnAboutDefault = false;
		}
		else if(odDelegate == null) {
			throw new JctUncheckedException("odDelegate is null");
		}
		if (warnAboutDefault) {
			log.warn("Using naive restart implementation as default for " + odDelegate.getClass().getCanonicalName());
		}
		return new FirmwareRestartDelegateNaive(odDelegate);
	}
}
