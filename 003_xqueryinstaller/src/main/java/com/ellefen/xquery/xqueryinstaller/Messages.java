package com.ellefen.xquery.xqueryinstaller;

import java.io.IOException;
import java.util.PropertyResourceBundle;

/**
 * The Messages bundle, read from Messages.properties. ResourceBundle looks up .properties files
 * through ClassLoader.getResource, which UnpackAndInstall's class loader answers only for images;
 * it finds this class instead, which reads the file through getResourceAsStream.
 */
public class Messages extends PropertyResourceBundle {

    public Messages() throws IOException {
        super(Messages.class.getResourceAsStream("Messages.properties"));
    }
}
