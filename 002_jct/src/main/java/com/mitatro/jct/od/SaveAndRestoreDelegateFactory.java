/*
 * Builds a save-and-restore delegate whose restart delegate is created for the same OD delegate.
 */
package com.mitatro.jct.od;

import com.mitatro.jct.restart.FirmwareRestartDelegateFactory;

public class SaveAndRestoreDelegateFactory {

  public SaveAndRestoreDelegate create(OdDelegate odDelegate) {
    return new SaveAndRestoreDelegate(odDelegate, new FirmwareRestartDelegateFactory().create(odDelegate));
  }
}
