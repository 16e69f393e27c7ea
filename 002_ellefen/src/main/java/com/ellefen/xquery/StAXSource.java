package com.ellefen.xquery;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

/**
 * A Source holding an XMLStreamReader, for platforms whose JAXP has no
 * javax.xml.transform.stax.StAXSource. The system id is not taken from the reader; callers set it.
 */
public class StAXSource implements Source {
  private final XMLStreamReader reader;
  private String systemId;

  public StAXSource(XMLStreamReader reader) {
    this.reader = reader;
  }

  public XMLStreamReader getXMLStreamReader() {
    return reader;
  }

  public void setSystemId(String systemId) {
    this.systemId = systemId;
  }

  public String getSystemId() {
    return systemId;
  }
}
