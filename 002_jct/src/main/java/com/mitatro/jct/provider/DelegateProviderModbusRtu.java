/*
 * Opens a serial port for Modbus RTU through the serial port manager and builds a Modbus
 * object-dictionary delegate on it. That delegate is then wrapped in a generic bootloader
 * delegate. The opened port is cached in the inherited sharedResourceProxy: a second open returns
 * the cached port, and dispose frees it and clears the cache.
 */
package com.mitatro.jct.provider;

import com.mitatro.jct.bootloader.BootloaderDelegateOd;
import com.mitatro.jct.bootloader.functions.BootloaderFunctionsStandard;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.OdDelegateModbusSerial;
import com.mitatro.jct.provider.properties.ConnectionPropertyModbusRtu;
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

public class DelegateProviderModbusRtu
    extends DelegateProvider<
        BootloaderDelegateOd,
        OdDelegateModbusSerial,
        ConnectionPropertyModbusRtu,
        SerialPortProxy> {

  private final Log log = LogFactory.getLog(getClass());

  @Override
  public Optional<SerialPortProxy> openSharedResource(
      ConnectionPropertyModbusRtu propertyModbusRtu)
      throws JctResourceException, JctProtocolException {
    if (sharedResourceProxy.isPresent()) {
      return sharedResourceProxy;
    }
    SerialPortDescriptor descriptor = new SerialPortDescriptor(propertyModbusRtu.getComPort());
    // Data bits are fixed at 8. Baud rate, parity and transport type come from the property, and
    // the number of stop bits follows from the parity.
    SerialPortParameters serialPortParameters =
        new SerialPortParameters(
            propertyModbusRtu.getBaudRate(),
            DataBits.BITS_8,
            getStopBits(propertyModbusRtu),
            propertyModbusRtu.getParityBit(),
            propertyModbusRtu.getTransportType());
    sharedResourceProxy =
        Optional.of(SerialPortManager.getInstance().use(descriptor, serialPortParameters));
    return sharedResourceProxy;
  }

  @Override
  public Optional<OdDelegateModbusSerial> createOdDelegate(
      ConnectionPropertyModbusRtu propertyModbusRtu, Optional<SerialPortProxy> serialPortProxy) {
    return Optional.of(
        new OdDelegateModbusSerial(
            serialPortProxy.get(),
            propertyModbusRtu.getAddress(),
            propertyModbusRtu.getTransportType()));
  }

  @Override
  public Optional<BootloaderDelegateOd> createBootloaderDelegate(
      Optional<OdDelegateModbusSerial> odDelegate,
      ConnectionPropertyModbusRtu property,
      Optional<SerialPortProxy> serialPortProxy)
      throws JctResourceException {
    // The bootloader talks through the object-dictionary delegate, so createOdDelegate must have
    // produced one; an empty Optional throws here.
    return Optional.of(
		    new BootloaderDelegateOd(new BootloaderFunctionsStandard(), odDelegate.get()));
  }

  @Override
  public void dispose(ConnectionPropertyModbusRtu connectionPropertyModbusRtu) {
    if (!sharedResourceProxy.isPresent()) {
      return;
    }
    try {
      SerialPortManager.getInstance().free(sharedResourceProxy.get());
    } catch (Exception e) {
      log.error(e);
    } finally {
      // Clearing in finally makes the next openSharedResource open the port again, even if free
      // threw.
      sharedResourceProxy = Optional.empty();
    }
  }

  // PRIVATES

  private StopBits getStopBits(ConnectionPropertyModbusRtu propertyModbusRtu)
      throws com.mitatro.jct.exceptions.JctResourceException {
    // Keeps the character at the Modbus RTU size of 11 bits. With even or odd parity, one stop bit
    // follows the parity bit; without parity, a second stop bit takes its place. Any parity value
    // other than even or odd gives STOP_2.
    if (propertyModbusRtu.getParityBit() != ParityBit.PARITY_EVEN
        && propertyModbusRtu.getParityBit() != ParityBit.PARITY_ODD) {
      return StopBits.STOP_2;
    }
    return StopBits.STOP_1;
  }
}
