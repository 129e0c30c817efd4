/*
 * Frames SPI traffic. SpiUtil computes the frame length, and the first bytes are wrapped in an
 * SpiMessage.
 */
package com.mitatro.jct.serial;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.spi.SpiMessage;
import com.mitatro.jct.spi.SpiUtil;
import com.mitatro.jct.utils.ArrayUtil;

import java.util.List;
import java.util.Optional;

public class SpiMessagePredictor implements MessagePredictor {

    @Override
    public Optional<Integer> getNextMessageLength(List<Byte> data) throws JctProtocolException {
        return SpiUtil.calculateMessageLength(data);
    }

    @Override
    public Optional<InternalMessage> getMessage(List<Byte> data, int length) {
        // Copies only the first length bytes and leaves the list itself unchanged.
        byte[] messageData  = ArrayUtil.toPrimitiveByteArray(data.subList(0, length));
        SpiMessage spiMessage = new SpiMessage(messageData);
        // Always returns a message, so the reader never drops a predicted SPI frame as rejected.
        return Optional.of(spiMessage);
    }

}
