package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AbortException extends XQueryException
{
	private AbortException()
	{
		super("Abort of expression visitor.");
	}

    public Throwable fillInStackTrace()
    {
        /* No stack trace is captured; the single shared instance is thrown
         * wherever a visitor aborts.
         */
        return this;		
    }
    

	/**
	 * Private constructor makes this the only instance, which is thrown to stop a visitor early.
	 */
	public static final AbortException Singleton = new AbortException();
}
