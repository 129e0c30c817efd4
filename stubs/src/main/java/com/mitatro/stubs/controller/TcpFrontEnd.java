package com.mitatro.stubs.controller;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** A TCP front end of the stand-in controller: accepts clients and serves each on a thread. */
abstract class TcpFrontEnd implements AutoCloseable {
  private final ServerSocket serverSocket;

  TcpFrontEnd(InetAddress bind, int port) throws IOException {
    this.serverSocket = new ServerSocket(port, 50, bind);
  }

  /** Starts accepting; called by the subclass once it is set up. */
  protected void start(String name) {
    Thread thread = new Thread(this::acceptLoop, name + "-" + getPort());
    thread.setDaemon(true);
    thread.start();
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  private void acceptLoop() {
    while (!serverSocket.isClosed()) {
      try {
        Socket socket = serverSocket.accept();
        Thread thread = new Thread(() -> serve(socket), "tcp-client");
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  /** Serves one client; closes the socket when done. */
  protected abstract void serve(Socket socket);

  @Override
  public void close() throws IOException {
    serverSocket.close();
  }
}
