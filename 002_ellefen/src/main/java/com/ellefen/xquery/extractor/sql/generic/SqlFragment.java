package com.ellefen.xquery.extractor.sql.generic;

import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.ExternalVariable;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile.SQLExpression;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile.SQLFragment;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for holding a SQL-String together with some bindMarkerInfo
 */

public final class SqlFragment implements SQLFragment {

	private FastStringBuffer _sqlStmt = null;

	// contains Marker objects for the jdbc-setXXX marker
	private List _bindMarkerInfoJdbcSetXXX = null; // -> Marker.java

	// use a List of _sqlStmt and
	// a List of Marker.java containing the marker information
	// see also getSqlStmt
	// this variable is != null if there are markers which need inlining
	private List _sqlStmtList = null; // List contains FastStringBuffers
	/**
	 * Inlining layout: _sqlStmtList holds the text before each marker, one entry per marker in
	 * _bindMarkerInfoForInlining, and _sqlStmt holds the text after the last marker. For example,
	 * "a = ", m1, " AND b = ", m2, ")" is stored as the list ["a = ", " AND b = "], the markers
	 * [m1, m2] and the trailing _sqlStmt ")".
	 */
	private List _bindMarkerInfoForInlining = null; // List contains
													// Marker.java

	private Expression _algebraTree = null;

	private ExpressionLocation _expressionLocation = null;

	public static final int PREPARE = 1;
	public static final int EXEC = 2;

	/*****
	 * indicates that the execute() is deferred until the first item is
	 * requested
	 *****/
	public static final int EXEC_DEFERRED_FETCH = 3;

	public static final int EXEC_DEFERRED_UPDATE = 4;

	public static final int CLEANUP_EXECUTE = 5;
	public static final int CLEANUP_STMT = 6;

	/** defines the constant for the actual execute */
	private int _executeAt = EXEC;

	protected GenericSqlVisitor _visitor = null;

	/**
	 * Every constructor starts with a single buffer and no markers, so neither marker mode is
	 * chosen yet.
	 */
	public SqlFragment(GenericSqlVisitor visitor) {
		_visitor = visitor;
		_sqlStmt = createStringBuffer();
	}

	public SqlFragment(GenericSqlVisitor visitor, int capacity) {
		_visitor = visitor;
		_sqlStmt = createStringBuffer(capacity);
	}

	public SqlFragment(GenericSqlVisitor visitor, String str) {
		_visitor = visitor;
		_sqlStmt = createStringBuffer().append(str);
	}

	public SQLFragment append(String str) {
		if (str == null)
			return this;
		_sqlStmt.append(str);
		return this;
	}

	public SQLFragment append(StringBuffer sb) {
		if (sb == null)
			return this;
		_sqlStmt.append(sb);
		return this;
	}

	public SQLFragment append(char c) {
		_sqlStmt.append(c);
		return this;
	}

	public SQLFragment append(int i) {
		_sqlStmt.append(String.valueOf(i));
		return this;
	}

	public SqlFragment append(Expression expression) throws XQueryException {
		assert expression != null;
		expression.accept(this, _visitor);
		return this;
	}

	public SQLFragment append(SQLExpression sqlExpression) throws XQueryException {
		assert sqlExpression != null;
		((Expression) sqlExpression).accept(this, _visitor);
		return this;
	}

	public final void appendNewLine() throws XQueryException {
		_visitor.appendNewLine(this);
	}

	public final void appendNewLineIfPrettySql() throws XQueryException {
		_visitor.appendNewLine(this);
	}

	public final void increaseIndent(String str) throws XQueryException {
		_visitor.increaseIndent(str);
	}

	public final void decreaseIndent(String str) throws XQueryException {
		_visitor.decreaseIndent(str);
	}

