package com.ellefen.xquery.extractor.metadata;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/** 
 * A handler to dump SAX events into XML. 
 * Any input cccepted by an org.xml.sax.ContentHandler can be directly written 
 * out. Internally, the class maintains a counter which tracks the depth of 
 * the current level in the tree. It is incremented or decremented whenever 
 * the start or end element method is invoked, respectively. The rest of the
 * code uses this depth for indenting.  
 */

class ContentHandler2Writer implements ContentHandler
{
    private static final String newLine =
        System.getProperty("line.separator", "\n");


    /**
     * Constructor
     * 
     * @param out   java.io.Writer to output xml (required)
     * @param encoding  encoding to specify in the XML declaration. If null, the
     * XML declaration is written without an encoding.
     * @param indent    String to indent levels. If null, no indenting will
     * be performed.
     */
    public ContentHandler2Writer(Writer out, String encoding, String indent)
    {
        // The writer is required. A null indent becomes "", so indent is never null after
        // construction.
        if (out==null) throw new IllegalArgumentException();
        this.out = out;
        this.encoding = encoding;
        this.indent = indent==null? "" : indent;
    }

    
    //
    // INTERNALS
    //
    
    private void reset()
    {
        nsList.clear();
        depth = 0;
        startNewLine = false;
        writeCloseTag = false;
    }
    
    /**
     * Reuses one buffer for namespace declarations instead of allocating one per mapping.
     */
    private void clearBuf() { buf.delete(0, buf.length()); }
    
    //
    // CONTENT HANDLER SPI
    //
    
    public void setDocumentLocator(Locator locator) {}

    /**
     * Writes the XML declaration with no trailing newline; the next element supplies it.
     */
    public void startDocument() throws SAXException 
    {
        reset();
        try
        {
            if (encoding!=null)
                out.write("<?xml version=\"1.0\" encoding=\""+encoding+"\"?>");
            else
                out.write("<?xml version=\"1.0\"?>");
            
            // Makes the root element start on its own line after the declaration.
            startNewLine = true;
        }
        catch (IOException e) 
        {
            throw new SAXException(e);
        }
    }

    /**
     * Only resets state. The Writer is neither flushed nor closed, so the caller owns it.
     */
    public void endDocument() throws SAXException 
    {
        reset();
    }

    /**
     * Declarations are queued here and written into the next start tag. For example, prefix "x"
     * and uri "u" give ` xmlns:x="u"`, and a null prefix gives ` xmlns="u"`.
     */
    public void startPrefixMapping(String prefix, String uri) 
    throws SAXException 
    {
        clearBuf();
        buf.append(" xmlns");
        if (prefix != null) {
            buf.append(':').append(prefix);
        }
        buf.append("=\"").append(uri).append("\"");
        nsList.add(buf.toString());
    }

    public void endPrefixMapping(String prefix) throws SAXException {}

