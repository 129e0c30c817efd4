package com.mitatro.jct.provider.properties;

import com.mitatro.jct.provider.enums.FieldBusType;

/**
 * The CAN connection property implementation for the ixxat CAN driver.
 */
public class ConnectionPropertyCanIxxat extends ConnectionPropertyCan {

  /**
   * {@inheritDoc}
   *
   * Returns {@link FieldBusType#CANIXXAT}.
   */
  @Override
  public FieldBusType getFieldBusType() {
    // The value is fixed per class, so the choice of builder selects the field bus type.
    return FieldBusType.CANIXXAT;
  }

}
