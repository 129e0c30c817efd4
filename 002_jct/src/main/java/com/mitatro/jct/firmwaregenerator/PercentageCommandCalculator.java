/*
 * Appends progress commands to a command list owned by the caller as a value climbs toward a fixed
 * maximum. A command is added only when the integer percentage rises, and a prebuilt command can
 * be added for 100 percent.
 */
package com.mitatro.jct.firmwaregenerator;

import com.mitatro.jct.bootloader.commands.Command;
import com.mitatro.jct.bootloader.commands.CommandGeneral;
import com.mitatro.jct.bootloader.commands.CommandType;
import com.mitatro.jct.bootloader.commands.CommandVersion3;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

import java.nio.charset.StandardCharsets;
import java.util.List;

@Deprecated
public class PercentageCommandCalculator {
  private int maximumAbsolut;
  private int lastPercentage;
  private List<Command> commandList;

  public PercentageCommandCalculator(int maximumAbsolut, List<Command> commandList) {
    this.maximumAbsolut = maximumAbsolut;
    this.commandList = commandList;
    this.lastPercentage = -1;
  }

  /**
   * Integer division truncates. With maximum 200, the value 37 gives 3700 / 200 = 18, and a later
   * 38 gives 19 and adds a command, while repeated or falling values add nothing. The first call
   * with 0 adds a command because lastPercentage starts at -1. A maximum of zero throws
   * ArithmeticException.
   */
  public void update(int currentValue) throws JctResourceException {
    int percentageNew = (currentValue * 100) / this.maximumAbsolut;
    if (percentageNew > this.lastPercentage) {
      this.lastPercentage = percentageNew;
      byte[] data = percentageToBigEndianArray(this.lastPercentage);
      CommandGeneral bcg = buildVersion3Command(CommandType.PROGRESS.getId(), data);
      commandList.add(bcg);
    }
  }

  public void add100Percent() throws JctResourceException {
    commandList.add(get100PercentDoneCommand());
  }

  private CommandGeneral get100PercentDoneCommand() {
    // prebuilt Progress: "100" command
    try {
      return new CommandGeneral(
          new byte[] {0x00, 0x08, 0x02, 0x00, 0x73, 0x3D, 0x00, 0x03, 0x31, 0x30, 0x30});
    } catch (JctProtocolException e) {
    }
    return null;
  }

  private static byte[] percentageToBigEndianArray(long value) {
    // Right-aligned to width three, so 5 becomes the three ASCII bytes of "  5" and 100 fills all
    // three places.
    String percentageString = String.format("%3d", value);
    return percentageString.getBytes(StandardCharsets.US_ASCII);
  }

  private CommandVersion3 buildVersion3Command(int command, byte[] data) {
    return new CommandVersion3.CommandVersion3Builder().withCommand(command).withData(data).build();
  }
}
