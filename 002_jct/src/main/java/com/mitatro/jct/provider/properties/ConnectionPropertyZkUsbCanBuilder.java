/*
 * Reuses the CAN builder, giving it a ConnectionPropertyZkUsbCan instance to fill.
 */
package com.mitatro.jct.provider.properties;

public class ConnectionPropertyZkUsbCanBuilder extends ConnectionPropertyCanBuilder {
    public ConnectionPropertyZkUsbCanBuilder() {
        super(new ConnectionPropertyZkUsbCan());
    }
}
