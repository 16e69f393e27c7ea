/*
 * Writes XML to a wrapped Writer, escaping the five XML special characters in all text that passes
 * through its write methods. Markup is written with out.write, so it is not escaped. The XML
 * declaration is written as soon as the writer is constructed. Open element names are kept on a
 * stack, so the element-end calls must balance the element-start calls in reverse order.
 */
package com.ellefen.xquery.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Properties;

/**
 * Used internally by xquery to write XML data
 */
public class XMLWriter extends FilterWriter
{
    /**
     * Names of open elements. writeElementStart pushes and writeElementEnd pops, and the
     * empty-element methods leave the stack alone.
     */
    private UnsynchronizedStack/*<String>*/ elementNames = new UnsynchronizedStack/*<String>*/();
  
    /**
     * Routes every character through write(int) so that each one is escaped, instead of
     * FilterWriter passing the array straight to out.
     */
    public void write(char[] buffer, int off, int len) throws IOException
    {
        for (int i = off; i < off + len; i++)
            write(buffer[i]);
    }

    /**
     * Escapes one character, so "a<b" is written as "a&lt;b"; any other character is passed
     * through unchanged.
     */
    public void write(int ch) throws IOException
    {
        switch (ch)
        {
        case '\'':
            out.write("&apos;");
            break;
        case '"':
            out.write("&quot;");
            break;
        case '<':
            out.write("&lt;");
            break;
        case '>':
            out.write("&gt;");
            break;
        case '&':
            out.write("&amp;");
            break;
        default:
            out.write(ch);
        }
    }

    /**
     * Writer.write(String) delegates here, so element names, attribute keys and attribute values
     * written with write(...) are escaped one character at a time.
     */
    public void write(String s, int off, int len) throws IOException 
    {
    	assert( s != null );
        for (int i = off; i < off + len; i++)
            write(0xFFFF & s.charAt(i));
    }
    
    public XMLWriter(Writer out) throws IOException
    {
        super(out);
        out.write("<?xml version=\"1.0\"?>");
    }

    public XMLWriter(Writer out, String encoding) throws IOException
    {
        super(out);
        // The encoding text is inserted as given, without escaping.
        out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>");
    }

    public void writeElementStart(final String elementName) throws IOException
    {
        assert( elementName != null );
    	
        elementNames.push(elementName);
        out.write("<");
        write(elementName);
        out.write(">");
    }

    public void writeElementStart(final String elementName, final Properties properties) throws IOException
    {
        assert( properties != null && elementName != null) ;
        
        elementNames.push( elementName );
        out.write("<");
        write(elementName);
        
        // Attributes appear in the key-set order of Properties, which is not insertion order. Each
        // key must be a String or the cast fails.
        Iterator/*<Object>*/ keyIterator = properties.keySet().iterator();
        while (keyIterator.hasNext())
        {
            out.write(" ");
            String key = (String) keyIterator.next();
            write(key);
            out.write("=\"");
            write(properties.getProperty(key));
            out.write("\"");
        }
        
        out.write(">");
    }

    public void writeElementEnd() throws IOException
    {
    	assert( elementNames.size() > 0 );
    	
        // Pops the name pushed by the most recent unmatched writeElementStart.
        String name = (String) elementNames.pop();
        
        out.write("</");
        write(name);
        out.write(">");
    }

    public void writeEmptyElement(final String elementName) throws IOException
    {
        assert( elementName != null );
    	
        out.write("<");
        write(elementName);
        out.write("/>");
    }
    
    public void writeEmptyElement(final String elementName, final Properties properties) throws IOException
    {
    	assert( properties != null && elementName != null );
    	
        out.write("<");
        write(elementName);
        
        Iterator keyIterator = properties.keySet().iterator();
        while (keyIterator.hasNext())
        {
            out.write(" ");
            String key = (String) keyIterator.next();
            write(key);
            out.write("=\"");
            write(properties.getProperty(key));
            out.write("\"");
        }
        
        out.write("/>");
    }
}
