/*
 * Wraps an XQExpression so that each call on it can be recorded through the inherited Logger, then
 * forwarded unchanged to the wrapped object. When isLoggable() is true, a method turns its
 * arguments into strings, records entry under this instance's logId, calls the wrapped expression,
 * and records exit with the result string, null, or the thrown exception, which it then rethrows.
 * When logging is off, the same call goes straight to the wrapped object with no extra work. On
 * the logging path, Readers passed in and result sequences and static contexts passed out are
 * wrapped in further spy objects that take this instance as their parent. The plan-explain methods
 * are forwarded without any logging.
 */
package com.ellefen.xquery.spy.ddxq3;

import com.ellefen.xquery3.ExtPlanExplain;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQExpression;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQResultSequence;
import com.ellefen.xquery3.XQSequence;
import com.ellefen.xquery3.XQStaticContext;
import com.ellefen.xquery3.XQWarning;

import java.io.InputStream;
import java.io.Reader;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Package-private, so only code in this package can create one, supplying a parent Logger and the
 * expression to wrap; the ExtPlanExplain methods further down work only when that wrapped
 * expression also implements ExtPlanExplain.
 */
class SpyXQExpression extends Logger implements XQExpression, ExtPlanExplain
{
   /**
    * Shared by all instances and only read or advanced inside the synchronized nextInstanceId, so
    * two expressions built at the same time cannot draw the same number. It starts at 0, so the
    * first instance is XQExpression(0); after Integer.MAX_VALUE instances the int wraps round to
    * negative numbers.
    */
   private static int instanceCount = 0;
   /**
    * Built once per instance as a field initialiser, which runs after the Logger constructor and
    * before the constructor body; the third instance created gets XQExpression(2). Every enter and
    * exit record passes this id and toString returns it, so the log lines for one expression can
    * be matched up across calls.
    */
   private final String logId = new StringBuffer().append("XQExpression(").append(nextInstanceId()).append(")").toString();

   /**
    * Being static synchronized, it locks the class object, which makes the read and the increment
    * a single step across threads; it returns the value from before the increment.
    */
   private static synchronized int nextInstanceId() {
      return instanceCount++;
   }

  // Wrapped Object
   private XQExpression spyObj;
   
   /**
    * The parent Logger goes to the superclass; obj becomes the target of every forwarded call. No
    * null check is made, so a null obj shows up as a NullPointerException on the first forwarded
    * call, on either path.
    */
   SpyXQExpression(Logger parent,//Context For logging 
                  XQExpression obj) { //Object to be wrapped
      super(parent);
      spyObj = obj;
   }

