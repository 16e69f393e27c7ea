package com.ellefen.xquery.util;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * Creates the Saxon configurations used by the engine: the schema-aware one (Saxon-SA) or the
 * basic one (Saxon-B).
 */
public class SaxonConfiguration {
  private SaxonConfiguration() {
  }

  /**
   * Every schema-aware configuration made here shares this one's licence state.
   */
  private static final SchemaAwareConfiguration LICENSED = new SchemaAwareConfiguration();

  public static SchemaAwareConfiguration createSaxonConfiguration() {
    return LICENSED.createNewWithClonedLicense();
  }

  public static Configuration createSaxonBConfiguration() {
    return new Configuration();
  }
}
