package peak.can.basic;

/** Stand-in for PCAN-Basic: one CAN frame (data holds LEN bytes). */
public class TPCANMsg {
  private int id;
  private byte type;
  private byte length;
  private byte[] data = new byte[0];

  public TPCANMsg() {
  }

  public TPCANMsg(int id, byte type, byte length, byte[] data) {
    setFrame(id, type, length, data);
  }

  public void setFrame(int id, byte type, byte length, byte[] data) {
    this.id = id;
    this.type = type;
    this.length = length;
    this.data = java.util.Arrays.copyOf(data, length);
  }

  public int getID() {
    return id;
  }

  public byte getType() {
    return type;
  }

  public byte getLength() {
    return length;
  }

  public byte[] getData() {
    return data;
  }
}
