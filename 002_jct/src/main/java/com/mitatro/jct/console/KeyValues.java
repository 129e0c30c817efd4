/*
 * Holds string settings by key, filled from a comma-separated key=value locator and written back
 * into that form by toString with type first. getInt reads a decimal or 0x-prefixed hex value into
 * a Long, and the OrThrow variants turn a missing key into a JctProtocolException. getCurrentState
 * and set(Map) copy the whole map out and in.
 */
package com.mitatro.jct.console;

import com.mitatro.jct.exceptions.JctProtocolException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KeyValues {

  /**
   * TreeMap keeps keys sorted, which fixes the order of values seen by callers iterating
   * getCurrentState.
   */
  private Map<String, String> keyValueMap = new TreeMap<>();

  public void set(final String key, final String value) {
    keyValueMap.put(key, value);
  }

  public String getString(final String key) {
    return keyValueMap.get(key);
  }

  /**
   * Splits at commas and then at the first "=", so a value may contain "=" but not ","; e.g.
   * "type=x,a=b=c" stores type as x and a as b=c, and a repeated key keeps its last value.
   */
  public void parseAndSet(final String string) {
    for (final String keyEqualsValue : string.split(",")) {
      final String[] fields = keyEqualsValue.split("=", 2);
      keyValueMap.put(fields[0], fields[1]);
    }
  }

  /**
   * Only a lowercase 0x prefix selects hex: "0x1F" gives 31, while "0X1F" is parsed as decimal,
   * fails and becomes a JctProtocolException; a missing key gives null.
   */
  public Long getInt(final String key) throws JctProtocolException {
    final String value = getString(key);

    if (value == null) {
      return null;
    }

    try {
      if (value.startsWith("0x")) {
        return Long.parseLong(value.substring(2), 16);
      } else {
        return Long.parseLong(value);
      }
    } catch (final NumberFormatException e) {
      throw new JctProtocolException("Invalid integer \"" + value + "\" for key: " + key);
    }

  }

  public long getIntOrThrow(final String key) throws JctProtocolException {

    final Long value = getInt(key);
    if (value == null) {
      throw new JctProtocolException("The value for " + key + " must to be set");
    }

    return value;
  }

  public String getStringOrThrow(final String key) throws JctProtocolException {

    final String value = getString(key);
    if (value == null) {
      throw new JctProtocolException("The value for " + key + " must to be set");
    }

    return value;
  }

  /**
   * Returns a copy, so changes to it do not affect this object.
   */
  public Map<String, String> getCurrentState() {
    return new TreeMap<>(keyValueMap);
  }

  public void set(final Map<String, String> state) {
    // Replaces all current entries with a copy of the given map.
    keyValueMap = new TreeMap<>(state);
  }

  @Override
  public String toString() {
    final List<String> keys = new ArrayList<>(keyValueMap.keySet());
    // Puts type ahead of other keys, which follow in natural order, so the output reads like the
    // locator parseAndSet accepts.
    keys.sort((s1, s2) -> {
      if (s1.equals("type")) { // "type" as first
        return -1;
      }
      return s1.compareTo(s2);
    });

    final StringBuilder sb = new StringBuilder();
    for (final String key : keys) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(key + "=" + keyValueMap.get(key));
    }
    return sb.toString();
  }

}
