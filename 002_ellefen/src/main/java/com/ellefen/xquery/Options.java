/*
 * Two public constants: base 0 for static context, 1000 for SQL profile.
 */
package com.ellefen.xquery;

public class Options
{
	public final static int OPTION_BASE_STATIC_CONTEXT = 0;

	public final static int OPTION_BASE_SQL_PROFILE = 1000;
}
