package com.mitatro.jct.can.enums;

/**
 * This is the command specifier for the SDO message.
 */
public enum CommandSpecifier {
  /**
   * Keep this order: each constant's ordinal equals the number noted beside it.
   */
  NO_SDO_COMMAND,
  INIT_DOWNLOAD, // 1
  DOWNLOAD_SEGMENT, // 2
  INIT_UPLOAD, // 3
  UPLOAD_SEGMENT, // 4
  BLOCK_DOWNLOAD, // 5
  BLOCK_UPLOAD, // 6
  ABORT_TRANSFER, // 7
}
