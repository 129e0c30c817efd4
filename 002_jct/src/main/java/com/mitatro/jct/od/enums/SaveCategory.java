/*
 * Defines eight fixed save category constants, starting with None.
 */
package com.mitatro.jct.od.enums;

public enum SaveCategory {
  /**
   * Declaration order sets ordinals, so None has ordinal zero.
   */
  None, Communication, Application, Customer, Drive, Tuning, Verify1020, MiscConfig;
}