   /**
    * Sets the pattern that every logged method below repeats: isLoggable() is checked once per
    * call, and argument strings are built only on the logging path, so the plain path costs one
    * call to the wrapped object.
    */
   @Override
   public void bindAtomicValue(javax.xml.namespace.QName varName, java.lang.String value, XQItemType type) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         // The argument strings are built inside the try, so a RuntimeException raised while
         // converting them is also recorded as an exit and rethrown, even though no entry record
         // was written for that call.
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            spyObj.bindAtomicValue(varName, value, type);
            // The cast to String selects the exitMethodCall overload for a normal return. A bare
            // null literal would match the String form and the exception-taking form alike and
            // would not compile. Here null stands for the void result.
            exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", (String) null);
         } catch(XQException e){
            // Each catch records the failure under the same method text and rethrows the very same
            // exception object, so callers see exactly what the wrapped expression threw. Only
            // XQException and RuntimeException are caught; an Error passes through with no exit
            // record.
            exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         // Logging off: a direct forward with no string conversion and no try block.
         spyObj.bindAtomicValue(varName, value, type);
      }
   }

   @Override
   public void bindBoolean(javax.xml.namespace.QName varName, boolean value, XQItemType type) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            // The primitive boolean goes to toString only to build the log line; the wrapped
            // object receives the original value unchanged.
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            spyObj.bindBoolean(varName, value, type);
            exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         spyObj.bindBoolean(varName, value, type);
      }
   }

   @Override
   public void bindByte(javax.xml.namespace.QName varName, byte value, XQItemType type) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            // The byte is forwarded as Java's signed byte, in the range -128 to 127; any check of
            // it against type is left to the wrapped expression.
            spyObj.bindByte(varName, value, type);
            exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         spyObj.bindByte(varName, value, type);
      }
   }

   /**
    * Unlike the Reader overloads, the stream is forwarded as it is, not wrapped, so the log shows
    * only the stream object's string form and not the bytes the wrapped expression reads from it.
    */
   @Override
   public void bindDocument(javax.xml.namespace.QName varName, java.io.InputStream value) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            enterMethodCall(logId, "bindDocument(QName varName, InputStream value)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr});
            spyObj.bindDocument(varName, value);
            exitMethodCall(logId, "bindDocument(QName varName, InputStream value)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindDocument(QName varName, InputStream value)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindDocument(QName varName, InputStream value)", rte );
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }

   /**
    * On the logging path the wrapped expression receives a SpyReader built around value, not value
    * itself, so reads made while the document is parsed pass through a spy whose parent is this
    * instance. With logging off, the raw reader is passed.
    */
   @Override
   public void bindDocument(javax.xml.namespace.QName varName, java.io.Reader value) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            // valueStr is taken from the caller's reader before it is wrapped, so the entry record
            // describes that reader rather than the SpyReader.
            String valueStr = toString(value);
            SpyReader spyValue = new SpyReader(this, value);
            enterMethodCall(logId, "bindDocument(QName varName, Reader value)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr});
            // The substitute is what gets bound, so any later reads the wrapped expression makes
            // from the bound document also go through the spy.
            spyObj.bindDocument(varName, spyValue);
            exitMethodCall(logId, "bindDocument(QName varName, Reader value)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindDocument(QName varName, Reader value)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindDocument(QName varName, Reader value)", rte );
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }

   /**
    * The Source, String, XMLReader and XMLStreamReader forms of bindDocument all forward their
    * value without wrapping; only its string form is logged.
    */
   @Override
   public void bindDocument(javax.xml.namespace.QName varName, javax.xml.transform.Source value) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            enterMethodCall(logId, "bindDocument(QName varName, Source value)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr});
            spyObj.bindDocument(varName, value);
            exitMethodCall(logId, "bindDocument(QName varName, Source value)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindDocument(QName varName, Source value)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindDocument(QName varName, Source value)", rte );
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }

   @Override
   public void bindDocument( QName varName, String value) throws XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            // The document text itself goes to toString for the entry record, so the whole string,
            // however long, becomes the argument text of the log line.
            String valueStr = toString(value);
            enterMethodCall(logId, "bindDocument(QName varName, String value)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr});
            spyObj.bindDocument(varName, value);
            exitMethodCall(logId, "bindDocument(QName varName, String value)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindDocument(QName varName, String value)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindDocument(QName varName, String value)", rte );
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }

   @Override
   public void bindDocument(javax.xml.namespace.QName varName, org.xml.sax.XMLReader value) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            enterMethodCall(logId, "bindDocument(QName varName, XMLReader value)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr});
            // The XMLReader is handed over as given; parse events it produces for the wrapped
            // object are not recorded here.
            spyObj.bindDocument(varName, value);
            exitMethodCall(logId, "bindDocument(QName varName, XMLReader value)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindDocument(QName varName, XMLReader value)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindDocument(QName varName, XMLReader value)", rte );
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }

   @Override
   public void bindDocument(javax.xml.namespace.QName varName, javax.xml.stream.XMLStreamReader value) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            enterMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr});
            // Events the wrapped object pulls from this stream reader are not recorded; only the
            // bind call and its outcome are.
            spyObj.bindDocument(varName, value);
            exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", rte );
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }

   @Override
   public void bindDouble(javax.xml.namespace.QName varName, double value, XQItemType type) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            // NaN and the infinities are forwarded unchanged; whether they suit the given type is
            // decided by the wrapped expression, whose XQException would be recorded and rethrown.
            spyObj.bindDouble(varName, value, type);
            exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         spyObj.bindDouble(varName, value, type);
      }
   }

   @Override
   public void bindFloat(javax.xml.namespace.QName varName, float value, XQItemType type) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            // The float is passed through without widening to double, so the wrapped bindFloat
            // sees exactly the caller's value.
            spyObj.bindFloat(varName, value, type);
            exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         spyObj.bindFloat(varName, value, type);
      }
   }

   @Override
   public void bindInt(javax.xml.namespace.QName varName, int value, XQItemType type) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            // No range check against type is made here; an int outside the range of the given type
            // is the wrapped object's concern.
            spyObj.bindInt(varName, value, type);
            exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         spyObj.bindInt(varName, value, type);
      }
   }

   @Override
   public void bindItem(QName varName, XQItem value) throws XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            enterMethodCall(logId, "bindItem(QName varName, XQItem value)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr});
            // Nothing unwraps value: whatever XQItem the caller passes reaches the wrapped
            // expression unchanged.
            spyObj.bindItem(varName, value);
            exitMethodCall(logId, "bindItem(QName varName, XQItem value)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindItem(QName varName, XQItem value)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindItem(QName varName, XQItem value)", rte );
            throw rte;
         }
      } else {
         spyObj.bindItem(varName, value);
      }
   }

   @Override
   public void bindLong(javax.xml.namespace.QName varName, long value, XQItemType type) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            // As with bindInt, the long is forwarded untouched, and only the wrapped expression
            // judges whether it fits type.
            spyObj.bindLong(varName, value, type);
            exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         spyObj.bindLong(varName, value, type);
      }
   }

   @Override
   public void bindNode( QName varName, Node value, XQItemType type) throws XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            // A null type is forwarded as null; what that means for the node is decided by the
            // wrapped expression.
            spyObj.bindNode(varName, value, type);
            exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         spyObj.bindNode(varName, value, type);
      }
   }

   @Override
   public void bindObject(QName varName, Object value, XQItemType type) throws XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            // value is typed Object, so its log text is whatever toString yields for its runtime
            // class; the object itself is forwarded unchanged.
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            spyObj.bindObject(varName, value, type);
            exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         spyObj.bindObject(varName, value, type);
      }
   }

   @Override
   public void bindSequence( QName varName, XQSequence value) throws XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            enterMethodCall(logId, "bindSequence(QName varName, XQSequence value)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr});
            // The sequence is neither copied nor wrapped; whether the wrapped object consumes its
            // items, and so whether the caller can still read them afterwards, is decided there.
            spyObj.bindSequence(varName, value);
            exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", rte );
            throw rte;
         }
      } else {
         spyObj.bindSequence(varName, value);
      }
   }

   @Override
   public void bindShort(javax.xml.namespace.QName varName, short value, XQItemType type) throws com.ellefen.xquery3.XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            // The short is passed on as received; the log line and the wrapped call both use the
            // same value.
            spyObj.bindShort(varName, value, type);
            exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         spyObj.bindShort(varName, value, type);
      }
   }

   @Override
   public void bindString( QName varName, String value, XQItemType type) throws XQException 
   {
      if (isLoggable()){
         try{
            String varNameStr = toString(varName);
            String valueStr = toString(value);
            String typeStr = toString(type);
            enterMethodCall(logId, "bindString(QName varName, String value, XQItemType type)",
                  new String [] {"varName : "+varNameStr,
                                 "value : "+valueStr,
                                 "type : "+typeStr});
            // The string value is logged in full and forwarded as is; parsing it against type
            // happens only in the wrapped expression.
            spyObj.bindString(varName, value, type);
            exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", rte );
            throw rte;
         }
      } else {
         spyObj.bindString(varName, value, type);
      }
   }

   @Override
   public void cancel() throws XQException 
   {
      if (isLoggable()){
         try{
            // With no parameters, the entry record uses the form of enterMethodCall that takes no
            // argument text.
            enterMethodCall(logId, "cancel()");
            // Nothing in this class locks around the logged methods, so cancel can be forwarded
            // from one thread while another thread is inside executeQuery on the same spy.
            spyObj.cancel();
            exitMethodCall(logId, "cancel()", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "cancel()", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "cancel()", rte );
            throw rte;
         }
      } else {
         spyObj.cancel();
      }
   }

   @Override
   public void clearWarnings() throws XQException 
   {
      if (isLoggable()){
         try{
            // Clears only the wrapped object's warnings; the spy keeps no warning state of its
            // own.
            enterMethodCall(logId, "clearWarnings()");
            spyObj.clearWarnings();
            exitMethodCall(logId, "clearWarnings()", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "clearWarnings()", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "clearWarnings()", rte );
            throw rte;
         }
      } else {
         spyObj.clearWarnings();
      }
   }

   @Override
   public void close() throws XQException 
   {
      if (isLoggable()){
         try{
            enterMethodCall(logId, "close()");
            // Closing is delegated. The spy keeps its reference to the wrapped object and has no
            // closed flag of its own, so isClosed reports only the wrapped expression's state.
            spyObj.close();
            exitMethodCall(logId, "close()", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "close()", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "close()", rte );
            throw rte;
         }
      } else {
         spyObj.close();
      }
   }

   @Override
   public void executeCommand(Reader cmd) throws XQException 
   {
      if (isLoggable()){
         try{
            // cmdStr is taken from the caller's reader before the command text is supplied to the
            // wrapped object through a SpyReader. With one parameter, a single argument string is
            // passed instead of an array.
            String cmdStr = toString(cmd);
            SpyReader spyCmd = new SpyReader(this, cmd);
            enterMethodCall(logId, "executeCommand(Reader cmd)",
                  "cmd : "+cmdStr);
            spyObj.executeCommand(spyCmd);
            exitMethodCall(logId, "executeCommand(Reader cmd)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "executeCommand(Reader cmd)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "executeCommand(Reader cmd)", rte );
            throw rte;
         }
      } else {
         spyObj.executeCommand(cmd);
      }
   }

   @Override
   public void executeCommand(String cmd) throws XQException 
   {
      if (isLoggable()){
         try{
            String cmdStr = toString(cmd);
            enterMethodCall(logId, "executeCommand(String cmd)",
                  "cmd : "+cmdStr);
            // The String form needs no substitution: the command text is logged and forwarded as
            // is.
            spyObj.executeCommand(cmd);
            exitMethodCall(logId, "executeCommand(String cmd)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "executeCommand(String cmd)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "executeCommand(String cmd)", rte );
            throw rte;
         }
      } else {
         spyObj.executeCommand(cmd);
      }
   }

   @Override
   public XQResultSequence executeQuery(InputStream xquery) throws XQException 
   {
      // Starts as null so that the single return at the end serves both the logging and the plain
      // path.
      XQResultSequence resultRV = null;
      if (isLoggable()){
         try{
            String xqueryStr = toString(xquery);
            enterMethodCall(logId, "executeQuery(InputStream xquery)",
                  "xquery : "+xqueryStr);
            XQResultSequence callRV = spyObj.executeQuery(xquery);
            // A null result is logged as the text null and returned at once, so no
            // SpyXQResultSequence is built around null.
            if (callRV==null){
               exitMethodCall(logId, "executeQuery(InputStream xquery)", "null");
               return null;
            }
            // A non-null result is returned inside a SpyXQResultSequence whose parent is this
            // instance, so later use of the results goes through that spy; the exit record shows
            // the wrapper's string form.
            resultRV = new SpyXQResultSequence(this, callRV);
            String resultRVStr = toString(resultRV);
            exitMethodCall(logId, "executeQuery(InputStream xquery)", resultRVStr);
         } catch(XQException e){
            exitMethodCall(logId, "executeQuery(InputStream xquery)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "executeQuery(InputStream xquery)", rte );
            throw rte;
         }
      } else {
         // With logging off, the caller gets the wrapped object's sequence directly, and a
         // sequence obtained this way is never wrapped, whatever isLoggable returns afterwards.
         resultRV = spyObj.executeQuery(xquery);
      }
      return resultRV;
   }

   /**
    * Combines both substitutions: the query text is read through a SpyReader and the results come
    * back inside a SpyXQResultSequence.
    */
   @Override
   public XQResultSequence executeQuery(java.io.Reader query) throws XQException 
   {
      XQResultSequence resultRV = null;
      if (isLoggable()){
         try{
            String queryStr = toString(query);
            SpyReader spyQuery = new SpyReader(this, query);
            enterMethodCall(logId, "executeQuery(Reader query)",
                  "query : "+queryStr);
            XQResultSequence callRV = spyObj.executeQuery(spyQuery);
            if (callRV==null){
               exitMethodCall(logId, "executeQuery(Reader query)", "null");
               return null;
            }
            resultRV = new SpyXQResultSequence(this, callRV);
            String resultRVStr = toString(resultRV);
            exitMethodCall(logId, "executeQuery(Reader query)", resultRVStr);
         } catch(XQException e){
            exitMethodCall(logId, "executeQuery(Reader query)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "executeQuery(Reader query)", rte );
            throw rte;
         }
      } else {
         resultRV = spyObj.executeQuery(query);
      }
      return resultRV;
   }

   @Override
   public XQResultSequence executeQuery(String query) throws XQException 
   {
      XQResultSequence resultRV = null;
      if (isLoggable()){
         try{
            String queryStr = toString(query);
            enterMethodCall(logId, "executeQuery(String query)",
                  "query : "+queryStr);
            // Query text given as a String needs no reader spy; only the result is wrapped, under
            // the same null rule as the stream form.
            XQResultSequence callRV = spyObj.executeQuery(query);
            if (callRV==null){
               exitMethodCall(logId, "executeQuery(String query)", "null");
               return null;
            }
            resultRV = new SpyXQResultSequence(this, callRV);
            String resultRVStr = toString(resultRV);
            exitMethodCall(logId, "executeQuery(String query)", resultRVStr);
         } catch(XQException e){
            exitMethodCall(logId, "executeQuery(String query)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "executeQuery(String query)", rte );
            throw rte;
         }
      } else {
         resultRV = spyObj.executeQuery(query);
      }
      return resultRV;
   }

   @Override
   public TimeZone getImplicitTimeZone() throws XQException 
   {
      TimeZone callRV = null;
      if (isLoggable()){
         try{
            enterMethodCall(logId, "getImplicitTimeZone()");
            // The TimeZone is returned exactly as the wrapped object gave it, without a wrapper;
            // it goes to toString for the log with no null check first.
            callRV = spyObj.getImplicitTimeZone();
            String callRVStr = toString(callRV);
            exitMethodCall(logId, "getImplicitTimeZone()", callRVStr);
         } catch(XQException e){
            exitMethodCall(logId, "getImplicitTimeZone()", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "getImplicitTimeZone()", rte );
            throw rte;
         }
      } else {
         callRV = spyObj.getImplicitTimeZone();
      }
      return callRV;
   }

   @Override
   public com.ellefen.xquery3.XQStaticContext getStaticContext() throws com.ellefen.xquery3.XQException 
   {
      XQStaticContext resultRV = null;
      if (isLoggable()){
         try{
            enterMethodCall(logId, "getStaticContext()");
            XQStaticContext callRV = spyObj.getStaticContext();
            // Follows the executeQuery rule: a non-null context comes back as a SpyXQStaticContext
            // on the logging path and raw otherwise, and null is logged and returned as null.
            if (callRV==null){
               exitMethodCall(logId, "getStaticContext()", "null");
               return null;
            }
            resultRV = new SpyXQStaticContext(this, callRV);
            String resultRVStr = toString(resultRV);
            exitMethodCall(logId, "getStaticContext()", resultRVStr);
         } catch(XQException e){
            exitMethodCall(logId, "getStaticContext()", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "getStaticContext()", rte );
            throw rte;
         }
      } else {
         resultRV = spyObj.getStaticContext();
      }
      return resultRV;
   }

   @Override
   public XQWarning getWarnings() throws XQException 
   {
      XQWarning callRV = null;
      if (isLoggable()){
         try{
            enterMethodCall(logId, "getWarnings()");
            // The XQWarning is returned as is, with no wrapper; its string form, or whatever
            // toString makes of null when there is none, goes into the exit record.
            callRV = spyObj.getWarnings();
            String callRVStr = toString(callRV);
            exitMethodCall(logId, "getWarnings()", callRVStr);
         } catch(XQException e){
            exitMethodCall(logId, "getWarnings()", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "getWarnings()", rte );
            throw rte;
         }
      } else {
         callRV = spyObj.getWarnings();
      }
      return callRV;
   }

   @Override
   public boolean isClosed() 
   {
      // The method declares no checked exception, so only RuntimeException is caught. callRV has
      // no initial value, yet definite assignment holds because the catch always rethrows, so the
      // return is reached only after one of the two assignments.
      boolean callRV;
      if (isLoggable()){
         try{
            enterMethodCall(logId, "isClosed()");
            callRV = spyObj.isClosed();
            String callRVStr = toString(callRV);
            exitMethodCall(logId, "isClosed()", callRVStr);
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "isClosed()", rte );
            throw rte;
         }
      } else {
         callRV = spyObj.isClosed();
      }
      return callRV;
   }

   @Override
   public void setImplicitTimeZone(TimeZone implicitTimeZone) throws XQException 
   {
      if (isLoggable()){
         try{
            String implicitTimeZoneStr = toString(implicitTimeZone);
            enterMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)",
                  "implicitTimeZone : "+implicitTimeZoneStr);
            // The new zone is forwarded as given; reading it back through getImplicitTimeZone
            // returns whatever the wrapped object then reports.
            spyObj.setImplicitTimeZone(implicitTimeZone);
            exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", (String) null);
         } catch(XQException e){
            exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", e );
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", rte );
            throw rte;
         }
      } else {
         spyObj.setImplicitTimeZone(implicitTimeZone);
      }
   }
   /**
    * Generate a showplan plan for this query.
    * @param xquery InputStream which provides the query for which the plan should be explained.
    * @return an XQResultSequence from which you can extract the explanation of the query plan.
    */
   @Override
   public synchronized XQResultSequence explain(InputStream xquery) throws XQException {
      // Not logged: this skips isLoggable and the enter and exit records, and it returns the
      // wrapped object's XQResultSequence unwrapped. The cast throws ClassCastException when the
      // wrapped expression does not implement ExtPlanExplain. The plan methods are synchronized on
      // this spy, unlike the logged methods, so plan calls on one spy run one at a time but can
      // overlap a logged call.
      return ((ExtPlanExplain)spyObj).explain(xquery);
   }

   /**
    * Generate a showplan plan for this query.
    * @param xquery Reader which provides the query for which the plan should be explained.
    * @return an XQResultSequence from which you can extract the explanation of the query plan.
    */
   @Override
   public synchronized XQResultSequence explain(Reader xquery) throws XQException {
      // Unlike executeQuery(Reader), the reader is passed on directly here, with no SpyReader
      // around it.
      return ((ExtPlanExplain)spyObj).explain(xquery);
   }

   /**
    * Generate a showplan plan for this query.
    * @param xquery String which provides the query for which the plan should be explained.
    * @return an XQResultSequence from which you can extract the explanation of the query plan.
    */
   @Override
   public synchronized XQResultSequence explain(String xquery) throws XQException {
      // The same cast rule and locking apply as for the other explain forms.
      return ((ExtPlanExplain)spyObj).explain(xquery);
   }

   /**
    * Associates a URI with the resources being executed, for use by showplan
    * @param str the resource URI
    */
   @Override
   public synchronized void setResourceLocation(String str) throws XQException {
      ((ExtPlanExplain)spyObj).setResourceLocation(str);
   }

   /**
    * Sets the plan format
    * @param str the plan format
    */
   @Override
   public synchronized void setPlanFormat(String str) throws XQException {
      ((ExtPlanExplain)spyObj).setPlanFormat(str);
   }
   /**
    * Final, so a subclass cannot change the text that identifies this instance; returning logId
    * makes the spy print as XQExpression(n) rather than as the wrapped expression's own
    * description.
    */
   public final String toString() { return logId;}
}
