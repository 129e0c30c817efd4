/*
 * Answers each MBAP request in a loop through ModbusDevice, echoing transaction id and unit with
 * protocol 0.
 */
package com.mitatro.stubs.controller;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Modbus TCP front end of the stand-in controller: MBAP header (transaction id, protocol 0,
 * length, unit) and the PDU, answered by {@link ModbusDevice}.
 */
public class ModbusTcpServer extends TcpFrontEnd {
  private final ModbusDevice modbus;

  public ModbusTcpServer(InetAddress bind, int port, ModbusDevice modbus) throws IOException {
    super(bind, port);
    this.modbus = modbus;
    start("modbus-tcp");
  }

  @Override
  protected void serve(Socket socket) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      byte[] mbap = new byte[7];
      while (true) {
        in.readFully(mbap);
        int length = ((mbap[4] & 0xFF) << 8) | (mbap[5] & 0xFF);
        byte[] pdu = new byte[length - 1];
        in.readFully(pdu);
        byte[] answer = modbus.handle(pdu);
        byte[] frame = new byte[7 + answer.length];
        frame[0] = mbap[0];
        frame[1] = mbap[1];
        frame[4] = (byte) ((answer.length + 1) >> 8);
        frame[5] = (byte) (answer.length + 1);
        frame[6] = mbap[6];
        System.arraycopy(answer, 0, frame, 7, answer.length);
        out.write(frame);
        out.flush();
      }
    } catch (IOException e) {
      // the client closed the connection
    }
  }
}
