/*
 * Reads licensing data out of ddxq.jar in the install directory's lib folder and copies it into an
 * InstallInfo and into the class's static setting fields. readInstallInfo walks each zip entry
 * once. An entry whose name ends with the license properties path goes to readLicenseFlags, and
 * one ending with the license file path goes to readCpuCounts; each parses the current entry as a
 * properties file. setInstallDir must run before readInstallInfo, because the jar path is built
 * from that static value. Values are only ever added, so a missing key leaves the existing field
 * as it was.
 */
package com.ellefen.xquery.xqueryinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LicenseReader {

    /**
     * Set only through setInstallDir and read by readInstallInfo; being static, it is shared by
     * every caller.
     */
    private static String installDir;

    private static final String LIB_DIR = "/lib/";

    private static final String JAR_NAME = "ddxq.jar";

    private static final String LICENSE_PROPERTIES_PATH = "com/ellefen/xquery/license.properties";

    private static final String LICENSE_FILE_PATH = "com/ellefen/xquery/ddxq.lic";

    /**
     * Public static fields filled by readLicenseFlags from keys e0 to e8; each keeps its last
     * value across reads, so a key absent from a later entry does not clear it.
     */
    public static String setting1 = null;
    public static String setting2 = null;
    public static String setting3 = null;
    public static String setting4 = null;
    public static String setting5 = null;
    public static String setting0 = null;
    public static String setting6 = null;
    public static String setting7 = null;
    public static String setting8 = null;


    /**
     * Private and empty, so no instance is created here; the class is used only through its static
     * members.
     */
    private LicenseReader(String dir) {

    }

    static void setInstallDir(String dir) {
      installDir = dir;
    }

    /**
     * Loads the current zip entry as properties; a ZipInputStream reports end of stream at the end
     * of that entry, so only this entry's text is parsed. Each key f0 to f8 whose value equals
     * "enabled", ignoring case, sets one feature flag on info to true. Any other value or a
     * missing key leaves the flag untouched, so a flag that is already true is never turned false
     * here.
     */
    private static void readLicenseFlags(ZipInputStream zipStream, InstallInfo info)
      throws FileNotFoundException, IOException {
      Properties props = new PropertyMap();

      props.load(zipStream);

      if (props.containsKey("f0")
        && props.getProperty("f0").equalsIgnoreCase("enabled")) {
        info.bXML = true;
      }

      if (props.containsKey("f1")
        && props.getProperty("f1").equalsIgnoreCase("enabled")) {
        info.bDB2 = true;
      }

      if (props.containsKey("f2")
        && props.getProperty("f2").equalsIgnoreCase("enabled")) {
        info.bOracle = true;
      }

      if (props.containsKey("f3")
        && props.getProperty("f3").equalsIgnoreCase("enabled")) {
        info.bSQLServer = true;
      }

      if (props.containsKey("f4")
        && props.getProperty("f4").equalsIgnoreCase("enabled")) {
        info.bSybase = true;
      }

      if (props.containsKey("f5")
        && props.getProperty("f5").equalsIgnoreCase("enabled")) {
        info.bMySQL = true;
      }

      if (props.containsKey("f6")
        && props.getProperty("f6").equalsIgnoreCase("enabled")) {
          info.bInformix = true;
      }

      if (props.containsKey("f7")
        && props.getProperty("f7").equalsIgnoreCase("enabled")) {
        info.bPostgreSQL = true;
      }

      if (props.containsKey("f8")
        && props.getProperty("f8").equalsIgnoreCase("enabled")) {
        info.bJDBCSocket = true;
      }

      // Unlike the flags, the e keys are copied as they stand with no value check, so an empty
      // value is stored too.
      if (props.containsKey("e0")) {
        setting0 = props.getProperty("e0");
      }

      if (props.containsKey("e1")) {
        setting1 = props.getProperty("e1");
      }

      if (props.containsKey("e2")) {
        setting2 = props.getProperty("e2");
      }

      if (props.containsKey("e3")) {
        setting3 = props.getProperty("e3");
      }

      if (props.containsKey("e4")) {
        setting4 = props.getProperty("e4");
      }

      if (props.containsKey("e5")) {
        setting5 = props.getProperty("e5");
      }

      if (props.containsKey("e6")) {
          setting6 = props.getProperty("e6");
      }

      if (props.containsKey("e7")) {
          setting7 = props.getProperty("e7");
      }

      if (props.containsKey("e8")) {
          setting8 = props.getProperty("e8");
      }
  }

    /**
     * Parses the current entry the same way. Each key c0 to c8 that is present sets the matching
     * exists flag and stores the count text unparsed, so a non-numeric value is kept as is.
     */
    private static void readCpuCounts(ZipInputStream zipStream, InstallInfo info)
        throws FileNotFoundException, IOException {

        Properties props = new PropertyMap();
        props.load(zipStream);

        if (props.containsKey("c0")) {
            info.xmlCPUCountExists = true;
            info.cpuCountForXML = props.getProperty("c0");
        }

        if (props.containsKey("c1")) {
            info.db2CPUCountExists = true;
            info.cpuCountForDB2 = props.getProperty("c1");
        }
        if (props.containsKey("c2")) {
            info.oracleCPUCountExists = true;
            info.cpuCountForOracle = props.getProperty("c2");
        }
        if (props.containsKey("c3")) {
            info.sqlserverCPUCountExists = true;
            info.cpuCountForSQLServer = props.getProperty("c3");
        }
        if (props.containsKey("c4")) {
            info.sybaseCPUCountExists = true;
            info.cpuCountForSybase = props.getProperty("c4");
        }

        if (props.containsKey("c5")) {
            info.mysqlCPUCountExists = true;
            info.cpuCountForMySQL = props.getProperty("c5");
        }
        if (props.containsKey("c6")) {
            info.informixCPUCountExists = true;
            info.cpuCountForInformix = props.getProperty("c6");
        }
        if (props.containsKey("c7")) {
            info.postgreSQLCPUCountExists = true;
            info.cpuCountForPostgreSQL = props.getProperty("c7");
        }
        if (props.containsKey("c8")) {
            info.jdbcSocketCPUCountExists = true;
            info.cpuCountForJDBCSocket = props.getProperty("c8");
        }
    }

    /**
     * Example: with installDir "/opt/xq" the jar opened is /opt/xq/lib/ddxq.jar. A missing or
     * unreadable jar is printed to the console, and info is left unchanged instead of an exception
     * reaching the caller.
     */
    static void readInstallInfo(InstallInfo info) {

      ZipInputStream zipStream = null;

      try {
          File jarFile = new File(installDir + LIB_DIR, JAR_NAME);
          FileInputStream is = new FileInputStream(jarFile);
          zipStream = new ZipInputStream(is);
          ZipEntry entry = zipStream.getNextEntry();

          while (entry != null) {
              // endsWith rather than equals, so the entry may sit under any prefix; if several
              // entries match, each is parsed in order and later ones add to the earlier results.
              if (entry.getName().endsWith(LICENSE_PROPERTIES_PATH))
                  readLicenseFlags(zipStream, info);

              if (entry.getName().endsWith(LICENSE_FILE_PATH))
              readCpuCounts( zipStream, info );

              entry = zipStream.getNextEntry();
          }

      } catch (IOException e) {
          System.out.println(e.getMessage());
          e.printStackTrace();
      } catch (NullPointerException e) {
          System.out.println(e.getMessage());
          e.printStackTrace();
      } finally { try
                    {
                    // zipStream stays null when opening the file fails, and then there is nothing
                    // to close; closing the zip stream also closes the file stream under it.
                    if (zipStream != null)
                        zipStream.close();
                    }
                    catch (IOException err)
                    {
                        System.out.println(err.getMessage());
                        err.printStackTrace();
                    }
      }

}
}
