package com.ellefen.xquery;

import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Product name, version and build, read once from version.properties beside this class
 * (keys name, major, minor, build, builddate). A missing or unreadable file gives U0006.
 */
public class Version {
  private static Version instance;

  private final String name;
  private final String majorVersion;
  private final String minorVersion;
  private final String build;
  private final String buildDate;

  private Version(Properties p) {
    name = p.getProperty("name", "");
    majorVersion = p.getProperty("major", "");
    minorVersion = p.getProperty("minor", "");
    build = p.getProperty("build", "");
    buildDate = p.getProperty("builddate", "");
  }

  public static synchronized Version getInstance() throws XQueryException {
    if (instance == null) {
      Properties p = new Properties();
      try {
        InputStream in = Version.class.getResourceAsStream("version.properties");
        if (in == null) {
          throw new XQueryException("U0006", XQXMLMessage.Messages);
        }
        try {
          p.load(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        throw new XQueryException("U0006", XQXMLMessage.Messages, e);
      }
      instance = new Version(p);
    }
    return instance;
  }

  /**
   * For example "DataDirect XQuery 1.0 build 0".
   */
  public static String getFullProductName() throws XQueryException {
    Version v = getInstance();
    return v.getName() + " " + v.getVersion() + " build " + v.getBuild();
  }

  public String getName() {
    return name;
  }

  /**
   * Major and minor version joined by a dot.
   */
  public String getVersion() {
    return majorVersion + "." + minorVersion;
  }

  public String getMajorVersion() {
    return majorVersion;
  }

  public String getMinorVersion() {
    return minorVersion;
  }

  /**
   * The major version as a number, -1 when it is not one.
   */
  public int getMajorVersionAsNumber() {
    return toNumber(majorVersion);
  }

  public int getMinorVersionAsNumber() {
    return toNumber(minorVersion);
  }

  public String getBuild() {
    return build;
  }

  public String getBuildDate() {
    return buildDate;
  }

  private static int toNumber(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