	/**
	 * method for appending a fragment - this can contain a bindMarker
	 */
	public SQLFragment append(SQLFragment fragment) {
		if (fragment == null) {
			return this;
		}
		SqlFragment sqlFragment = (SqlFragment) fragment;
		// A source with no markers contributes text only. The mode-mixing checks below are assert
		// statements, so they run only when assertions are enabled.
		if ((sqlFragment.getBindMarkerInfoJdbcSetXXX() == null) && (sqlFragment.getBindMarkerInfoInlining() == null)) { // no
																														// bindMarkers
			// inlining or use jdbc-bindMarkers
			_sqlStmt.append(sqlFragment._sqlStmt);
		}
		else if (sqlFragment.getBindMarkerInfoJdbcSetXXX() != null) { // use
																		// jdbc-bindMarkers
			assert _bindMarkerInfoForInlining == null : "Mixing up bindMarkers inlining and using jdbc-bindMarkers is not supported.";
			_sqlStmt.append(sqlFragment._sqlStmt);

			// put the source markerInfo to the target MarkerInfo
			_bindMarkerInfoJdbcSetXXX = createListIfNotExists(_bindMarkerInfoJdbcSetXXX);
			// The source's "?" markers come after all existing text, so appending its markers at
			// the end keeps list order equal to parameter order.
			_bindMarkerInfoJdbcSetXXX.addAll(sqlFragment.getBindMarkerInfoJdbcSetXXX());
		}
		else if (sqlFragment.getBindMarkerInfoInlining() != null) { // use
																	// inlining
			// if inlining is used jdbc-markers are not supported
			assert _bindMarkerInfoJdbcSetXXX == null : "Mixing up bindMarkers inlining and using jdbc-bindMarkers is not supported.";
			_sqlStmtList = createListIfNotExists(_sqlStmtList);

			boolean bFirstTime = true;
			assert sqlFragment._sqlStmtList != null && !sqlFragment._sqlStmtList.isEmpty();
			for (Iterator iter = sqlFragment._sqlStmtList.iterator(); iter.hasNext();) {
				FastStringBuffer str = (FastStringBuffer) iter.next();
				// The source's first segment continues this fragment's trailing text, so both join
				// into one segment that precedes the source's first marker.
				if (bFirstTime) {
					// when appending the first time merge
					// the 2 string buffers together otherwise they may have
					// different marker infos
					_sqlStmt.append(str); // merge string-buffers

					_sqlStmtList.add(_sqlStmt);
					bFirstTime = false;
				}
				else {
					// Later segments are the source's own buffer objects, shared rather than
					// copied.
					_sqlStmtList.add(str);
				}
			}
			// Create a new string buffer for the text after the last
			// marker of the appended fragment
			_sqlStmt = createStringBuffer(sqlFragment._sqlStmt.toString());
			// put the source markerInfo to the target MarkerInfo
			_bindMarkerInfoForInlining = createListIfNotExists(_bindMarkerInfoForInlining);
			_bindMarkerInfoForInlining.addAll(sqlFragment.getBindMarkerInfoInlining());
		}
		// In every state the inlining lists are either both null or the same length, one text
		// segment per marker; getSqlStmt depends on this pairing.
		assert (_bindMarkerInfoForInlining == null && _sqlStmtList == null)
				|| (_bindMarkerInfoForInlining.size() == _sqlStmtList.size());
		return this;
	}

	/**
	 * This method adds a bind-marker instead of a value
	 * 
	 * @param bindMarker
	 * @param addMarkerForLater
	 *            true - the marker is kept here and its value is inlined
	 *            into the sql later on. false - a jdbc marker "?" is
	 *            appended and the value is set via jdbc setXXX.
	 */
	public SqlFragment append(BindMarker bindMarker, boolean addMarkerForLater) throws XQueryException {
		assert bindMarker != null;

		// store the information of the bindMarker in the SQLFragment
		Marker bindMarkerInfo = new Marker(bindMarker);

		if (addMarkerForLater) {
			// if inlining is used jdbc-markers are not supported
			assert _bindMarkerInfoJdbcSetXXX == null : "Mixing up bindMarkers inlining and using jdbc-bindMarkers is not supported";
			// save the "current" string buffer in an list
			_sqlStmtList = createListIfNotExists(_sqlStmtList);
			// The text written so far becomes the segment in front of this marker, and getSqlStmt
			// places the marker's literal right after it.
			_sqlStmtList.add(_sqlStmt);

			// create a new string buffer for the next elements coming in
			_sqlStmt = createStringBuffer();

			// save the bindMarker info to own list (needed for inlining of
			// replacements)
			_bindMarkerInfoForInlining = createListIfNotExists(_bindMarkerInfoForInlining);
			_bindMarkerInfoForInlining.add(bindMarkerInfo);
		}
		else {
			// use the jdbc marker
			assert _bindMarkerInfoForInlining == null : "Mixing up bindMarkers inlining and using jdbc-bindMarkers is not supported.";
			// The "?" and its marker are added together, so the n-th marker in the list binds the
			// n-th "?" parameter.
			_sqlStmt.append("?");

			// save the bindMarker info to own list (needed for jdbc setXXX)
			_bindMarkerInfoJdbcSetXXX = createListIfNotExists(_bindMarkerInfoJdbcSetXXX);
			_bindMarkerInfoJdbcSetXXX.add(bindMarkerInfo);
		}

		return this;
	}

