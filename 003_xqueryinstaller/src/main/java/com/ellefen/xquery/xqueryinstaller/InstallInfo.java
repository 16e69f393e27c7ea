package com.ellefen.xquery.xqueryinstaller;

import java.io.File;
import java.text.MessageFormat;

/**
 * What the wizard panels chose and what LicenseReader found in the installed jar. Indexes of
 * features() and cpuCounts() follow the keys f0..f8 and c0..c8 that LicenseReader reads.
 */
public class InstallInfo {

    /** Folder that holds the unpacked download. */
    File sourceDir;

    String installDir;

    boolean bXML, bDB2, bOracle, bSQLServer, bSybase, bMySQL, bInformix, bPostgreSQL, bJDBCSocket;

    boolean xmlCPUCountExists, db2CPUCountExists, oracleCPUCountExists, sqlserverCPUCountExists,
        sybaseCPUCountExists, mysqlCPUCountExists, informixCPUCountExists, postgreSQLCPUCountExists,
        jdbcSocketCPUCountExists;

    String cpuCountForXML, cpuCountForDB2, cpuCountForOracle, cpuCountForSQLServer, cpuCountForSybase,
        cpuCountForMySQL, cpuCountForInformix, cpuCountForPostgreSQL, cpuCountForJDBCSocket;

    boolean[] features() {
        return new boolean[] { bXML, bDB2, bOracle, bSQLServer, bSybase, bMySQL, bInformix, bPostgreSQL,
            bJDBCSocket };
    }

    /** The CPU count of each feature, null where the licence gives none. */
    String[] cpuCounts() {
        return new String[] { xmlCPUCountExists ? cpuCountForXML : null, db2CPUCountExists ? cpuCountForDB2 : null,
            oracleCPUCountExists ? cpuCountForOracle : null, sqlserverCPUCountExists ? cpuCountForSQLServer : null,
            sybaseCPUCountExists ? cpuCountForSybase : null, mysqlCPUCountExists ? cpuCountForMySQL : null,
            informixCPUCountExists ? cpuCountForInformix : null,
            postgreSQLCPUCountExists ? cpuCountForPostgreSQL : null,
            jdbcSocketCPUCountExists ? cpuCountForJDBCSocket : null };
    }

    /** One line per feature the licence enables, with its CPU count where given. */
    String featureSummary() {
        StringBuilder sb = new StringBuilder();
        boolean[] on = features();
        String[] cpus = cpuCounts();
        for (int i = 0; i < on.length; i++) {
            if (!on[i])
                continue;
            sb.append(MessageLookup.getMessage("feature." + i));
            if (cpus[i] != null)
                sb.append(' ').append(MessageFormat.format(MessageLookup.getMessage("features.cpus"), cpus[i]));
            sb.append('\n');
        }
        return sb.length() == 0 ? MessageLookup.getMessage("features.none") : sb.toString();
    }
}
