package com.ellefen.xquery.util;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.NamePool;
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

  /**
   * Saxon 9.1 gives every configuration its own name pool; the engine's name codes come from the
   * default pool, so its configurations use that one.
   */
  public static SchemaAwareConfiguration createSaxonConfiguration() {
    SchemaAwareConfiguration config = LICENSED.createNewWithClonedLicense();
    config.setNamePool(NamePool.getDefaultNamePool());
    return config;
  }

  public static Configuration createSaxonBConfiguration() {
    Configuration config = new Configuration();
    config.setNamePool(NamePool.getDefaultNamePool());
    return config;
  }
}
