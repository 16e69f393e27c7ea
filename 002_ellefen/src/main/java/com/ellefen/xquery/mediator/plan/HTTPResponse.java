/*
 * Turns an HTTP method's outcome into an XML document and hands it back as a stream reader. The
 * constructor fixes the method, URI, status line and headers, and at most one setter is expected
 * to supply the body. getReader writes the whole document into an in-memory string with a StAX
 * writer and then parses that string again. copyContent splices a parsed XML body into the
 * document.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.axis.commons.httpclient.StatusLine;
import com.ellefen.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The result of an HTTP method as an XML document, the counterpart of the request element read by
 * HTTPRequest:
 * <pre>
 * &lt;response method="GET" uri="..." http-version="HTTP/1.1" status-code="200" reason-phrase="OK"&gt;
 *   &lt;response-header&gt;&lt;header name="..." value="..."/&gt;...&lt;/response-header&gt;
 *   &lt;response-body&gt;XML content, text, or base64 text&lt;/response-body&gt;
 * &lt;/response&gt;
 * </pre>
 * The response-body element is present only when a body was set.
 */
public class HTTPResponse
{
    private final String methodName;
    private final String uri;
    private final StatusLine statusLine;
    /**
     * Raw map; getReader copies it into a TreeMap, so keys must be mutually comparable and
     * non-null, or the copy throws.
     */
    private final Map headers;

    /**
     * None of the setters clears the other body fields, so when several are set getReader picks
     * reader, then stream, then string, then bytes.
     */
    private InputStream bodyStream;
    private Reader bodyReader;
    private String bodyString;
    private byte[] bodyBytes;

    public HTTPResponse(String methodName, String uri, StatusLine statusLine, Map headers, ExecutionContext context)
    {
        // Asserts only run with -ea; without that flag, a null statusLine or headers fails later
        // inside getReader.
        assert statusLine != null;
        assert headers != null;
        this.methodName = methodName;
        this.uri = uri;
        this.statusLine = statusLine;
        this.headers = headers;
    }

    /** An XML body whose encoding is detected by the parser. */
    public void setResponseBodyAsStream(InputStream stream)
    {
        bodyStream = stream;
    }

    /** An XML body in a known charset. */
    public void setResponseBodyAsReader(Reader reader)
    {
        bodyReader = reader;
    }

    /** A text body. */
    public void setResponseBodyAsString(String string)
    {
        bodyString = string;
    }

    /** A binary body, written as base64. */
    public void setResponseBodyAsByteArray(byte[] bytes)
    {
        bodyBytes = bytes;
    }

    /** The response document as a stream reader. */
    public XMLStreamReaderToXQueryStreamReader getReader() throws XQueryException
    {
        try
        {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // The one factory parses both the body and the rebuilt document, so this setting
            // covers both parses.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // The entire document, body included, is held in this string before a reader is
            // returned.
            StringWriter out = new StringWriter();
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            w.writeStartDocument();
            w.writeStartElement("response");
            if (methodName != null)
                w.writeAttribute("method", methodName);
            if (uri != null)
                w.writeAttribute("uri", uri);
            if (statusLine.getHttpVersion() != null)
                w.writeAttribute("http-version", statusLine.getHttpVersion());
            // The status code is an int, so this attribute is always present; the other three
            // attributes are skipped when null.
            w.writeAttribute("status-code", Integer.toString(statusLine.getStatusCode()));
            if (statusLine.getReasonPhrase() != null)
                w.writeAttribute("reason-phrase", statusLine.getReasonPhrase());

            w.writeStartElement("response-header");
            // Sorting through the TreeMap makes the header order independent of the map passed in,
            // so "Content-Type" comes before "Date".
            for (Iterator it = new TreeMap(headers).entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                w.writeEmptyElement("header");
                w.writeAttribute("name", String.valueOf(e.getKey()));
                w.writeAttribute("value", String.valueOf(e.getValue()));
            }
            w.writeEndElement();

            // Even an empty string body produces an empty response-body element, because only null
            // counts as no body.
            if (bodyStream != null || bodyReader != null || bodyString != null || bodyBytes != null)
            {
                w.writeStartElement("response-body");
                if (bodyStream != null || bodyReader != null)
                {
                    // The reader is preferred because its charset is already known; the stream is
                    // left to the parser's encoding detection.
                    XMLStreamReader body = bodyReader != null ? inputFactory.createXMLStreamReader(bodyReader)
                        : inputFactory.createXMLStreamReader(bodyStream);
                    copyContent(body, w);
                    body.close();
                }
                else if (bodyString != null)
                    w.writeCharacters(bodyString);
                else
                    w.writeCharacters(java.util.Base64.getEncoder().encodeToString(bodyBytes));
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeEndDocument();
            w.close();
            return new XMLStreamReaderToXQueryStreamReader(
                inputFactory.createXMLStreamReader(new StringReader(out.toString())));
        }
        catch (XMLStreamException e)
        {
            // Every StAX failure, whether from the body parse or from building the document,
            // surfaces as an XQueryException.
            throw new XQueryException(e);
        }
    }

    /** Copies the element content of a document; the prolog, DTD and document events are left out. */
    private static void copyContent(XMLStreamReader r, XMLStreamWriter w) throws XMLStreamException
    {
        // Depth counts open elements of the body, so text outside the root element is dropped.
        // Comments, processing instructions and CDATA are copied at any depth.
        int depth = 0;
        while (r.hasNext())
        {
            switch (r.next())
            {
                case XMLStreamConstants.START_ELEMENT:
                    depth++;
                    // The three-argument writeStartElement needs non-null strings, so a missing
                    // prefix or namespace becomes "".
                    w.writeStartElement(r.getPrefix() == null ? "" : r.getPrefix(), r.getLocalName(),
                        r.getNamespaceURI() == null ? "" : r.getNamespaceURI());
                    // Namespace declarations are copied as written on each element, which keeps
                    // the spliced content bound to the same URIs.
                    for (int i = 0; i < r.getNamespaceCount(); i++)
                    {
                        String prefix = r.getNamespacePrefix(i);
                        String ns = r.getNamespaceURI(i) == null ? "" : r.getNamespaceURI(i);
                        // A null or empty prefix marks the default-namespace declaration, as in
                        // xmlns="...".
                        if (prefix == null || prefix.length() == 0)
                            w.writeDefaultNamespace(ns);
                        else
                            w.writeNamespace(prefix, ns);
                    }
                    for (int i = 0; i < r.getAttributeCount(); i++)
                    {
                        String prefix = r.getAttributePrefix(i);
                        String ns = r.getAttributeNamespace(i);
                        // Attributes with no namespace take the plain form, so no empty prefix or
                        // URI reaches the writer.
                        if (ns == null || ns.length() == 0)
                            w.writeAttribute(r.getAttributeLocalName(i), r.getAttributeValue(i));
                        else
                            w.writeAttribute(prefix == null ? "" : prefix, ns, r.getAttributeLocalName(i), r.getAttributeValue(i));
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    depth--;
                    w.writeEndElement();
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                    if (depth > 0)
                        w.writeCharacters(r.getText());
                    break;
                case XMLStreamConstants.CDATA:
                    w.writeCData(r.getText());
                    break;
                case XMLStreamConstants.COMMENT:
                    w.writeComment(r.getText());
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    w.writeProcessingInstruction(r.getPITarget(), r.getPIData());
                    break;
                // Start and end document events, the DTD and entity references fall here and are
                // not written, which keeps a single nested fragment.
                default:
                    break;
            }
        }
    }
}
