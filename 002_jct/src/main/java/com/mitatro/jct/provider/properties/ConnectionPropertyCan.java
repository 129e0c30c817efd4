package com.mitatro.jct.provider.properties;

import com.mitatro.jct.can.Bitrate;
import com.mitatro.jct.provider.enums.ConnectionType;

import java.util.Map;

/**
 * The implementation of the CAN connection property.
 */
public abstract class ConnectionPropertyCan extends AbstractConnectionProperty {

  /**
   * The CAN adapter id.
   */
  private String adapterId;

  /**
   * The slave node id in the CAN-Bus.
   */
  private int nodeId;

  /**
   * The CAN bitrate.
   */
  private Bitrate bitrate;

  /**
   * Hidden constructor.
   */
  ConnectionPropertyCan() {

  }

  /**
   * Return the adapter id.
   *
   * @return the adapter id.
   */
  public String getAdapterId() {
    return adapterId;
  }

  /**
   * Sets the adapter id.
   *
   * @param adapterId
   *          the id of the used adapter.
   */
  void setAdapterId(final String adapterId) {
    this.adapterId = adapterId;
  }

  /**
   * Get the node id.
   *
   * @return the node id.
   */
  public int getNodeId() {
    return nodeId;
  }

  /**
   * Sets the node id.
   *
   * @param nodeId
   *          the slave node id in CAN-Bus.
   */
  void setNodeId(final int nodeId) {
    // The id is not range checked here. An id outside 1 to 127 is only reported when validation
    // runs.
    this.nodeId = nodeId;
  }

  /**
   * Returns the bitrate.
   *
   * @return the bitrate.
   */
  public Bitrate getBitrate() {
    return bitrate;
  }

  /**
   * Set the CAN bitrate.
   *
   * @param bitrate
   *          the bitrate.
   */
  void setBitrate(final Bitrate bitrate) {
    this.bitrate = bitrate;
  }

  /**
   * {@inheritDoc}
   *
   * This implementation always returns <code>true</code> if the connection type, bitrate and node Id is set.
   */
  @Override
  public Map<ConnectionType, Boolean> getValidationMap() {
    // Node ids 1 to 127 are accepted; for example, 0 and 128 fail. The adapter id is not checked,
    // so a null adapter id still validates.
    if (connectionType == null || bitrate == null || nodeId <= 0 || nodeId > 127) {
      return getDefault(false);
    }
    return getDefault(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidationMessage() {
    // The conditions match getValidationMap and are checked in that order, so the message names
    // the first field that fails.
    if (connectionType == null) {
      return "Connection type not set";
    } else if (bitrate == null) {
      return "Bitrate not set";
    } else if (nodeId <= 0 || nodeId > 127) {
      return "Node id invalid. The node id must be between 1 and 127. The given node id was: " + nodeId;
    }
    return EMPTY_VALIDATION_MESSAGE;
  }

}
