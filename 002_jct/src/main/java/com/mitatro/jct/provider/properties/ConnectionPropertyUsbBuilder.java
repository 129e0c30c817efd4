/*
 * Builds a ConnectionPropertyUsb, where withRoot sets the root folder through the package-private
 * setter and returns the builder for chaining.
 */
package com.mitatro.jct.provider.properties;

import java.io.File;

public class ConnectionPropertyUsbBuilder extends AbstractConnectionPropertyBuilder<ConnectionPropertyUsb, ConnectionPropertyUsbBuilder> {
    public ConnectionPropertyUsbBuilder() {
        super(new ConnectionPropertyUsb());
    }

    public ConnectionPropertyUsbBuilder withRoot(File root){
        this.property.setRoot(root);
        return this;
    }
}
