package com.ellefen.xquery.extractor.util;

import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.util.Message;
import com.ellefen.xquery.util.XQueryException;

import java.sql.SQLException;
import java.sql.Types;

public final class SqlUtil {
    
  /**
   * Maps a JDBC data type to an atomic data type
   * 
   * @param jdbcType jdbcType.
   * @return atomicType
   * @throws XQueryException
   */
  public static int MapJDBC2AtomicType(int jdbcType) throws XQueryException
  {
    int noType = -1;
    int atomicType;
    
    // Several JDBC types share one atomic code, so MapAtomic2JDBCType need not return the input.
    // BOOLEAN gives 39 then BIT, FLOAT gives 13 then DOUBLE, CHAR gives 2 then VARCHAR, and BLOB
    // gives 41 then VARBINARY. Unlisted codes throw EX5003.
    switch (jdbcType)
    {
      case Types.BIT:
      case Types.BOOLEAN:
        atomicType = 39;
        break;
        
      case Types.TINYINT:
        atomicType = 21;
        break;
        
      case Types.SMALLINT:
        atomicType = 20;
        break;
        
      case Types.INTEGER:
        atomicType = 19;
        break;
        
      case Types.BIGINT:
        atomicType = 18;
        break;
        
      case Types.FLOAT:
      case Types.DOUBLE:
        atomicType = 13;
        break;
        
      case Types.REAL:
        atomicType = 12;
        break;
       
      case Types.NUMERIC:
      case Types.DECIMAL:
        atomicType = 14;
        break;
        
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.CLOB:
      // 3001 to 3004 are not java.sql.Types constants; they are handled as character data like
      // CLOB.
      case 3001:
      case 3002:
      case 3003:
      case 3004:
        atomicType = 2;
        break;
        
      case Types.DATE:
        atomicType = 32;
        break;
        
      case Types.TIME:
        atomicType = 33;
        break;
        
      case Types.TIMESTAMP:
        atomicType = 31;
        break;

      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        atomicType = 41;
        break;

      // 4000 maps to atomic code 0, which MapAtomic2JDBCType maps to Types.OTHER.
      case 4000:
        atomicType = 0;
        break;
                                        
      default:
        throw new XQueryException("EX5003", ExtractorMessage.Messages, Integer.toString(jdbcType));
    }
    
    return atomicType;
  } // end of MapJDBC2AtomicType

  public static int MapAtomic2JDBCType(int atomicType) throws XQueryException
  {
    int noType = Types.OTHER;
    int jdbcType;
   
    // Many atomic codes collapse onto one JDBC type: 15 to 18 and 22 to 27 all give BIGINT, and 1
    // to 11, 42 and 43 all give VARCHAR.
    switch(atomicType)
    {
      case 39:
        jdbcType = Types.BIT;
        break;
        
      case 21:
        jdbcType = Types.TINYINT;
        break;
        
      case 20:
        jdbcType = Types.SMALLINT;
        break;
        
      case 19:
        jdbcType = Types.INTEGER;
        break;
        
      case 15:
      case 16:
      case 17:
      case 18:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
        jdbcType = Types.BIGINT;
        break;
        
      case 12:
        jdbcType = Types.REAL;
        break;      
           
      case 13:
        jdbcType = Types.DOUBLE;
        break;
      
      case 14:
        jdbcType = Types.DECIMAL;
        break;

      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 42:
      case 43:
        jdbcType = Types.VARCHAR;
        break;
      
      case 31:
        jdbcType = Types.TIMESTAMP;
        break;
      
      case 33:
        jdbcType = Types.TIME;
        break;
      
      case 32:
        jdbcType = Types.DATE;
        break;
      
      case 41:
        jdbcType = Types.VARBINARY;
        break;

      // Types that have no JDBC mapping.
      case -3:
      // Codes listed here have no JDBC mapping and raise EX5002, while codes not listed anywhere
      // raise EX5001. So a new code belongs in exactly one group.
      case -1:
      case 28:
      case 29:
      case 30:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 40:
      case 44:
   
          throw new XQueryException("EX5002", ExtractorMessage.Messages, Integer.toString(atomicType));

      case 0:
        jdbcType = Types.OTHER;
        break;
          
      default:
          throw new XQueryException("EX5001", ExtractorMessage.Messages, Integer.toString(atomicType));
    }
    
    return jdbcType;
  }

  /**
   * Constructs an XQueryException using a SQLException object
   * 
   * @param key - The key for the error code.
   * @param msgBundle - The bundle to grab the error message from.
   * @param se - The SQLException to use.
   * @return The constructed XQueryException object.
   */
  public static XQueryException createXQueryException(String key, Message msgBundle, SQLException se)
  {
      return createXQueryException(key, msgBundle, se, null);
  }

  /**
   * Constructs an XQueryException using a SQLException object
   *
   * @param key - The key for the error code.
   * @param msgBundle - The bundle to grab the error message from.
   * @param se - The SQLException to use.
   * @param loc - The location of the error.
   * @return The constructed XQueryException object.
   */
  public static XQueryException createXQueryException(String key, Message msgBundle, SQLException se, ExpressionLocation loc)
  {
      int     startLine, startColum;
      String  locationURI;
      
      // Without a location, the exception gets -1 for line and column and a null URI.
      if (loc != null)
      {
          startLine = loc.lineNumber;
          startColum = loc.columnNumber;
          locationURI = loc.locationUri;
      }
      else
      {
          startLine = -1;
          startColum = -1;
          locationURI = null;
      }

      // ex: "[DataDirect][DataDirect Connect^2idJDBC Driver][Oracle JDBC Driver][Oracle]"
      // drop everything before the second '[' of the driver message
      String sqlMessage = se.getMessage();
      // Searching from index 1 skips a '[' at position 0. "[A][B] text" becomes "[B] text", "x
      // [y]" becomes "[y]", and text with no later '[' stays unchanged. The message must not be
      // null, since indexOf is called on it.
      int bracketIdx = sqlMessage.indexOf('[', 1);
      if (bracketIdx != -1)
          sqlMessage = sqlMessage.substring(bracketIdx);

      return new XQueryException(key, msgBundle, sqlMessage, se, startLine, startColum, locationURI);
  }
}
