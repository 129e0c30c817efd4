package com.mitatro.stubs.controller;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in controller's firmware side beyond plain objects: its files, the domain transfer
 * and the NanoJ program.
 * <ul>
 * <li>Domains: data 1F50:s, control 1F51:s, status 1F57:s (s = 1 files, 2 NanoJ program, 3 data
 * flash). Control 0x10 erases, 0x11/0x12/0x13 write (init, block, finish), 0x21/0x22/0x23 read
 * (init, next block, end). For files, 1F50:01 holds the file name before init and erase, which
 * compares names without case.
 * Status 0 OK, 2 no such file, 8 block ready, 16 last block ready.</li>
 * <li>NanoJ: the program is the file VMMCODE.USR (NanoJ domain, REST /fs, EtherCAT FoE), or the
 * one that 2303/2304 select. 2300:00
 * bit 0 starts it (2301:00 = 1, or 4 with error 2302:00 when there is no program), 0 stops it. A
 * running program prints "NanoJ" into the output array 2600. 2305:04 pauses, 2305:05 resumes,
 * 2305:08/09 read program memory.</li>
 * <li>Save: "save" written to 1010:s reads 1 when done. Restore: "load" written to 1011:s sets
 * the values of the data file again (without a reboot, 5FFD:01 bit 0) and reads 1.</li>
 * </ul>
 */
public class Firmware {
  /** Name of the NanoJ program among the files. */
  public static final String NANOJ_PROGRAM = "VMMCODE.USR";
  private static final String[] DOMAIN_FILES = {null, null, NANOJ_PROGRAM, "DATAFLASH.BIN"};
  private static final int BLOCK = 1024;
  private static final long NO_PROGRAM = 0x1000;
  private static final long PROGRAM_COUNTER = 0x100;
  private static final long SAVE = 0x65766173L;
  private static final long LOAD = 0x64616F6CL;

  private final ObjectDictionary od;
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
  private String fileName;
  private byte[] readData;
  private int readPosition;

  public Firmware(ObjectDictionary od) {
    this.od = od;
    od.addWriteListener(this::onWrite);
  }

  public Map<String, byte[]> getFiles() {
    return files;
  }

  private void onWrite(int[] address) {
    try {
      int index = address[0];
      int sub = address[1];
      if (index == 0x1F51 && sub >= 1 && sub <= 3 && !od.getBootloader().isActive()) {
        domain(sub, (int) od.readNumber(index, sub));
      } else if ((index == 0x1010 || index == 0x1011) && sub >= 1) {
        long command = od.readNumber(index, sub);
        if (command == SAVE || command == LOAD) {
          if (command == LOAD) {
            od.restoreDefaults();
          }
          od.writeNumber(index, sub, 1);
        }
      } else if (index == 0x2300 && sub == 0) {
        control(od.readNumber(index, 0));
      } else if (index == 0x2800 && sub == 1) {
        control(0);
      } else if (index == 0x2305 && sub == 5) {
        od.writeNumber(0x2305, 4, 0);
      } else if (index == 0x2305 && sub == 8) {
        int at = (int) (od.readNumber(index, sub) & 0x7FFFFFFF);
        byte[] program = files.getOrDefault(programName(), new byte[0]);
        od.writeNumber(0x2305, 9, at + 4 <= program.length ? ObjectDictionary.toLong(Arrays.copyOfRange(program, at, at + 4)) : 0);
      }
    } catch (ObjectDictionary.OdException e) {
      // an object of the protocol is missing: nothing to do
    }
  }

  private void domain(int sub, int command) throws ObjectDictionary.OdException {
    long status = 0;
    switch (command) {
      case 0x10:
        files.remove(stored(fileName(sub)));
        break;
      case 0x11:
        fileName = fileName(sub);
        writeBuffer.reset();
        break;
      case 0x12: {
        byte[] block = od.read(0x1F50, sub);
        writeBuffer.write(block, 0, block.length);
        if (sub != 1) {
          files.put(fileName, writeBuffer.toByteArray());
        }
        break;
      }
      case 0x13:
        files.put(fileName, writeBuffer.toByteArray());
        break;
      case 0x21:
        readData = files.get(fileName(sub));
        readPosition = 0;
        status = readData == null ? 2 : 0;
        break;
      case 0x22:
        if (readData == null) {
          status = 32;
          break;
        }
        int end = Math.min(readData.length, readPosition + BLOCK);
        od.write(0x1F50, sub, Arrays.copyOfRange(readData, readPosition, end));
        readPosition = end;
        status = end >= readData.length ? 16 : 8;
        break;
      case 0x23:
        readData = null;
        break;
      default:
        return;
    }
    od.writeNumber(0x1F57, sub, status);
  }

  /**
   * The program file: with an active program number n in 2303:00, the name that 2304:(2n-1) and
   * 2304:(2n) spell (big-endian, 8 characters) in config/ with .USR; else VMMCODE.USR. Names
   * compare without case.
   */
  private String programName() throws ObjectDictionary.OdException {
    String name = NANOJ_PROGRAM;
    long number = od.exists(0x2303, 0) ? od.readNumber(0x2303, 0) : 0;
    if (number > 0 && number < 100) {
      byte[] spelled = java.nio.ByteBuffer.allocate(8).putInt((int) od.readNumber(0x2304, (int) (2 * number - 1)))
          .putInt((int) od.readNumber(0x2304, (int) (2 * number))).array();
      name = "config/" + new String(spelled, StandardCharsets.US_ASCII).trim() + ".USR";
    }
    return stored(name);
  }

  /** The name under which a file is stored, compared without case; the name itself if none. */
  private String stored(String name) {
    for (String file : files.keySet()) {
      if (file.equalsIgnoreCase(name)) {
        return file;
      }
    }
    return name;
  }

  /** The file of a domain: for files, the name written to 1F50:01 before the command. */
  private String fileName(int sub) throws ObjectDictionary.OdException {
    return sub == 1 ? new String(od.read(0x1F50, 1), StandardCharsets.UTF_8) : DOMAIN_FILES[sub];
  }

  private void control(long command) throws ObjectDictionary.OdException {
    if ((command & 1) == 0) {
      od.writeNumber(0x2301, 0, 0);
      return;
    }
    byte[] program = files.get(programName());
    if (program == null || program.length == 0) {
      od.writeNumber(0x2302, 0, NO_PROGRAM);
      od.writeNumber(0x2301, 0, 4);
      return;
    }
    od.writeNumber(0x2302, 0, 0);
    od.writeNumber(0x2305, 5, PROGRAM_COUNTER);
    byte[] text = "NanoJ".getBytes(StandardCharsets.US_ASCII);
    for (int i = 0; i < text.length; i++) {
      od.writeNumber(0x2600, i + 1, text[i]);
    }
    od.writeNumber(0x2600, 0, text.length);
    od.writeNumber(0x2301, 0, 1);
  }
}
