/*
 * Frames raw serial bytes: predicts the next frame's length from buffered bytes, then builds a
 * message from its first bytes.
 */
package com.mitatro.jct.serial;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.modbus.InternalMessage;

import java.util.List;
import java.util.Optional;

public interface MessagePredictor {

    Optional<Integer> getNextMessageLength(List<Byte> data) throws JctProtocolException;

    Optional<InternalMessage> getMessage(List<Byte> data, int length);

}
