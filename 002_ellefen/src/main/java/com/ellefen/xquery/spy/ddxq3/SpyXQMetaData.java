/*
 * Wraps an XQMetaData object so that every metadata query is forwarded to it, and the call is
 * traced when tracing is on. Each public method checks the inherited isLoggable() first. When it
 * is false, the method simply returns the wrapped object's answer. When it is true, the method
 * calls enterMethodCall, queries the wrapped object, turns the result into a string with an
 * inherited toString overload, then calls exitMethodCall with that string. If an XQException or
 * RuntimeException is thrown instead, it is passed to exitMethodCall and rethrown. All instances
 * share a static counter, which gives each wrapper its own label.
 */
package com.ellefen.xquery.spy.ddxq3;

import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQMetaData;

import java.util.Set;

/**
 * The Logger given to the constructor goes straight to the superclass. From there come isLoggable,
 * enterMethodCall, exitMethodCall and the toString(value) overloads used below. The class has no
 * static imports and no other source for those calls, so they must be inherited.
 */
class SpyXQMetaData extends Logger implements XQMetaData {
   /**
    * The wrapped object. It is assigned only in the constructor, and each wrapper method calls its
    * counterpart on it exactly once on every path. A null is not checked here, so it shows up as a
    * NullPointerException on the first call. With tracing on, that exception reaches
    * exitMethodCall before it is rethrown.
    */
   private XQMetaData spyObj;

   /**
    * One counter for the whole class, read and advanced only through nextInstanceNumber(). It
    * starts at 0, so the first wrapper created in the JVM gets number 0.
    */
   private static int instanceCount = 0;
   /**
    * Field initializers run after super(log) returns and before the constructor body assigns
    * spyObj, so every wrapper gets its label as it is built, whether or not tracing is on. For
    * example, the first three wrappers are labelled "XQMetaData(0)", "XQMetaData(1)" and
    * "XQMetaData(2)". The label is the first argument of every enter and exit call and is also
    * what toString() returns.
    */
   private final String logId = "XQMetaData("+nextInstanceNumber() +")";

   /**
    * Post-increment returns the current count and then advances it, so numbering starts at 0. The
    * method is static synchronized, so it locks on the class: two threads building wrappers at
    * once still get different numbers. Past Integer.MAX_VALUE the int wraps to negative values.
    */
   private static synchronized int nextInstanceNumber() {
      return instanceCount++;
   }

   /**
    * The constructor stores the delegate. It does not call the delegate or any tracing method, so
    * building a wrapper produces no trace entry.
    */
   SpyXQMetaData(Logger log, XQMetaData spyObj) {
     super(log);
     this.spyObj = spyObj;
   }

