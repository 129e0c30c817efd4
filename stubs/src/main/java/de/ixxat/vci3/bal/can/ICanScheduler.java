package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.VciException;
import de.ixxat.vci3.bal.IBalResource;

/** Stand-in for the IXXAT VCI3 Java API: sends cyclic messages. */
public interface ICanScheduler extends IBalResource {
  void AddMessage(CanCyclicTxMessage message, int index) throws VciException;

  void StartMessage(int index, int count) throws VciException;

  void StopMessage(int index) throws VciException;

  void RemMessage(int index) throws VciException;

  void Suspend() throws VciException;

  void Resume() throws VciException;
}
