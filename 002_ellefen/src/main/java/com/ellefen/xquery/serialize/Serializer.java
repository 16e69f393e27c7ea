/*
 * Turns the events of an XQueryStreamReader into text, bytes or characters through Saxon's
 * serializer. The three public serialize methods each wrap their target in a StreamResult and
 * differ only in the message code used when writing fails. All of them go through one private
 * method that builds the receiver chain, opens it, runs copy over the events and closes it. A
 * single Configuration is created lazily and shared by every call.
 */
package com.ellefen.xquery.serialize;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.NamespaceReducer;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.StandardNames;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

/**
 * Serializes the events of an XQueryStreamReader as XQuery serialization defines it, with the
 * output properties of javax.xml.transform.OutputKeys (method, encoding, indent,
 * omit-xml-declaration, ...). The stream is wrapped in a SerializingXQueryStreamReader, so the
 * whole sequence becomes one document, and the events are pushed into Saxon's serializer.
 * The caller's OutputStream or Writer is neither flushed nor closed.
 */
public class Serializer {
  /**
   * Built on first use by getConfiguration and then shared by all calls, so one NamePool collects
   * the names of every document serialized.
   */
  private static Configuration configuration;

  private Serializer() {
  }

  /**
   * Synchronized so that concurrent first calls build only one Configuration.
   */
  private static synchronized Configuration getConfiguration() {
    if (configuration == null) {
      configuration = new Configuration();
    }
    return configuration;
  }

  public static String serialize(XQueryStreamReader xqsr, Properties outputProperties)
      throws XQueryException {
    StringWriter sw = new StringWriter();
    // The StringWriter's content is returned only when serialization ends without an exception.
    serialize(xqsr, new StreamResult(sw), outputProperties, "SER0002");
    return sw.toString();
  }

  public static void serialize(XQueryStreamReader xqsr, OutputStream os, Properties outputProperties)
      throws XQueryException {
    // Byte output reports write failures with SER0001, while both character outputs use SER0002.
    serialize(xqsr, new StreamResult(new NonFlushingOutputStream(os)), outputProperties, "SER0001");
  }

  public static void serialize(XQueryStreamReader xqsr, Writer writer, Properties outputProperties)
      throws XQueryException {
    serialize(xqsr, new StreamResult(new NonFlushingWriter(writer)), outputProperties, "SER0002");
  }

  /**
   * @param ioErrorCode the message reported when writing to the output fails
   */
  private static void serialize(XQueryStreamReader xqsr, Result result, Properties outputProperties,
      String ioErrorCode) throws XQueryException {
    Configuration config = getConfiguration();
    PipelineConfiguration pipe = config.makePipelineConfiguration();
    // A null properties argument means defaults: an empty Properties is handed to the serializer
    // factory.
    Properties props = outputProperties == null ? new Properties() : outputProperties;
    try {
      // The factory builds the receiver that writes to result according to props.
      Receiver out = config.getSerializerFactory().getReceiver(result, pipe, props);
      // Drops namespace declarations already in scope and adds those the names need.
      out = new NamespaceReducer(out);
      out.setPipelineConfiguration(pipe);
      // open must come before any event and close after the last; when an exception is thrown,
      // close is not reached.
      out.open();
      copy(new SerializingXQueryStreamReader(xqsr), out, config.getNamePool());
      out.close();
    } catch (XPathException e) {
      // An IOException inside the XPathException means the target could not be written, so it is
      // reported under the caller's ioErrorCode with the IOException as cause.
      if (e.getException() instanceof IOException) {
        throw new XQueryException(ioErrorCode, XQXMLMessage.Messages, e.getException());
      }
      // Any other failure is reported as SER0024 with the serializer's error code and message as
      // arguments; with no code, SEPM0016 stands in, so a null code with message m gives
      // {SEPM0016, m}.
      String code = e.getErrorCodeLocalPart();
      throw new XQueryException("SER0024", XQXMLMessage.Messages,
          new Object[] { code == null ? "SEPM0016" : code, e.getMessage() }, e);
    }
  }

  private static void copy(XQueryStreamReader in, Receiver out, NamePool pool)
      throws XQueryException, XPathException {
    // next() returning 0 ends the loop, and each other value is one event to mirror on the
    // receiver.
    for (int evt = in.next(); evt != 0; evt = in.next()) {
      switch (evt) {
        case 7:
          out.startDocument(0);
          break;
        case 8:
          out.endDocument();
          break;
        case 1: {
          // Names are interned in the shared NamePool, with a null prefix or URI turned into an
          // empty string; every element is sent as untyped, so the stream's types are not
          // consulted.
          out.startElement(pool.allocate(noNull(in.getPrefix()), noNull(in.getNamespaceURI()),
              in.getLocalName()), StandardNames.XS_UNTYPED, 0, 0);
          // Namespaces are sent before attributes, and both before startContent.
          for (int i = 0, n = in.getNamespaceCount(); i < n; i++) {
            out.namespace(pool.allocateNamespaceCode(noNull(in.getNamespacePrefix(i)),
                noNull(in.getNamespaceURI(i))), 0);
          }
          // Each attribute is sent with the type untypedAtomic and its value as the stream gives
          // it.
          for (int i = 0, n = in.getAttributeCount(); i < n; i++) {
            out.attribute(pool.allocate(noNull(in.getAttributePrefix(i)),
                noNull(in.getAttributeNamespace(i)), in.getAttributeLocalName(i)),
                StandardNames.XS_UNTYPED_ATOMIC, in.getAttributeValue(i), 0, 0);
          }
          // startContent ends the start tag; no namespace or attribute may follow it.
          out.startContent();
          break;
        }
        case 2:
          out.endElement();
          break;
        case 3:
          // A processing instruction without data is written with empty data; the target is passed
          // as is.
          out.processingInstruction(in.getPITarget(), noNull(in.getPIData()), 0, 0);
          break;
        case 5:
          out.comment(in.getText(), 0, 0);
          break;
        case 4:
        case 11:
          // An atomic value (11) is written as its string value; SerializingXQueryStreamReader puts
          // the separating space in front of adjacent ones.
          out.characters(in.getText(), 0, 0);
          break;
        case 12:
          // The text for this event comes from getCharactersArray rather than getText.
          out.characters(in.getCharactersArray(), 0, 0);
          break;
        // An unlisted event only trips the assertion; with assertions disabled it is skipped and
        // copying goes on.
        default:
          assert false : "Unexpected event " + evt;
      }
    }
  }

  /**
   * Used for prefixes, namespace URIs and PI data, which the name pool and receiver take as
   * strings; local names are passed without it.
   */
  private static String noNull(String s) {
    return s == null ? "" : s;
  }
}
