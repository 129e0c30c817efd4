/*
 * Splits a byte stream into ZkUsb CAN messages. getNextMessageLength finds the first CR LF and
 * reports how many bytes come before it, and getMessage wraps that many leading bytes in a
 * ZkUsbCanMessage.
 */
package com.mitatro.jct.serial;

import com.google.common.primitives.Bytes;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.zkusb.ZkUsbCanMessage;

import java.util.List;
import java.util.Optional;

/**
 * A predictor for ZkUsb CAN messages, which are terminated by CR LF.
 */
public class ZkUsbCanMessagePredictor implements MessagePredictor {

    @Override
    public Optional<Integer> getNextMessageLength(List<Byte> data) throws JctProtocolException {
        byte[] messageData = ArrayUtil.toPrimitiveByteArray(data.subList(0, data.size()));
        // The whole buffer is searched. For bytes 41 42 0D 0A the match starts at 2, so the length
        // is 2 and the CR LF is not counted.
        int indexOf = Bytes.indexOf(messageData, new byte[] { (byte) 0x0D, (byte) 0x0A });
        if (indexOf == -1) {
            return Optional.empty();
        }

        return Optional.of(indexOf);
    }

    @Override
    public Optional<InternalMessage> getMessage(List<Byte> data, int length) {
        // Only the first length bytes become the message.
        List<Byte> subList = data.subList(0, length);
        byte[] messageData = ArrayUtil.toPrimitiveByteArray(subList);
        ZkUsbCanMessage canMesssage = new ZkUsbCanMessage(messageData);
        return Optional.of(canMesssage);
    }
}
