package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.VciException;
import de.ixxat.vci3.bal.IBalResource;

/** Stand-in for the IXXAT VCI3 Java API: line control. */
public interface ICanControl extends IBalResource {
  void InitLine(int operatingMode, CanBitrate bitrate) throws VciException;

  void SetAccFilter(int select, int code, int mask) throws VciException;

  void StartLine() throws VciException;

  void StopLine() throws VciException;

  void ResetLine() throws VciException;

  CanLineStatus GetLineStatus() throws VciException;
}
