/*
 * Pairs a prefix and a suffix SQL fragment that are emitted around a renamed select item's
 * operand.
 */
package com.ellefen.xquery.extractor.sql.db2.zos;

import com.ellefen.xquery.extractor.sql.generic.SqlFragment;

class FunctionInlining {
	SqlFragment _prefix;
	SqlFragment _suffix;

	public FunctionInlining(SqlFragment prefix, SqlFragment suffix) {
		_prefix = prefix;
		_suffix = suffix;
	}
}