	/**
	 * Returns true if this sql fragment contains at least one bind marker.
	 */
	public boolean hasBindMarkers() {
		return _bindMarkerInfoJdbcSetXXX != null || _bindMarkerInfoForInlining != null;
	}

	/**
	 * for extractor
	 */
	public FastStringBuffer getSqlStmt() {
		// if inline replacement has to be made do it here:
		FastStringBuffer sb = null;

		if (_sqlStmtList != null) { // indicates usage of inline replacements
			sb = createStringBuffer();
			// get the bindMarker information
			Iterator it = _bindMarkerInfoForInlining.iterator();
			assert (_bindMarkerInfoForInlining.size() == _sqlStmtList.size());
			// Each segment is followed by its marker's literal. With m1 = "x" and m2 = 5 the
			// layout above gives "a = 'x' AND b = 5)".
			for (Iterator iter = _sqlStmtList.iterator(); iter.hasNext();) {
				FastStringBuffer str = (FastStringBuffer) iter.next();
				sb.append(str);

				Marker info = (Marker) it.next();
				String strValue = info.getValueAsString();
				sb.append(strValue);
			}
			sb.append(_sqlStmt);
		}
		else {
			// Without inline markers the live buffer is returned, not a copy, so appending to the
			// result changes this fragment.
			sb = _sqlStmt;
		}

		return sb;
	}

	/**
	 * After this call the statement text is kept only when extractor logging is enabled, and the
	 * algebra and visitor references are dropped.
	 */
	public void prepareDone() {
		// keep the statement text if extractor logging is enabled
		if (!LogManager.getInstance().comEllefenXqueryExtractor.isLoggable()) {
			_sqlStmt = null;
		}
		_algebraTree = null;
		_visitor = null;
	}

	public String getSqlString() {
		return getSqlStmt().toString();
	}

	/**
	 * method for retrieving the bindMarkerInformation
	 * 
	 * @return null if no marker is present else a list of Marker
	 */
	public List getBindMarkerInfoJdbcSetXXX() {
		return _bindMarkerInfoJdbcSetXXX;
	}

	/**
	 * method for retrieving the bindMarkerInformation
	 * 
	 * @return null if no marker is present else a list of Marker
	 */
	public List getBindMarkerInfoInlining() {
		return _bindMarkerInfoForInlining;
	}

	/**
	 * method for clearing all bindMarker settings from the previous execution
	 */
	public void clearBindMarkers() {
		// only inlining markers are reset
		for (Iterator iter = _bindMarkerInfoForInlining.iterator(); iter.hasNext();) {
			// Only the set-flag is cleared. The old value and its cached string stay until the
			// next setValue replaces them. Jdbc markers are not touched.
			Marker mi = (Marker) iter.next();
			mi.clearValue();
		}
	}

