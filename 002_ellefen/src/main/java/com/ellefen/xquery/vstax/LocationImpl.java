package com.ellefen.xquery.vstax;

import javax.xml.stream.Location;

/**
 * A Location that knows only its system id; line, column and offset are unknown (-1).
 */
public class LocationImpl implements Location {
  /**
   * The location of events that have no source.
   */
  public static final Location EmptyLocation = new LocationImpl(null);

  private final String systemId;

  public LocationImpl(String systemId) {
    this.systemId = systemId;
  }

  public int getLineNumber() {
    return -1;
  }

  public int getColumnNumber() {
    return -1;
  }

  public int getCharacterOffset() {
    return -1;
  }

  public String getPublicId() {
    return null;
  }

  public String getSystemId() {
    return systemId;
  }
}
