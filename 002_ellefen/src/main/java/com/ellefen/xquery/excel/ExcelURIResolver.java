/*
 * Resolves hrefs with the "excel" scheme into a StAX source over a workbook. The href is resolved
 * against the base, its scheme-specific part is opened as a stream and read by POI, and
 * WorkbookFactory turns the workbook into workbook, sheet, row and cell elements. Any other scheme
 * returns null.
 */
package com.ellefen.xquery.excel;

import com.ellefen.xquery.vstax.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * URIResolver that opens a workbook specified as a scheme and scheme-specific part
 */
public class ExcelURIResolver implements URIResolver {

    public ExcelURIResolver() {
    }


    /* (non-Javadoc)
     * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
     */
    public Source resolve(String href, String base) throws TransformerException {
        try {
            URI uri = Utils.toURI(href, base);
            // Under the URIResolver contract, null lets the processor fall back to its default
            // resolution, so non-excel hrefs pass through untouched.
            if (!"excel".equals(uri.getScheme()))
                return null;
            
            // Open the resource URI as a file or URL
            String spec = uri.getSchemeSpecificPart();
            // Everything after "excel:" is treated as the location of the workbook, for example a
            // file path or URL.
            InputStream stream = Utils.openURL(spec);
            
            // Read the workbook
            HSSFWorkbook workbook = new HSSFWorkbook(stream);
            
            // The full URI, scheme included, becomes the name attribute of the workbook element
            // and the location name of the document.
            return WorkbookFactory.createEllefenStAXSource(uri.toString(), workbook);
        } catch (URISyntaxException ex) {
            // Each failure, whether a bad URI, unreadable stream or workbook, or stream setup
            // error, is wrapped so callers see only TransformerException.
            throw new TransformerException(ex);
        } catch (IOException ex) {
            throw new TransformerException(ex);
        } catch (XMLStreamException ex) {
            throw new TransformerException(ex);
        }
    }


}
