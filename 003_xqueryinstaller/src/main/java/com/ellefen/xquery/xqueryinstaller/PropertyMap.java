package com.ellefen.xquery.xqueryinstaller;

import java.util.Properties;

/**
 * The key/value table LicenseReader loads from each properties entry of the installed jar.
 */
class PropertyMap extends Properties {
}