   /**
    * This is the pattern every method below repeats. With tracing on, the order is enter,
    * delegate, convert the result, exit, return. The exit call therefore gets the converted result
    * only after the delegate has returned normally. Error and checked exceptions other than
    * XQException are not caught, so they skip exitMethodCall.
    */
   public int getMaxExpressionLength() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getMaxExpressionLength()");
         // This is the only place the delegate is called on the traced path, so the query runs
         // once whether or not the result is logged.
         int returnValue = spyObj.getMaxExpressionLength();
         // The int is converted before exitMethodCall so that the exit call gets a String. The
         // caller still receives the original int.
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getMaxExpressionLength()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         // A failing delegate call never reached exitMethodCall in the try block, so this is the
         // only exit record for it. Rethrowing the same object keeps its original stack trace and
         // type for the caller.
         exitMethodCall(logId, "getMaxExpressionLength()", e);
         throw e;
       } catch(RuntimeException e) {
         // RuntimeException gets its own catch so unchecked failures are traced too. Without it
         // they would leave the method with an enter call but no matching exit call.
         exitMethodCall(logId, "getMaxExpressionLength()", e);
         throw e;
       }
     } else {
       // The untraced path calls the delegate directly. It builds no strings, so turning tracing
       // off removes the conversion cost.
       return spyObj.getMaxExpressionLength();
     }
   }

   /**
    * Same pattern as getMaxExpressionLength, with the method-name string changed to match. The
    * name text passed to the enter and exit calls must stay the same in all three places so the
    * records pair up.
    */
   public int getMaxUserNameLength() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getMaxUserNameLength()");
         int returnValue = spyObj.getMaxUserNameLength();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getMaxUserNameLength()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "getMaxUserNameLength()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "getMaxUserNameLength()", e);
         throw e;
       }
     } else {
       return spyObj.getMaxUserNameLength();
     }
   }

   /**
    * Same pattern; the delegate's int is traced as text and returned unchanged.
    */
   public int getProductMajorVersion() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getProductMajorVersion()");
         int returnValue = spyObj.getProductMajorVersion();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getProductMajorVersion()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "getProductMajorVersion()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "getProductMajorVersion()", e);
         throw e;
       }
     } else {
       return spyObj.getProductMajorVersion();
     }
   }

   public int getProductMinorVersion() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getProductMinorVersion()");
         int returnValue = spyObj.getProductMinorVersion();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getProductMinorVersion()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "getProductMinorVersion()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "getProductMinorVersion()", e);
         throw e;
       }
     } else {
       return spyObj.getProductMinorVersion();
     }
   }

   /**
    * Same pattern with a String result. The value given to exitMethodCall comes from the String
    * overload of the inherited toString, and the caller gets the delegate's String object as is.
    */
   public String getProductName() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getProductName()");
         String returnValue = spyObj.getProductName();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getProductName()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "getProductName()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "getProductName()", e);
         throw e;
       }
     } else {
       return spyObj.getProductName();
     }
   }

   /**
    * Same pattern with a String result as in getProductName.
    */
   public String getProductVersion() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getProductVersion()");
         String returnValue = spyObj.getProductVersion();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getProductVersion()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "getProductVersion()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "getProductVersion()", e);
         throw e;
       }
     } else {
       return spyObj.getProductVersion();
     }
   }

   /**
    * The raw Set from the delegate is passed whole to the inherited toString overload for tracing.
    * The same Set reference is then returned, so the wrapper does not copy or change what the
    * caller receives.
    */
   public Set getSupportedXQueryEncodings() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getSupportedXQueryEncodings()");
         // The delegate is queried once and the same reference is used both for the trace string
         // and for the return value.
         Set returnValue = spyObj.getSupportedXQueryEncodings();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getSupportedXQueryEncodings()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "getSupportedXQueryEncodings()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "getSupportedXQueryEncodings()", e);
         throw e;
       }
     } else {
       return spyObj.getSupportedXQueryEncodings();
     }
   }

   /**
    * Same pattern with a String result. Whatever the delegate returns for the user name is passed,
    * in converted form, to exitMethodCall when tracing is on.
    */
   public String getUserName() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getUserName()");
         String returnValue = spyObj.getUserName();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getUserName()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "getUserName()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "getUserName()", e);
         throw e;
       }
     } else {
       return spyObj.getUserName();
     }
   }

   /**
    * Same pattern with an int result.
    */
   public int getXQJMajorVersion() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getXQJMajorVersion()");
         int returnValue = spyObj.getXQJMajorVersion();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getXQJMajorVersion()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "getXQJMajorVersion()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "getXQJMajorVersion()", e);
         throw e;
       }
     } else {
       return spyObj.getXQJMajorVersion();
     }
   }

   public int getXQJMinorVersion() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getXQJMinorVersion()");
         int returnValue = spyObj.getXQJMinorVersion();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getXQJMinorVersion()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "getXQJMinorVersion()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "getXQJMinorVersion()", e);
         throw e;
       }
     } else {
       return spyObj.getXQJMinorVersion();
     }
   }

   /**
    * Same pattern with a String result.
    */
   public String getXQJVersion() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "getXQJVersion()");
         String returnValue = spyObj.getXQJVersion();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "getXQJVersion()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "getXQJVersion()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "getXQJVersion()", e);
         throw e;
       }
     } else {
       return spyObj.getXQJVersion();
     }
   }

   /**
    * Same pattern with a boolean result, which is turned into text by the boolean overload of the
    * inherited toString. The boolean methods that follow all share this shape.
    */
   public boolean isFullAxisFeatureSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isFullAxisFeatureSupported()");
         boolean returnValue = spyObj.isFullAxisFeatureSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isFullAxisFeatureSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isFullAxisFeatureSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isFullAxisFeatureSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isFullAxisFeatureSupported();
     }
   }

   public boolean isModuleFeatureSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isModuleFeatureSupported()");
         boolean returnValue = spyObj.isModuleFeatureSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isModuleFeatureSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isModuleFeatureSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isModuleFeatureSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isModuleFeatureSupported();
     }
   }

   /**
    * Same boolean pattern; only the method name and the delegate call change.
    */
   public boolean isReadOnly() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isReadOnly()");
         boolean returnValue = spyObj.isReadOnly();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isReadOnly()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isReadOnly()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isReadOnly()", e);
         throw e;
       }
     } else {
       return spyObj.isReadOnly();
     }
   }

   public boolean isSchemaImportFeatureSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isSchemaImportFeatureSupported()");
         boolean returnValue = spyObj.isSchemaImportFeatureSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isSchemaImportFeatureSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isSchemaImportFeatureSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isSchemaImportFeatureSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isSchemaImportFeatureSupported();
     }
   }

   /**
    * Same boolean pattern as isFullAxisFeatureSupported.
    */
   public boolean isSchemaValidationFeatureSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isSchemaValidationFeatureSupported()");
         boolean returnValue = spyObj.isSchemaValidationFeatureSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isSchemaValidationFeatureSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isSchemaValidationFeatureSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isSchemaValidationFeatureSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isSchemaValidationFeatureSupported();
     }
   }

   public boolean isSerializationFeatureSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isSerializationFeatureSupported()");
         boolean returnValue = spyObj.isSerializationFeatureSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isSerializationFeatureSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isSerializationFeatureSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isSerializationFeatureSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isSerializationFeatureSupported();
     }
   }

   /**
    * Same boolean pattern as isFullAxisFeatureSupported.
    */
   public boolean isStaticTypingExtensionsSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isStaticTypingExtensionsSupported()");
         boolean returnValue = spyObj.isStaticTypingExtensionsSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isStaticTypingExtensionsSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isStaticTypingExtensionsSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isStaticTypingExtensionsSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isStaticTypingExtensionsSupported();
     }
   }

   public boolean isStaticTypingFeatureSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isStaticTypingFeatureSupported()");
         boolean returnValue = spyObj.isStaticTypingFeatureSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isStaticTypingFeatureSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isStaticTypingFeatureSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isStaticTypingFeatureSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isStaticTypingFeatureSupported();
     }
   }

   /**
    * Same boolean pattern as isFullAxisFeatureSupported.
    */
   public boolean isTransactionSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isTransactionSupported()");
         boolean returnValue = spyObj.isTransactionSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isTransactionSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isTransactionSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isTransactionSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isTransactionSupported();
     }
   }

   public boolean isUserDefinedXMLSchemaTypeSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()");
         boolean returnValue = spyObj.isUserDefinedXMLSchemaTypeSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isUserDefinedXMLSchemaTypeSupported();
     }
   }

   /**
    * Same boolean pattern as isFullAxisFeatureSupported.
    */
   public boolean isXQueryEncodingDeclSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isXQueryEncodingDeclSupported()");
         boolean returnValue = spyObj.isXQueryEncodingDeclSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isXQueryEncodingDeclSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isXQueryEncodingDeclSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isXQueryEncodingDeclSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isXQueryEncodingDeclSupported();
     }
   }

   /**
    * This is the only method here with a parameter. Its value goes to both the trace and the
    * delegate, and the delegate always receives the caller's argument untouched.
    */
   public boolean isXQueryEncodingSupported(String encoding) throws XQException {
     if (isLoggable()) {
       try {
         // The argument is converted inside the try block. If that conversion throws a
         // RuntimeException, the catch below still calls exitMethodCall even though
         // enterMethodCall was never reached.
         String parm1ToString = toString(encoding);
         // The argument text becomes a third parameter of enterMethodCall. For encoding "UTF-8",
         // it is "encoding : " followed by whatever toString returns for "UTF-8".
         enterMethodCall(logId, "isXQueryEncodingSupported(String encoding)", 
              "encoding : "+parm1ToString);
         boolean returnValue = spyObj.isXQueryEncodingSupported(encoding);
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isXQueryEncodingSupported(String encoding)", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isXQueryEncodingSupported(String encoding)", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isXQueryEncodingSupported(String encoding)", e);
         throw e;
       }
     } else {
       // The untraced path forwards the argument without converting it.
       return spyObj.isXQueryEncodingSupported(encoding);
     }
   }

   /**
    * Same boolean pattern as isFullAxisFeatureSupported.
    */
   public boolean isXQueryXSupported() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "isXQueryXSupported()");
         boolean returnValue = spyObj.isXQueryXSupported();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "isXQueryXSupported()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "isXQueryXSupported()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "isXQueryXSupported()", e);
         throw e;
       }
     } else {
       return spyObj.isXQueryXSupported();
     }
   }

   /**
    * Same boolean pattern, and the last method in the class to delegate. It is traced the same way
    * as the other metadata queries.
    */
   public boolean wasCreatedFromJDBCConnection() throws XQException {
     if (isLoggable()) {
       try {
         enterMethodCall(logId, "wasCreatedFromJDBCConnection()");
         boolean returnValue = spyObj.wasCreatedFromJDBCConnection();
         String tmpReturnValue = toString(returnValue);
         exitMethodCall(logId, "wasCreatedFromJDBCConnection()", tmpReturnValue);
         return returnValue; 
       } catch(XQException e) {
         exitMethodCall(logId, "wasCreatedFromJDBCConnection()", e);
         throw e;
       } catch(RuntimeException e) {
         exitMethodCall(logId, "wasCreatedFromJDBCConnection()", e);
         throw e;
       }
     } else {
       return spyObj.wasCreatedFromJDBCConnection();
     }
   }

   /**
    * Takes no arguments, so it does not clash with the inherited toString(value) overloads used
    * above. It returns the per-instance label rather than the delegate's own string form. Because
    * it is final, subclasses cannot change this label.
    */
   public final String toString(){return logId;}

}
