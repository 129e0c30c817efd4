package com.mitatro.jct.ethercat;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.od.DataConverter;
import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.od.OdDelegate;
import com.mitatro.jct.od.enums.EntryDataType;

/**
 * Provides ODD functionality to a EtherCatAdapterInterface.
 */
public class OdDelegateEtherCat extends OdDelegate
{

  private EtherCatAdapterInterface etherCatAdapter;
  private int slaveId;

  /**
   * Constructor of a {@link OdDelegateEtherCat}
   *
   * @param slaveId Id of the slave device
   * @param etherCatAdapter EtherCatAdapterInterface used for the communication
   */
  public OdDelegateEtherCat(int slaveId, EtherCatAdapterInterface etherCatAdapter)
  {
    this.etherCatAdapter = etherCatAdapter;
    this.slaveId = slaveId;
  }

  /**
   * Reads a whole number value from a specified object/data field.
   *
   * @param odAddress address to read from
   *
   * @return read value
   *
   * @throws JctProtocolException
   * @throws JctResourceException
   *
   */
  @Override
  public long readNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException
  {
    // Tracing happens before the disposed check, so calls on a disposed delegate are still traced
    // before they throw.
    tracer.readNumber(odAddress);

    disposedFlag.throwIfSet();

    // The type lookup runs before any bus access. An address with no known entry type throws
    // without contacting the slave.
    final EntryDataType type = getEntryDataTypeOrThrow(odAddress);

    final long numberRaw = etherCatAdapter.readRawNumber(slaveId, odAddress);
    // The raw value is interpreted according to the entry type, for example its width and
    // signedness.
    return DataConverter.rawLongToLong(type, numberRaw);
  }

  /**
   * The dictionary type is not consulted, so the value is returned unconverted. It is traced as an
   * ordinary number read.
   */
  @Override
  public long readRawNumber(OdAddress odAddress) throws JctProtocolException, JctResourceException
  {
    tracer.readNumber(odAddress);

    disposedFlag.throwIfSet();

    return etherCatAdapter.readRawNumber(slaveId, odAddress);
  }

  /**
   * @param odAddress address to write to
   * @param valueRaw the raw number to write
   * @throws JctProtocolException
   * @throws JctResourceException
   */
  @Override
  public void writeRawNumber(OdAddress odAddress, long valueRaw) throws JctProtocolException, JctResourceException
  {
    tracer.writeNumber(odAddress, valueRaw);

    disposedFlag.throwIfSet();

    final EntryDataType type = getEntryDataTypeOrThrow(odAddress);

    // The number of bytes written comes from the entry's data type, so the raw value is sent with
    // the width the dictionary defines.
    etherCatAdapter.writeRawNumber(slaveId, odAddress, type.getLength().getLength(), valueRaw);
  }

  /**
   * Reads a string value from a specified object/data field.
   *
   * @param odAddress address to read from
   *
   * @return read value
   *
   * @throws JctProtocolException
   * @throws JctResourceException
   */
  @Override
  public String readString(OdAddress odAddress) throws JctProtocolException, JctResourceException
  {
    tracer.readString(odAddress);

    disposedFlag.throwIfSet();

    // Strings are read without any dictionary type lookup.
    final String string = etherCatAdapter.readString(slaveId, odAddress, false);
    return string;
  }


  @Override
  public void writeBytesToDomain(OdAddress odAddress, byte[] block)
      throws JctProtocolException, JctResourceException
  {
    tracer.writeDomain(odAddress, block);
    
    disposedFlag.throwIfSet();
    
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public byte[] readBytesFromDomain(OdAddress odAddress) throws JctProtocolException, JctResourceException
  {
    tracer.readDomain(odAddress);
    
    disposedFlag.throwIfSet();
    
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public String toString()
  {
    return String.format("OdDelegateEtherCAT [slaveId=%s]", slaveId);
  }

  public EtherCatAdapterInterface getEtherCatAdapter()
  {
    return etherCatAdapter;
  }

  public int getSlaveId()
  {
    return slaveId;
  }

  /**
   * Reads a float or double value from a specified object/data field.
   *
   * @param odAddress address to read from
   *
   * @return read value as float
   *
   * @throws JctProtocolException
   * @throws JctResourceException
   */
  @Override
  public float readFloat(OdAddress odAddress) throws JctProtocolException, JctResourceException
  {
    tracer.readFloat(odAddress);
    
    disposedFlag.throwIfSet();
    
    final EntryDataType dataType = getEntryDataTypeOrThrow(odAddress);

    final long rawValue = etherCatAdapter.readRawNumber(slaveId, odAddress);
    // The raw bits are converted according to the entry type, which covers float and double
    // entries.
    return DataConverter.rawLongToFloat(dataType, rawValue);
  }
}
