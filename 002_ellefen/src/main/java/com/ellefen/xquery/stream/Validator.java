package com.ellefen.xquery.stream;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.saxon.om.Name10Checker;
import com.ellefen.xquery.saxon.om.NameChecker;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;

/**
 * Provides static methods that validate the current event of an XQueryStreamReader,
 * e.g., XML name checking of element, attribute or PI names,
 * duplicate attribute checking, etc.
 *
 */
public class Validator  {

    /**
     * Name checker.  A single object to save the overhead of creating a new object every validation call.
     */
    private static NameChecker nameChecker = Name10Checker.getInstance();
    
    // -------------------------------------------------
    // Initialization
    // -------------------------------------------------
    
   /**
     * Not instantiable; all methods are static.
    */
    private Validator() {
    }

    // -------------------------------------------------------------------------
    // XQueryStreamReader event validations
    // -------------------------------------------------------------------------
    
    
    /**
     * Validates the names and attributes of the current element.
     * @param sr  Stream reader to validate.
     * @throws XQueryException if an error is found during validation.
     */
    public static void validateStartElement(XQueryStreamReader sr)
    throws XQueryException
    {                
        assert (sr.getEventType() == 1);
        
        String curNamespace = sr.getNamespaceURI(); // namespace URI bound to current NAME
        String curName = sr.getLocalName(); // local name of the current NAME
        String curNamePrefix = sr.getPrefix();
        
        // A null prefix passes checkNCName, so unprefixed names are accepted.
        checkNCName(curName, "STR0002");
        checkNCName(curNamePrefix, "STR0003");
        // A prefix must be bound to a namespace URI.
        if (curNamePrefix != null) {
            if (curNamespace == null) {
                throw new XQueryException("STR0010", XQXMLMessage.Messages, new String[] {curNamePrefix});
            }
        }
        
        int attrCount = sr.getAttributeCount();
        
        // Keys are the local name alone for unqualified attributes and namespace URI in braces followed by
        // local name otherwise, e.g. "urn:a" and "b" give "{urn:a}b".
        HashSet pool = new HashSet(); // Stores names pairs for duplicate attribute checking.
        
        // Iterate through the attributes for the current element.
        for (int i=0; i < attrCount; i++) {
            String attrNS = sr.getAttributeNamespace(i);            
            String attrName = sr.getAttributeLocalName(i);
            String attrPrefix = sr.getAttributePrefix(i);
                    
            checkNCName(attrName, "STR0002");
            checkNCName(attrPrefix, "STR0003");
            if (attrPrefix != null) {
                if (attrNS == null) {
                    throw new XQueryException("STR0010", XQXMLMessage.Messages, new String[] {attrPrefix});
                }
            }
            if (attrNS == null) {
                // An unqualified attribute named "xmlns" is a namespace declaration and is
                // rejected as an attribute.
                if ("xmlns".equals(attrName)) {
                            throw new XQueryException("STR0005", XQXMLMessage.Messages, tripleToString(attrName, attrPrefix, attrNS));
                }
            } else {
                // Attributes in this namespace URI are rejected.
                if ("http://www.w3.org/2000/xmlns/".equals(attrNS)) {
                    throw new XQueryException("STR0005", XQXMLMessage.Messages, tripleToString(attrName, attrPrefix, attrNS));
                }
            }

            // Encode attribute pair as a single String to simplify duplicate attribute checking.
            if (attrNS == null) {
                // A failed add means this name was already seen on the element.
                if (! pool.add(attrName)) {
                    throw new XQueryException("STR0001", XQXMLMessage.Messages, tripleToString(attrName, attrPrefix, attrNS));
                }
            } else {
                if (! pool.add(tripleToString(attrName, null, attrNS))) {
                    throw new XQueryException("STR0001", XQXMLMessage.Messages, tripleToString(attrName, attrPrefix, attrNS));
                }
            }
        }

    }

