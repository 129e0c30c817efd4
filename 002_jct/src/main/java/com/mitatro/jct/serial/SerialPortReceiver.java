/*
 * Callback that takes one received InternalMessage; as a functional interface it can be given as a
 * lambda.
 */
package com.mitatro.jct.serial;

import com.mitatro.jct.modbus.InternalMessage;

@FunctionalInterface
public interface SerialPortReceiver {

    void accept(InternalMessage message);

}
