package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.DateValue;

import java.io.BufferedReader;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * The PlatformVerifier notifies the user of remaining days in the trial and gives access to the license features
 */

public abstract class PlatformVerifier implements Serializable {


    /**
     * 1000*60*60*24 = 86,400,000 milliseconds.
     */
    private static final int MS_A_DAY = 1000*60*60*24;

    protected Properties features;

    /*
     * Loads the trial license
     */
    public abstract void loadLicense();


    /*
     * Supplies a license key read from the given reader
     */
    public abstract void supplyLicenseKey(BufferedReader name);


    /*
     * Calculates the days left in the trial
     * @return the number of days left
     */
    protected int daysLeft()
    {
      // This relies on loadLicense assigning features.
      if (features == null) {
          loadLicense();
      }
      String expiry =  features.getProperty("Expiration");
      // A missing Expiration gives -1, and a blank value or one containing "never" gives 0.
      // displayLicenseMessage prints nothing for either.
      if(expiry == null)
      {
        return -1;
      }
      else if(expiry.trim().length() == 0 || expiry.indexOf("never")!=-1)
      {
        return 0;
      }
      else
      {
        try
        {
          DateValue exp = new DateValue(expiry);
          Date expDate = exp.getCalendar().getTime();

          Date now = new Date();

          // The long division truncates toward zero. An expiry 36 hours ahead gives 1 + 1 = 2.
          int daysLeft = 1+ (int)((expDate.getTime()-now.getTime())/MS_A_DAY);

          return daysLeft;
        }
        catch(XPathException ex)
        {
          // An unparseable date becomes an unchecked exception, so callers need no throws clause.
          throw new java.lang.RuntimeException("Invalid expiry date found in license");
        }
      }

    }

    /*
     * @param featureName The requested feature
     * @return a String with feature value
     */
    public String getFeature(String featureName) {
        if (features == null) {
            loadLicense();
        }
        return features.getProperty(featureName);
    }

    /*
     * Displays the days left in the trial if the license is about to expire
     */
    public void displayLicenseMessage()
    {
      if(features == null)
      {
        loadLicense();
      }

      int daysLeft = daysLeft();

      // A result of 1 gets its own message; any larger value prints the count.
      if(daysLeft == 1)
      {
        System.err.println("****** Saxon-SA evaluation license expires tomorrow! ******");
      }
      else if(daysLeft > 0)
      {
        System.err.println("Saxon-SA evaluation license expires in " + daysLeft() + " days");
      }
    }

}