	/**
	 * check whether this sql fragment has a jdbc marker with a given name.
	 * 
	 * @param name
	 *            the variable name, compared case-insensitively
	 */
	public boolean containsBindMarker(String name) {
		if (_bindMarkerInfoJdbcSetXXX == null) {
			return false;
		}
		int size = _bindMarkerInfoJdbcSetXXX.size();
		for (int i = 0; i < size; i++) {
			Marker markerInfo = (Marker) _bindMarkerInfoJdbcSetXXX.get(i);
			ExternalVariable ev = markerInfo.getExternalVariable();
			if (ev.getVarName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * for extractor
	 */
	public Expression getAlgebra() {
		return _algebraTree;
	}

	/**
	 * sets the algebra and the execute point.
	 * 
	 * @param executeAt
	 * @param algebra
	 */
	public void setExecuteAt(int executeAt, Expression algebra) {
		assert algebra != null;
		// Only the six constants PREPARE through CLEANUP_STMT are accepted, and the algebra must
		// be non-null.
		assert executeAt == PREPARE || executeAt == EXEC || executeAt == EXEC_DEFERRED_FETCH
				|| executeAt == EXEC_DEFERRED_UPDATE || executeAt == CLEANUP_EXECUTE || executeAt == CLEANUP_STMT;
		_algebraTree = algebra;

		_executeAt = executeAt;
	}

	/**
	 * for extractor
	 */
	public int getExecuteAt() {
		return _executeAt;
	}

	public ExpressionLocation getExpressionLocation() {
		return _expressionLocation;
	}

	public void setExpressionLocation(ExpressionLocation expressionLocation) {
		_expressionLocation = expressionLocation;
	}

	private FastStringBuffer createStringBuffer() {
		return new FastStringBuffer();
	}

	private FastStringBuffer createStringBuffer(int capacity) {
		return new FastStringBuffer(capacity);
	}

	private FastStringBuffer createStringBuffer(String str) {
		return new FastStringBuffer(str);
	}

	private List createListIfNotExists(List list) {
		return list == null ? new ArrayList() : list;
	}

	public String toString() {
		String retVal = "SQL"; //$NON-NLS-1$

		switch (_executeAt) {
		case PREPARE:
			retVal += " PREPARE"; //$NON-NLS-1$
			break;
		case EXEC:
			retVal += " EXEC"; //$NON-NLS-1$
			break;
		case EXEC_DEFERRED_FETCH:
			retVal += " EXEC_DEFERRED_FETCH"; //$NON-NLS-1$
			break;
		case EXEC_DEFERRED_UPDATE:
			retVal += " EXEC_DEFERRED_UPDATE";
			break;
		case CLEANUP_EXECUTE:
			retVal += " CLEANUP_EXECUTE";
			break;
		case CLEANUP_STMT:
			retVal += " CLEANUP_STMT";
			break;
		}

		retVal += SqlConstants.EOL;

		retVal += (getSqlStmt().toString());

		return retVal;
	}

	/**
	 * Class for storing information about the bindmarker
	 */
	public static class Marker {

		private final ExternalVariable _externalVariableInfo; // which
																// external
																// var
		private final int _jdbcType; // which jdbc-type
		private Object _value = null; // key-Value
		private String _strValue = null;
		private boolean _bValueIsSet = false;

		public Marker(BindMarker bindMarker) throws XQueryException {
			_externalVariableInfo = bindMarker.getExternalVariable();

			_jdbcType = bindMarker.getJdbcTypeCode();
		}

		public ExternalVariable getExternalVariable() {
			return _externalVariableInfo;
		}

		public int getJdbcTypeCode() {
			return _jdbcType;
		}

		public void setValue(Object value) {
			_bValueIsSet = true;
			_value = value;
			// Without this reset, getValueAsString would keep returning the text of the previous
			// value.
			_strValue = null; // reset _strValue for the lazy init in
								// getValueAsString
		}

		public Object getValue() {
			// An unset marker reports null even if a value was stored before clearValue.
			return (_bValueIsSet) ? _value : null;
		}

		public String getValueAsString() {
			if (_strValue == null) { // lazy init
				_strValue = convertValueToString(_value);
			}
			// The string is computed even when no value is set, but null is returned in that case.
			// A value that was set to null yields "NULL".
			return (_bValueIsSet) ? _strValue : null;
		}

		/**
		 * returns the name of the external variable
		 */
		public String getVarName() {
			return _externalVariableInfo.getVarName();
		}

		/**
		 * returns the key part of the external variable
		 */
		public int getKeyPart() {
			return _externalVariableInfo.getPart();
		}

		public void clearValue() {
			_bValueIsSet = false;
		}

		public boolean isValueSet() {
			return _bValueIsSet;
		}

		private String convertValueToString(Object value) {
			String strValue = null;
			if (value == null) {
				strValue = "NULL";
			}
			else if (value instanceof String) {

				// Embedded single quotes are doubled so the literal stays one SQL string: O'Brien
				// becomes 'O''Brien'.
				StringBuffer newStr = new StringBuffer();
				newStr.append("'");
				newStr.append(((String) value).replaceAll("'", "''"));
				newStr.append("'");
				strValue = newStr.toString();
			}
			else if (value instanceof Date) {
				StringBuffer newStr = new StringBuffer();
				// JDBC escape syntax for a date literal, for example {d 'yyyy-mm-dd'}.
				newStr.append("{d '");
				newStr.append(((Date) value).toString());
				newStr.append("'}");
				strValue = newStr.toString();
			}
			else if (value instanceof Time) {
				StringBuffer newStr = new StringBuffer();
				newStr.append("{t '");
				newStr.append(((Time) value).toString());
				newStr.append("'}");
				strValue = newStr.toString();
			}
			else if (value instanceof Timestamp) {
				StringBuffer newStr = new StringBuffer();
				// Timestamp.toString yields yyyy-mm-dd hh:mm:ss.fffffffff inside the {ts '...'}
				// escape.
				newStr.append("{ts '");
				newStr.append(((Timestamp) value).toString());
				newStr.append("'}");
				strValue = newStr.toString();
			}
			else {
				// Other values are inlined unquoted by toString, so an Integer 5 becomes 5.
				strValue = value.toString();
			}
			return strValue;
		}

		@Override
		public String toString() {
			return getVarName() + " " + (_bValueIsSet ? String.valueOf(_value) : "Not set");
		}
	}
}