    /**
     * The start tag is left open, without its '>', until the next event shows whether the element
     * has content. That lets an empty element be written as <a /> instead of <a></a>.
     */
    public void startElement
        (String namespaceUri, String localName, String qName, Attributes atts) 
        throws SAXException 
    {
        try
        {
            // If there is an opening tag that is not closed, close it off.
            if (writeCloseTag)
            {
                out.write(">");
                writeCloseTag = false;
            }
            
            // Indent and new-line if required.
            if (startNewLine)
            {
                out.write(newLine);
                if (indent!=null)
                {
                    for (int i=0; i<depth; i++)
                        out.write(indent);
                    startNewLine = true;
                }
            }
            
            // tagName,attrs emitted first.
            out.write("<");
            // The qName is preferred; the local name is used only when it is null or empty.
            if ((qName!=null) && (qName.length() > 0))
            {
                out.write(qName);
            }
            else
            {
                out.write(localName);
            }
            
            // namespace declarations emitted
            for (int i = 0, size = nsList.size(); i < size; i++) {
                String nsDeclaration = (String) nsList.get(i);
                out.write(nsDeclaration);
            }
            String uriCopy = namespaceUri;
            
            // attrs written: NOTE, if namespace on attribute is not found, no
            // prefix is emitted.
            for (int i=0, length=atts.getLength(); i<length; i++)
            {
                out.write(' ');
                // Attributes with no namespace use their local name; the others use their qName.
                if ((atts.getURI(i)==null) || (atts.getURI(i).length()==0))
                {
                    out.write(atts.getLocalName(i));
                }
                else
                {
                    out.write(atts.getQName(i));
                }
                String value = atts.getValue(i);
                out.write("=\"");
                writeEscaped(out, value, true);
                out.write('\"');
            }
            
            // For now, don't tie close tag to start. We'll figure out if we need 
            // the close tag once all child element, if any, have been written.
            writeCloseTag = true;
            startNewLine = true;
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
        finally
        {
            // Irrespective, clear the ns list and increase depth.
            nsList.clear();
            depth++;
        }
    }

    /**
     * Mirrors startElement: it either self-closes the pending start tag or writes a full end tag.
     */
    public void endElement(String uri, String localName, String qName) 
    throws SAXException 
    {
        // Do depth-1 for proper indenting etc.
        depth--;
        try
        {
    
            // If there is an open, empty, element, write out the tag.
            if (writeCloseTag)
            {
                out.write(" />");
                writeCloseTag = false;
                return;
            }
            
            // Indent if required.
            if (startNewLine)
            {
                out.write(newLine);
                if (indent!=null)
                {
                    for (int i=0; i<depth; i++)
                        out.write(indent);
                    startNewLine = true;
                }
            }
            
            // Write close-tag. NOTE: prefixes on ele name are weird.
            out.write("</");
            // The end tag uses the same name choice as the start tag, qName first, so the pair
            // matches.
            if ((qName!=null) && (qName.length() > 0))
            {
                out.write(qName);
            }
            else
            {
                out.write(localName);
            }
            out.write(">");
            startNewLine = true;
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * Text closes any pending start tag, so an element with text never self-closes.
     */
    public void characters
        (char[] ch, int start, int length) throws SAXException 
    {
        try
        {   
            // If an opening-tag is still open, close it.
            if (writeCloseTag)
            {
                out.write(">");
                writeCloseTag = false;
            }
            
            // NOTE: We do not indent chars.
            startNewLine = false;
            writeEscaped(out, ch, start, length, true);
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * Ignorable whitespace, processing instructions and skipped entities are dropped; layout comes
     * only from the indent string.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) 
    throws SAXException {}

    public void processingInstruction(String target, String data) 
    throws SAXException {}

    public void skippedEntity(String name) throws SAXException {}

    //
    // PRIVATE
    // Emit specified chars, escaping if necessary.
    //
    
    private void writeEscaped(Writer writer, String text, boolean escNewLines)
    throws IOException 
    {
        for (int i = 0, len = text.length(); i < len; i++) {
            writeEscaped(writer, text.charAt(i), escNewLines);
        }
    }

    private void writeEscaped
        (Writer writer, char[] ch, int start, int length, boolean escNewLines)
        throws IOException
    {
        for (int i=start, end=start+length; i<end; i++)
        {
            writeEscaped(writer, ch[i], escNewLines);
        }
    }

    /**
     * Markup characters become entity references. Printable ASCII from 0x20 to 0x7e, plus newline,
     * carriage return and tab, is written as is. Every other char becomes a decimal character
     * reference, so 'é' (233) is written as "&#233;".
     */
    private void writeEscaped(Writer writer, char c, boolean escNewLines) 
    throws IOException 
    {
        if (escNewLines && (c == '<')) {
            writer.write("&lt;");
        } else if (escNewLines && (c == '>')) {
            writer.write("&gt;");
        } else if (escNewLines && (c == '"')) {
            writer.write("&quot;");
        } else if (escNewLines && (c == '\'')) {
            writer.write("&apos;");
        } else if (escNewLines && (c == '&')) {
            writer.write("&amp;");
        } else if (((c >= 0x20) && (c <= 0x7e) && (c != '\367')) || (c == '\n')
            || (c == '\r') || (c == '\t')) 
        {   
                writer.write(c);
        } else {
            writer.write("&#" + Integer.toString(c) + ";");
        }
    }

    //
    // MEMBERS
    //
    
    private List nsList = new ArrayList();
    
    private Writer out;
    private String encoding;
    private String indent;
    private int depth;
    private boolean startNewLine;
    private boolean writeCloseTag;
    private StringBuffer buf = new StringBuffer();
}
