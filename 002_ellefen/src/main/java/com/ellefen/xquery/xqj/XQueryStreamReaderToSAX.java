package com.ellefen.xquery.xqj;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.xquery.XQException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes an XQueryStreamReader object's data to SAX handlers. Although this
 * class may be referred to by user applications, it is modeled as an internal
 * class.
 * 
 */

public class XQueryStreamReaderToSAX {

    /**
     * Upper bound on the chars passed in one characters() call; a 2500-char text arrives as 1000,
     * 1000 and 500.
     */
    static final int BUFFER_SIZE = 1000;

    /**
     * Writes the data from an XQueryStreamReader object to a given SAX
     * ContentHandler.
     * 
     * @param reader
     *            The XQueryStreamReader object to read from.
     * @param contentHandler
     *            The SAX ContentHandler object to write information about the
     *            reader content.
     * @param lexicalHandler
     *            The SAX LexicalHandler object to write lexical event.
     * @exception XQException
     *                Thrown if reading the stream fails, if the stream contains
     *                an entity reference, or if a SAX handler reports an error.
     */
    public static void write(XQueryStreamReader reader,
            ContentHandler contentHandler, LexicalHandler lexicalHandler)
            throws XQException {
        // One buffer serves every characters() call, so each chunk overwrites the previous one.
        char[] buffer = new char[BUFFER_SIZE];
        AttributesImpl attributes = new AttributesImpl();
        // namespace URI, local name and qualified name of each open element
        String[] nsNames = new String[30];
        // Number of namespace declarations made by the open element at each depth, used to pop
        // them again at its end.
        int[] nsSizes = new int[10];
        // Count of prefixes on the nsPrefixes stack; the next declared prefix is stored at this
        // index.
        int nsLast = 0;
        String[] nsPrefixes = new String[10];
        // Keeps the previous relevant event across iterations, so adjacent top-level texts can be
        // detected.
        int currentEvent = 0;

        try {
            // Sent once before any event; endDocument follows only a normal end of stream, never
            // an exception.
            contentHandler.startDocument();

            int ns_len, ns_cur;
            String ns_prefix;
            String uri, prefix, qname, local;
            String av_prefix, av_uri, av_local, av_value;
            int attcount, d;
            int depth = 0;

            // Runs until next() returns 0; event 13 replaces the reader inside the loop.
            while (true) {
                // set the last event
                int lastEvent = currentEvent;

                // reset the current event
                currentEvent = 0;

                // get the next event
                int event = reader.next();

                // just return if we are done
                if (event == 0)
                    break;

                // set the current event
                currentEvent = event;

                switch (event) {

                case 1:
                    // start element
                    if (depth == nsSizes.length) {
                        // Resize names
                        String[] newNames = new String[nsNames.length * 2];
                        // Doubling both arrays together keeps three name slots per depth; e.g. the
                        // 11th open element grows them to 20 and 60.
                        System.arraycopy(nsNames, 0, newNames, 0,
                                nsNames.length);
                        nsNames = newNames;
                        // Resize sizes
                        int[] newSizes = new int[nsSizes.length * 2];
                        System.arraycopy(nsSizes, 0, newSizes, 0,
                                nsSizes.length);
                        nsSizes = newSizes;
                    }

                    // get the namespace count
                    ns_len = reader.getNamespaceCount();
                    // Recorded before pushing, so the matching end event pops exactly this many
                    // prefixes.
                    nsSizes[depth] = ns_len;

                    // resize the prefixes array if we need to
                    if (nsLast + ns_len >= nsPrefixes.length) {
                        // Twice the old size plus this element's declarations, so even a count
                        // larger than the array fits; only the nsLast used entries are copied.
                        // E.g. length 10, nsLast 8, ns_len 5 gives 25.
                        String[] newPrefixes = new String[nsPrefixes.length * 2
                                + ns_len];
                        System.arraycopy(nsPrefixes, 0, newPrefixes, 0, nsLast);
                        nsPrefixes = newPrefixes;
                    }

                    // write the namespace declarations
                    for (ns_cur = 0; ns_cur < ns_len; ns_cur++) {
                        // A null prefix is the default namespace, which SAX reports as the empty
                        // string.
                        ns_prefix = reader.getNamespacePrefix(ns_cur);
                        if (ns_prefix == null)
                            ns_prefix = "";

                        // SAX requires prefix mappings to start before the startElement they apply
                        // to.
                        contentHandler.startPrefixMapping(ns_prefix, reader
                                .getNamespaceURI(ns_cur));
                        nsPrefixes[nsLast++] = ns_prefix;
                    }

                    // get the element namespace and prefix
                    uri = reader.getNamespaceURI();
                    // No namespace: SAX takes an empty URI, and any prefix is dropped, so qname is
                    // just the local name.
                    if (uri == null) {
                        prefix = null;
                        uri = "";
                    } else {
                        prefix = reader.getPrefix();
                    }

                    local = reader.getLocalName();
                    if (prefix == null) {
                        qname = local;
                    } else {
                        qname = prefix + ":" + local;
                    }

                    // save the element
                    nsNames[depth * 3] = uri;
                    // Stored so endElement reports the same names as startElement without asking
                    // the reader at the end event.
                    nsNames[depth * 3 + 1] = local;
                    nsNames[depth * 3 + 2] = qname;

                    // write attributes
                    attributes.clear();
                    // The same AttributesImpl is reused for every element, hence the clear()
                    // above.
                    attcount = reader.getAttributeCount();
                    for (d = 0; d < attcount; d++) {
                        av_prefix = reader.getAttributePrefix(d);
                        av_uri = reader.getAttributeNamespace(d);
                        av_local = reader.getAttributeLocalName(d);
                        av_value = reader.getAttributeValue(d);

                        // Unprefixed attributes get an empty namespace URI whatever the reader
                        // returns; every attribute is typed CDATA.
                        if (av_prefix == null) {
                            attributes.addAttribute("", av_local, av_local,
                                    "CDATA", av_value);
                        } else {
                            attributes.addAttribute(av_uri, av_local, av_prefix
                                    + ":" + av_local, "CDATA", av_value);
                        }
                    }

                    contentHandler.startElement(uri, local, qname, attributes);
                    // depth counts the elements whose startElement has been sent.
                    depth++;
                    break;

                // The most recent open element sits at depth-1, slots depth*3-3 to depth*3-1; e.g.
                // depth 2 reads slots 3, 4, 5. Relies on each end event matching an earlier start.
                case 2:
                    // write endElement
                    contentHandler.endElement(nsNames[depth * 3 - 3],
                            nsNames[depth * 3 - 2], nsNames[depth * 3 - 1]);
                    depth--;

                    // write endPrefixMapping
                    ns_len = nsSizes[depth];
                    // Pops this element's prefixes off the stack; their mappings end after
                    // endElement, as SAX requires.
                    nsLast -= ns_len;
                    for (ns_cur = nsLast; ns_cur < nsLast + ns_len; ns_cur++) {
                        contentHandler.endPrefixMapping(nsPrefixes[ns_cur]);
                    }
                    break;

                case 3: {
                    // write pi
                    contentHandler.processingInstruction(reader.getPITarget(),
                            reader.getPIData());
                    break;
                }

                case 4: {
                    // write the text in buffer-sized chunks
                    String text = reader.getText();
                    // An empty text sends no characters() call.
                    int text_len = text.length();
                    int text_off = 0;
                    while (text_off < text_len) {
                        int add_len = text_len - text_off > BUFFER_SIZE ? BUFFER_SIZE
                                : text_len - text_off;
                        text.getChars(text_off, text_off + add_len, buffer, 0);
                        contentHandler.characters(buffer, 0, add_len);
                        text_off += add_len;
                    }
                    break;
                }

                // Comments are dropped when no LexicalHandler is given.
                case 5: {
                    if (lexicalHandler != null) {
                        lexicalHandler.comment(reader.getText().toCharArray(),
                                0, reader.getText().length());
                    }
                    break;
                }

                // Ends the whole write with an XQException; endDocument is not sent.
                case 10:
                    throw new XQException(XQXMLMessage.Messages.getMessage("SAX0001"));

                case 11: {
                    // top-level text; consecutive ones are separated by a space
                    assert depth == 0;

                    // get the text
                    String text = reader.getText();
                    int buf_len = buffer.length;
                    int text_len = text.length();
                    int text_off, add_len;
                    text_off = 0;
                    add_len = text_len;

                    // Directly after another top-level text, a space goes first in the same chunk,
                    // leaving room for 999 chars; e.g. "ab" goes out as " ab" with length 3, and
                    // an empty text as a lone space.
                    if (depth == 0 && lastEvent == 11) {
                        buffer[0] = ' ';
                        add_len = add_len > (buf_len - 1) ? (buf_len - 1)
                                : add_len;
                        text.getChars(text_off, text_off + add_len, buffer,
                                1);
                        contentHandler.characters(buffer, 0, add_len + 1);
                        // text_off now counts the text chars sent; add_len is what is left.
                        text_off = add_len;
                        add_len = text_len - add_len;
                    }

                    // The rest goes out in full buffers; 2500 chars after a space are sent as 1000
                    // (space plus 999), 1000, 501.
                    while (add_len > 0) {
                        add_len = add_len > buf_len ? buf_len : add_len;
                        text.getChars(text_off, text_off + add_len, buffer,
                                0);
                        contentHandler.characters(buffer, 0, add_len);
                        text_off += add_len;
                        add_len = text_len - text_off;
                    }
                    break;
                }

                case 12: {
                    // write the character array
                    { CharSequence chars = reader.getCharactersArray(); contentHandler.characters(chars.toString().toCharArray(), 0, chars.length()); }
                    break;
                }

                // Later events come from the new reader; keeping the previous event lets top-level
                // text separation span the switch.
                case 13: {
                    // switch streams
                    reader = reader.getStream();
                    currentEvent = lastEvent;
                    break;
                }

                // Two top-level texts separated only by ignored events still get the space between
                // them.
                default:
                    // ignored events do not change the last event
                    currentEvent = lastEvent;
                    break;
                }
            }
            contentHandler.endDocument();
        } catch (XQueryException e) {
            // Reader errors and handler errors both surface as XQException; the SAX error is kept
            // as the cause.
            throw Util.createXQException(e, null);
        } catch (SAXException e) {
            throw Util.createXQExceptionWithMessageString(XQXMLMessage.Messages
                    .getMessage("SAX0002"), e);
        }
    }
}
