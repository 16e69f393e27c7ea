package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.FunctionCall;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Call stack. 
 */
class CallStack
{
    public int size() {
        return list_.size();
    }

    public FunctionCall get(int index) {
       return (FunctionCall)list_.get( index );
    }

    public Iterator iterator() {
        return list_.iterator();
    }


    public String toString()
    {
        String str = "";

        if ( list_.size() > 0 )
        {
            StringBuffer buffer = new StringBuffer();
            for ( Iterator i = list_.iterator(); i.hasNext(); )
            {
                FunctionCall call = (FunctionCall)i.next();
                // Only the first declaration's original name is shown, so every pushed call must
                // have at least one declaration.
                buffer.append( 
                     call.getFunctionDeclarations()[0].getOriginalName().toString() );
                buffer.append( "@" );
                buffer.append( call.getLineNumber() );
                buffer.append( "." );
                buffer.append( call.getColumnNumber() );
                if ( i.hasNext() )
                {
                    buffer.append( ", " );
                }
            }
            String content = buffer.toString();
            Object [] args = new Object[1];
            args[0] = content;
            str = MessageFormat.format( Constants.FMT_CALL_STACK, args );
        }

        return str;
    }


    /**
     * Notification that we have just traversed a function call boundary
     * from a defining environment into a defined environment.
     *
     * @param call Function call.
     */
    public void push( FunctionCall call )
    {
        // The newest call is kept at the end of the list, which is where pop removes from.
        list_.add( call );
    }


    /**
     * Notification that we are about to traverse a function call boundary
     * from a defined environment into a defining environment.
     */
    public FunctionCall pop()
    {
        // Popping an empty stack returns null instead of throwing, so callers must check for null.
        if ( list_.size() > 0 )
        {
             return (FunctionCall)list_.remove( list_.size() - 1 );
        }
        return null;
    }


    private ArrayList list_ = new ArrayList();

}
