package peak.can;

import peak.can.basic.TPCANHandle;

/** Stand-in for the PCAN-Basic Java sample class: a channel handle with a working flag. */
public class ChannelItem {
  private final TPCANHandle handle;
  private volatile boolean working;

  public ChannelItem(TPCANHandle handle, boolean working) {
    this.handle = handle;
    this.working = working;
  }

  public TPCANHandle getHandle() {
    return handle;
  }

  public boolean getWorking() {
    return working;
  }

  public void setWorking(boolean working) {
    this.working = working;
  }
}
