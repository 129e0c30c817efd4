/*
 * Drives a ZK-USB-CAN-1 adapter over a serial port using text commands. open claims the port from
 * SerialPortManager at 57600 baud, 8 data bits, 1 stop bit and no parity. It then runs three setup
 * exchanges in order: name check, bitrate init and notification setting. Each expects one fixed
 * reply and closes the adapter on any other. open, close, isOpen and sendAndReceive all hold the
 * same lock, so a send never overlaps opening or closing.
 */
package com.mitatro.jct.zkusb;

import com.mitatro.jct.can.CanAdapterDescriptor;
import com.mitatro.jct.can.CanParameters;
import com.mitatro.jct.can.MitatroAdapter;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.modbus.InternalMessage;
import com.mitatro.jct.modbus.TransportType;
import com.mitatro.jct.serial.BaudRate;
import com.mitatro.jct.serial.DataBits;
import com.mitatro.jct.serial.ParityBit;
import com.mitatro.jct.serial.SerialPortDescriptor;
import com.mitatro.jct.serial.SerialPortManager;
import com.mitatro.jct.serial.SerialPortParameters;
import com.mitatro.jct.serial.SerialPortProxy;
import com.mitatro.jct.serial.StopBits;
import com.mitatro.jct.utils.ArrayUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the communication with the Zk-USB-CAN adapter.
 */
public class ZkUsbAdapter implements MitatroAdapter {

	private final Log log = LogFactory.getLog(getClass());

	private static final int TIMEOUT = 2000;

	/**
	 * Guards isOpen together with serialPortManager and serialProxy; the AtomicBoolean alone would
	 * not make the check-then-act steps in open and close atomic.
	 */
	private final Object lockIsOpen = new Object();
	private final AtomicBoolean isOpen = new AtomicBoolean();

	private CanAdapterDescriptor adapterDescriptor;
	private CanParameters canParameters;

	private SerialPortManager serialPortManager;
	private SerialPortProxy serialProxy;

	public ZkUsbAdapter(final CanAdapterDescriptor adapterDescriptor) {
		this.adapterDescriptor = adapterDescriptor;
		isOpen.set(false);
	}

	@Override
	public boolean isOpen(){
		synchronized (lockIsOpen){
			return isOpen.get();
		}
	}

	@Override
	public void open(final CanParameters canParameters) throws JctResourceException {
		log.debug("Opening connection to Zk-USB-CAN-V1 adapter: " + canParameters);

		// The lock is held for the whole setup, so no other thread can send while the adapter is
		// half configured; a second open on an open adapter returns at once and ignores its
		// canParameters.
		synchronized (lockIsOpen){
			if (isOpen.get()) {
				log.debug("ZK-USB-CAN-1 adapter already open");
				return;
			}

			serialPortManager = SerialPortManager.getInstance();
			serialProxy = serialPortManager.use(new SerialPortDescriptor(adapterDescriptor.getDisplayName()),
					new SerialPortParameters(BaudRate.BAUD_57600, DataBits.BITS_8, StopBits.STOP_1, ParityBit.PARITY_NONE, TransportType.ZK_USB_CAN));

			// Set before the setup commands because sendAndReceive refuses to send while the flag
			// is false; if a check then fails, close clears it again and releases the port.
			isOpen.set(true);

			checkConnectionToAdapter();
			setBitrate(canParameters);
			setNotificationSettings();
			// Stored only after all three setup replies matched, so a failed open leaves the
			// previous value, or null.
			this.canParameters = canParameters;
		}
	}

	private void checkConnectionToAdapter() throws JctResourceException {
		log.debug("Check connection to adapter");
		//Check adapter name
		InternalMessage receivedMessage = sendAndReceive(new ZkUsbCanMessage("info name\r\n"), TIMEOUT);
		String messageString = receivedMessage.toString();
		// The reply must match exactly; the empty reply that sendAndReceive returns after a send
		// error also fails here and closes the port.
		if(!messageString.equals("name: ZK-USB-CAN-1")){
			close();
			throw new JctResourceException("Could not check Adapter name. Expected ZK-USB-CAN-1 but got :" + messageString);
		}
	}

	private void setBitrate(final CanParameters canParameters) throws JctResourceException {
		log.debug("Set Bitrate to " + canParameters.getBitrate());

		InternalMessage receivedMessage = sendAndReceive(new ZkUsbCanMessage("init "+ ZkUsbCanUtil.bitrateToZkUsbCanSetting(canParameters.getBitrate()) + "\r\n"), TIMEOUT);
		String messageString = receivedMessage.toString();
		if(!messageString.equals("OK")){
			close();
			throw new JctResourceException("Could not set Bitrate. Expected Ok but got :" + messageString);
		}
	}

	/**
	 * Sends the notification setting ("set notification 0") to the adapter.
	 */
	private void setNotificationSettings() throws JctResourceException {
		log.debug("Set notification settings");
		InternalMessage receivedMessage = sendAndReceive(new ZkUsbCanMessage("set notification 0\r\n"), TIMEOUT);
		String messageString = receivedMessage.toString();
		if(!messageString.equals("OK")){
			close();
			throw new JctResourceException("Could not set notification setting. Expected Ok but got :" + messageString);
		}
	}

	@Override
	public void close(){
		log.debug("Close Zk-USB-CAN-1 adapter");
		synchronized (lockIsOpen){
			// Returns at once when not open, so calling close twice does nothing more.
			if(!isOpen.get()){
				return;
			}

			if(serialPortManager != null){
				try {
					serialPortManager.close(serialProxy);
				} catch (JctResourceException e) {
					log.error("Error closing ZK-USB-CAN Adapter: " + e);
				}
			}
			isOpen.set(false);
		}
	}

	@Override
	public InternalMessage sendAndReceive(final InternalMessage message, final int timeOutMs){
		synchronized (lockIsOpen){
			if(!isOpen.get()){
				throw new JctUncheckedException("Cannot send before open() has been called");
			}

			try{
				log.debug("Zk-USB-CAN-1: Send: " + message.toString() + " [" + ArrayUtil.toString(message.toByteArray()) + "]" );
				// The cast relies on the serial proxy answering with a ZkUsbCanMessage; another
				// type would raise a ClassCastException, which this catch does not handle.
				ZkUsbCanMessage returnMessage = (ZkUsbCanMessage) serialProxy.sendAndReceive(message, timeOutMs);
				log.debug("Zk-USB-CAN-1: Received: " + returnMessage.toString() + " [" + ArrayUtil.toString(returnMessage.toByteArray()) + "]");
				return returnMessage;
			}catch (JctResourceException | JctProtocolException e){
				log.error("Error sending CAN message to ZK-USB-CAN-1: [" + message + "], Error: " + e);
			}

			// Reached only after a resource or protocol error was logged: callers get empty text
			// instead of an exception and must treat it as a failed exchange.
			return new ZkUsbCanMessage("");
		}
	}

	@Override
	public CanParameters getCanParameters() {
		return canParameters;
	}
}
