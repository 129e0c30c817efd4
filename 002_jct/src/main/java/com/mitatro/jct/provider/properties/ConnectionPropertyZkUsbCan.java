/*
 * A CAN connection property whose only change is reporting CANZKUSB as its field bus type.
 */
package com.mitatro.jct.provider.properties;

import com.mitatro.jct.provider.enums.FieldBusType;

public class ConnectionPropertyZkUsbCan extends ConnectionPropertyCan {

    @Override
    public FieldBusType getFieldBusType() {
        return FieldBusType.CANZKUSB;
    }
}
