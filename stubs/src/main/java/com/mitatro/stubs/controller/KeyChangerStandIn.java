package com.mitatro.stubs.controller;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the key changer, an encryption dongle on a serial line (19200 8E1), which cannot be
 * had here. Speaks 'N' 'T' + big-endian length frames carrying bootloader command frames:
 * SET_KEY (0xC8BA) selects a key index; ENCRYPT_DATA (0x55A7, data: 16 key bytes + plaintext)
 * answers a 32-byte header with the salt at 16..31 and the AES/CTR ciphertext of the plaintext
 * (salt as IV). The salt is an HMAC of key and plaintext, so the same input encrypts the same way.
 * START_KEYCHANGE (0x6329, data: sub-command + reference key file) answers the bootloader command
 * ADD_KEY (0xF86B) with the sub-command and the new keys, derived from the reference keys.
 * Anything else answers FAIL.
 *
 * <pre>
 *   java ... com.mitatro.stubs.controller.KeyChangerStandIn DEVICE_SIDE_PATH
 * </pre>
 */
public class KeyChangerStandIn {
  static final int SET_KEY = 0xC8BA;
  static final int ENCRYPT_DATA = 0x55A7;
  static final int START_KEYCHANGE = 0x6329;
  static final int ADD_KEY = 0xF86B;
  private static final int KEY_SIZE = 16;

  /** Answers one bootloader command frame (the payload of an NT frame). */
  public synchronized byte[] handle(byte[] frame) {
    if (frame.length < 8) {
      return general(0, 0x0200, "FAIL".getBytes(StandardCharsets.US_ASCII));
    }
    ByteBuffer in = ByteBuffer.wrap(frame);
    int headerLength = in.getShort(0) & 0xFFFF;
    int version = in.getShort(2) & 0xFFFF;
    int command = in.getShort(4) & 0xFFFF;
    byte[] data = Arrays.copyOfRange(frame, Math.min(headerLength, frame.length), frame.length);
    try {
      if (command == SET_KEY && data.length >= 2) {
        return general(command, version, "OKAY".getBytes(StandardCharsets.US_ASCII));
      }
      if (command == START_KEYCHANGE && data.length > 2) {
        byte[] newKeys = Arrays.copyOfRange(data, 2, data.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(newKeys, "HmacSHA256"));
        byte[] derived = mac.doFinal("new keys".getBytes(StandardCharsets.US_ASCII));
        byte[] addKey = new byte[2 + derived.length];
        System.arraycopy(data, 0, addKey, 0, 2);
        System.arraycopy(derived, 0, addKey, 2, derived.length);
        return general(ADD_KEY, 0x0200, addKey);
      }
      if (command == ENCRYPT_DATA && data.length > KEY_SIZE) {
        return encrypt(command, version, Arrays.copyOf(data, KEY_SIZE), Arrays.copyOfRange(data, KEY_SIZE, data.length));
      }
    } catch (GeneralSecurityException e) {
      // answered as FAIL
    }
    return general(command, version, "FAIL".getBytes(StandardCharsets.US_ASCII));
  }

  private static byte[] encrypt(int command, int version, byte[] key, byte[] plaintext) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    byte[] salt = Arrays.copyOf(mac.doFinal(plaintext), 16);
    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt));
    byte[] ciphertext = cipher.doFinal(plaintext);
    CRC32 crc = new CRC32();
    crc.update(ciphertext);
    ByteBuffer out = ByteBuffer.allocate(32 + ciphertext.length);
    out.putShort((short) 32).putShort((short) version).putShort((short) command).putShort((short) ciphertext.length);
    out.putInt(0).putInt((int) crc.getValue()).put(salt).put(ciphertext);
    return out.array();
  }

  private static byte[] general(int command, int version, byte[] data) {
    ByteBuffer out = ByteBuffer.allocate(8 + data.length);
    out.putShort((short) 8).putShort((short) version).putShort((short) command).putShort((short) data.length).put(data);
    return out.array();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: KeyChangerStandIn DEVICE_SIDE_PATH");
      System.exit(2);
    }
    KeyChangerStandIn keyChanger = new KeyChangerStandIn();
    new SerialFrontEnd(args[0], SerialFrontEnd.Mode.NT, 0, null, keyChanger::handle);
    System.out.println("Key changer stand-in running; Ctrl-C ends it.");
    Thread.currentThread().join();
  }
}
