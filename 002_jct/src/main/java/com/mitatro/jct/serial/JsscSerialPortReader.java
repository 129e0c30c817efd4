/*
 * Polls a jssc serial port for one answer frame. Each poll appends the newly read bytes to a
 * shared buffer and asks the MessagePredictor for the length of the next frame. Once that many
 * bytes are buffered, it asks the predictor to build the message. A rejected frame is cut from the
 * buffer's front so the next poll starts after it. The buffer is cleared at the start of each wait
 * and is not safe for concurrent callers.
 */
package com.mitatro.jct.serial;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsscSerialPortReader {

    /**
     * Aborts and clears both the receive and the transmit buffers of the port.
     */
    private static final int PURGE_ALL = (SerialPort.PURGE_RXABORT | SerialPort.PURGE_RXCLEAR) | (SerialPort.PURGE_TXABORT | SerialPort.PURGE_TXCLEAR);
    private static final int MAX_RETRIES = 3;

    private SerialPort serialPort;
    /**
     * Bytes received so far for the current answer. They may carry trailing bytes past a frame
     * until the next wait clears them.
     */
    private List<Byte> collectedData = new ArrayList<>();
    private MessagePredictor messagePredictor;
    private final Log logger = LogFactory.getLog(getClass());

    public JsscSerialPortReader(SerialPort serialPort, MessagePredictor messagePredictor) {
        this.serialPort = serialPort;
        this.messagePredictor = messagePredictor;
    }

    /**
     * Returns the first frame the predictor accepts, or empty on timeout or interrupt.
     */
    public Optional<InternalMessage> waitForAnswerMessage(int timeOut) throws JctProtocolException, JctResourceException {
        collectedData.clear();
        long start = System.currentTimeMillis();
        int retries = 0;
        while (true) {
            Optional<Integer> predictedLength = getNextMessageLength();
            Optional<InternalMessage> answerMessage = getMessage(predictedLength);
            if (answerMessage.isPresent()) {
                try {
                    // Purges the port after a hit so that leftover input does not leak into the
                    // next exchange.
                    serialPort.purgePort(PURGE_ALL);
                    return answerMessage;
                } catch (SerialPortException e) {
                    throw new JctResourceException("Purging the port failed.", e);
                }
            } else {
                try {
                    TimeUnit.MILLISECONDS.sleep(1);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports no answer, which the caller sees as
                    // a timeout.
                    Thread.currentThread().interrupt();
                    return Optional.empty();
                }
                // Once the timeout has passed, three more polls of about 1 ms each are made. With
                // timeOut 100, polling stops a few milliseconds after 100 ms.
                if (System.currentTimeMillis() - start > timeOut) {
                    if (retries < MAX_RETRIES) {
                        retries++;
                        continue;
                    }
                    return Optional.empty();
                }

            }
        }
    }

    public void clearCollectedData() {
        collectedData.clear();
    }

    private Optional<Integer> getNextMessageLength() throws JctProtocolException {
        // A closed port gives no length, so the wait just runs into its timeout.
        if(!serialPort.isOpened()) {
            return Optional.empty();
        }
        try {
            byte[] tmpData = serialPort.readBytes();
            // readBytes() can return null when no bytes are waiting, so null is treated as nothing
            // new.
            if (tmpData != null) {
                collectedData.addAll(Arrays.asList(ArrayUtil.toObjectByteArray(tmpData)));
            }
        } catch (SerialPortException e) {
            // Read errors are only logged; this poll counts as empty and polling goes on.
            logger.error("Error receiving serial port data.", e);
            return Optional.empty();
        }
        if (!collectedData.isEmpty()) {
            return messagePredictor.getNextMessageLength(collectedData);
        }
        return Optional.empty();
    }

    private Optional<InternalMessage> getMessage(Optional<Integer> predictedLength) throws JctProtocolException, JctResourceException {
        if (predictedLength.isPresent()) {
            // Only builds a message once enough bytes are buffered. This also keeps removeMessage
            // within the buffer's size.
            if (predictedLength.get() <= collectedData.size()) {
                Optional<InternalMessage> internalMessage = messagePredictor.getMessage(collectedData, predictedLength.get());
                if (internalMessage.isPresent()) {
                    Logging.notifyTraceListener(ArrayUtil.toString(internalMessage.get().toByteArray()), true);
                    return internalMessage;
                } else {
                    // Drops the rejected frame. For example, with 10 bytes buffered and a
                    // predicted length of 8, the first 8 bytes go and 2 remain for the next poll.
                    removeMessage(predictedLength.get());
                }
            }
        }
        return Optional.empty();
    }

    private void removeMessage(int length) {
        collectedData.subList(0, length).clear();
    }
}
