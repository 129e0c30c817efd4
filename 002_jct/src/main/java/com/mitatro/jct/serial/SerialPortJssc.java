/*
 * Opens, configures and closes a jssc serial port by name and runs synchronous request/answer
 * exchanges on it. open() builds a fresh SerialPort together with a JsscSerialPortReader that uses
 * the predictor chosen for the transport type. sendAndReceive() then writes a message and waits on
 * that reader for the matching answer.
 */
package com.mitatro.jct.serial;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.utils.ArrayUtil;
import com.mitatro.jct.utils.Logging;

import java.util.Optional;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Concrete implementation of the {@link SerialPortInterface} using the Jssc library.
 */
public class SerialPortJssc implements SerialPortInterface{

    private final Log log = LogFactory.getLog(getClass());

    private SerialPort serialPort;
    private String portName = "";
    /**
     * Serializes whole write-then-read exchanges, so that answers from concurrent callers cannot
     * interleave.
     */
    private final Object transmitLock = new Object();
    /**
     * Recreated on every open(), together with its receive buffer.
     */
    private JsscSerialPortReader jsscSerialPortReader;

    public SerialPortJssc(String portName) {
        this.portName = portName;
    }

    @Override
    public void open(SerialPortParameters parameters) throws JctResourceException {
        try {
            // A new SerialPort object is made each time. If openPort() then fails, this unopened
            // port stays in the field and isOpen() reports false.
            serialPort = new SerialPort(portName);
            MessagePredictor messagePredictor = MessagePredictorSelector.getMessagePredictor(parameters.getTransportType());
            jsscSerialPortReader = new JsscSerialPortReader(serialPort, messagePredictor);

            serialPort.openPort();
            log.debug("Opening JSSC serial port "+portName +" with parameters: " + parameters);
            // The enums' int values are passed as they are, in the order baud rate, data bits,
            // stop bits, parity, so they must match the codes setParams expects.
            serialPort.setParams(parameters.getBaudRate().getBaudRate(),
                                 parameters.getDataBits().getDataBits(),
                                 parameters.getStopBits().getStopBits(),
                                 parameters.getParityBit().getParityBit());
            // Reads and discards any bytes already waiting, so stale input is not taken for the
            // first answer.
            if (serialPort.getInputBufferBytesCount() > 0) {
                serialPort.readBytes();
            }
            jsscSerialPortReader.clearCollectedData();
        } catch (SerialPortException e) {
            throw new JctResourceException("Failed to open port " + portName, e);
        }
    }

    @Override
    public void close() throws JctResourceException {
        try {
            if (serialPort != null && serialPort.isOpened()) {
                serialPort.closePort();
            } else {
                // Closing a port that was never opened, or closing it twice, is reported as an
                // error.
                throw new JctResourceException("Port is not opened: " + portName);
            }
        } catch (SerialPortException e) {
            throw new JctResourceException("Failed to close port.", e);
        }
    }



    @Override
    public InternalMessage sendAndReceive(InternalMessage message, int receiveTimeoutMs) throws JctResourceException, JctProtocolException {
        if (serialPort != null && serialPort.isOpened()) {
            // The open check happens before the lock is taken, so the port can still close while a
            // caller waits here.
            synchronized (transmitLock) {
                byte[] dataToSend = message.toByteArray();
                try {
                    Logging.notifyTraceListener(ArrayUtil.toString(message.toByteArray()), false);
                    serialPort.writeBytes(dataToSend);
                } catch (SerialPortException e) {
                    throw new JctProtocolException("Failed to write bytes.", e);
                }
                // Blocks until a frame arrives or the reader gives up. An empty result, whether
                // from a timeout or an interrupt, becomes a JctTimeoutException.
                Optional<InternalMessage> answerMessage = jsscSerialPortReader.waitForAnswerMessage(receiveTimeoutMs);
                if (!answerMessage.isPresent()) {
                    throw new JctTimeoutException(String.format("Waiting for answer exceeded timeout (%dms).", receiveTimeoutMs));
                }
                Logging.notifyTraceListener(ArrayUtil.toString(answerMessage.get().toByteArray()), true);
                return answerMessage.get();
            }
        } else {
            throw new JctResourceException("Port is not open.");
        }
    }

    @Override
    public boolean isOpen() {
        return (serialPort != null && serialPort.isOpened());
    }

}
