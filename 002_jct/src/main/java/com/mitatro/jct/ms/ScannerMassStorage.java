/*
 * Finds controllers and sticks that appear as mass-storage drives: a filesystem root counts as a
 * device only if INFO.BIN sits directly in it. getRootFor parses each candidate's INFO.BIN into a
 * DeviceIdentifier and returns the first root that matches the wanted one. waitForMassStorageRoot
 * repeats that lookup until a deadline, optionally also requiring a given file in the root.
 * getHumanReadableOverview lists every candidate root with its files and parsed INFO.BIN, and is
 * written to the log whenever a lookup or wait fails. The only state kept is the logger.
 */
package com.mitatro.jct.ms;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.id.DeviceIdentifier;
import com.mitatro.jct.id.DeviceIdentifierUtils;
import com.mitatro.jct.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScannerMassStorage {

  protected final Log log = LogFactory.getLog(this.getClass());

  /**
   * Scans for all devices that are mounted as mass storage devices (NC controllers, NanoJStick).
   * 
   * @return A list of paths where the devices were found.
   */
  public List<File> scan() {
    // We always require the INFO.BIN file to be on the device.

    List<File> result = new ArrayList<>();

    // Roots without INFO.BIN are skipped, so an empty list means no root qualified, not that none
    // exist.
    for (File root : File.listRoots()) {
      File file = new File(root, "INFO.BIN");
      if (file.exists()) {
        result.add(root);
      }
    }

    return result;
  }


  
  /**
   * FileUtils.directoryContains checks that the marker file lies inside root; an IOException from
   * that check becomes a JctResourceException.
   */
  public static boolean isBootloader(File root) throws JctResourceException {
    try {
      return FileUtils.directoryContains(root, new File(root,"BOOTMODE.!!!"));
    } catch (IOException e) {
      throw new JctResourceException("The root folder was not accessible.", e);
    }
  }

  public String getHumanReadableOverview() {
    List<File> roots = scan();
    // Sorting by absolute path keeps the overview's order stable between calls.
    roots.sort((a, b) -> a.getAbsolutePath().compareTo(b.getAbsolutePath()));

    StringBuilder sb = new StringBuilder();
    for (File root : roots) {
      sb.append(root.getAbsolutePath() + "\n");

      File[] files = root.listFiles();
      // listFiles returns null when the root cannot be read.
      if (files == null)
        continue; // In case the device got disconnected in the meantime
      Arrays.sort(files);

      for (File file : files) {
        sb.append("  " + file.getName());
        if (file.getName().equals("INFO.BIN")) {
          try {
            // Only INFO.BIN gets its parsed content appended; a parse failure is written inline,
            // so one bad file never stops the overview.
            sb.append("  " + InfoBinFileParser.parseInfoBin(root).toString());
          } catch (JctResourceException e) {
            sb.append("    Exception while parsing: " + e.toString());
          }
        }
        sb.append("\n");
      }
    }

    return sb.toString();
  }

  public File waitForMassStorageRoot(DeviceIdentifier wantedIdentifier, long timeoutMs) throws JctResourceException, JctProtocolException {
    return waitForMassStorageRoot(wantedIdentifier, timeoutMs, Optional.empty());
  }

  public File waitForMassStorageRoot(DeviceIdentifier wantedIdentifier, long timeoutMs, String additionalFileName)
      throws JctResourceException, JctProtocolException {
    return waitForMassStorageRoot(wantedIdentifier, timeoutMs, Optional.of(additionalFileName));
  }

  /**
   * Each round calls getRootFor and treats its JctResourceException as "not there yet". If
   * additionalFileName is present, a matching root that lacks the file also keeps the wait going.
   * Rounds are 500 ms apart, so a timeoutMs of 2000 allows about four attempts. A timeoutMs of
   * zero or less skips the loop and fails at once.
   */
  public File waitForMassStorageRoot(DeviceIdentifier wantedIdentifier, long timeoutMs, Optional<String> additionalFileName) throws JctResourceException, JctProtocolException {
    long start = System.currentTimeMillis();
    while (System.currentTimeMillis() - start < timeoutMs) {
      try {
        File root = getRootFor(wantedIdentifier);
        if (additionalFileName.isPresent()) {
          if (new File(root, additionalFileName.get()).exists()) {
            return root;
          }
        } else {
          return root;
        }

      } catch (JctResourceException e) {
        // ignore
      }

      TimeUtils.sleep(500, "waiting for mass-storage device to be available: " + wantedIdentifier);
    }

    String msg = String.format("Timeout occured when waiting for mass storage device: %s after %dms", wantedIdentifier.toString(), timeoutMs);
    // The overview is logged to show which drives were visible at the moment of the timeout.
    log.info(msg + "\n" + getHumanReadableOverview());
    throw new JctTimeoutException(msg);
  }

  public File getRootFor(DeviceIdentifier wantedIdentifier) throws JctResourceException {
    List<File> roots = new ScannerMassStorage().scan();
    for (File root : roots) {
      log.debug("Examinating " + root.getAbsolutePath());
      File file = new File(root, "INFO.BIN");
      // INFO.BIN is checked again because the drive may be removed between scan and this point.
      if (!file.exists()) {
        log.debug("No INFO.BIN file found");
        continue;
      }

      InfoBinData infoBinData;
      try {
        infoBinData = InfoBinFileParser.parseInfoBin(root);
      } catch (JctResourceException e) {
        log.debug("Exception while trying to read " + file.getAbsolutePath(), e);
        continue;
      }
      DeviceIdentifier currentIdentifier = DeviceIdentifierUtils.fromInfoBin(infoBinData);

      log.debug("Check if indentifier matches. Current Identifier: " + currentIdentifier + ", wanted Identifier: " + wantedIdentifier);

      // The first match in scan order wins, so with two matching drives the earlier root is
      // returned.
      if (currentIdentifier.matches(wantedIdentifier)) {
        log.debug("Identifier Matches for root: " + root + ", Current Identifier: " + currentIdentifier + ", wanted Identifier: "
            + wantedIdentifier);
        return root;
      } else {
        log.debug(currentIdentifier + " does not match " + wantedIdentifier);
      }

    }

    String msg = "Failed to find path for controller: " + wantedIdentifier;
    log.debug(msg + "\n" + getHumanReadableOverview());
    // waitForMassStorageRoot catches this exception and retries.
    throw new JctResourceException(msg);

  }

}
