/*
 * Reads from an item's stream reader, passing the ownership flag through to the base reader.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.stream.SubXQueryStreamReader;

class SItemSubSXQueryStreamReader extends SubXQueryStreamReader
{
    public SItemSubSXQueryStreamReader(SItem sItem, boolean ownership)
    {
        super(sItem.xsr, ownership);
    }
}