    /**
     * Validates the name of the current attribute.
     * @param sr  Stream reader to validate.
     * @throws XQueryException if an error is found during validation.
     */
    public static void validateAttribute(XQueryStreamReader sr) throws XQueryException
    {
        // A standalone attribute event always has exactly one attribute, at index 0, so no
        // duplicate check is needed.
        assert (sr.getEventType() == 10);
        
        String attrNS = sr.getAttributeNamespace(0);            
        String attrName = sr.getAttributeLocalName(0);
        String attrPrefix = sr.getAttributePrefix(0);
                
        checkNCName(attrName, "STR0002");
        checkNCName(attrPrefix, "STR0003");
        if (attrPrefix != null) {
            if (attrNS == null) {
                throw new XQueryException("STR0010", XQXMLMessage.Messages, new String[] {attrPrefix});
            }
        }
        if (attrNS == null) {
            if ("xmlns".equals(attrName)) {
                        throw new XQueryException("STR0005", XQXMLMessage.Messages, tripleToString(attrName, attrPrefix, attrNS));
            }
        } else {
            if ("http://www.w3.org/2000/xmlns/".equals(attrNS)) {
                throw new XQueryException("STR0005", XQXMLMessage.Messages, tripleToString(attrName, attrPrefix, attrNS));
            }
        }
    }   
    
    /**
     * Validates the target and data of the current processing instruction.
     * @throws XQueryException if an error is found during validation.
     */
    public static void validateProcessingInstruction(XQueryStreamReader sr)
    throws XQueryException
    {
        assert (sr.getEventType() == 3);
        String curName = sr.getPITarget();
        String curData = sr.getPIData();
        
        // The target is checked as an NCName first, then "XML" is refused in any case, so "xMl" is
        // rejected too.
        checkNCName(curName, "STR0007");
        // The target must not be "XML" (case insensitive)
        if (curName.equalsIgnoreCase("XML")) {
            throw new XQueryException("STR0008", XQXMLMessage.Messages);
        }
        if (curData != null) {
            // "?>" in the data would end the processing instruction early when written out.
            if (curData.indexOf("?>") != -1) {
                throw new XQueryException("STR0009", XQXMLMessage.Messages, new String[] {curData});
            }
        }
    }    
        
    /**
     * Validates the content of the current comment.
     * @param sr  Stream reader to validate.
     * @throws XQueryException if an error is found during validation.
     */
    public static void validateComment(XQueryStreamReader sr)
    throws XQueryException
    {
        assert (sr.getEventType() == 5);
        
        String content = sr.getText();
        // "--" is not allowed inside a comment.
        if (content.indexOf("--") != -1) {
            throw new XQueryException("STR0011", XQXMLMessage.Messages, new String[] {content});
        }
        if (content.length() > 0) {
            // A trailing '-' would run into the closing "-->" and form "--"; empty content passes.
            if (content.charAt(content.length() -1) == '-') {
                throw new XQueryException("STR0011", XQXMLMessage.Messages, new String[] {content});
            }
        }

    }    
    
    // -------------------------------------------------------------------------
    // Name Validations
    // -------------------------------------------------------------------------
    
    private static void checkNCName(String name, String errorcode)
    throws XQueryException
    {
        // Null names are accepted, which is how an absent prefix passes.
        if (name != null && !nameChecker.isValidNCName(name)) {
            throw new XQueryException(errorcode, XQXMLMessage.Messages, new String[] {name});
        }
    }
       
    // Formats a name as {namespace}prefix:name for error messages.
                
    private static String tripleToString(String name, String prefix, String namespace)
    {
        assert(name != null);
        // Name "a", prefix "p" and namespace "urn:x" give "{urn:x}p:a"; a null part is left out.
        StringBuffer buf = new StringBuffer();
        if (namespace != null) {
            buf.append("{");
            buf.append(namespace);    
            buf.append("}");    
        }
        if (prefix != null) {
            buf.append(prefix);    
            buf.append(":");                
        }
        buf.append(name);   
        return buf.toString();
        
    }
    
}
