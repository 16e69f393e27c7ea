/*
 * Decides whether the query extractor may run, and for an over-CPU licence enforces a timed grace
 * period. The constructor taking a JDBC connection maps the driver name to a connection-type
 * number and reads that type's entries from a licence resource bundle and a CPU properties file.
 * The no-argument constructor tries each type in turn instead. Either path sets currLicStatus,
 * pwdLicVal and the CPU counts, which validateLicense later reads; setPassword can raise the
 * status to valid before that. When detected CPUs exceed the licence, whine keeps the grace start
 * and last-warning times in a properties file beside the bundle and prints warnings until the
 * period ends.
 */
package com.ellefen.xquery.extractor;

import com.ellefen.xquery.util.XQueryException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class ExtractorLicense
{
	/**
	 * Licence states held in currLicStatus; UNKNOWN is also connectionType's starting value.
	 */
	private static final int NOLICENSE      = 0;
  private static final int VALID          = 1;
  private static final int EXPIREDDEMO    = 2;
  private static final int CPUVIOLATION   = 3;
  private static final int UNKNOWN        = -1; 
  
	// Connection types.
	private static final int XML          		 = 0;
	/**
	 * Connection type numbers become the suffix of resource keys, so a MySQL driver reads "f5",
	 * "e5", "p5" and "c5"; CJDBC_LAST bounds the scan in loadAnyLicenseResources.
	 */
	private static final int CJDBC_DB2           = 1;
	private static final int CJDBC_Oracle        = 2;
	private static final int CJDBC_SQLServer     = 3;
	private static final int CJDBC_Sybase        = 4;
	private static final int CJDBC_MySQL         = 5;
	private static final int CJDBC_Informix      = 6;
	private static final int CJDBC_PostgreSQL    = 7;
	private static final int CJDBC_JDBCSocket    = 8;
	private static final int CJDBC_LAST          = 8;

	private int connectionType = UNKNOWN;
	private int currLicStatus = NOLICENSE;
	/**
	 * Set from the "p" key only when the type has neither an enabled flag nor an end date;
	 * validateLicense uses its presence to pick EX0074 over EX0072.
	 */
	private String pwdLicVal = null;

	// License Resources
	private static final String licResName = "com.ellefen.xquery.license";
	private ResourceBundle licResource;

	// CPU Properties
	private static final String cpuResName = "com.ellefen.xquery.ddxq.lic";
	private Properties cpuProperties;

	private int detectedCPUs = 0;
	private long licensedCPUs = 0;

	// dates
	private String datFileLocation = null;
	private Properties datFileProperties = null;
	/**
	 * Durations in milliseconds, matching Date.getTime.
	 */
	private static final long oneDay = (24*60*60*1000);
	private static final long oneHour = (60*60*1000);
	/**
	 * Both are used to decode the licensed CPU count in loadLicenseResources.
	 */
	private static final long multiplier = 270815413524L;
	private static final long largePrime = 2708154135240077L;
	/**
	 * Keys inside the dat file: grace start time, time of last warning, and an optional grace
	 * length, all in milliseconds.
	 */
	private static final String whineDateBeginPropertyName = "ddxq.wdbgn";        
	private static final String dateOfLastWhinePropertyName = "ddxq.dlw";     
	private static final String whineDurationPropertyName = "ddxq.wdur";     

	/**
	 * getConnectionType must run first because the resource key suffix comes from connectionType;
	 * an SQLException while reading metadata becomes EX0044.
	 */
	ExtractorLicense(Connection connection) throws XQueryException
	{
		try 
		{
			licResource = null;
			getConnectionType(connection);
			loadLicenseResources();
		} 
		catch(SQLException e)
		{
			assert false;
			throw new XQueryException("EX0044", ExtractorMessage.Messages);
		}
	}

	public ExtractorLicense() throws XQueryException
	{
		licResource = null;
		assert connectionType == UNKNOWN;
		loadAnyLicenseResources();
	}

	/**
	 * CPUVIOLATION is the only non-valid state that can return normally, and only while whine's
	 * grace period lasts; every other state throws.
	 */
	public void validateLicense() throws XQueryException
	{
		if (currLicStatus == VALID) {
			return;
		} else if (currLicStatus == EXPIREDDEMO) {
			throw new XQueryException("EX0073", ExtractorMessage.Messages);	
		} else if (currLicStatus == CPUVIOLATION) {
			whine();
		} else if (pwdLicVal != null) {
			throw new XQueryException("EX0074", ExtractorMessage.Messages);
		} else {
			throw new XQueryException("EX0072", ExtractorMessage.Messages);
		}
	}

	private void whine() throws XQueryException
	{
		// Zero means the CPU entry was absent, zero, or not an exact multiple, so no grace period
		// is offered at all.
		if (licensedCPUs == 0)
		{
			String [] args = new String[2];
			args[0] = String.valueOf(licensedCPUs);
			args[1] = String.valueOf(detectedCPUs);	
			throw new XQueryException("EX0075", ExtractorMessage.Messages, args);
		}
		
		if (datFileLocation == null)
		{
			// The dat file lives beside license.properties; a path containing "!" lies inside a
			// jar, so the jar's directory is used, with the substring start skipping "file:" plus,
			// on Windows, the slash before the drive letter.
			URL url = getClass().getResource("/com/ellefen/xquery/license.properties");
			if (url.getPath().indexOf("!") != -1)
			{
				if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)	      
					datFileLocation = new StringBuffer().append(url.getPath().substring(6, url.getPath().lastIndexOf("ddxq.jar!"))).append("ddxq.dat").toString();          
				else                
					datFileLocation = new StringBuffer().append(url.getPath().substring(5, url.getPath().lastIndexOf("ddxq.jar!"))).append("ddxq.dat").toString();          
			}
			else
			{
				if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
					datFileLocation = new StringBuffer().append(url.getPath().substring(1, url.getPath().lastIndexOf("/")+1)).append("ddxq.dat").toString(); 
				else
					datFileLocation = new StringBuffer().append(url.getPath().substring(0, url.getPath().lastIndexOf("/")+1)).append("ddxq.dat").toString(); 
			}
		}

		// Read in the .dat file or create it.
		datFileProperties = getDatProperties();

		String whineBeginStr = datFileProperties.getProperty(whineDateBeginPropertyName);
		String dateOfLastWhineStr = datFileProperties.getProperty(dateOfLastWhinePropertyName);   
		String whineDurationStr = datFileProperties.getProperty(whineDurationPropertyName);   

		long whineDuration;
		Date now = new Date();
		// Without a stored length the grace period lasts fifteen days.
		if (whineDurationStr != null)
			whineDuration = Long.parseLong(whineDurationStr);
		else
			whineDuration = 15*oneDay;
		
		// Both times are needed to continue an existing grace period; if either is missing the
		// period restarts now.
		if (whineBeginStr != null && dateOfLastWhineStr != null )
		{
			Date whineBegin = new Date(Long.parseLong(whineBeginStr));
			Date whineEnd = new Date(whineBegin.getTime()+whineDuration);
			// With a 15-day period begun on day 0: after day 15 this throws, between day 10 and 15
			// a warning shows at most hourly, and before day 10 at most daily.
			if (now.after(whineEnd) || licensedCPUs == 0)
			{
				String [] args = new String[2];
				args[0] = String.valueOf(licensedCPUs);
				args[1] = String.valueOf(detectedCPUs);	
				throw new XQueryException("EX0075", ExtractorMessage.Messages, args);
			}
			else if (now.after(new Date(whineEnd.getTime()-(5*oneDay))))
			{
				if (now.after(new Date(Long.parseLong(dateOfLastWhineStr)+oneHour)))
					reallyWhine(now, whineEnd);
			}
			else 
			{
				if (now.after(new Date(Long.parseLong(dateOfLastWhineStr)+oneDay)))
					reallyWhine(now, whineEnd);
			}
		}
		else
		{
			// Start the nag period now.
			datFileProperties.setProperty(whineDateBeginPropertyName, String.valueOf(now.getTime()));
			// The new start time reaches disk only because reallyWhine stores the whole properties
			// object.
			reallyWhine(now, new Date(now.getTime()+whineDuration));	
		}   
  }
  
  private void reallyWhine(Date now, Date whineEnd)
  {
		// Write out the nag file.
		datFileProperties.setProperty(dateOfLastWhinePropertyName, String.valueOf(new Date().getTime()));
		// Recording the warning time before printing makes the next warning wait its hourly or
		// daily interval.
		storeDatProperties();

		// Whole days left, truncated by integer division; 36 hours remaining prints 1.
		String daysToDisable = String.valueOf((whineEnd.getTime()-now.getTime())/1000/60/60/24);
		String [] args = new String[3];
		args[0] = String.valueOf(licensedCPUs);
		args[1] = String.valueOf(detectedCPUs);	
		args[2] = daysToDisable;
		String message = ExtractorMessage.Messages.getMessage("EX0076", args);
		System.out.println(message);
		System.err.println(message);
  }

	private Properties getDatProperties()
	{
		// A missing or unreadable file gives empty Properties, because the IOException is ignored,
		// so a first run starts a fresh grace period; doPrivileged lets the read use this class's
		// permissions under a security manager.
		Properties propertiesFromFile = null;

		try 
		{
			propertiesFromFile = (Properties)AccessController.doPrivileged(
					new PrivilegedExceptionAction()
					{
						public Object run() throws SQLException
						{
							Properties propertiesFromFile = new Properties();
							try
							{
								propertiesFromFile.load(new FileInputStream(datFileLocation));
							}
							catch (IOException e)
							{
	
							}
							return propertiesFromFile;
						}
					});
		} 
		catch (PrivilegedActionException e)
		{
		}  
		return propertiesFromFile;
	}

	private void storeDatProperties()
	{
		try
		{
			// Write failures are ignored, so warnings may repeat on each call if the file cannot
			// be stored; the field is reassigned the same object run returns.
			datFileProperties = (Properties)AccessController.doPrivileged(
					new PrivilegedExceptionAction()
					{
						public Object run() throws SQLException
						{
							try
							{
								datFileProperties.store(new FileOutputStream(datFileLocation), null);
							}
							catch (IOException e)
							{
	
							}
							return datFileProperties;
						}
					});
		} 
		catch (PrivilegedActionException e)
		{
		}
	}

	public boolean setPassword(String password)
	{  
		// Once valid, no later password can lower the status.
		if (currLicStatus == VALID) {
			// If the status is already valid, there is no point to
			// process the new password
			return true;
		}

		// Check if the saved password is equal to the parameter.
		if (pwdLicVal != null && password != null)
		{
			// The stored password must match exactly, case included.
			if (pwdLicVal.compareTo(password) == 0)
			{
				currLicStatus = VALID;
				return true;
			}
		}
	
		// Built-in key, compared by hash code.
		if( password != null && password.hashCode() == -1688967605)
		{ 
			currLicStatus = VALID;
			return true;
		}
		return false;
	}

	/**
	 * DB2, Oracle, SQLServer, Sybase and Informix need the exact driver name, MySQL and PostgreSQL
	 * match as substrings, and every other driver counts as the socket type.
	 */
	private void getConnectionType(Connection connection) throws SQLException
	{
		DatabaseMetaData dbmd = connection.getMetaData();
		String driverName = dbmd.getDriverName();

		// Set the connection type to the appropriate value.
		if (driverName.compareTo("DB2") == 0)
			connectionType = ExtractorLicense.CJDBC_DB2;
		else if (driverName.compareTo("Oracle") == 0)
			connectionType = ExtractorLicense.CJDBC_Oracle;
		else if (driverName.compareTo("SQLServer") == 0)
			connectionType = ExtractorLicense.CJDBC_SQLServer;
		else if (driverName.compareTo("Sybase") == 0)
			connectionType = ExtractorLicense.CJDBC_Sybase;
		else if (driverName.indexOf("MySQL") != -1)
			connectionType  = ExtractorLicense.CJDBC_MySQL;
		else if (driverName.compareTo("Informix") == 0)
			connectionType = ExtractorLicense.CJDBC_Informix;
		else if (driverName.indexOf("PostgreSQL") != -1)
			connectionType  = ExtractorLicense.CJDBC_PostgreSQL;
		else
			connectionType  = ExtractorLicense.CJDBC_JDBCSocket;
  }

	private void loadLicenseResources()
	{
		// Get the resource bundle for the product.
		loadLicResourceBundle();
		// With no bundle nothing changes, so the status stays as the caller left it.
		if (licResource != null)
		{
			// The keys will be of the form "f#", "e#", or "p#", where '#' is the connection
			// type being checked.  For example "e4" will have a value which is the end date
			// of a license if the connection type is Sybase.  
			String ftypeName = new StringBuffer().append("f").append(connectionType).toString();
			String etypeName = new StringBuffer().append("e").append(connectionType).toString();
			String ptypeName = new StringBuffer().append("p").append(connectionType).toString();

			// Precedence per type is enabled flag, then end date, then password.
			String enabledValue = stringFromResource(ftypeName);
			if (enabledValue != null && enabledValue.compareToIgnoreCase("enabled")==0)
			{
				detectedCPUs = Runtime.getRuntime().availableProcessors(); 
				// A missing "c" entry reads as "0", giving zero licensed CPUs; for a value of 4
				// times the multiplier, which is below the prime, the modulo leaves it unchanged,
				// the division gives 4, and the remainder check passes.
				String licensedCPUsValue = cpuProperties.getProperty(new StringBuffer().append("c").append(connectionType).toString(), "0");
				long longValue = Long.parseLong(licensedCPUsValue);
				// Determine the number of licensed cpus
				licensedCPUs = (longValue%largePrime)/multiplier;
			
				// A valid value is an exact multiple of the multiplier.
				if ((longValue%largePrime)%multiplier != 0)
					licensedCPUs = 0;
		
				// For example, 8 detected against 4 licensed gives CPUVIOLATION.
				if (detectedCPUs > licensedCPUs)
					currLicStatus = CPUVIOLATION;
				else
					currLicStatus = VALID;
				return;
			}
		  else {
				String endDate = stringFromResource(etypeName);
				if (endDate != null) {
					Date now = new Date();
					// The end date is epoch milliseconds; an unparsable value throws
					// NumberFormatException.
					if (now.after(new Date(Long.parseLong(endDate))))
						currLicStatus = EXPIREDDEMO;
				  else
						currLicStatus = VALID;
					return;
				}
				else {
					// Status is left unchanged here; only the password is recorded.
					pwdLicVal = stringFromResource(ptypeName);
				}
			}
		}
	}

	private void loadAnyLicenseResources()
	{	
		// When no type is valid, CPUVIOLATION outranks EXPIREDDEMO as the final status, since it
		// allows a grace period.
		int bestLicenseStatus = NOLICENSE;
		String savedPwdLicVal = pwdLicVal;

		for (int type = ExtractorLicense.XML; 
					type <= ExtractorLicense.CJDBC_LAST;
					type++)
		{
			connectionType = type;
			// Reset per type so one type's result does not carry into the next; the bundle itself
			// loads once and is reused.
			currLicStatus = NOLICENSE;
			loadLicenseResources();
			
			if (currLicStatus == VALID)
			{
				return;
			}
			if (currLicStatus == CPUVIOLATION)
			{
				bestLicenseStatus = CPUVIOLATION;
				continue;
			}
			if (currLicStatus == EXPIREDDEMO)
			{
				if (bestLicenseStatus != CPUVIOLATION)
					bestLicenseStatus = EXPIREDDEMO;
				continue;
			}
			assert (currLicStatus == NOLICENSE);
			// A password entry ends the scan with status NOLICENSE, leaving setPassword to grant
			// access.
			if (pwdLicVal != null)
			{
				return;
			}
		}
		// Reached only when no type was valid and none had a password.
		currLicStatus = bestLicenseStatus;
	}

	private void loadLicResourceBundle()
	{
		// Loads at most once; any failure is ignored, leaving licResource null or the CPU
		// properties empty, which later reads treat as no licence.
		if (licResource == null)
		{ 
			try
			{ 
				licResource = ResourceBundle.getBundle(licResName);
				cpuProperties = new Properties();
				InputStream is = getClass().getResourceAsStream("/com/ellefen/xquery/ddxq.lic");
				if (is != null)
					cpuProperties.load(is);
			} catch(MissingResourceException e)
			{
			} catch(ClassFormatError e)
			{	
			} catch(IOException e)
			{
			}
		}
	}

	/**
	 * Returns null for an absent key so callers can fall through to the next key kind.
	 */
	private String stringFromResource(String key)
	{
		try
		{ 
			return licResource.getString(key);
		}
		catch(MissingResourceException e)
		{ 
			// This is okay, the resource does not have the specific key here.
		}
		return null;
	}
}
