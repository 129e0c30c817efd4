package com.mitatro.jct.can.enums;

/**
 * type of SDO message
 */
public enum SdoType {
  /**
   * Separates requests, successful responses and errors for downloads and uploads.
   */
  SDO_DOWNLOAD_REQUEST,
  SDO_DOWNLOAD_RESPONSE_OK,
  SDO_ERROR,
  SDO_UPLOAD_REQUEST,
  SDO_UPLOAD_RESPONSE_OK,

}
