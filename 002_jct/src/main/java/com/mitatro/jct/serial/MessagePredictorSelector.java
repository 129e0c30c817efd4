/*
 * Maps each TransportType to the MessagePredictor that frames its bytes. A new predictor instance
 * is created on every call.
 */
package com.mitatro.jct.serial;

import com.mitatro.jct.bootloader.keychange.KeychangerPredictor;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.modbus.ModbusMessagePredictor;
import com.mitatro.jct.modbus.TransportType;

public class MessagePredictorSelector {

    public static MessagePredictor getMessagePredictor(TransportType transportType) {
        switch (transportType) {
            case ZK_USB_CAN:
                return new ZkUsbCanMessagePredictor();
            // The three Modbus transports share one predictor class, which is told which transport
            // it is framing.
            case RTU_SERIAL:
            case RTU_VCP:
            case TCP_IP:
                return new ModbusMessagePredictor(transportType);
            case SPI:
                return new SpiMessagePredictor();
            case KEY_CHANGER:
            // Key-changer and maintenance VCP transports share the same predictor.
            case MAINTENANCE_VCP:
                return new KeychangerPredictor();
            default:
                // Reached for a transport type with no case above.
                throw new JctUncheckedException("The given transportType is not known.");
        }
    }

    /**
     * Static-only helper; the constructor throws even if reached by reflection.
     */
    private MessagePredictorSelector() {
        throw new AssertionError("Utility class");
    }

}
