package com.mitatro.jct.provider.properties;

import com.mitatro.jct.provider.enums.FieldBusType;

/**
 * The CAN connection property implementation for the PEAK CAN driver.
 */
public class ConnectionPropertyCanPeak extends ConnectionPropertyCan {

  /**
   * {@inheritDoc}
   *
   * Returns {@link FieldBusType#CANPEAK}.
   */
  @Override
  public FieldBusType getFieldBusType() {
    // This is the only difference from the ixxat property; validation is shared in
    // ConnectionPropertyCan.
    return FieldBusType.CANPEAK;
  }

}
