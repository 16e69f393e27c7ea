/*
 * Turns an algebra expression tree into SQL text by double dispatch. createSql resets the per-call
 * state, then newSql and appendSql call exp.accept(sql, this), which calls back the visit overload
 * for the node's class; each visit appends its clause and recurses into operands through the same
 * helpers. Dialect choices come from the session's SqlProfile options and overrides and from the
 * ExtractorPragma given to each createSql call, while subclasses supply the abstract conversions
 * and may override the protected hooks. Shared state for one call is the _indent counter for
 * pretty printing, the _prolog that is put before the main statement, the _sqlGlobalCollection
 * holding views and temp-table keys, and the view flags used while a CREATE VIEW body is written.
 * createSql must run before any visit, since visits read _pragmas and _sqlGlobalCollection.
 */
package com.ellefen.xquery.extractor.sql.generic;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraTypeVisitor;
import com.ellefen.xquery.extractor.algebra.GenerateAlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompareAny;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpDifference;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpIntersect;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.ExpressionList;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.LitNull;
import com.ellefen.xquery.extractor.algebra.nodes.Relation;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.Switch;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TupleExpression;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTable;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableRef;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpDelete;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpExists;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpGroup;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpMinus;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpNot;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfLTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfRTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfAbs;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCeiling;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCompare;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfConcat;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfContains;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfExtractPartFromDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfFloor;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfLowerCase;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfReplace;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRound;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStartsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStringLength;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringAfter;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringBefore;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfTranslate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfUpperCase;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.sql.Types;
import com.ellefen.xquery.extractor.algebra.nodes.ExternalVariable;
import com.ellefen.xquery.extractor.algebra.nodes.Constants;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

/**
 * This visitor generates generic sql code for an expression.
 */

public abstract class GenericSqlVisitor implements GenerateSqlVisitor {

    /**
     * Per-call collection that records the views created here and supplies temp-table key values;
     * each createSql replaces it before the tree is visited, and RenameRelation, TempTable and
     * AttributeExpression visits read it.
     */
    protected SqlGlobalCollection _sqlGlobalCollection;

    /**
     * Source of the SQL profile, metadata, factory, counters and database type consulted
     * throughout generation; fixed for the visitor's lifetime.
     */
    protected final ExtractorSession _session;
    
    /**
     * Options of the current createSql call; it stays null until the first call, so no visit may
     * run before one, since many visits read pretty printing and string options from it.
     */
    protected ExtractorPragma _pragmas;

    /**
     * Column at which the next pretty-printed line starts; every increaseIndent, identLevel or
     * open parenthesis is paired with its reverse, otherwise all later lines shift.
     */
    protected int _indent = 0;
    
    /**
     * Types expression nodes that the visits build on the fly, such as casts, comparisons and JDBC
     * escapes, so that later visits of those nodes can read their JDBC types.
     */
    protected final AlgebraTypeVisitor _algebraTypeVisitor;
    
    /**
     * True while a CREATE VIEW body is being written; each BindMarker visit passes it to the
     * fragment along with the marker.
     */
    protected boolean _inCreateView = false;
    
    /**
     * Carries, across views created while another view body is written, whether any view built so
     * far had bind markers; it is cleared when the outermost view finishes.
     */
    protected boolean _bDependentViewHasBindMarkers = false;
    
    
    /**
     * A prologue is a SqlFragment with binding markers. During the execution of a sql fragment,
     * we might want to add something that needs binding markers and that is used only once during
     * the execution. The prologue is a set of prologue item that need to be applied before
     * the main fragment is put into execution.
     * 
     * This can be used to create object or de declare temporary variables. 
     */
    protected SqlFragment _prolog = null;
    
    // Literal Escaping for Identifier.
    // Initialized in constructor

    private String _catalogIdentifierQuoteChar = null;

    /**
     * Compiled from the catalog quote string and used to find each quote inside a catalog name;
     * stays null unless the identifier escaping kind is 4 and the quote string is non-empty.
     */
    private Pattern _pCatalogIdentifierEscaping = null;

    /**
     * Replacement for each quote found in a catalog name: the quote written twice.
     */
    private String _catalogIdentifierQuoteCharEscaped = null;

    /**
     * Quote written around schema names; null means schema names are written bare by appendValue.
     */
    private String _schemaIdentifierQuoteChar = null;

    /**
     * Finds each schema quote inside a schema name; null leaves schema names unescaped even when
     * they are quoted.
     */
    private Pattern _pSchemaIdentifierEscaping = null;

    /**
     * The schema quote doubled, used as the replacement for each quote inside a schema name.
     */
    private String _schemaIdentifierQuoteCharEscaped = null;

    /**
     * Quote written around plain identifiers such as table and column names; null writes them
     * bare.
     */
    private String _identifierQuoteChar = null;

    /**
     * Finds each identifier quote inside a name; set only when the escaping kind is 4 and the
     * quote is non-empty.
     */
    private Pattern _pIdentifierEscaping = null;

    /**
     * The identifier quote doubled, so a name a"b with quote " is written "a""b".
     */
    private String _identifierQuoteCharEscaped = null;

    // Information for literal escaping.
    // Initialized in constructor

    private String _literalQuoteChar = null;

    /**
     * Finds each literal quote inside a string literal; null when literal escaping kind is not 4.
     */
    private Pattern _pLiteralEscaping = null;

    /**
     * The literal quote doubled, e.g. a quote ' turns it's into it''s inside the literal.
     */
    private String _literalQuoteCharEscaped = null;

    
    /**
     * Reads the quoting setup from the SQL profile once; appendIdentifier, appendSchema,
     * appendCatalog and appendStringLiteral rely on the fields set here for every later call.
     */
    public GenericSqlVisitor(ExtractorSession session) throws XQueryException {
        _session = session;
        _algebraTypeVisitor = new AlgebraTypeVisitor(_session);
        
        // Kind 4 turns on quote doubling for the identifier, catalog and schema quotes; with any
        // other kind the quote strings stay as read and the patterns stay null, so names are still
        // wrapped in quotes but inner quotes are not doubled.
        int idKind = session.sqlProfile.getIntOption(SqlProfile.OPTIONS.IDENTIFIER_ESCAPING);
        
        _identifierQuoteChar = session.sqlProfile.getStringOption(SqlProfile.OPTIONS.IDENTIFIER_QUOTE_STRING);
        _catalogIdentifierQuoteChar = session.sqlProfile.getStringOption(SqlProfile.OPTIONS.CATALOG_QUOTE_STRING);
        _schemaIdentifierQuoteChar = session.sqlProfile.getStringOption(SqlProfile.OPTIONS.SCHEMA_QUOTE_STRING);

        // An empty quote string is turned into null so that appendValue writes the name without
        // quotes instead of wrapping it in nothing.
        if (idKind == 4) {
            if (_identifierQuoteChar != null) {
                if (_identifierQuoteChar.length() == 0) {
                    _identifierQuoteChar = null;
                } else {
                    // The quote string itself is compiled as the regular expression, and the
                    // doubled quote is the replacement used by Escape.
                    _pIdentifierEscaping = Pattern.compile(_identifierQuoteChar);
                    _identifierQuoteCharEscaped = _identifierQuoteChar + _identifierQuoteChar;
                }
            }

            if (_catalogIdentifierQuoteChar != null) {
                if (_catalogIdentifierQuoteChar.length() == 0) {
                    _catalogIdentifierQuoteChar = null;
                } else {
                    _pCatalogIdentifierEscaping = Pattern.compile(_catalogIdentifierQuoteChar);
                    _catalogIdentifierQuoteCharEscaped = _catalogIdentifierQuoteChar + _catalogIdentifierQuoteChar;
                }
            }

            if (_schemaIdentifierQuoteChar != null) {
                if (_schemaIdentifierQuoteChar.length() == 0) {
                    _schemaIdentifierQuoteChar = null;
                } else {
                    _pSchemaIdentifierEscaping = Pattern.compile(_schemaIdentifierQuoteChar);
                    _schemaIdentifierQuoteCharEscaped = _schemaIdentifierQuoteChar + _schemaIdentifierQuoteChar;
                }
            }
        }

        // String literals follow their own kind option and quote character, checked the same way
        // as identifiers.
        int strIdKind = session.sqlProfile.getIntOption(SqlProfile.OPTIONS.LITERAL_ESCAPING);
        _literalQuoteChar = session.sqlProfile.getStringOption(SqlProfile.OPTIONS.LITERAL_QUOTE_CHAR);

        // The literal quote is cleared when empty only under kind 4; under other kinds any value
        // read from the profile is kept and the pattern stays null.
        if (strIdKind == 4 && _literalQuoteChar != null) {
            if (_literalQuoteChar.length() == 0) {
                _literalQuoteChar = null;
            } else {
                _pLiteralEscaping = Pattern.compile(_literalQuoteChar);
                _literalQuoteCharEscaped = _literalQuoteChar + _literalQuoteChar;
            }
        }
    }

    public SqlFragment createSql(SqlGlobalCollection sqlGlobalCollection, Expression exp,
            ExtractorPragma pragmas) throws XQueryException {
        assert null != sqlGlobalCollection;
        assert null != exp;
        assert null != pragmas;
        
        // Cleared first so that prolog entries added during an earlier call do not leak into this
        // statement.
        _prolog = null;

        _pragmas = pragmas;

        _sqlGlobalCollection = sqlGlobalCollection;
        _algebraTypeVisitor.setPragmas(pragmas);

        SqlFragment sql;
        sql = newSql(exp);
        // Visits may call addToProlog while the tree is generated; appending the main fragment to
        // the prolog makes the prolog statements come first in the returned fragment.
        if (_prolog != null) {
            // Exchange the prolog and the fragment to ensure that
            // the prolog rules are applied before.
            _prolog.append(sql);
            sql = _prolog;
        }
        
        // The location mapper is optional here; when present its location is copied so errors can
        // point back to the source expression.
        if (null != Expression.GetMapper(exp)) {
            sql.setExpressionLocation(Expression.GetMapper(exp).getExpressionLocation());
        }

        return sql;
    }

    /**
     * Generates the statement list for an update step chosen by updateKind; each returned fragment
     * carries the location of exp.
     */
    public SqlFragment[] createSql(SqlGlobalCollection sqlGlobalCollection, Expression exp,
            Expression sqlExpr, int updateKind, ExtractorPragma pragmas) throws XQueryException {
        assert null != sqlGlobalCollection;
        assert null != exp;
        assert null != sqlExpr;
        assert null != pragmas;
        
        _prolog = null;

        _pragmas = pragmas;
        _algebraTypeVisitor.setPragmas(pragmas);
        _sqlGlobalCollection = sqlGlobalCollection;

        SqlFragment[] sqls = null;
        // Kind 1 inserts sqlExpr into the global temp table and then runs exp; kind 2 fills a
        // named temp table from sqlExpr, runs exp and drops the table; kind 3 runs exp alone,
        // tagged with execute-at 2. Any other kind trips the assertion and, with assertions off,
        // the method returns null.
        switch (updateKind) {
        case 1:
            sqls = createGTempTableUpdate(exp, sqlExpr);
            break;
        case 2:
            sqls = createUTempTableUpdate(exp, sqlExpr);
            break;
        case 3:
            SqlFragment sql = newSql(exp);
            sql.setExecuteAt(2, exp);
            sqls = new SqlFragment[] { sql };
            break;
        default:
            assert false;
        }

        // Unlike the single-statement overload, the mapper is used here without a null check, so
        // exp needs a mapper whenever fragments are produced.
        if (null != sqls) {
            for (int i = 0; i < sqls.length; i++) {
                sqls[i].setExpressionLocation(Expression.GetMapper(exp).getExpressionLocation());
            }
        }

        return sqls;
    }

    // UnOpAggregate
    public final void visit(final SqlFragment sql, final UnOpAggregate exp)
            throws XQueryException {
        // Aggregate is a subkind of UnOpProject.
        visit(sql, (UnOpProject) exp);
    }

    // UnOpGroup
    public final void visit(final SqlFragment sql, final UnOpGroup exp)
            throws XQueryException {
        // SELECT <name, count(*)> FROM emp <GROUP BY name>
        appendSql(sql, exp.getOperand());
        // The operand writes SELECT and FROM first; the GROUP BY list then follows on a new line,
        // its items joined by commas, and nothing at all is written when the list is empty.
        appendNewLine(sql);
        addSeparatedList(sql, "GROUP BY ", exp.getParameterList(), ",");
    }

    // UnOpProject
    public final void visit(final SqlFragment sql, final UnOpProject exp)
            throws XQueryException {
        // Parentheses are added only when the select sits under a parent that needs them; see
        // doesSubselectNeedParenthesis, which for example leaves union branches bare.
        boolean subselectparenthesis = doesSubselectNeedParenthesis(exp);
        addOpenParenthesis(sql, subselectparenthesis);

        // Indents the nested select by four columns unless the parent is one of the kinds listed
        // in identLevel; the matching call at the end removes the same four columns.
        identLevel(exp, true);
        // FROM section
        SqlFragment fromPart = newSql(exp.getOperand());

        // The FROM content was rendered first, at the increased indent, into its own fragment.
        // When aliases are not wanted, RenameItem wrappers are replaced by their operands, so an
        // item written x AS a becomes just x.
        List elemExp;
        if (!needsAsItems(exp)) {
            // Replacements go into a copy so the projection's own parameter list and its
            // RenameItem nodes stay unchanged for later use.
            elemExp = new ArrayList(exp.getParameterList());
            int size = elemExp.size(); // Project can be big
            for (int i = 0; i < size; i++) {
                Expression tmpExp = (Expression) elemExp.get(i);
                if (tmpExp instanceof RenameItem) {
                    RenameItem renameExp = (RenameItem) tmpExp;
                    elemExp.set(i, renameExp.getOperand());
                }
            }
        } else {
            // With aliases, the parameter list is used as is, and each RenameItem visit writes
            // operand AS name.
            elemExp = exp.getParameterList();
        }

        // DISTINCT or ALL is always written explicitly after SELECT.
        addSeparatedList(sql, exp.getDistinct() ? "SELECT DISTINCT "
                : "SELECT ALL ", elemExp, ",");

        // FROM section
        if (	(exp.getOperand().getExpressionKind() != Expression.DUMMY_TABLE) &&
        		((exp.getOperand().getExpressionKind() != Expression.UN_OP_RESTRICT) ||
        		 ((UnOpRestrict)exp.getOperand()).getOperand().getExpressionKind() != Expression.DUMMY_TABLE)
        	)
        {
            // FROM is left out when the operand is a dummy table or a restriction over one,
            // because the DummyTable visit writes its own FROM clause, and only when a dummy table
            // name is configured.
            appendNewLine(sql);
            sql.append("FROM ");
        }

        // The pre-rendered FROM content goes after the keyword, or directly after the select list
        // when no keyword was written.
        sql.append(fromPart);

        // Indentation and parenthesis are undone in the reverse order of opening.
        identLevel(exp, false);
        addCloseParenthesis(sql, subselectparenthesis);
    }
    
    /**
     * Determine whether or not items in the list should have 
     * an alias.
     * 
     * @param exp
     * @return
     * @throws XQueryException
     */
    protected final boolean needsAsItems(Expression exp) throws XQueryException {
        // Walks up through UNION parents, so every branch of a union gets the same answer as the
        // union itself, and decides by the first parent that is not a union.
        while ( exp.getFather() != null )
        {
            switch (exp.getFather().getExpressionKind())
            {
                case Expression.BIN_OP_MERGE:
                    exp = exp.getFather();
                    break;
                // Under a relation alias, option value 14 means the column names are written as a
                // list after the alias by the RenameRelation visit, so the inner aliases are
                // dropped; other values keep them.
                case Expression.RENAME_RELATION:
                    if (_session.sqlProfile.getIntOption(SqlProfile.OPTIONS.DERIVED_TABLE_COLUMN_ALIAS) == 14)
                        return false;
                    return true;
                // A sort above the projection keeps the aliases on the projected items.
                case Expression.UN_OP_SORT:
                    return true;
                default:
                    // Any other parent keeps aliases only when the profile asks for renamed items
                    // in subqueries.
                    if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.ADD_SUBQUERY_RENAME_ITEMS))   
                        return true;
                    return false;
            }
        }
        // No parent, or only unions up to the root: the select is top level and keeps its aliases.
        return true; // Is a top level exp.
    } 

    // UnOpRestrict
    public final void visit(final SqlFragment sql, final UnOpRestrict exp)
            throws XQueryException {
        // SELECT * FROM emp <WHERE sal > 10000>
        appendSql(sql, exp.getOperand());
        // Writes the operand, then the predicates on a new line as a WHERE clause joined by AND;
        // an empty predicate list writes no WHERE.
        appendNewLine(sql);
        addSeparatedList(sql, "WHERE ", exp.getParameterList(), " AND");
    }

    // UnOpSort
    public final void visit(final SqlFragment sql, final UnOpSort exp)
            throws XQueryException {
        // SELECT * FROM orders ORDER BY order_num, order_date
        appendSql(sql, exp.getOperand());
        // The operand writes the whole query; the sort items follow as ORDER BY on a new line.
        appendNewLine(sql);

        // Each item is a SortSpecification, which writes its expression or projected position and
        // its direction.
        addSeparatedList(sql, "ORDER BY ", exp.getParameterList(), ",");
    }

    // Used by UnOpProject, UnOpOrder
    protected final void addSeparatedList(final SqlFragment sql,
            final String prefix, final List exprs, final String separator)
            throws XQueryException {
        addSeparatedList (sql, prefix, exprs, separator, true);
    }

    // Used by UnOpProject, UnOpOrder
    protected final void addSeparatedList(final SqlFragment sql,
            final String prefix, final List exprs, final String separator, boolean withPrettySql)
            throws XQueryException {
        // A null or empty list writes nothing, not even the prefix, which lets callers pass
        // optional clauses such as WHERE without checking first.
        if (null != exprs && !exprs.isEmpty()) {
            sql.append(prefix);
            // Continuation lines line up under the first item because the indent grows by the
            // prefix width, e.g. six columns for "WHERE ".
            increaseIndent(prefix);
            int size = exprs.size(); // performance

            for (int i = 0; i < size; i++) {
                Expression exp = (Expression) exprs.get(i);
                // The separator comes before every item but the first; e.g. items a and b with
                // separator " AND" give "a AND b", with a line break in place of the space under
                // pretty SQL.
                if (i > 0) {
                    sql.append(separator);
                    if (withPrettySql && _pragmas.prettySql()) {
                        appendNewLine(sql);
                    } else {
                        sql.append(' ');
                    }
                }
                appendSql(sql, exp);
            }
            // Removes exactly the width added above, keeping _indent balanced.
            decreaseIndent(prefix);
        }
    }

    // BinOpMerge
    public final void visit(final SqlFragment sql, final BinOpMerge exp)
            throws XQueryException {
        // SELECT 1 UNION SELECT 2
        boolean subselectparenthesis = doesSubselectNeedParenthesis(exp);
        // A union used as a branch of another union, a sort, a group or an EXISTS is written
        // without parentheses.
        addOpenParenthesis(sql, subselectparenthesis);

        identLevel(exp, true);
        appendSql(sql, exp.getLeftOperand());
        appendNewLine(sql);
        // A distinct merge writes UNION, which removes duplicate rows; a non-distinct one writes
        // UNION ALL.
        sql.append(exp.getDistinct() ? "UNION" : "UNION ALL");
        appendNewLineIfPrettySql(sql);
        appendSql(sql, exp.getRightOperand());

        identLevel(exp, false);
        addCloseParenthesis(sql, subselectparenthesis);
    }

    // Join
    public void visit(final SqlFragment sql, final Join exp)
            throws XQueryException {
        // SELECT foreign_exp.*
        // FROM table, exp.*
        // WHERE Pred(foreign_exp)
        increaseIndent("FROM ");
        // Writes the joined relations as a comma list; the FROM keyword itself comes from the
        // enclosing projection, so the indent only grows by its width to align continuation lines.
        addSeparatedList(sql, "", exp.getOperandList(), ",");
        decreaseIndent("FROM ");
        List list = exp.getPredicateList();
        // Predicates are optional; without them the relations are listed with no WHERE clause.
        if (null != list && !list.isEmpty()) {
            appendNewLine(sql);
            addSeparatedList(sql, "WHERE ", exp.getPredicateList(), " AND");
        }
    }

    // OUTER JOIN
    public final void visit(final SqlFragment sql, final BinOpOuterJoin exp)
            throws XQueryException {
        // SELECT foreign_exp.*
        // FROM exp LEFT OUTER JOIN table
        // ON Pred(foreign_exp)
        List operandList = AlgebraTools.CreateList(exp.getLeftOperand(), exp
                .getRightOperand(), AlgebraTools.createAndOfList(exp
                .getPredicateList()));
        // The outer join is written by profile SQL expression 8 from a list of left operand, right
        // operand and the AND of every join predicate, so each dialect uses its own syntax.
        _session.sqlProfile.appendSQLExpression(8, sql,
                operandList);
    }

    // RenameRelation
    public final void visit(final SqlFragment sql, final RenameRelation exp)
            throws XQueryException {
        // SELECT
        // FROM table [AS alias]
        String fromStr;
        // Only indentation depends on the parent, since no FROM keyword is written here: inside a
        // Join the enclosing visit already indented, so the width is zero; elsewhere the indent
        // grows by the width of "FROM ".
        Expression father = exp.getFather();
        if (father.getExpressionKind() != Expression.JOIN) {
            fromStr = "FROM ";
        } else {
            fromStr = "";
        }
        increaseIndent(fromStr);

        Expression operand = exp.getOperand();
        boolean createView = false;
        boolean derivedTable = false;
        boolean callable = false;
        // Chooses how the operand appears: a subquery becomes a view or a derived table, a table
        // function or XML query table may need the call wrapper, and anything else is written
        // inline.
        switch (operand.getExpressionKind()) {
        case Expression.BIN_OP_MERGE:
        case Expression.UN_OP_PROJECT:
        case Expression.UN_OP_AGGREGATE:
            // Option value 2 forces a view, value 3 means no subquery can be used in FROM and
            // raises EX0081, and any other value allows a derived table.
            switch (_session.sqlProfile.getIntOption(SqlProfile.OPTIONS.SUPPORTS_DERIVED_TABLES)) {
            case 2:
                createView = true;
                break;
            case 3:
                throw new XQueryException("EX0081", ExtractorMessage.Messages);
            default:
                derivedTable = true;
                break;
            }

            if (!createView && !_pragmas.getSybaseUseDerivedTables()) {
                createView = true;
            }
            break;
        case Expression.TABLE_FUNCTION:
            // Table functions need profile support for SQL_TABLE_FUNCTION; without it generation
            // fails with EX9004.
            if (!_session.sqlProfile.isSupportedSQLExpression(SqlProfile.SQLEXPRESSIONS.SQL_TABLE_FUNCTION, 1))
                throw new XQueryException("EX9004", ExtractorMessage.Messages);

            // Built-in functions 6 and 7 are not wrapped in a call.
            callable = (((TableFunction) operand).getBuiltInFunctionId() != TableFunction.DB2_XMLTABLE)
                    && (((TableFunction) operand).getBuiltInFunctionId() != TableFunction.ORA_XMLTABLE);
            // callable is false only for the two built-in XMLTABLE functions named in the
            // condition above; every other table function is wrapped.
            break;
        case Expression.XMLQUERYTABLE:
            // An XML query table is wrapped in the call form only for the
            // ExtractorSession.SQLSERVER database type.
            callable = _session.databaseType == ExtractorSession.SQLSERVER;
            break;
        default:
            break;
        }

        // May not need correlation, so we try to reuse a generic subquery.
        if (createView) {

            // Views are keyed by the alias in the global collection, so a second reference to the
            // same alias within the collection reuses the view created for the first one.
            String viewName = _sqlGlobalCollection.getViewName(exp.getName());

            if (viewName == null) {
                _session.counters.addView();
                // The view name comes from getTemporaryViewName, combining the connection and a
                // per-connection object id.
                viewName = getTemporaryViewName();

                // Saved so that views created while writing this body restore the outer state when
                // they finish.
                boolean previousCreateView = _inCreateView;
                _inCreateView = true;

                SqlFragment createViewFragment = newSql();
                createViewFragment.append("CREATE VIEW ");
                createViewFragment.append(" ");
                createViewFragment.append(viewName);
                // When creating a view use the XML attribute names
                List viewColumns = null;
                // The view's column names come from the first projection of a union or from the
                // projection itself, so the view exposes the item names.
                switch (operand.getExpressionKind()) {
                case Expression.BIN_OP_MERGE:
                    viewColumns = ((BinOpMerge) operand).getFirstUnOpProject()
                            .getItemList();
                    break;
                case Expression.UN_OP_PROJECT:
                case Expression.UN_OP_AGGREGATE:
                    viewColumns = ((UnOpProject) operand).getItemList();
                    break;
                default:
                    assert false;
                    break;
                }
                // e.g. items named a and b add " (a, b)" before AS; without a column list the view
                // takes its names from the subquery.
                if (null != viewColumns) {
                    createViewFragment.append(" (");
                    boolean first = true;
                    for (Iterator it = viewColumns.iterator(); it.hasNext();) {
                        if (!first) {
                            createViewFragment.append(", ");
                        } else
                            first = false;
                        Expression col = (Expression) it.next();
                        createViewFragment.append(col.getName());
                    }
                    createViewFragment.append(")");

                }
                createViewFragment.append(" AS ");
                // The subquery is written while _inCreateView is true, so its bind markers are
                // appended as markers inside a view.
                appendSql(createViewFragment, operand);

                // The matching drop statement is stored next to the create statement so the
                // collection can remove the view afterwards.
                SqlFragment dropViewFragment = newSql();
                dropViewFragment.append("DROP VIEW ");
                dropViewFragment.append(viewName);
                
                // The flag passed is the value from before this view was written, telling whether
                // an earlier view in the chain had bind markers.
                _sqlGlobalCollection.addView(exp.getName(), viewName, createViewFragment, dropViewFragment, _bDependentViewHasBindMarkers);
                
                // Once any view in a chain has bind markers the flag stays set for the views
                // written after it, until the outermost view finishes.
                if ( (_bDependentViewHasBindMarkers) || (createViewFragment.hasBindMarkers())  ) {
                    _bDependentViewHasBindMarkers = true;
                }
                
                // Only the outermost view clears the dependency flag, so a new chain starts clean.
                _inCreateView = previousCreateView;
                if ( !_inCreateView ) {
                    _bDependentViewHasBindMarkers = false;
                }

            }

            // Whether just created or reused, the view is referenced by its name.
            sql.append(viewName);
        } else if (callable) {
            // Call-wrapped operands are written by profile SQL expression 9 with the operand as
            // the only list element.
            _session.sqlProfile.appendSQLExpression(9,
                    sql, AlgebraTools.CreateList(operand));
        } else {
            appendSql(sql, operand);
        }

        // The alias follows the operand unless addTableAlias returns false for this relation's
        // update kind and profile.
        if (addTableAlias(exp)) {
            sql.append(' ');
            sql.append(exp.getName());
        }

        // With option value 14, a derived table lists its column names after the alias, e.g.
        // (SELECT ...) T (a, b); needsAsItems dropped the inner aliases in this case so the names
        // appear only here.
        if (derivedTable && (_session.sqlProfile.getIntOption(SqlProfile.OPTIONS.DERIVED_TABLE_COLUMN_ALIAS) == 14)) {
            // '(' columnlist ')' syntax for derived tables
            List elemExp = null;
            switch (operand.getExpressionKind()) {
            case Expression.BIN_OP_MERGE:
                // For a union, the names come from the first projection, which defines the columns
                // of the whole union.
                elemExp = ((UnOpProject) ((BinOpMerge) operand).getAllUnOpProjects().get(0))
                        .getParameterList();
                break;
            case Expression.UN_OP_PROJECT:
            case Expression.UN_OP_AGGREGATE:
                elemExp = ((UnOpProject) operand).getParameterList();
                break;
            default:
                break;
            }

            if (elemExp != null) {
                sql.append(" (");

                boolean first = true;
                for (Iterator it = elemExp.iterator(); it.hasNext();) {
                    if (!first)
                        sql.append(", ");
                    else
                        first = false;
                    Expression col = (Expression) it.next();
                    // Each item must carry a name here, since the list is built from the names
                    // alone.
                    assert (col.getName() != null);
                    sql.append(col.getName());
                }

                sql.append(")");
            }
        } else if ((callable && _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.LIST_TABLE_FUNCTION_COLUMN_NAMES))
                || (_session.databaseType == ExtractorSession.SQLSERVER
                        && ((operand.getExpressionKind() == Expression.XMLQUERYTABLE)
                        || ((operand.getExpressionKind() == Expression.TABLE_FUNCTION)
                                && ((TableFunction) operand).getBuiltInFunctionId() == TableFunction.SQS_NODES)))) {
            // '(' columnlist ')' syntax Mainly for parameters.
            List attributesList = ((Relation) operand).getAllAttributes();

            // Reached for call-wrapped table functions when the profile asks for their column
            // names, and for the SQLSERVER database type with an XML query table or the nodes
            // table function; names are quoted as identifiers, unlike the derived-table list.
            if (null != attributesList) {
                sql.append(" (");

                for (int i = 0; i < attributesList.size(); i++) {
                    if (i > 0)
                        sql.append(", ");

                    appendIdentifier(sql, (((Expression) attributesList.get(i))
                            .getName()));
                }

                sql.append(")");
            }
        }

        // Removes the width added at the start, keeping _indent balanced.
        decreaseIndent(fromStr);
    }

    /**
     * The generic body only asserts; subclasses supporting XML queries supply their own SQL for
     * this node.
     */
    public void visit(final SqlFragment sql, final DfXMLQuery exp)
                throws XQueryException
    {
        assert false;
    }

    /**
     * The generic body only asserts; subclasses supporting XML query tables supply their own SQL
     * for this node.
     */
    public void visit( final SqlFragment sql, final XMLQueryTable exp) throws XQueryException
    {
        assert false;
    }

    // Table
    public final void visit(final SqlFragment sql, final Table exp)
            throws XQueryException {
        // Tables are written with catalog and schema qualifiers as far as the profile allows, each
        // part quoted by its own rules.
        appendQuotedTableName(sql, exp.getCatalogName(), exp.getSchemaName(),
                exp.getTableName());
    }

    /**
     * Final, so tables always use the shared qualification logic, while function names can be
     * handled differently through the overridable method below.
     */
    protected final void appendQuotedTableName(final SqlFragment sql,
            final String catalog, final String schema, final String tableName)
            throws XQueryException {
        appendQuotedName(sql, catalog, schema, tableName);
    }

    protected void appendQuotedFunctionName(final SqlFragment sql,
            final String catalog, final String schema, final String function)
            throws XQueryException {
        // The generic form qualifies a function name exactly like a table name.
        appendQuotedName(sql, catalog, schema, function);
    }

    protected final void appendQuotedName(final SqlFragment sql,
            final String catalogName, final String schemaName, String name)
            throws XQueryException {
        // SELECT ... FROM [catalog].[schema].[table]
        if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.IS_CATALOG_AT_START)
                && _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_CATALOG_IN_SQL)
                && null != catalogName && catalogName.length() > 0) {
            // The catalog comes first only when the profile puts it at the start, supports
            // catalogs in SQL, and a non-empty name is given; e.g. catalog c, schema s and table t
            // with "." separators give c.s.t, each part quoted.
            appendCatalog(sql, catalogName);
            sql.append(_session.sqlProfile.getStringOption(SqlProfile.OPTIONS.CATALOG_SEPARATOR));
        }
        // A schema is written only when the profile supports schemas in SQL and a non-empty name
        // is given; otherwise the name stands alone.
        if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_SCHEMA_IN_SQL)
                && (null != schemaName && schemaName.length() > 0)) {
            appendSchema(sql, schemaName);
            sql.append(_session.sqlProfile.getStringOption(SqlProfile.OPTIONS.SCHEMA_SEPARATOR));
        }

        // The object name is quoted as an identifier, with inner quotes doubled when escaping is
        // on.
        appendIdentifier(sql, name);

        // Profiles that put the catalog at the end write the separator and the catalog after the
        // name instead, so s.t is followed by the separator and c.
        if (!_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.IS_CATALOG_AT_START)
                && _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_CATALOG_IN_SQL)
                && null != catalogName && catalogName.length() > 0) {
            sql.append(_session.sqlProfile.getStringOption(SqlProfile.OPTIONS.CATALOG_SEPARATOR));
            appendCatalog(sql, catalogName);
        }
    }

    // TempTable
    public final void visit(final SqlFragment sql, final TempTable exp)
            throws XQueryException {
        if (exp.getExternalVariable().getVarType() != ExternalVariable.INTERNAL_BATCH_ITERATION)
            _sqlGlobalCollection.checkEntry(exp, _pragmas);

        // Every temp table reference writes the single temp table name the factory gives for this
        // session.
        sql.append(_session.factory.getTempTableName(_session));
    }

    public void visit(final SqlFragment sql, final TableFunction exp)
            throws XQueryException {
        // Written as a qualified name followed by its arguments in parentheses, kept on one line
        // even with pretty SQL.
        appendQuotedFunctionName(sql, exp.getCatalogName(), exp.getSchemaName(),
                exp.getFunctionName());

        sql.append('(');
        addSeparatedList(sql, "", exp.getArguments(), ", ", false);
        sql.append(')');
    }

    /**
     * Decides whether a RenameRelation writes its alias, using its update kind and the profile's
     * multi-operand options; relations with any other update kind always get the alias.
     */
    protected boolean addTableAlias(RenameRelation exp)
            throws XQueryException {
        switch (exp.getUpdateKind()) {
        case 50028:
            // For this update kind, a target that is not a direct child of a Join is written
            // without alias.
            if (!isMultiOperandUpdate(exp)) {
                return false;
            }

            // Value 2 trips an assertion and otherwise returns false, value 15 drops the alias,
            // and values 16, 17 and any others keep it.
            switch (_session.sqlProfile.getIntOption(SqlProfile.OPTIONS.MULTI_OPERAND_DELETE)) {
            case 2:
                assert false;
                return false;
            case 15:
                return false;
            case 16:
            case 17:
                return true;
            default:
                return true;
            }
        case 50030:
            // Same rule as above for this update kind: a single-table target gets no alias.
            if (!isMultiOperandUpdate(exp)) {
                return false;
            }

            // Value 2 trips an assertion and otherwise returns false, values 15 and 18 drop the
            // alias, and values 16, 17 and any others keep it.
            switch (_session.sqlProfile.getIntOption(SqlProfile.OPTIONS.MULTI_OPERAND_UPDATE)) {
            case 2:
                assert false;
                return false;
            case 15:
            case 18:
                return false;
            case 16:
            case 17:
                return true;
            default:
                return true;
            }
        default:
            return true;
        }
    }

    /**
     * True only for the two update kinds handled in addTableAlias, and only when the relation's
     * direct parent is a Join.
     */
    protected final boolean isMultiOperandUpdate( RenameRelation exp ) {
        switch (exp.getUpdateKind()) {
        case 50028:
        case 50030:
            if ((null != exp.getFather())
                    && (exp.getFather().getExpressionKind() == Expression.JOIN)) {
                return true;
            }
        }
        return false;
    }

    // UPDATE Delete
    public final void visit(final SqlFragment sql, final UnOpDelete exp)
            throws XQueryException {
        // SELECT
        // FROM old.* [ , new.*]
        Expression operand = exp.getOperand();
        // The operand is either a Join, giving a multi-table delete, or a single relation or
        // restriction.
        assert exp.isValidOperand(operand);
        // For a joined delete, option 1014 value 15 writes DELETE FROM. Value 17 (MySQL) names the
        // alias of the RenameRelation as the target, and other values name only its operand. The join follows
        // in its own FROM.
        if (operand.getExpressionKind() == Expression.JOIN) {
            int convertKind = _session.sqlProfile.getIntOption(SqlProfile.OPTIONS.MULTI_OPERAND_DELETE);

            sql.append("DELETE ");
            if (convertKind == 15)
                sql.append("FROM ");

            if (convertKind == 17)
                sql.append(exp.getUpdateRelation().getName());
            else
                appendSql(sql, exp.getUpdateRelation().getOperand());
            appendNewLine(sql);

            // SELECT
            sql.append("FROM ");

            // The Join writes its relations as a comma list followed by its predicates as WHERE.
            appendSql(sql, exp.getOperand());
        } else {
            // A plain delete writes the operand after DELETE FROM: the table, with its alias when
            // addTableAlias allows, and for a restriction also its WHERE clause.
            sql.append("DELETE FROM ");

            appendSql(sql, exp.getOperand());
        }

    }

    // UPDATE Change
    public final void visit(SqlFragment sql, UnOpChange exp)
            throws XQueryException {
        // Only INSERT and UPDATE produce SQL; any other change type writes nothing.
        switch (exp.getType()) {
        case UnOpChange.INSERT:
            visitInsert(sql, exp);
            return;

        case UnOpChange.UPDATE:
            visitUpdate(sql, exp);
            return;

        default:
            return;
        }
    }

    public final void visitUpdate(SqlFragment sql, UnOpChange exp)
            throws XQueryException {
        assert exp.getType() == UnOpChange.UPDATE;

        // A Join operand means the update reads other tables as well as the target.
        boolean multiAliasUpdate = exp.getOperand().getExpressionKind() == Expression.JOIN;
        int convertKind = _session.sqlProfile.getIntOption(SqlProfile.OPTIONS.MULTI_OPERAND_UPDATE);
        // Option values 2 and 19 cannot be combined with a Join operand.
        assert ((multiAliasUpdate == false) || (convertKind != 2));
        assert ((multiAliasUpdate == false) || (convertKind != 19));

        sql.append("UPDATE ");

        Expression updatedExp = exp.getOperand();

        // With value 17 every joined relation is listed after UPDATE with its alias; otherwise
        // only the target relation's operand is written.
        if (convertKind == 17 && multiAliasUpdate) {
            increaseIndent("UPDATE ");
            addSeparatedList(sql, "", ((Join) updatedExp).getOperandList(), ",");
            decreaseIndent("UPDATE ");

        } else {
            sql.append(exp.getUpdateRelation().getOperand());
        }

        // SET name = value
        List parms = exp.getParameterList();
        // Parameters come as key, value pairs, so at least one pair is required and the size must
        // be even.
        assert (null != parms && !parms.isEmpty());

        appendNewLineIfPrettySql(sql);

        // SET continuation lines are indented by the width of "SET ", which is removed again after
        // the loop.
        String SETSTR = "SET ";
        int setStrLength = SETSTR.length();

        sql.append(SETSTR);
        _indent += setStrLength;
        assert (parms.size() % 2 == 0);

        int size = parms.size(); // performance

        // Pairs are walked two at a time, e.g. [a, 1, b, 2] gives SET a = 1, b = 2, with a line
        // break after the comma under pretty SQL.
        for (int i = 0; i < size; i += 2) {
            if (i > 0) {
                sql.append(',');
                appendNewLineIfPrettySql(sql);
            }
            Expression parmKey = (Expression) parms.get(i);
            Expression parmValue = (Expression) parms.get(i + 1);

            appendSql(sql, parmKey);
            sql.append(" = ");

            JdbcType jdbcType = parmKey.getJdbcType();
            // XML columns go through the appendXmlCast hook so a subclass can wrap the new value.
            if (jdbcType != null && jdbcType.getCode() == JdbcType.XML) {
                // Inject the xml -modifying expression.
                appendXmlCast(sql, parmValue);
            } else {
                // With value 19, a single pair whose key is a column list and whose value is a
                // relation gets its value wrapped in parentheses here.
                boolean parentheses = (convertKind == 19) && (size == 2)
                        && (parmKey.getExpressionKind() == Expression.EXPRESSION_LIST)
                        && (parmValue instanceof Relation);

                addOpenParenthesis(sql, parentheses);
                appendSql(sql, parmValue);
                addCloseParenthesis(sql, parentheses);
            }

        }

        // Restores the indent added for SET.
        _indent -= setStrLength;

        // For a single-table update only a restriction operand adds a WHERE clause; a bare
        // relation gets none.
        if (multiAliasUpdate == false) {
            switch (exp.getOperand().getExpressionKind()) {
            case Expression.UN_OP_RESTRICT:
                appendNewLine(sql);
                addSeparatedList(sql, "WHERE ", ((UnOpRestrict) exp
                        .getOperand()).getParameterList(), " AND");

            }
        } else {
            assert (multiAliasUpdate != false);
            appendNewLine(sql);

            // Value 17 already listed the tables after UPDATE, so only the join predicates remain.
            if (convertKind == 17) {
                addSeparatedList(sql, "WHERE ", ((Join) exp.getOperand())
                        .getPredicateList(), " AND");
            } else if (convertKind == 18) {
                // Replace the updated relation by it's children
                List list = ((Join) exp.getOperand()).getOperandList();
                // Value 18 lists the other joined relations under FROM; the copy leaves the Join
                // unchanged, and the target must be one of its operands.
                List newList = new ArrayList(list);
                boolean found = newList.remove(exp.getUpdateRelation());
                assert found;

                addSeparatedList(sql, "FROM ", newList, ",");

                appendNewLine(sql);
                addSeparatedList(sql, "WHERE ", ((Join) exp.getOperand())
                        .getPredicateList(), " AND");

            } else {
                // Any other value writes the whole Join under FROM, target included.
                sql.append("FROM ");
                appendSql(sql, exp.getOperand());

            }

        }

    }

    /**
     * Hook for values assigned to XML columns; the generic form writes the value unchanged.
     */
    protected void appendXmlCast(SqlFragment sql, Expression exp)
            throws XQueryException {
        appendSql(sql, exp);
    }

    /**
     * Writes the relation and returns a separate WHERE fragment built from a restriction operand,
     * or an empty fragment otherwise.
     */
    protected SqlFragment updateOprnd( SqlFragment sql, RenameRelation relation, Expression operand )
            throws XQueryException {
        assert false;
        assert (relation.getExpressionKind() == Expression.UN_OP_RESTRICT || relation
                .getExpressionKind() == Expression.RENAME_RELATION);

        appendSql(sql, relation);
        SqlFragment whereClause = newSql();

        if (operand.getExpressionKind() == Expression.UN_OP_RESTRICT) {
            UnOpRestrict restrict = (UnOpRestrict) operand;
            appendNewLine(whereClause);
            addSeparatedList(whereClause, "WHERE ", restrict
                    .getParameterList(), " AND");
        }
        return whereClause;
    }

    public final void visitInsert(SqlFragment sql, UnOpChange exp)
            throws XQueryException {
        assert exp.getType() == UnOpChange.INSERT;
        // INSERT INTO
        // emp (atributes)
        // VALUES (..)
        sql.append("INSERT INTO ");

        // Only the target's operand is written, so no alias follows the table name.
        appendSql(sql, exp.getUpdateRelation().getOperand());

        List parms = exp.getParameterList();
        // The VALUES form is used when the first key is not a column list; then both the column
        // list and the values are wrapped in parentheses.
        boolean parentheses = isValuesInsert(exp);

        addOpenParenthesis(sql, parentheses);
        int size = parms.size(); // performance
        // Keys sit at even positions, e.g. [a, 1, b, 2] gives (a,b) and then VALUES(1,2).
        for (int i = 0; i < size; i += 2) {

            Expression keyExpr = (Expression) parms.get(i);

            if (i > 0) {
                sql.append(',');
            }
            appendSql(sql, keyExpr);
        }
        addCloseParenthesis(sql, parentheses);
        appendNewLineIfPrettySql(sql);

        // VALUES
        int valuesStrLength = 0;
        // Without the VALUES form the value part is written bare after the key list, and a
        // projection there gets no parentheses of its own from doesSubselectNeedParenthesis.
        if (parentheses) {
            String VALUESSTR = "VALUES(";
            sql.append(VALUESSTR);
            valuesStrLength = VALUESSTR.length();
            _indent += valuesStrLength;
        }

        size = parms.size(); // performance
        for (int i = 1; i < size; i += 2) {
            Expression valueExpr = (Expression) parms.get(i);

            if (i > 1) {
                sql.append(',');
            }

            // The key at position i - 1 gives the type of value i, deciding whether the XML hook
            // applies.
            JdbcType jdbcType = ((Expression) parms.get(i - 1)).getJdbcType();

            // In the VALUES form every key must carry a JDBC type.
            assert jdbcType != null || !parentheses;
            if (jdbcType != null && jdbcType.getCode() == JdbcType.XML) {
                // Inject the xml -modifying expression.
                appendXmlCast(sql, valueExpr);
            } else {
                appendSql(sql, valueExpr);
            }
        }

        if (parentheses) {
            sql.append(')');
            _indent -= valuesStrLength;
        }

    }

    // UTempTable
    public final void visit(final SqlFragment sql, final UTempTable exp)
            throws XQueryException {
        assert false;
    }

    // UTempTableReference
    public final void visit(final SqlFragment sql, final UTempTableRef exp)
            throws XQueryException {
        // Referred to by name.
        appendTempTableName(sql, exp.getName());
    }

    /**
     * Returns three statements in run order: fill the named temp table, run the update, drop the
     * table.
     */
    protected final SqlFragment[] createUTempTableUpdate(Expression updateExpr,
            Expression exp) throws XQueryException {
        assert (exp != null && exp.getExpressionKind() == Expression.UTEMP_TABLE);

        List list = AlgebraTools.CreateList();

        // The insert statement is added first so the table exists before the update reads it.
        createInsertUTempTableStmt((UTempTable) exp, list);

        SqlFragment sql;
        sql = newSql(updateExpr);

        // The main and drop statements are tagged with execute-at 4 and the insert with 3, values
        // that SqlFragment interprets.
        sql.setExecuteAt(4, updateExpr);

        list.add(sql);

        createDropUTempTableStmt((UTempTable) exp, list);

        return (SqlFragment[]) list.toArray(new SqlFragment[0]);
    }

    /**
     * Hook for dialects that decorate temp table names; the generic form writes the name as given.
     */
    protected void appendTempTableName(SqlFragment sql, String name)
            throws XQueryException {
        sql.append(name);
    }

    protected final void createInsertUTempTableStmt(UTempTable exp, List list)
            throws XQueryException {
        // The temp table's operand must be a projection; its select list and FROM part are built
        // separately so that a dialect can place INTO between them.
        UnOpProject exprProject = (UnOpProject) exp.getOperand();

        SqlFragment operand = newSql(exprProject.getOperand());

        SqlFragment projectPart = newSql();
        addSeparatedList(projectPart, exprProject.getDistinct() ? "SELECT DISTINCT "
                : "SELECT ALL ", exprProject.getParameterList(), ",");

        SqlFragment fromPart = newSql();

        // Same dummy-table rule as the projection visit: no FROM keyword over a dummy table or a
        // restriction of one.
        if ( (exprProject.getOperand().getExpressionKind() != Expression.DUMMY_TABLE)
                && ((exprProject.getOperand().getExpressionKind() != Expression.UN_OP_RESTRICT) || 
                    (((UnOpRestrict) exprProject.getOperand()).getOperand().getExpressionKind() != Expression.DUMMY_TABLE))) {
            appendNewLine(fromPart);
            fromPart.append("FROM ");
        }
        fromPart.append(operand);

        createInsertUTempTableStmt(list, exp, projectPart, fromPart);

    }

    /**
     * Generic layout is SELECT list INTO name FROM ..., reusing the projection fragment as the
     * statement buffer.
     */
    protected void createInsertUTempTableStmt(List list, UTempTable exp,
            SqlFragment projectPart, SqlFragment operand)
            throws XQueryException {
        SqlFragment buffer = projectPart;
        appendNewLine(buffer);

        buffer.append("INTO ");
        appendTempTableName(buffer, exp.getName());

        buffer.append(operand);

        buffer.setExecuteAt(3, exp);

        list.add(buffer);
    }

    protected void createDropUTempTableStmt(UTempTable exp, List list)
            throws XQueryException {
        // The drop statement is tagged to run with the main statement, after the insert.
        SqlFragment sql = newSql("DROP TABLE ");
        appendTempTableName(sql, exp.getName());
        sql.setExecuteAt(4, exp);
        list.add(sql);

    }

    protected final SqlFragment[] createGTempTableUpdate(Expression updateExpr,
            Expression sqlExpr) throws XQueryException {
        // INSERT INTO TEMP_TABLE <__expr>

        assert updateExpr != null;
        // sqlExpr must be a projection whose first two items fill the variable and instance
        // columns and whose later items are Switch nodes inside RenameItems.
        assert (sqlExpr != null && sqlExpr.getExpressionKind() == Expression.UN_OP_PROJECT);

        SqlFragment sql = newSql(updateExpr);
        sql.setExecuteAt(4, updateExpr);

        // The column list names the variable and instance columns, then one column per further
        // item chosen by the factory from that item's XML type; e.g. four items give the two fixed
        // names and two typed columns.
        SqlFragment buffer = newSql("INSERT INTO ");
        buffer.append(_session.factory.getTempTableName(_session));
        buffer.append(" (");
        buffer.append(_session.factory.getTempTableVarCol());
        buffer.append(", ");
        buffer.append(_session.factory.getTempTableInstCol());

        List listExpressions = ((UnOpProject) sqlExpr).getItemList();

        // Starts at 2 because the first two items map to the fixed columns already listed.
        for (int i = 2; i < listExpressions.size(); i++) {
            buffer.append(", ");

            // Get the name of the "column_i" from the callback
            Switch column = (Switch) ((RenameItem) listExpressions.get(i))
                    .getOperand();
            buffer.append(_session.factory.getTempTableColumnName(_session, _pragmas,
                    column.getXType()));
        }
        // The projection follows the column list inside parentheses.
        buffer.append(") (");
        appendSql(buffer, sqlExpr);
        buffer.append(')');

        buffer.setExecuteAt(3, sqlExpr);

        // The insert comes first, then the update statement that reads the temp table.
        return new SqlFragment[] { buffer, sql };
    }

    // AttributeExpression
    public void visit(final SqlFragment sql, final AttributeExpression exp)
            throws XQueryException {
        // A star never reaches this visit; every column is named.
        assert (!exp.getName().equals("*"));

        // [ table. ] column [ AS Name ]
        Expression underlyingExp = exp.getUnderlyingExpr();
        // Temp-table columns 4 and 5 are written as constant values instead of column references,
        // and nothing else is written for them.
        if ((null != underlyingExp)
                && underlyingExp.getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE) {
            TempTableAttribute ttAttr = (TempTableAttribute) underlyingExp;

            switch (ttAttr.getColumn()) {
            case 4: {
                // Column 4 becomes the key value the collection holds for this temp table's
                // external variable.
                sql.append(String.valueOf(_sqlGlobalCollection
                        .getKeyValueForExtVarName(ttAttr.getTempTable())));

                return;
            }
            case 5: {
                // Column 5 becomes the temp tables' instance key, or the collection's instance key
                // when that returns -1.
                int kVal = _sqlGlobalCollection.tempTablesInstancesKeyValue();

                if (kVal == -1) {
                    kVal = _sqlGlobalCollection.getInstanceKey();
                }

                sql.append(String.valueOf(kVal));

                return;
            }
            default:
                // Just print the name, no value qualification is needed
                break;
            }
        }

        // Generic part.
        RenameRelation tableInstance = exp.getTableInstance();
        if (null != tableInstance) {
            // An update target's column is written without a qualifier unless the relation's
            // update kind is not 50029 and the profile's multi-operand update value is 17; e.g.
            // SET a = 1 rather than SET T.a = 1.
            boolean omitQualifier = exp.isUpdateTarget() &&
                                ((tableInstance.getUpdateKind() == 50029) ||
                                 (_session.sqlProfile.getIntOption(SqlProfile.OPTIONS.MULTI_OPERAND_UPDATE) != 17));
            
            if (!omitQualifier) {
                // Qualifies with the alias when the relation writes one, otherwise with the table
                // operand itself, matching what the RenameRelation visit wrote.
                if (addTableAlias(tableInstance)) {
                    sql.append(tableInstance.getName());
                } else {
                    appendSql(sql, tableInstance.getOperand());
                }
                sql.append('.');
            }
        }

        if ((null != underlyingExp)
                && (underlyingExp.getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE)) {
            TempTableAttribute ttAttr = (TempTableAttribute) underlyingExp;

            // Temp-table columns map to factory names: 1 the value column typed by the variable's
            // XML type, 2 the instance column, 3 the key column, 6 the variable column.
            switch (ttAttr.getColumn()) {
            case 1: {
                sql.append(_session.factory.getTempTableColumnName(_session, _pragmas,
                        ttAttr.getTempTable().getExternalVariable().getXType()));
                break;
            }
            case 2: {
                sql.append(_session.factory.getTempTableInstCol());
                break;
            }
            case 3: {
                sql.append(_session.factory.getTempTableKeyCol());
                break;
            }
            case 6: {
                sql.append(_session.factory.getTempTableVarCol());
                break;
            }
            default: {
                assert false;
            }
            }

        } else if ((null != underlyingExp)
                && (underlyingExp.getExpressionKind() == Expression.ATTRIBUTE ||
                        underlyingExp.getExpressionKind() == Expression.TABLE_FUNCTION_ATTRIBUTE ||
                        underlyingExp.getExpressionKind() == Expression.XMLQUERYTABLE_ATTRIBUTE)) {
            // Columns of real tables, table functions and XML query tables are quoted as
            // identifiers; any other name, such as an alias given to a projected item, is written
            // raw.
            appendIdentifier(sql, exp.getName());

        } else {
            sql.append(exp.getName());
        }
    }

    // BindMarker
    public void visit(final SqlFragment sql, final BindMarker exp)
            throws XQueryException {
        // Passes _inCreateView so the fragment is told whether the marker sits inside a view body.
        sql.append(exp, _inCreateView);
    }

    // Boolean operators AND OR
    public final void visit(final SqlFragment sql, final BinOpBoolean bob)
            throws XQueryException {
        // Parentheses when the parent is a boolean with the other operator, or when this is an OR
        // under a join or restriction; e.g. a AND (b OR c).
        boolean parenthesis = booleanNeedParenthesis(bob, bob.getOperator());
        addOpenParenthesis(sql, parenthesis);

        appendSql(sql, bob.getLeftOperand());
        appendNewLineIfPrettySql(sql);

        // Operator 0 writes AND and 1 writes OR; the left operand ends with a line break under
        // pretty SQL.
        switch (bob.getOperator()) {
        case 0:
            sql.append("AND ");
            break;
        case 1:
            sql.append("OR ");
            break;
        default:
            assert (false) : "Undefined operator in visit BinOpBoolean";
        }

        appendSql(sql, bob.getRightOperand());

        addCloseParenthesis(sql, parenthesis);
    }

    // Unary Operators EXISTS
    public final void visit(final SqlFragment sql, final UnOpExists uoe)
            throws XQueryException {
        // The negated form writes NOT EXISTS with the subquery inside the parentheses.
        sql.append(uoe.getNot() ? "NOT EXISTS(" : "EXISTS(");
        appendSql(sql, uoe.getOperand());
        sql.append(')');
    }

    // FunAggregate
    public void visit(final SqlFragment sql, final FunAggregate exp)
            throws XQueryException {
        // SELECT avg(sal)... - aggregate statistic function
        // SELECT count(*)... - count all rows regardless of duplicates
        // SELECT count(name)... - count non-null name values
        // SELECT distinct(job) - unique rows

        int aggregateType = exp.getOperator();

        // Operator codes 0 to 5 map in order to AVG, COUNT, MAX, MIN, SUM and XMLAGG.
        switch (aggregateType) {
        case 0:
            sql.append("AVG");
            break;
        case 1:
            sql.append("COUNT");
            break;
        case 2:
            sql.append("MAX");
            break;
        case 3:
            sql.append("MIN");
            break;
        case 4:
            sql.append("SUM");
            break;
        case 5:
            sql.append("XMLAGG");
            break;
        default:
            assert (false);
        }
        sql.append('(');
        if (exp.getDistinct()) {
            sql.append("DISTINCT ");
        }

        Expression paramExp = exp.getOperand();

        // COUNT over a generic literal becomes COUNT(*), counting rows rather than non-null values
        // of an expression.
        if (aggregateType == 1
                && paramExp.getExpressionKind() == Expression.LIT_GENERIC) {
            sql.append('*');
        } else if (aggregateType == 0
                && paramExp.getJdbcType().isInteger()) {

            // AVG of an integer operand is converted to DECIMAL first, so the average is taken
            // over decimals, e.g. 1 and 2 average to 1.5.
            typeConvert(sql, exp.getOperand(), new JdbcType(Types.INTEGER),
                    new JdbcType(Types.DECIMAL));
        } else {
            appendSql(sql, paramExp);
        }

        sql.append(')');
    }

    // IfThenElse
    public final void visit(final SqlFragment sql, final IfThenElse ifthen)
            throws XQueryException {
        // Flattens nested else-ifs into one list and lets profile SQL expression 1 write it.
        ArrayList l = new ArrayList();
        addIfThenElse(l, ifthen);
        appendSQLExpression(1, sql, l);
    }

    /**
     * Appends condition, result pairs, then the final else; e.g. if a then x else if b then y else
     * z gives [a, x, b, y, z], recursing only while the else is itself an IfThenElse.
     */
    protected void addIfThenElse(List l, IfThenElse ifthen) {
        assert (null != l);
        assert (null != ifthen);

        l.add(ifthen.getIf());
        l.add(ifthen.getThen());

        Expression elseExpr = ifthen.getElse();
        if (elseExpr.getExpressionKind() == Expression.IF_THEN_ELSE) {
            addIfThenElse(l, (IfThenElse) elseExpr);
        } else {
            l.add(elseExpr);
        }
    }

    // LitBoolean
    public final void visit(final SqlFragment sql, final LitBoolean lit)
            throws XQueryException {
        // True and false text come from profile string options 1035 and 1036, so each dialect
        // chooses its own boolean literals.
        int constant = (lit.getValue() == true) ? 1035 : 1036;
        sql.append(_session.sqlProfile.getStringOption(constant));
    }

    // LitGeneric
    public void visit(SqlFragment sql, LitGeneric lit)
            throws XQueryException {
        switch (lit.getLiteralType()) {
        case LitGeneric.STRING:
            // With the profile option set, a string literal whose parent is not a cast is wrapped
            // in a VARCHAR cast; the cast holds a clone so the original node keeps its parent.
            if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_STRING_LITERAL_TO_VARCHAR)
                    && lit.getFather() != null
                    && lit.getFather().getExpressionKind() != Expression.XF_CAST) {
                Expression sCast;
                sCast = new XfCast(lit.cloneExpression(), new JdbcType(Types.VARCHAR));
                _algebraTypeVisitor.typeTreeNewExpressionsOnly( sCast );
                sql.append(sCast);
            } else {
                if (_pragmas.getUseUnicodeLiterals()
                        || lit.isUnicode()) {
                    // Add Unicode prefix.
                    sql.append(_session.sqlProfile.getStringOption(SqlProfile.OPTIONS.UNICODE_STRING_PREFIX)); 
                }

                appendStringLiteral(sql, lit.getValue());
            }
            break;
        case LitGeneric.TIMESTAMP:
            // Timestamps, dates and times use JDBC escape syntax, e.g. {ts 'value'}, with the
            // value quoted like any string literal.
            sql.append("{ts ");
            appendStringLiteral(sql, lit.getValue());
            sql.append('}');
            break;
        case LitGeneric.DATE:
            sql.append("{d ");
            appendStringLiteral(sql, lit.getValue());
            sql.append('}');
            break;
        case LitGeneric.TIME:
            sql.append("{t ");
            appendStringLiteral(sql, lit.getValue());
            sql.append('}');
            break;
        default:
            // Numbers and any other literal type are written from their value text unchanged.
            sql.append(lit.getValue().toString());
        }
    }

    // LitNull
    public final void visit(final SqlFragment sql, final LitNull lit)
            throws XQueryException {
        sql.append("NULL");
    }

    protected void appendExistsXMLQuery(SqlFragment sql,
            boolean negated, DfXMLQuery xmlq)
            throws XQueryException
    {
        // The negated form wraps the whole XMLEXISTS call in NOT(...).
        if (negated) {
            sql.append("NOT(");
        }
        appendXMLFunction(sql, xmlq, "XMLEXISTS", "");
        if (negated) {
            sql.append(")");
        }
    }

    // UnaryOpIsNUll
    public void visit(SqlFragment sql, final UnOpIsNull exp)
            throws XQueryException
    {   
    	// An XML query operand is tested for existence instead: IS NOT NULL becomes XMLEXISTS(...)
    	// and IS NULL becomes NOT(XMLEXISTS(...)), hence the negated getNot.
    	if( exp.getOperand().getExpressionKind() == Expression.DF_XMLQUERY )
    	{
    		appendExistsXMLQuery( sql, !exp.getNot(), (DfXMLQuery) exp.getOperand());
    	}
    	else
    	{	 
        	appendSql(sql, exp.getOperand());
        	sql.append(exp.getNot() ? " IS NOT NULL" : " IS NULL");
    	}
    }

    // Unary minus
    public final void visit(final SqlFragment sql, final UnOpMinus exp)
            throws XQueryException {
        sql.append('-');
        // Only a generic literal goes without parentheses; e.g. a sum becomes -(a + b), keeping
        // the sign over the whole expression.
        boolean needParenthesis = exp.getOperand().getExpressionKind() != Expression.LIT_GENERIC;
        if (needParenthesis)
            sql.append('(');

        appendSql(sql, exp.getOperand());
        if (needParenthesis)
            sql.append(')');
    }

    // Not
    public final void visit(final SqlFragment sql, final UnOpNot not)
            throws XQueryException {
        sql.append("NOT(");
        appendSql(sql, not.getOperand());
        sql.append(')');
    }

    // Tuple
    public final void visit(final SqlFragment sql, final TupleExpression exp)
            throws XQueryException {
        // Tuples have no SQL form; reaching one raises EX5203 with the expression's text.
        throw new XQueryException("EX5203", ExtractorMessage.Messages, exp
                .toString());
    }

    // RenameItem
    public void visit(final SqlFragment sql, final RenameItem exp)
            throws XQueryException {
        // The alias name is written raw, without identifier quoting.
        appendSql(sql, exp.getOperand());
        sql.append(" AS ");
        sql.append(exp.getName());
    }

    // SortSpecification
    public void visit(final SqlFragment sql, final SortSpecification exp)
            throws XQueryException {
        // Null-position changes must be handled before this visit; the generic sort writes no
        // null-ordering clause.
        assert !needNullWeightChange(exp);

        UnOpProject project = null;
        // Finds the projection under the sort, through the first branch of a union, to look up
        // item positions.
        Expression projExp = ((UnOpSort) exp.getFather()).getOperand();
        switch (projExp.getExpressionKind()) {
        case Expression.BIN_OP_MERGE:
            project = ((BinOpMerge) projExp).getFirstUnOpProject();
            break;
        case Expression.UN_OP_PROJECT:
            project = (UnOpProject) projExp;
            break;
        default:
            break;
        }

        SqlFragment buff = null;

        // Refer to projected items by position.
        Expression expr = exp.getOperand();
        // An item that refers to a renamed projected item is written as its 1-based position, e.g.
        // the second select item gives ORDER BY 2; otherwise the expression itself is written.
        if (expr.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION) {
            AttributeExpression attr = (AttributeExpression) expr;
            Expression underlying = attr.getUnderlyingExpr();
            if ((null != underlying) && (null != project)
                    && (underlying.getExpressionKind() == Expression.RENAME_ITEM)) {
                int position = project.getParameterList().indexOf(underlying);
                if (position != -1) {
                    buff = newSql(String.valueOf(position + 1));
                }
            }
        }

        if (buff == null) {
            buff = newSql(expr);
        }
        sql.append(buff);
        
        // Direction 0 adds ASC, 1 adds DESC, and any other value adds nothing, leaving the
        // database default.
        switch (exp.getSortDirection()) {
        case 0:
            sql.append(" ASC");
            break;
        case 1:
            sql.append(" DESC");
            break;
        }

    }

    // DfCast
    public final void visit(final SqlFragment sql, final XfCast exp)
            throws XQueryException {
        assert (exp.getExpression().getJdbcType() != null) : "Unexpected cast "
                + exp;

        Expression operand = exp.getExpression();
        JdbcType fromType = operand.getJdbcType();
        JdbcType toType = exp.getTargetType();
        // A cast to a boolean expression writes the predicate itself; every other cast goes
        // through typeConvert.
        if (exp.castToBooleanExpression()) {
            convertToBoolean(sql, fromType, toType, true, operand);
        } else {
            typeConvert(sql, operand, fromType, toType);
        }
    }

    /**
     * Method typeConvert.
     * 
     * @param sb
     * @param operand
     * @param fromType
     * @param toType
     */
    protected void typeConvert(SqlFragment sb, Expression operand,
            JdbcType fromType, JdbcType toType) throws XQueryException {
        // Checks run in a fixed order: a boolean source, a NULL source and an XML source are
        // handled before the target type is looked at, so e.g. casting a comparison to VARCHAR
        // uses convertBooleanOperation rather than convertToString.
        int type = toType.getCode();

        if (Expression.IsBooleanExpression(operand))
            convertBooleanOperation(sb, toType, operand);

        else if (fromType.isNull())
            convertNull(sb, toType);

        else if (fromType.getCode() == JdbcType.XML)
            convertXMLType(sb, fromType, toType, operand);

        else if (toType.isNumeric())
            convertToNumber(sb, fromType, toType, operand);

        else if (toType.isString())
            convertToString(sb, fromType, toType, operand);

        else if (toType.isBoolean())
            convertToBoolean(sb, fromType, toType, false, operand);

        else if (91 == type)
            convertToDate(sb, fromType, toType, operand);

        else if (92 == type)
            convertToTime(sb, fromType, toType, operand);

        else if (93 == type)
            convertToDateTime(sb, fromType, toType, operand);

        else if (toType.isBinary())
            convertToBinary(sb, fromType, toType, operand);

        else
            throwExceptionUnsupportedCast(fromType, toType);
    }

    /**
     * Method convertBooleanOperation.
     * 
     * @param sb
     * @param toType
     * @param expr
     */
    protected final void convertBooleanOperation(SqlFragment sb,
            JdbcType toType, Expression expr) throws XQueryException {
        // Builds a CASE list: condition, true value, then for a nullable condition NOT condition,
        // false value and NULL, or otherwise just the false value.
        List list = new ArrayList(5);
        list.add(expr.cloneExpression());

        int typeToConvertTo = toType.getCode();
        // Code 1 is switched to 12 when the profile's union-cast option is set, so getBooleanValue
        // treats the text like code 12.
        if (typeToConvertTo == 1
                && _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION))
            typeToConvertTo = 12;

        // sql condition
        list.add(getBooleanValue(typeToConvertTo, true));

        // A nullable condition yields NULL when neither test holds; e.g. a = b with a NULL gives
        // NULL rather than the false value.
        if (isNullableExpr(expr)) {
            // sql condition
            Expression notTest = GenerateAlgebraVisitor.createUnOpNot(expr
                    .cloneExpression());
            list.add(notTest);
            list.add(getBooleanValue(typeToConvertTo, false));
            list.add(new LitNull());
        } else {
            list.add(getBooleanValue(typeToConvertTo, false));
        }
        // The new nodes are typed before the profile writes them.
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(list);
        appendSQLExpression(1, sb, list);
    }

    /**
     * Entries accumulate in call order; createSql later puts the main statement after all of them.
     */
    protected final void addToProlog(SqlFragment sql) throws XQueryException {
        assert sql != null;
        if (_prolog == null) {
            _prolog = sql;
        } else {
            _prolog.append(sql);
        }
        
    }

    /**
     * Do we need a prolog entry with an external variable.
     */
    protected final boolean prologContainsExtVar(String idExternalVariable ) throws XQueryException{
        // With no prolog, no bind marker can be there.
        if (_prolog == null) {
            return false;
        } else {
            return _prolog.containsBindMarker(idExternalVariable);
        }
    }

    /**
     * Method appendSQLExpression.
     * 
     * @param sqlExpressionType
     * @param sb
     * @param l
     */
    protected final void appendSQLExpression(int sqlExpressionType, SqlFragment sb,
            List l) throws XQueryException {
        // Delegates to the profile, which owns the dialect form of each SQL expression code.
        _session.sqlProfile.appendSQLExpression(sqlExpressionType, sb, l);
    }

    protected final Expression getBooleanValue(int jdbcType, boolean value)
            throws XQueryException {
        Expression result = null;
        // Picks the literal for true or false by target type code: -6, -5, 4 and 5 give 1 or 0; 3
        // gives 1.0 or 0.0; 6, 7 and 8 give 1E0 or 0E0; 16 and -7 give a boolean literal; 12,
        // 3002, 1 and 3001 give the text true or false.
        switch (jdbcType) {
        case -6:
        case -5:
        case 4:
        case 5:
            result = new LitGeneric(value ? 1 : 0);
            break;

        case 3:
            result = new LitGeneric(value ? "1.0" : "0.0", 2);
            break;

        case 6:
        case 7:
        case 8:
            result = new LitGeneric(value ? "1E0" : "0E0", 3);
            break;
        case 16:
        case -7:
            result = new LitBoolean(value);
            break;
        case 12:
        case 3002:
            // For codes 12 and 3002 the text is cast to VARCHAR unless trailing spaces are
            // ignored; with them ignored the plain text literal is used.
            if (!_pragmas.ignoreTrailingSpaces()) {
                result = new XfCast(new LitGeneric(value ? "true" : "false"),
                        new JdbcType(Types.VARCHAR));
                break;
            }
            // Otherwise falls through to the plain literal.
        case 1:
        case 3001:
            result = new LitGeneric(value ? "true" : "false");
            break;
        default:
            // Any other target type raises EX5202 naming the decoded type.
            throw new XQueryException(
                    "EX5202", ExtractorMessage.Messages, JdbcType.decodeTypeCode(jdbcType));
        }
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(result);
        return result;
    }

    protected void convertBooleanToString(SqlFragment sb, Expression sbContent,
            SqlFragment operand, JdbcType toType) throws XQueryException {

        // e.g. a nullable operand gives (CASE op WHEN 1 THEN true-value WHEN 0 THEN false-value
        // ELSE NULL END); a non-nullable one maps every value but 1 to the false value.
        sb.append("(CASE ");
        sb.append(operand);
        sb.append(" WHEN 1 THEN ");
        sb.append(getBooleanValue(toType.getCode(), true));

        if (isNullableExpr(sbContent)) {
            sb.append(" WHEN 0 THEN ");
            sb.append(getBooleanValue(toType.getCode(), false));
            sb.append(" ELSE NULL");
        } else {
            sb.append(" ELSE ");
            sb.append(getBooleanValue(toType.getCode(), false));
        }

        sb.append(" END)");

    }

    /**
     * Method convertToBoolean.
     * 
     * @param sql
     * @param fType
     * @param tType
     * @param inSql
     * @param expr
     */
    protected void convertToBoolean(SqlFragment sql, JdbcType fType,
            JdbcType tType, boolean inSql, Expression expr)
            throws XQueryException {

        Expression operand = null;

        // A numeric or bit source is true when not 0, written as op <> 0.
        if (fType.isNumeric() || fType.getCode() == Types.BIT) {
            // casting from numeric
            // operand is atom != 0
            operand = new BinOpCompare(Constants.NEQ_COMPOP, expr
                    .cloneExpression(), new LitGeneric(0));
        } else if (fType.isString()) {
            // it can be identical to "true" OR identical to "1"

            BinOpCompare c1 = new BinOpCompare(Constants.EQ_COMPOP,
                    expr.cloneExpression(), new LitGeneric("true"));
            // A string source is true when it equals the literal true or the literal 1.
            BinOpCompare c2 = new BinOpCompare(Constants.EQ_COMPOP,
                    expr.cloneExpression(), new LitGeneric("1"));
            operand = new BinOpBoolean(Constants.OR, c1, c2);
        } else
            throw new XQueryException("EX5201", ExtractorMessage.Messages, new Object[] {
                    fType, tType });

        _algebraTypeVisitor.typeTreeNewExpressionsOnly(operand );

        // With inSql the predicate itself is written; otherwise convertBooleanOperation turns it
        // into a value of the target type.
        if (inSql) {
            sql.append(operand);
        } else {
            convertBooleanOperation(sql, tType, operand);
        }

    }

    /**
     * Dialects supply the SQL type name used by XMLCAST; the generic form asserts and returns
     * unknown.
     */
    protected String getDataType(int xmlType, boolean unicode)
            throws XQueryException {
        assert (false) : "not implemented for db " + _session.getDatabaseName();
        return "unknown";

    }

    protected void convertXMLType(SqlFragment sql, JdbcType fType, 
            JdbcType tType, Expression expr) throws XQueryException {
        assert (fType.getCode() == JdbcType.XML);
        // XML to XML reparses the content with XMLPARSE; any other target uses XMLCAST with the
        // dialect's type name.
        if (tType.getCode() == JdbcType.XML) {
            sql.append("XMLPARSE(CONTENT ");
            sql.append(expr);
            sql.append(")");
        } else {
            sql.append("XMLCAST(");
            sql.append(expr);
            sql.append(" AS ");
            sql.append(getDataType(tType.getCode(), false));
            sql.append(")");
        }
    }

    protected void convertNull(SqlFragment sql, JdbcType __toType)
            throws XQueryException {
        assert (__toType != null); // This is not a valid cast.

        // A NULL source is written as plain NULL whatever the target type.
        sql.append("NULL");
    }

    /**
     * Subclasses write the dialect's conversions; typeConvert picks one of these by target type.
     */
    protected abstract void convertToString(SqlFragment sb, JdbcType fromType,
            JdbcType toType, Expression operand) throws XQueryException ;

    protected abstract void convertToNumber(SqlFragment sb, JdbcType fromType, 
            JdbcType toType, Expression operand) throws XQueryException ;

    protected abstract void convertToTime(SqlFragment sb, JdbcType fromType,
            JdbcType toType, Expression operand) throws XQueryException ;

    protected abstract void convertToDate(SqlFragment sb, JdbcType fromType,
            JdbcType toType, Expression operand) throws XQueryException ;

    protected abstract void convertToDateTime(SqlFragment sb, JdbcType fromType,
            JdbcType toType, Expression operand) throws XQueryException;

    protected void convertToBinary(SqlFragment sb, JdbcType fromType, JdbcType toType,
            Expression operand) throws XQueryException {
        assert (fromType.isString() || fromType.isBinary());

        // Only a string literal can be converted, written as 0x followed by its digits
        // upper-cased, e.g. 'ab' becomes 0xAB; any other operand raises the unsupported-cast
        // error.
        if ((operand.getExpressionKind() == Expression.LIT_GENERIC)
                && ((LitGeneric) operand).getLiteralType() == LitGeneric.STRING) {
            sb.append("0x");
            appendHexLiteral(sb, operand);
        } else {
            throwExceptionUnsupportedCast(fromType, toType);
        }
    }

    protected final void throwExceptionUnsupportedCast( JdbcType fromType, 
            JdbcType toType) throws XQueryException {
        // Raises EX5201 with both types as arguments.
        throw new XQueryException("EX5201", ExtractorMessage.Messages, new Object[] {
                fromType, toType });
    }

    // BinOpCompare
    public void visit(final SqlFragment sql, final BinOpCompare exp)
            throws XQueryException {
        Expression leftOperand = exp.getLeftOperand();
        Expression rightOperand = exp.getRightOperand();

        // Left operand type
        final JdbcType leftType = leftOperand.getJdbcType();
        final JdbcType rightType = rightOperand.getJdbcType();

        // Strings not marked simple, and binaries, go through the length-aware form; booleans may
        // be cast to integers first; everything else uses the plain operator.
        if ((!exp.isSimpleStringCompare() && leftType.isString() && rightType.isString()) ||
            (leftType.isBinary() && rightType.isBinary())) {
                constructCompareString(sql, exp.getOperator(), leftOperand, rightOperand);
        } else if (leftType.isBoolean() && rightType.isBoolean()) {
            constructCompareBoolean(sql, exp.getOperator(), leftOperand, rightOperand);
        } else {
            constructCompareOther(sql, exp.getOperator(), leftOperand, rightOperand);
        }
    }

    protected final void constructCompareString(final SqlFragment sql, final int operator, final Expression leftOperand, final Expression rightOperand) 
            throws XQueryException {
        // When no length test is needed the plain operator form is used.
        if (!strCmpNeedLengthTest(leftOperand, rightOperand)) {
            constructCompareOther(
                    sql, 
                    operator, 
                    leftOperand, 
                    rightOperand);
            return;
        }
        
        // Both operands are rendered once and the fragments are reused in each part of the
        // predicate.
        final SqlFragment operandLEFT = newSql(leftOperand);
        final SqlFragment operandRIGHT = newSql(rightOperand);

        switch (operator) {
        case 0:
            // Equality also requires equal lengths, e.g. 'a' and 'a ' compare equal only if their
            // lengths match, which they do not; parentheses when the parent is an OR.
            boolean predicateInSubexp = booleanNeedParenthesis(leftOperand
                    .getFather(), 0);
            if (predicateInSubexp) {
                sql.append('(');
            }
            sql.append(operandLEFT);
            sql.append(" = ");
            sql.append(operandRIGHT);
            sql.append(" AND ");
            strCmpAddLengthTest(sql, operandLEFT, leftOperand);
            sql.append(" = ");
            strCmpAddLengthTest(sql, operandRIGHT, rightOperand);
            if (predicateInSubexp) {
                sql.append(')');
            }
            break;
        case 5:
            // Inequality is a <> b OR LENGTH(a) <> LENGTH(b), parenthesised where an OR needs it.
            predicateInSubexp = booleanNeedParenthesis(leftOperand
                    .getFather(), 1);
            if (predicateInSubexp) {
                sql.append('(');
            }
            sql.append(operandLEFT);
            sql.append(" <> ");
            sql.append(operandRIGHT);
            sql.append(" OR ");
            strCmpAddLengthTest(sql, operandLEFT, leftOperand);
            sql.append(" <> ");
            strCmpAddLengthTest(sql, operandRIGHT, rightOperand);
            if (predicateInSubexp) {
                sql.append(')');
            }
            break;
        default:
            // Ordering compares the text strictly and on equal text falls back to lengths; e.g. a
            // > b becomes a > b OR (a = b AND LENGTH(a) > LENGTH(b)), and a >= b uses >= on the
            // lengths.
            String opStrict = null;
            String opNonStrict = null;
            switch (operator) {
            case 2:
                opStrict = " > ";
                opNonStrict = " >= ";
                break;
            case 1:
                opStrict = " > ";
                opNonStrict = " > ";
                break;
            case 3:
                opStrict = " < ";
                opNonStrict = " <= ";
                break;
            case 4:
                opStrict = " < ";
                opNonStrict = " < ";
                break;
            default:
                assert (false) : "Undefined operator";
                break;
            }

            predicateInSubexp = booleanNeedParenthesis(leftOperand
                    .getFather(), 1);
            if (predicateInSubexp) {
                sql.append('(');
            }

            sql.append(operandLEFT);
            sql.append(opStrict);
            sql.append(operandRIGHT);
            sql.append(" OR (");
            sql.append(operandLEFT);
            sql.append(" = ");
            sql.append(operandRIGHT);
            sql.append(" AND ");
            strCmpAddLengthTest(sql, operandLEFT, leftOperand);
            sql.append(opNonStrict);
            strCmpAddLengthTest(sql, operandRIGHT, rightOperand);
            sql.append(')');

            if (predicateInSubexp) {
                sql.append(')');
            }
            break;
        }
    }

    /**
     * Hook for the length term; the generic form writes the dialect's string length of the
     * fragment.
     */
    protected void strCmpAddLengthTest(final SqlFragment sql,
            final SqlFragment operand, final Expression exp) throws XQueryException {
        assert (exp != null);
        appendStringLength(sql, operand);
    }

    protected final boolean strCmpNeedLengthTest(final Expression expLeft,
            final Expression expRight) throws XQueryException {
        boolean result = true;
        // No test when trailing spaces are ignored or both sides are already right-trimmed.
        if (_pragmas.ignoreTrailingSpaces()) {
            return false;
        }
        if (	(expLeft.getExpressionKind() == Expression.DF_RTRIM)
        		&& 
        		(expRight.getExpressionKind() == Expression.DF_RTRIM))
        {
            return false;
        }
        // No test either when both sides are fixed-length or generic literals with the same
        // non-zero precision, e.g. two CHAR(10) values; any other case needs the test.
        int maxLength = 0;
        JdbcType expLeftJdbcType = expLeft.getJdbcType();
        if (expLeftJdbcType.isFixedCharacterLength()
                || expLeft.getExpressionKind() == Expression.LIT_GENERIC) {
            maxLength = expLeftJdbcType.getPrecision();
            if (maxLength != 0) {
                JdbcType expRightJdbcType = expRight.getJdbcType();
                if ((expRightJdbcType.isFixedCharacterLength() || expRight
                        .getExpressionKind() == Expression.LIT_GENERIC)
                        && expRightJdbcType.getPrecision() == maxLength) {
                    result = false;
                }
            }
        }
        return result;
    }

    protected void constructCompareBoolean(final SqlFragment sql,
            final int operator, Expression left, Expression right)
            throws XQueryException {
        assert (null != left && null != right);

        // compare boolean with bool
        if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_BOOLEAN_TO_INTEGER_IN_COMPARISON)) {
            // When the profile compares booleans as integers, literals become 1 or 0 and other
            // operands are cast to INTEGER.
            if (left.getExpressionKind() == Expression.LIT_BOOLEAN) {
                left = getBooleanValue(4,
                        ((LitBoolean) left).getValue());
            } else {
                left = new XfCast(left, new JdbcType(Types.INTEGER));
                _algebraTypeVisitor.typeTreeNewExpressionsOnly( left );
            }

            if (right.getExpressionKind() == Expression.LIT_BOOLEAN) {
                right = getBooleanValue(4, ((LitBoolean) right)
                        .getValue());
            } else {
                right = new XfCast(right, new JdbcType(Types.INTEGER));
                _algebraTypeVisitor.typeTreeNewExpressionsOnly( right );
            }

        }
        constructCompareOther(sql, operator, left, right);
    }

    protected final void constructCompareOther(final SqlFragment sql,
            final int operator, final Expression operandLEFT,
            final Expression operandRIGHT) throws XQueryException {
        
        // A profile override for the operator writes the whole comparison instead.
        if (overridenComparison(sql, operator, operandLEFT, operandRIGHT)) {
            return;
        }

        sql.append(operandLEFT);

        // Operator codes 0 to 5 map to =, >, >=, <=, < and <>.
        switch (operator) {
        case 0:
            sql.append(" = ");
            break;
        case 1:
            sql.append(" > ");
            break;
        case 2:
            sql.append(" >= ");
            break;
        case 3:
            sql.append(" <= ");
            break;
        case 4:
            sql.append(" < ");
            break;
        case 5:
            sql.append(" <> ");
            break;
        default:
            assert (false) : "Undefined operator";
            break;
        }

        sql.append(operandRIGHT);

    }

    // BinOpArithmetic
    public void visit(final SqlFragment sql, final BinOpArithmetic exp)
            throws XQueryException {

        Expression operandLEFT = exp.getLeftOperand();
        // Nested arithmetic operands are wrapped, e.g. (a + b) * c, so the tree's grouping
        // survives SQL precedence.
        SqlFragment sbLEFT = newSqlContainArithmetic(exp.getLeftOperand());

        Expression operandRIGHT = exp.getRightOperand();
        SqlFragment sbRIGHT = newSqlContainArithmetic(exp.getRightOperand());

        constructArithmetic(sql, exp.getOperator(), sbLEFT, operandLEFT, sbRIGHT,
                operandRIGHT);

    }

    /**
     * Method newSqlContainArithmetic.
     * 
     * @param operand
     * @return SqlFragment with parenthesis around nested arithmetic
     */
    protected final SqlFragment newSqlContainArithmetic(Expression operand) throws XQueryException {
        SqlFragment buffOpr = newSql();
        boolean parenthesis = (operand
                .getExpressionKind() == Expression.BIN_OP_ARITHMETIC);
        if ( parenthesis ) {
            buffOpr.append('(');
        }
        appendSql(buffOpr, operand);
         if ( parenthesis ) {
             buffOpr.append(')');
         }

        return buffOpr;

    }

    protected final boolean overridenComparison(final SqlFragment sql,
            final int operator, final Expression operandLEFT,
            final Expression operandRIGHT) throws XQueryException {

        int expressionKind = -1;

        // Maps comparison operator codes to the profile's expression kinds, then asks whether that
        // kind is overridden.
        switch (operator) {
        case 0: {
            expressionKind = 2;
            break;
        }
        case 1: {
            expressionKind = 6;
            break;
        }
        case 2: {
            expressionKind = 7;
            break;
        }
        case 3: {
            expressionKind = 5;
            break;
        }
        case 4:
            expressionKind = 4;
            break;
        case 5: {
            expressionKind = 3;
            break;
        }
        default: {
            assert (false) : "Undefined operator";
        }
        }

        if (_session.sqlProfile.isOverriddenSQLExpression(expressionKind, 2)) {
            _session.sqlProfile.appendXQueryOperator(expressionKind, sql,
                    AlgebraTools.CreateList(operandLEFT, operandRIGHT));
            return true;
        }
        return false;
    }

    protected final boolean overridenArithmetic(final SqlFragment sql,
            final int operator, final Expression operandLEFT,
            final Expression operandRIGHT) throws XQueryException {

        int expressionKind = -1;

        // Maps arithmetic operator codes to the profile's operator kinds before asking about an
        // override.
        switch (operator) {
        case 0: {
            expressionKind = 3;
            break;
        }
        case 1: {
            expressionKind = 2;
            break;
        }
        case 2:
            expressionKind = 4;
            break;
        case 3: {
            expressionKind = 5;
            break;
        }
        case 4: {
            expressionKind = 7;
            break;
        }
        case 5: {
            expressionKind = 6;
            break;
        }
        default: {
            assert (false) : "Undefined operator";
        }
        }

        if (_session.sqlProfile.isOverriddenXQueryOperator(expressionKind)) {
            _session.sqlProfile.appendXQueryOperator(expressionKind, sql,
                    AlgebraTools.CreateList(operandLEFT, operandRIGHT));
            return true;
        }
        return false;
    }

    /**
     * Method constructArithmetic.
     * 
     * @param sql
     * @param operator
     * @param operandLEFT
     * @param leftOperand
     * @param operandRIGHT
     * @param rightOperand
     */
    protected void constructArithmetic(final SqlFragment sql,
            final int operator, final SqlFragment operandLEFT,
            final Expression leftOperand, final SqlFragment operandRIGHT,
            final Expression rightOperand) throws XQueryException {
        if (overridenArithmetic(sql, operator, leftOperand, rightOperand)) {
            return;
        }

        // Operator 4: integer operands use JDBC function 24; otherwise, with two-argument
        // TRUNCATE, left - (left idiv right) * right; otherwise SIGN(a) * (ABS(a) -
        // FLOOR(ABS(a/b)) * ABS(b)), e.g. -7 and 2 give -1 * (7 - 3 * 2) = -1.
        if (operator == 4) {
            if (leftOperand.getJdbcType().isInteger()
                    && rightOperand.getJdbcType().isInteger()) {
                appendJdbcEscape(sql, 24, AlgebraTools.CreateList(leftOperand, rightOperand));
            } else if (_session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.TRUNCATE, 2)) {
                // left - (left idiv right) * right
                sql.append('(');
                sql.append(operandLEFT);
                sql.append(" - (");
                // Recursion with operator 5 writes the truncated quotient inside the parentheses.
                constructArithmetic(sql, 5, operandLEFT, leftOperand, operandRIGHT, rightOperand);
                sql.append(") * ");
                sql.append(operandRIGHT);
                sql.append(')');
            } else {
                sql.append("{fn SIGN(");
                sql.append(operandLEFT);
                sql.append(")} * ( {fn ABS(");
                sql.append(operandLEFT);
                sql.append(")} - {fn FLOOR({fn ABS(");
                sql.append(operandLEFT);
                sql.append("/");
                sql.append(operandRIGHT);
                sql.append(")})} * {fn ABS(");
                sql.append(operandRIGHT);
                sql.append(")} )");
            }
        } else if (operator == 5) {
            // Operator 5: integer operands use plain /; otherwise left / right is truncated to 0
            // places, or written as SIGN(q) * FLOOR(ABS(q)), e.g. -7 / 2 gives -1 * 3 = -3.
            if (leftOperand.getJdbcType().isInteger()
                    && rightOperand.getJdbcType().isInteger()) {
                sql.append(operandLEFT);
                sql.append(" / ");
                sql.append(operandRIGHT);
            } else if (_session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.TRUNCATE, 2)) {
                appendJdbcEscape(sql, 25, AlgebraTools.CreateList(
                        new BinOpArithmetic(3, leftOperand, rightOperand), new LitGeneric(0)));
            } else {
                sql.append("{fn SIGN( ");
                sql.append(operandLEFT);
                sql.append(" / ");
                sql.append(operandRIGHT);
                sql.append(" )} * {fn FLOOR({fn ABS( ");
                sql.append(operandLEFT);
                sql.append(" / ");
                sql.append(operandRIGHT);
                sql.append(" )})}");
            }
        } else {
            // The remaining operators 0 to 3 are written infix as +, -, * and /.
            sql.append(operandLEFT);

            switch (operator) {
            case 0: {
                sql.append(" + ");
                break;
            }
            case 1: {
                sql.append(" - ");
                break;
            }
            case 2: {
                sql.append(" * ");
                break;
            }
            case 3: {
                sql.append(" / ");
                break;
            }
            default:
                assert (false) : "Undefined operator";
                break;
            }

            sql.append(operandRIGHT);
        }
    }

    public final void visit(final SqlFragment sql, final ExpressionList exp)
            throws XQueryException {

        // Written as (a, b), kept on one line.
        sql.append('(');
        addSeparatedList(sql, "", exp.getExprList(), ", ", false);
        sql.append(')');
    }

    // DfAbs
    public final void visit(final SqlFragment sql, final XfAbs exp)
            throws XQueryException {
        // A profile override of the function takes precedence; otherwise JDBC function 21 is
        // written.
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        appendJdbcEscape(sql, 21, exp.getArguments());
    }

    // DfCeiling
    public final void visit(final SqlFragment sql, final XfCeiling exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }
        // Without an override, JDBC function 22 is written.
        appendJdbcEscape(sql, 22, exp.getArguments());
    }

    // DfFloor
    public final void visit(final SqlFragment sql, final XfFloor exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }
        // Without an override, JDBC function 23 is written.
        appendJdbcEscape(sql, 23, exp.getArguments());
    }

    // DfRound
    public final void visit(final SqlFragment sql, final XfRound exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        // ROUND(x)=FLOOR(x+0.5)
        Expression floor = JdbcEscape.FLOOR(new BinOpArithmetic(0, exp.getArgument(0)
                .cloneExpression(), new LitGeneric("0.5", 2)));

        // Rounds half up, e.g. 2.5 gives FLOOR(3.0) = 3 and -2.5 gives FLOOR(-2.0) = -2.
        _algebraTypeVisitor.typeTreeNewExpressionsOnly( floor );

        sql.append(floor);
    }

    protected final void appendLiteralEscapeLikeWildCards(String literal,
            StringBuffer out) throws XQueryException {
        assert (null != literal);
        assert (null != out);
        // No escape string configured, or an empty literal, copies the text unchanged.
        String escString = _session.sqlProfile.getStringOption(SqlProfile.OPTIONS.LIKE_WILDCARD_ESCAPE_CHARACTER);

        if (escString == null || escString.length() == 0 || literal.length() == 0) {
            out.append(literal);
            return;
        }

        char[] chars = literal.toCharArray();
        // A multi-character escape string is compared as an underscore, which is escaped anyway,
        // so only _ and % get the prefix.
        char esc = escString.length() == 1?escString.charAt( 0 ):'_';
        // e.g. with escape ! the literal a_b! becomes a!_b!!, so LIKE matches it literally.
        for (int i = 0; i < chars.length; i++) {
            // pattern char needing to be escaped
            if (chars[i] == '_' || chars[i] == '%' || chars[i] == esc)
                out.append(escString);
            out.append(chars[i]);
        }
    }

    protected final void appendLike(final SqlFragment sql,
            final Expression operand, final Expression pattern)
            throws XQueryException {
        // The profile writes the LIKE predicate as SQL expression 10 over operand and pattern.
        _session.sqlProfile.appendSQLExpression(10, sql,
                AlgebraTools.CreateList(operand, pattern));
    }

    // DfConcat
    public void visit(final SqlFragment sql, final XfConcat exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }
        List list = exp.getArguments();
        // At least two arguments are required.
        assert (1 < list.size()) : "List to concat is smaller then 2";
        buildConcat(sql, list, 0);

    }

    /**
     * Nests CONCAT pairs to the right, e.g. [a, b, c] gives {fn CONCAT(a,{fn CONCAT(b,c)})}, each
     * argument turned from an empty sequence into '' first.
     */
    protected void buildConcat(SqlFragment sb, List list, int i)
            throws XQueryException {
        if (i == list.size() - 1) {
            Expression expr = (Expression) list.get(i);
            appendEmptySequenceThenEmptyString(sb, expr, expr);
        } else {
            Expression expr = (Expression) list.get(i);
            sb.append("{fn CONCAT(");
            appendEmptySequenceThenEmptyString(sb, expr, expr);
            sb.append(',');
            i++;
            buildConcat(sb, list, i);
            sb.append(")}");
        }
    }

    // DfEndsWith
    public void visit(final SqlFragment sql, final XfEndsWith exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        Expression source = exp.getArgument(0);
        Expression pattern = exp.getArgument(1);
        SqlFragment predicate = null;

        // A literal pattern becomes LIKE '%pattern' with its wildcards escaped; otherwise
        // RIGHT(source, LENGTH(pattern)) = pattern, marked simple so no extra length test is
        // added.
        if (pattern.getExpressionKind() == Expression.LIT_GENERIC
                && sqlLikeSupported()) {
            String literal = ((LitGeneric) pattern).getValue();
            StringBuffer buffer = new StringBuffer(literal.length());

            buffer.append('%');

            appendLiteralEscapeLikeWildCards(literal, buffer);

            SqlFragment buffer2 = newSql();
            appendLike(buffer2, source, new LitGeneric(buffer.toString()));
            predicate = buffer2;
        } else {

            Expression right = JdbcEscape.RIGHT(source.cloneExpression(),
                    JdbcEscape.LENGTH(pattern.cloneExpression()));

            BinOpCompare eq = new BinOpCompare(Constants.EQ_COMPOP, right, pattern
                    .cloneExpression());
            _algebraTypeVisitor.typeTreeNewExpressionsOnly( eq );
            eq.setSimpleStringCompare(true);
            predicate = newSql(eq);
        }
        // appendEmptyTests then applies the rules for empty or NULL source and pattern.
        appendEmptyTests(sql, predicate, source, pattern);
    }

    public final boolean checkFunctionOverridden(SqlFragment sql,
            XFunction exp, int functionId) throws XQueryException {
        // Overrides are looked up by function id and argument count; when one exists the profile
        // writes the call from the raw arguments and the caller returns.
        if (_session.sqlProfile.isOverriddenXQueryFunction(functionId, exp
                .getArgumentNumber())) {
            _session.sqlProfile.appendXQueryFunction(functionId, sql, exp
                    .getArguments());
            return true;
        }
        return false;
    }

    // LowerCase
    public final void visit(final SqlFragment sql, final XfLowerCase exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        // LCASE of a clone, then a NULL argument gives '' and a nullable one is wrapped in IFNULL
        // with ''.
        Expression lcase = JdbcEscape.LCASE(exp.getArgument(0).cloneExpression());
        _algebraTypeVisitor.typeTreeNewExpressionsOnly( lcase );
        appendEmptySequenceThenEmptyString(sql, lcase, exp
                .getArgument(0));
    }

    // UpperCase
    public final void visit(final SqlFragment sql, final XfUpperCase exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        // UCASE of a clone, with the same empty-sequence handling as lower-case.
        Expression ucase = JdbcEscape.UCASE(exp.getArgument(0).cloneExpression());
        _algebraTypeVisitor.typeTreeNewExpressionsOnly( ucase );
        appendEmptySequenceThenEmptyString(sql, ucase, exp
                .getArgument(0));
    }

    public final void visit(final SqlFragment sql, final XfStringLength exp)
            throws XQueryException {

        // A NULL argument has length 0, written without asking the profile.
        if (exp.getArgument(0).getExpressionKind() == Expression.LIT_NULL) {
            // optimisation without database specifics.
            sql.append('0');
            return;
        }
        
        if(checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        // Simple string functions or a non-nullable argument use LENGTH directly; otherwise
        // IFNULL(LENGTH(arg), 0), so an empty sequence gives 0.
        if (_pragmas.simpleSqlStringFunctions()
                || !isNullableExpr(exp.getArgument(0))) {
            appendJdbcEscape(sql, 26, exp.getArguments());
        } else {
            Expression expression = JdbcEscape
            .IFNULL(JdbcEscape.LENGTH(exp
                    .getArgument(0).cloneExpression()),
                    new LitGeneric(0));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly( expression );

            sql.append(expression);
        }
    }

    public final void visit(final SqlFragment sql, final XfStartsWith exp)
            throws XQueryException {

        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId()))
            return;

        Expression source = exp.getArgument(0);
        Expression pattern = exp.getArgument(1);
        SqlFragment predicate = null;

        // A literal pattern becomes LIKE 'pattern%'; otherwise LOCATE(pattern, source) = 1,
        // meaning the pattern is found at position 1.
        if (pattern.getExpressionKind() == Expression.LIT_GENERIC
                && sqlLikeSupported()) {
            String literal = ((LitGeneric) pattern).getValue();
            StringBuffer buffer = new StringBuffer(literal.length());

            appendLiteralEscapeLikeWildCards(literal, buffer);

            buffer.append('%');
            SqlFragment buffer2 = newSql();
            appendLike(buffer2, source, new LitGeneric(buffer.toString()));
            predicate = buffer2;
        } else {
            Expression locate = JdbcEscape.LOCATE(pattern.cloneExpression(),
                    source.cloneExpression());
            Expression eq1 = new BinOpCompare(Constants.EQ_COMPOP,locate, new LitGeneric(1));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly( eq1 );
            predicate = newSql(eq1);
        }
        appendEmptyTests(sql, predicate, source, pattern);
    }

    protected final boolean sqlLikeSupported() throws XQueryException {
        // Asks the profile whether SQL_LIKE is supported, deciding between LIKE and the LOCATE
        // forms.
        return _session.sqlProfile.isSupportedSQLExpression(SqlProfile.SQLEXPRESSIONS.SQL_LIKE, 2);
    }

    // DfContains
    public final void visit(final SqlFragment sql, final XfContains exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        Expression pattern = exp.getArgument(1);
        Expression operand = exp.getArgument(0);

        SqlFragment predicate = null;

        // A literal pattern becomes LIKE '%pattern%'; otherwise LOCATE(pattern, source) > 0.
        if (pattern.getExpressionKind() == Expression.LIT_GENERIC
                && sqlLikeSupported()) {
            String literal = ((LitGeneric) pattern).getValue();
            StringBuffer buffer = new StringBuffer(literal.length());

            buffer.append('%');

            appendLiteralEscapeLikeWildCards(literal, buffer);

            buffer.append('%');
            SqlFragment buffer2 = newSql();
            appendLike(buffer2, operand, new LitGeneric(buffer.toString()));

            predicate = buffer2;
        } else {
            Expression locate = JdbcEscape.LOCATE(pattern.cloneExpression(),
                    operand.cloneExpression());

            BinOpCompare gt = new BinOpCompare(Constants.GT_COMPOP, locate, new LitGeneric(
                    0));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly( gt );
            predicate = newSql(gt);

        }

        appendEmptyTests(sql, predicate, operand, pattern);
    }

    protected Expression translateSubstringArg(Expression arg)
            throws XQueryException {
        // Non-integer positions are rounded half up and cast to INTEGER, e.g. 1.5 gives 2; with
        // simple string functions or an integer argument the value is used unchanged.
        if (!_pragmas.simpleSqlStringFunctions()
                && !arg.getJdbcType().isInteger()) {
            // rounded as fn:round, FLOOR(x + 0.5) (PostgreSQL has no ROUND(double, 0))
            XfCast castExpr = new XfCast(JdbcEscape.FLOOR(new BinOpArithmetic(0, arg, new LitGeneric("0.5", 2))),
                    new JdbcType(Types.INTEGER));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly( castExpr );
            return castExpr;
        } else {
            return arg;
        }
    }

    // DfSubString subString(xx, yy)
    public void visit(final SqlFragment sql, final XfSubString exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        Expression operand = exp.getArgument(0);
        int argumentNumber = exp.getArgumentNumber();
        Expression start = translateSubstringArg(exp.getArgument(1));
        Expression returnExpr = null;
        // Three arguments give a SUBSTRING with a length, two give one without; the operand is
        // used directly, not cloned.
        if (argumentNumber > 2) {
            returnExpr = JdbcEscape.SUBSTRING(operand, start,
                    translateSubstringArg(exp.getArgument(2)));
        }

        else {
            returnExpr = JdbcEscape.SUBSTRING(operand, start);
        }
        _algebraTypeVisitor.typeTreeNewExpressionsOnly( returnExpr );

        // A NULL operand gives '' and a nullable one is wrapped in IFNULL with ''.
        appendEmptySequenceThenEmptyString(sql, returnExpr, operand);
    }

    // DfSubStringBefore
    public void visit(final SqlFragment sql, final XfSubstringBefore exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        Expression source = exp.getArgument(0);
        Expression pattern = exp.getArgument(1);

        // LOCATE gives the 1-based position of the pattern in the source.
        Expression returnExpr = JdbcEscape.LOCATE(pattern.cloneExpression(),
                source.cloneExpression());

        Expression notEmpty = new BinOpCompare(Constants.GT_COMPOP, returnExpr,
                new LitGeneric(0));

        // A match gives LEFT(source, pos - 1), otherwise the empty string; e.g. source abcd and
        // pattern c: position 3, result ab.
        IfThenElse returnExpr2 = new IfThenElse(notEmpty, JdbcEscape.LEFT(source.cloneExpression(),
                new BinOpArithmetic(1, returnExpr
                        .cloneExpression(), new LitGeneric(1))),
                getEmptyStringBasedOnArgumentType(source));

        _algebraTypeVisitor.typeTreeNewExpressionsOnly( returnExpr2 );

        appendSql(sql, returnExpr2);

    }

    // DfSubStringAfter
    public void visit(final SqlFragment sql, final XfSubstringAfter exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        Expression source = exp.getArgument(0);
        Expression pattern = exp.getArgument(1);

        Expression locate = JdbcEscape.LOCATE(pattern.cloneExpression(), source
                .cloneExpression());
        Expression empty = null;

        // Unless simple string functions are on, an empty pattern returns the whole source, with
        // IFNULL to '' when it is nullable.
        if (!_pragmas.simpleSqlStringFunctions()) {
            empty = getEmptyTest(pattern);
        }

        Expression emptyStringExpr = getEmptyStringBasedOnArgumentType(source);
        if (null != empty) {
            Expression result = source.cloneExpression();
            if (isNullableExpr(result)) {
                result = JdbcEscape.IFNULL(result, new LitGeneric(""));
            }
            emptyStringExpr = new IfThenElse(empty, result,
                    emptyStringExpr);
        }

        // e.g. source abcd and pattern b: LOCATE gives 2, SUBSTRING from 2 + 1 = 3 gives cd; no
        // match gives the empty-string fallback.
        IfThenElse returnExpr = new IfThenElse(
                new BinOpCompare(Constants.GT_COMPOP, locate, new LitGeneric(0)),
                JdbcEscape.SUBSTRING(source.cloneExpression(),
                        new BinOpArithmetic(0, locate
                                .cloneExpression(), JdbcEscape
                                .LENGTH(pattern.cloneExpression()))),
                emptyStringExpr);

        _algebraTypeVisitor.typeTreeNewExpressionsOnly( returnExpr );

        sql.append(returnExpr);

    }

    /**
     * Hook for the empty string of the source's type; the generic form returns ''.
     */
    protected Expression getEmptyStringBasedOnArgumentType(
            Expression source) {
        assert (source != null);
        return new LitGeneric("");
    }

    public final void visit(final SqlFragment sql, final XfCompare exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        Expression arg1 = exp.getArgument(0);
        Expression arg2 = exp.getArgument(1);

        // Builds a CASE list: a < b gives -1, a > b gives 1, then the final branch.
        List elseExpr = AlgebraTools.CreateList(5);

        final boolean needLenCmp = strCmpNeedLengthTest(arg1, arg2);
        final boolean sqlSupportNeeded = _session.sqlProfile
                .isSupportedJdbcFunction(SqlProfile.JDBC.SIGN, 1);

        BinOpCompare lessExpr = new BinOpCompare(Constants.LT_COMPOP, arg1
                .cloneExpression(), arg2.cloneExpression());
        // The comparisons skip the extra length test when none is needed or when SIGN will settle
        // equal text.
        lessExpr.setSimpleStringCompare(!needLenCmp || (needLenCmp && sqlSupportNeeded));
        elseExpr.add(lessExpr);
        elseExpr.add(new LitGeneric(-1));

        BinOpCompare greaterExpr = new BinOpCompare(Constants.GT_COMPOP, arg1
                .cloneExpression(), arg2.cloneExpression());
        greaterExpr.setSimpleStringCompare(!needLenCmp || (needLenCmp && sqlSupportNeeded));
        elseExpr.add(greaterExpr);
        elseExpr.add(new LitGeneric(1));

        // Without the SIGN route, a not-null test on any nullable argument guards the 0 result, so
        // a NULL argument matches no branch in the list.
        if (!needLenCmp || !sqlSupportNeeded) {
            Expression nullCheck = null;
            // Return empty when one of the operands is empty.
            if (isNullableExpr(arg1)) {
                nullCheck = GenerateAlgebraVisitor.getNotNullPred(arg1.cloneExpression(),
                        true, false);
            }
            if (isNullableExpr(arg2)) {
                if (nullCheck == null) {
                    nullCheck = GenerateAlgebraVisitor.getNotNullPred(arg2.cloneExpression(),
                            true, false);
                } else {
                    nullCheck = new BinOpBoolean(Constants.AND,
                            nullCheck, GenerateAlgebraVisitor.getNotNullPred(arg2
                                    .cloneExpression(), true, false));
                }
            }
            if (null != nullCheck) {
                elseExpr.add(nullCheck);
            }
            elseExpr.add(new LitGeneric(0));
        } else {
            // With the SIGN route, equal text is ordered by SIGN(LENGTH(a) - LENGTH(b)), e.g. 'a'
            // against 'a ' gives -1.
            Expression arg1Len = JdbcEscape.LENGTH(arg1.cloneExpression());

            Expression arg2Len = JdbcEscape.LENGTH(arg2.cloneExpression());

            BinOpArithmetic minusOp = new BinOpArithmetic(1, arg1Len,
                    arg2Len);

            Expression sign = JdbcEscape.SIGN(minusOp);

            elseExpr.add(sign);
        }

        _algebraTypeVisitor.typeTreeNewExpressionsOnly( elseExpr );

        appendSQLExpression(1, sql, elseExpr);
    }

    // DfReplace - xf:replace( $input as xs:string?, $pattern as xs:string,
    // $replacement as xs:string )
    public final void visit(final SqlFragment sql, final XfReplace exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        Expression source = exp.getArgument(0);
        Expression pattern = exp.getArgument(1);
        // Pattern and replacement must be string literals.
        assert ((pattern.getJdbcType().isString()) && pattern.getExpressionKind() == Expression.LIT_GENERIC);

        // Backslashes are removed from both, so the database replace gets plain text, e.g. the
        // pattern a\.b becomes a.b.
        String regex = removeRegExpEscapeChar((LitGeneric) pattern);

        pattern = new LitGeneric(regex);

        Expression replacement = exp.getArgument(2);
        assert ((replacement.getJdbcType().isString()) && replacement.getExpressionKind() == Expression.LIT_GENERIC);

        String replacementStr = removeRegExpEscapeChar((LitGeneric) replacement);
        replacement = new LitGeneric(replacementStr);

        Expression replace = JdbcEscape.REPLACE(exp.getArgument(0).cloneExpression(),
                pattern, replacement);
        _algebraTypeVisitor.typeTreeNewExpressionsOnly( replace );
        appendEmptySequenceThenEmptyString(sql, replace, source);
    }

    private final String removeRegExpEscapeChar(LitGeneric g) {

        String regExp = g.getValue();
        char[] sInNchars = regExp.toCharArray();
        char[] sOutNchars = new char[sInNchars.length];
        int j = 0;

        // Every backslash is dropped, so two backslashes in a row both vanish.
        for (int i = 0; i < sInNchars.length; i++) {
            if (sInNchars[i] != '\\') {
                sOutNchars[j++] = sInNchars[i];
            }
        }
        return new String(sOutNchars, 0, j);
    }

    // DfTranslate
    public final void visit(final SqlFragment sql, final XfTranslate exp)
            throws XQueryException {

        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        Expression source = exp.getArgument(0);
        Expression mapString = exp.getArgument(1);
        Expression transString = exp.getArgument(2);

        assert (mapString.getJdbcType().isString() && mapString
                .getExpressionKind() == Expression.LIT_GENERIC);
        assert (transString.getJdbcType().isString() && transString
                .getExpressionKind() == Expression.LIT_GENERIC);

        char[] mapNchars = (((LitGeneric) mapString).getValue())
                .toCharArray();

        char[] transNchars = (((LitGeneric) transString).getValue())
                .toCharArray();

        Expression replace = source.cloneExpression();

        // One nested REPLACE per map character; characters beyond the translation string map to ''
        // and are deleted, e.g. map abc with AB gives
        // REPLACE(REPLACE(REPLACE(s,'a','A'),'b','B'),'c','').
        for (int i = 0; i < mapNchars.length; i++) {
            String transStr = i < transNchars.length ? Character
                    .toString(transNchars[i]) : "";

            replace = JdbcEscape.REPLACE(replace, new LitGeneric(String
                    .valueOf(mapNchars[i])), new LitGeneric(transStr));
        }

        _algebraTypeVisitor.typeTreeNewExpressionsOnly( replace );
        appendEmptySequenceThenEmptyString(sql, replace, source);
    }

    // DfCurrentDateTime
    public final void visit(final SqlFragment sql, final XfCurrentDateTime exp)
            throws XQueryException {
        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }
        // No arguments, so the JDBC function gets a null list.
        appendJdbcEscape(sql, 12, (List) null);

    }

    // DfCurrentDate
    public void visit(final SqlFragment sql, final XfCurrentDate exp)
            throws XQueryException {

        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        appendJdbcEscape(sql, 13, (List) null);
    }

    // DfCurrentTime
    public void visit(final SqlFragment sql, final XfCurrentTime exp)
            throws XQueryException {

        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        appendJdbcEscape(sql, 14, (List) null);
    }

    // DfExtractPartFromDate
    public final void visit(final SqlFragment sql,
            final XfExtractPartFromDate exp) throws XQueryException {

        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        // Each pair of function ids maps to one JDBC function code; an unknown id trips the
        // assertion and writes nothing.
        switch (exp.getXQueryFunctionId()) {

        case 50100:
        case 50101: {
            appendJdbcEscape(sql, 17, exp.getArguments());
            break;
        }
        case 50118:
        case 50120: {
            appendJdbcEscape(sql, 18, exp.getArguments());
            break;
        }
        case 50136:
        case 50138: {
            appendJdbcEscape(sql, 19, exp.getArguments());
            break;
        }
        case 50139:
        case 50140: {
            appendJdbcEscape(sql, 16, exp.getArguments());
            break;
        }
        case 50164:
        case 50166: {
            appendJdbcEscape(sql, 20, exp.getArguments());
            break;
        }
        case 50187:
        case 50188: {
            appendJdbcEscape(sql, 15, exp.getArguments());
            break;
        }

        default:
            assert (false);
        }
    }

    // DfGeneric
    public void visit(final SqlFragment sql, final DfSqlGenericFunction exp)
            throws XQueryException {

        // Names starting with sql-string render their first argument as SQL text and write it as a
        // literal with single quotes doubled, e.g. a = 'x' becomes 'a = ''x'''.
        if (exp.getFunctionName().startsWith("sql-string")) {
            SqlFragment buff = newSql(exp.getArgument(0));
            sql.append("'");
            sql.append(buff.getSqlStmt().toString().replaceAll("'", "''"));
            sql.append("'");
            return;
        }

        // Other functions are written as name(args), inside {fn ...} when marked as a JDBC escape
        // function.
        boolean isJdbcEscapeFunction = exp.isJdbcEscapeFunction();
        if (isJdbcEscapeFunction)
            sql.append("{fn ");

        sql.append(exp.getFunctionName());
        sql.append('(');

        addSeparatedList(sql, "", exp.getArguments(), ", ", false);

        sql.append(')');

        if (isJdbcEscapeFunction)
            sql.append('}');
    }

    public void visit(final SqlFragment sql, final DfDecimal exp)
            throws XQueryException {

        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        // Written as CAST(x AS DECIMAL(p, s)) with precision and scale from the second and third
        // arguments.
        sql.append("CAST(");
        appendSql(sql, exp.getArgument(0));
        sql.append(" AS DECIMAL( ");
        appendSql(sql, exp.getArgument(1));
        sql.append(", ");
        appendSql(sql, exp.getArgument(2));
        sql.append("))");

    }

    // DfLTrim
    public final void visit(final SqlFragment sql, final DfLTrim exp)
            throws XQueryException {

        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }

        // Without an override, JDBC function 10 is written.
        appendJdbcEscape(sql, 10, exp.getArguments());

    }

    // DfRTrim
    public final void visit(final SqlFragment sql, final DfRTrim exp)
            throws XQueryException {

        if (checkFunctionOverridden(sql, exp, exp.getXQueryFunctionId())) {
            return;
        }
        // Without an override, JDBC function 11 is written.
        appendJdbcEscape(sql, 11, exp.getArguments());
    }

    protected void appendXMLFunction(SqlFragment sql, DfXMLQuery dfXMLQuery,
            String functionName, String trailer) throws XQueryException {
        // Layout is name(query [PASSING args] [trailer]), indented by the width of the function
        // name.
        increaseIndent(functionName);
        sql.append(functionName);
        addOpenParenthesis(sql, true);

        // The serialized query becomes a string literal whose parent is the query node, so the
        // literal visit checks its cast rule against that parent.
        Expression expr = new LitGeneric(dfXMLQuery.getSerializedXQuery());
        expr.setFather(dfXMLQuery);
        sql.append(expr);

        int nbExprs = dfXMLQuery.getArgumentNumber();

        if (nbExprs > 0) {
            appendNewLineIfPrettySql(sql);

            String passingClause = getXMLFunctionPassingClause();
            increaseIndent(passingClause);
            sql.append(passingClause);

            // An odd argument count means the first argument is passed without a name and the rest
            // are value, label pairs; e.g. 3 arguments give arg0, arg1 AS arg2.
            boolean isPassingUntyped = nbExprs % 2 == 1;
            if (isPassingUntyped) {
                appendSql(sql, dfXMLQuery.getArgument(0));
            }

            for (int i = isPassingUntyped ? 1 : 0; i < nbExprs; i = i + 2) {
                // When an unnamed argument was written, i starts at 1, so a comma follows it
                // before the first pair.
                if (i > 0) {
                    sql.append(",");
                    appendNewLineIfPrettySql(sql);
                }

                appendXMLFunctionArg(sql, dfXMLQuery.getArgument(i),
                        (LitGeneric) dfXMLQuery.getArgument(i + 1));
            }
            decreaseIndent(passingClause);
        }

        if (trailer != null && trailer.length() > 0) {
            appendNewLineIfPrettySql(sql);
            sql.append(trailer);
        }

        addCloseParenthesis(sql, true);
        decreaseIndent(functionName);

    }

    protected void appendXMLFunction(SqlFragment sql, List exprs,
            String functionName, String trailer) throws XQueryException {
        // Same layout from a list whose first element is the query; here an even size means an
        // unnamed argument at index 1, since the query takes index 0.
        sql.append(functionName);
        addOpenParenthesis(sql, true);

        sql.append((Expression) exprs.get(0));

        int nbExprs = exprs.size();

        if (nbExprs > 1) {
            appendNewLineIfPrettySql(sql);

            String passingClause = getXMLFunctionPassingClause();
            increaseIndent(passingClause);
            sql.append(passingClause);

            boolean isPassingUntyped = nbExprs % 2 == 0;

            if (isPassingUntyped) {
                appendSql(sql, (Expression) exprs.get(1));
            }

            for (int i = isPassingUntyped ? 2 : 1; i < nbExprs; i = i + 2) {
                if (i > 1) {
                    sql.append(",");
                    appendNewLineIfPrettySql(sql);
                }

                appendXMLFunctionArg(sql, (Expression) exprs.get(i), (LitGeneric) exprs
                        .get(i + 1));
            }
            decreaseIndent(passingClause);
        }

        if (trailer != null && trailer.length() > 0) {
            appendNewLineIfPrettySql(sql);
            sql.append(trailer);
        }

        addCloseParenthesis(sql, true);

    }

    /**
     * Hook for the keyword before the passed arguments.
     */
    protected String getXMLFunctionPassingClause() throws XQueryException {
        return "PASSING ";
    }

    protected void appendXMLFunctionArg(SqlFragment sql, Expression operand,
            LitGeneric label) throws XQueryException {
        // A named argument is written as value AS label, with the label quoted as an identifier.
        appendSql(sql, operand);

        if (label != null) {
            sql.append(" AS ");
            appendIdentifier(sql, label.getValue());
        }
    }

    // Jdbc escapes
    public void visit(SqlFragment sql, JdbcEscape exp)
            throws XQueryException {
        appendJdbcEscape(sql, exp.getJdbcEscape(), exp.getArguments());
    }
    
    // XfRowNum
    public void visit (SqlFragment sql, XfRowNum exp)
        throws XQueryException {
        // Numbers rows with an empty window, so no ordering is given for the numbering.
        sql.append ("ROW_NUMBER() OVER ()");
    }
    
    // Switch 
    public final void visit (SqlFragment sql, Switch exp)
        throws XQueryException {
        // Writes CASE expr WHEN v1 THEN r1 ... END from values taken in pairs; no ELSE is written.
        sql.append("CASE ");
        appendSql(sql, exp.getSwitchExpr());

        List values = exp.getValues();

        int size = values.size();
        for (int i = 0; i < size; i += 2) {

            sql.append(" WHEN ");
            appendSql(sql, (Expression) values.get(i));
            sql.append(" THEN ");

            Expression valExp = (Expression) values.get(i + 1);
            // CHAR results are converted to VARCHAR through the subclass conversion, so the
            // branches share a varying type.
            if (valExp.getJdbcType().getCode() == Types.CHAR) {
                convertToString(sql, valExp.getJdbcType(), new JdbcType(Types.VARCHAR), valExp);
            } else
                appendSql(sql, valExp);
        }

        sql.append(" END");
    }
    
    // XfDateTime
    public abstract void visit (SqlFragment sql, XfDateTime exp) throws XQueryException;


    // DummyTable
    public final void visit(SqlFragment sql, DummyTable exp)
            throws XQueryException {

        String dummyTableNeeded = _pragmas.dummyTable();
        if (dummyTableNeeded == null) {
            dummyTableNeeded = _session.sqlProfile.getStringOption(SqlProfile.OPTIONS.DUMMY_TABLE);
        }
        if ((dummyTableNeeded != null) && (dummyTableNeeded.length() > 0)) {
            appendNewLineIfPrettySql(sql);
            sql.append("FROM ");
            sql.append(dummyTableNeeded);
        }
    }

    // ////////////////////////////////////
    // GENERIC, FODDER for Subclasses.

    protected void appendJdbcEscape(SqlFragment sql, int jdbcId, List exprs)
            throws XQueryException {

        // Codes 26, 29 and 30 are written through appendStringLength with the first argument
        // rendered; all others are written by the profile.
        switch (jdbcId) {
        case 26:
        case 29:
        case 30:
            SqlFragment length = newSql((Expression) exprs.get(0));
            appendStringLength(sql, length);
            break;
        default:
            _session.sqlProfile.appendJdbcFunction(jdbcId, sql, exprs);
        }
    }

    protected boolean doesSubselectNeedParenthesis(Expression exp) {
        // Only selects and unions can need parentheses, and only when they have a parent.
        switch (exp.getExpressionKind()) {
        case Expression.BIN_OP_MERGE:
        case Expression.UN_OP_PROJECT:
        case Expression.UN_OP_AGGREGATE: {
            Expression father = exp.getFather();
            if (father == null)
                return false;
            // Union branches and operands of group, sort and EXISTS go without; an INSERT ...
            // SELECT stays bare, a VALUES insert or an UPDATE wraps its subquery, and every other
            // parent gets parentheses.
            switch (father.getExpressionKind()) {
            case Expression.BIN_OP_MERGE:
            case Expression.UN_OP_GROUP:
            case Expression.UN_OP_SORT:
            case Expression.UN_OP_EXISTS:
                return false;
            case Expression.UN_OP_CHANGE:
                if ( ((UnOpChange)father).getType() == UnOpChange.INSERT )
                    return isValuesInsert((UnOpChange)father);
                return true;
            default:
                return true;
            }
        }
        default:
            return false;
        }
    }
    
    private boolean isValuesInsert(UnOpChange exp) {
        // The first parameter is the first key; a column list key means INSERT with a subquery,
        // anything else means the VALUES form.
        Expression parmKey = (Expression) exp.getParameterList().get(0);
        return parmKey.getExpressionKind() != Expression.EXPRESSION_LIST;
    }

    /**
     * A boolean operator needs parenthesis if its father is a boolean op
     * with a different operator, or if it is an OR under a restriction,
     * a join or a not.
     * 
     * @param exp
     *            child to test
     * @param operator
     *            operator for child
     * @return true if necessary to add parenthesis false otherwise
     */
    protected final boolean booleanNeedParenthesis(final Expression exp,
            final int operator) {
        Expression father = exp.getFather();
        if (father == null) {
            return false;
        }
        switch (father.getExpressionKind()) {
        case Expression.BIN_OP_BOOLEAN:
            // e.g. an OR child under an AND parent returns true, while AND under AND does not.
            if (operator != ((BinOpBoolean) father).getOperator())
                return true; // operator change.
            break;

        case Expression.BIN_OP_OUTERJOIN:
        case Expression.JOIN:
        case Expression.UN_OP_RESTRICT:
            // Under a join, outer join or restriction only OR needs parentheses, since predicates
            // there are joined with AND.
            return operator == 1;
        }
        return false;
    }

    public static boolean needNullWeightChange(
            final ExtractorMetaData sqlMetaData,
            final SortSpecification exp)
    throws XQueryException {
        // Position 0 means no null order was requested, so nothing changes.
        int nullWeight = exp.getNullsPosition();
        int orderDirection = exp.getSortDirection();

        if (nullWeight == 0) {
            return false;
        }

        // When the database puts nulls at neither end, a change is needed exactly when position 1
        // disagrees with empty sorting as least.
        if (!sqlMetaData.emptyAtStart() && !sqlMetaData.emptyAtEnd()) {
            return (nullWeight == 1) ^ sqlMetaData.emptyIsLeast();
        }

        // Otherwise the request is compared with the fixed end, and direction 1 inverts the
        // result.
        boolean result = (nullWeight == 1) ^ !sqlMetaData.emptyAtStart();
        if (orderDirection == 1) {
            return !result;
        }
        return result;
    }

    protected final boolean needNullWeightChange(final SortSpecification exp)
            throws XQueryException {
        return needNullWeightChange(_session.metadata, exp);
    }

    public static boolean isNullAtStart(final SortSpecification exp) {
        // Direction 0 puts nulls first only for position 1; any other direction puts them first
        // for every position but 1.
        switch (exp.getSortDirection()) {
        case 0:
            return exp.getNullsPosition() == 1;
        default:
            return exp.getNullsPosition() != 1;
        }
    }

    // ///////////////////////////////////////////
    // DEFAULT EMPTY HANDLING TEST.

    /**
     * Handles Empty string.
     * 
     * @param sql
     *            external predicate
     * @param predicate
     *            internal predicate
     * @param source
     *            source string
     * @param operand
     *            operand
     */
    protected final void appendEmptyTests(final SqlFragment sql,
            final SqlFragment predicate, final Expression source,
            final Expression operand) throws XQueryException {
        // An empty or NULL pattern always matches, written 1 = 1.
        if (isNullOrEmptyString(operand)) {
            sql.append("1 = 1");
            return;
        }

        // Simple string functions skip all empty handling and write the predicate alone.
        if (_pragmas.simpleSqlStringFunctions()) {
            sql.append(predicate);
            return;
        }

        // attribute side:
        if (isNullOrEmptyString(source)) {
            // With an empty source the result is the pattern's empty test, or 1 = 2, always false,
            // when the pattern can never be empty.
            Expression empty = getEmptyTest(operand);
            if (empty == null) {
                sql.append("1 = 2");
            } else {
                sql.append(empty);
            }
            return;
        }

        // We are in the case where source and operand can be empty; 
        boolean notNullCptOnLeftAndRightPreds = booleanNeedParenthesis(source
                .getFather(), 1);

        // The operand part.
        Expression empty2 = getEmptyTest(operand);

        // Otherwise writes emptyTest(pattern) OR predicate, parenthesised when an OR needs it
        // under the source's parent; e.g. (p IS NULL OR LENGTH(p) = 0 OR source LIKE ...).
        if (notNullCptOnLeftAndRightPreds && null != empty2)
            sql.append('(');
        if (null != empty2) {
            sql.append(empty2);
            sql.append(" OR ");
        }

        sql.append(predicate);

        if (notNullCptOnLeftAndRightPreds && null != empty2)
            sql.append(')');
    }

    /**
     * Builds the empty test: if the operand can be NULL, test
     * isNull(Operand); if it can be an empty string, test LENGTH(operand) = 0.
     * A fixed character operand with a positive precision cannot be empty.
     * 
     * Returns NULL if the test result is always False.
     */
    protected final Expression getEmptyTest(final Expression exp)
            throws XQueryException {
        BinOpCompare length = null;
        UnOpIsNull isNull = null;

        Expression result = null;

        // NULL or '' is always empty, giving 1 = 1.
        if (isNullOrEmptyString(exp)) { // always true.
            result = new BinOpCompare(Constants.EQ_COMPOP, new LitGeneric(1),
                    new LitGeneric(1));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly( result );
        }

        else {
            // e.g. a nullable VARCHAR column c gives c IS NULL OR LENGTH(c) = 0, while a
            // non-nullable CHAR(5) gives null, meaning it is never empty.
            if (canBeEmptyString(exp)) {
                length = new BinOpCompare(Constants.EQ_COMPOP,
                        JdbcEscape.LENGTH(exp.cloneExpression()), new LitGeneric(0));
            }

            if (isNullableExpr(exp)) {
                isNull = new UnOpIsNull(exp.cloneExpression());
            }

            if (null != length) {
                result = length;
            }
            if (null != isNull) {
                if (null == result)
                    result = isNull;
                else
                    result = new BinOpBoolean(Constants.OR, isNull, result);
            }

            if (null != result)
                _algebraTypeVisitor.typeTreeNewExpressionsOnly( result );
        }

        return result;
    }

    protected final boolean isNullOrEmptyString(final Expression exp) {
        // A non-empty literal falls into the default branch and returns false.
        switch (exp.getExpressionKind()) {
        case Expression.LIT_NULL:
            return true;
        case Expression.LIT_GENERIC:
            if (((LitGeneric) exp).isEmptyString())
                return true;
        default:
            return false;
        }
    }

    /**
     * Method canBeEmptyString.
     * 
     * @param operand
     */
    protected boolean canBeEmptyString(final Expression operand) {
        // Literals are judged by their value; fixed-length types with positive precision never
        // hold ''; anything else might.
        if (operand.getExpressionKind() == Expression.LIT_GENERIC)
            return ((LitGeneric) operand).isEmptyString();
        else if (operand.getJdbcType().isFixedCharacterLength()
                && (operand.getJdbcType().getPrecision() > 0))
            return false;

        return true;
    }

    protected final void appendEmptySequenceThenEmptyString(
            final SqlFragment sql, final SqlFragment operand,
            final Expression exp) throws XQueryException {
        appendEmptySequenceThenEmptyString(sql, operand, exp, false);
    }

    protected void appendEmptySequenceThenEmptyString(final SqlFragment sql,
            final SqlFragment operand, final Expression exp,
            boolean castToVarchar) throws XQueryException {
        // A NULL argument becomes '' outright; a nullable one is wrapped in {fn IFNULL(x, '')}
        // unless simple string functions are on.
        if (exp.getExpressionKind() == Expression.LIT_NULL) {
            sql.append("''");
        } else if (!_pragmas.simpleSqlStringFunctions()
                && isNullableExpr(exp)) {
            sql.append("{fn IFNULL(");
            sql.append(operand);
            sql.append(", '')}");
        } else {
            sql.append(operand);
        }
    }
    
    protected Expression getEmptySequenceThenEmptyString(final Expression source, final Expression operand)
    throws XQueryException {
        // Same rule built as algebra: '' for a NULL operand, IFNULL(source, '') when nullable,
        // else source itself; the result is typed before it is returned.
        Expression result = source;
        if (operand.getExpressionKind() == Expression.LIT_NULL) {
            result = new LitGeneric( "" );
        } else if (!_pragmas.simpleSqlStringFunctions()
                && isNullableExpr(operand)) {
            result = JdbcEscape.IFNULL( result, new LitGeneric( "" ) );
        }
        _algebraTypeVisitor.typeTreeNewExpressionsOnly( result );
        
        return result;
    }

    protected final void appendEmptySequenceThenEmptyString(
            final SqlFragment sql, final Expression exp, final Expression operand)
    throws XQueryException {
        sql.append( getEmptySequenceThenEmptyString(exp, operand) );
    }
    
    protected void appendStringLength(SqlFragment sb, SqlFragment string)
    throws XQueryException {     
        // Generic string length is LENGTH(x); overriding this changes every length test written
        // here.
        sb.append( "LENGTH(" );
        sb.append( string );
        sb.append( ')' );
    }
    
    protected void appendSubstring(SqlFragment sb, 
            SqlFragment sqlOperator, SqlFragment start,
            Expression startExp, Expression lengthFrom, boolean canBeOdd)
            throws XQueryException {
        // Both branches use JDBC code 8; when two-argument SUBSTRING is not supported, a length
        // from getSubstring2ArgsLengthParam is added as third argument.
        if (_session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.SUBSTRING, 2)) {
            List list = new ArrayList(2);
            list.add(startExp);
            list.add(lengthFrom);
            appendJdbcEscape(sb, 8, list);
        } else {
            List list = new ArrayList(3);
            list.add(startExp);
            list.add(lengthFrom);
            list.add(getSubstring2ArgsLengthParam(startExp));
            appendJdbcEscape(sb, 8, list);
        }
    }
    
    /**
     * Length argument used when only the three argument SUBSTRING is supported.
     * 
     * @param startExp
     * @return
     */
    protected LitGeneric getSubstring2ArgsLengthParam(Expression startExp) throws XQueryException {
        assert( !_session.sqlProfile.isSupportedJdbcFunction(SqlProfile.JDBC.SUBSTRING, 2) );

        assert( _pragmas.isVarcharMaxLengthSet() );
        
        return new LitGeneric( _pragmas.getVarcharMaxLength() );                   
    }
    
    
    
    protected final void appendHexLiteral(SqlFragment sql, Expression exp)
            throws XQueryException {
        assert (exp instanceof LitGeneric);

        LitGeneric g = (LitGeneric) exp;
        // A non-string literal raises EX5204 with its SQL text.
        if (g.getLiteralType() != LitGeneric.STRING)
            throw new XQueryException("EX5204", ExtractorMessage.Messages, 
                newSql(g).getSqlStmt().toString());

        // Check if the string is a valid HexSring
        String hex = g.getValue();
        char c;
        int len = hex.length();
        // Every character must be a hex digit in either case, else EX5204 with the whole string;
        // output is upper-cased, e.g. 0aFf becomes 0AFF, and an empty string writes nothing after
        // 0x.
        for (int i = 0; i < len; i++) {
            c = hex.charAt(i);
            if ((c < '0' || c > '9') && (c < 'A' || c > 'F')
                    && (c < 'a' || c > 'f')) {
                throw new XQueryException("EX5204", ExtractorMessage.Messages, hex);
            }
        }

        sql.append(hex.toUpperCase());
    }

    public static boolean isNullableExpr(Expression exp) {
        assert Expression.IsOneColumnQuery(exp) || Expression.IsExpression(exp);
        // A node without a JDBC type is treated as nullable, so the empty handling is added.
        boolean result = true;
        JdbcType type = exp.getJdbcType();
        if( type != null)
            result = type.getNullable();
        return result;
    }


    protected void appendStringLiteral(SqlFragment sql, String str)
            throws XQueryException {

        // Backslash escaped literals
        if (_session.sqlProfile.getIntOption(SqlProfile.OPTIONS.LITERAL_ESCAPING) == 5)
        {
            // Escaping kind 5 doubles each quote and backslash, e.g. it's becomes 'it''s'; any
            // other kind uses quote doubling through appendValue.
            sql.append(_literalQuoteChar);        
            StringBuffer fixedString = new StringBuffer(str);
            
            // i and len move past each inserted character so it is not doubled again.
            for (int i = 0, len = fixedString.length(); i < len; i++) {
                char ch = fixedString.charAt(i);
                switch (ch) {
                case '\'':
                case '\\':
                    fixedString.insert(i, ch);
                    i++;
                    len++;
                default:
                    break;
                }
            }

            sql.append(fixedString.toString());
            sql.append(_literalQuoteChar);
        }
        
        // Quote doubling
        else
            appendValue(sql, str, _literalQuoteChar, _pLiteralEscaping, _literalQuoteCharEscaped);
    }

    protected void appendIdentifier(SqlFragment sql, String str) {
        // Overridable, so a dialect can quote names its own way; the default uses the identifier
        // quote fields set in the constructor.
        appendValue(sql, str, _identifierQuoteChar, _pIdentifierEscaping, _identifierQuoteCharEscaped);
    }

    protected final void appendSchema(SqlFragment sql, String str) {
        appendValue(sql, str, _schemaIdentifierQuoteChar, _pSchemaIdentifierEscaping, _schemaIdentifierQuoteCharEscaped);
    }

    protected final void appendCatalog(SqlFragment sql, String str) {
        appendValue(sql, str, _catalogIdentifierQuoteChar, _pCatalogIdentifierEscaping, _catalogIdentifierQuoteCharEscaped);
    }

    protected final void appendValue(SqlFragment sql, String str, String quote, 
        Pattern pattern, String quoteEscaped) {
        // A null quote writes the text bare and unescaped; otherwise quote, escaped text, quote,
        // e.g. quote " and name a"b give "a""b".
        if ( null == quote ) {
            sql.append(str);
        } else {
            sql.append( quote );
            sql.append( Escape(str, pattern, quoteEscaped) );
            sql.append( quote );
        }
    }

    protected final String EscapeIdentifier(String str) {
        return Escape(str, _pIdentifierEscaping, _identifierQuoteCharEscaped);
    }

    protected final String EscapeLiteral(String str) {
        return Escape(str, _pLiteralEscaping, _literalQuoteCharEscaped);
    }

    protected final String Escape(String str, Pattern pattern, String replacement) {
        // Returns the text unchanged when it or the pattern is null; a pattern exists only when
        // quote doubling is on.
        if ( null != str && null != pattern )
            return pattern.matcher(str).replaceAll(replacement);
        return str;
    }

    private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    protected static String StringEscapeUCS2Chars(String str) {
        if (null == str)
            return null;

        // Backslash is doubled, characters below 128 are kept, and others become a backslash and
        // four upper-case hex digits, e.g. code 0xE9 becomes backslash 00E9.
        StringBuffer buffer = new StringBuffer(str.length() * 4);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == 0x5C) // backslash
             {
                buffer.append(c);
                buffer.append(c);
            } else {
                if (c < 128) {
                    buffer.append(c);
                } else {
                    buffer.append('\\');
                    // Each nibble from high to low picks its digit from DIGITS.
                    buffer.append(DIGITS[(c & 0xF000) >>> 12]);
                    buffer.append(DIGITS[(c & 0x0F00) >>> 8]);
                    buffer.append(DIGITS[(c & 0x00F0) >>> 4]);
                    buffer.append(DIGITS[c & 0x000F]);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * @param exp
     * @return
     */
    protected static final boolean isTopProject(Expression exp) {
        // Climbs through unions and sorts; any other parent makes the projection nested.
        while (exp.getFather() != null) {
            switch (exp.getFather().getExpressionKind()) {
            case Expression.BIN_OP_MERGE:
            case Expression.UN_OP_SORT:
                exp = exp.getFather();
                continue;
            default:
                return false;
            }
        }
        return true;
    }
    
    protected final void addOpenParenthesis(final SqlFragment sql,
            final boolean pred) {
        // The indent grows by one for the parenthesis and shrinks again in addCloseParenthesis, so
        // calls must be paired with the same flag.
        if (pred) {
            _indent++;
            sql.append('(');
        }
    }

    protected final void addCloseParenthesis(final SqlFragment sql,
            final boolean pred) {
        if (pred) {
            _indent--;
            sql.append(')');
        }
    }

    // ////////////////////////////////////////////////////////////////2
    // HELPER VISITORS
    // ////////////////////////////////////////////////////////////////2
    
    /**
     * Lets the expression append its own sql to the buffer.
     * 
     * @param exp
     *            expression visited
     * @param sql
     *            sql buffer
     * @exception XQueryException
     */
    protected final void appendSql(final SqlFragment sql, final Expression exp)
            throws XQueryException {
        assert null != sql;
        assert null != exp;

        // Double dispatch: the node calls back the visit overload for its own class.
        exp.accept(sql, this);
    }

    /**
     * Create a new SqlFragment.
     * 
     * @return return a new SqlFragment
     */
    protected final SqlFragment newSql(Expression exp) throws XQueryException {
        assert null != exp;
        SqlFragment sql = newSql();
        appendSql(sql, exp);
        return sql;
    }

    /**
     * Create a new SqlFragment.
     * 
     * @return return a new SqlFragment
     */
    protected final SqlFragment newSql() throws XQueryException {
        // Each fragment is created with a reference to this visitor.
        return new SqlFragment(this);
    }

    protected final SqlFragment newSql(String str) {
        return new SqlFragment(this, str);
    }

    protected final String getTemporaryViewName() throws XQueryException {
        // e.g. connection 7 and object 3 give DDXQVW7_3.
        return "DDXQVW" + _session.metadata.getConnectionID()
                + '_' + _session.extrConn.getUniqueDBObjectID();
    }

    protected final void appendNewLine(final SqlFragment sql)
            throws XQueryException {
        // Writes the line end, then indent blanks only under pretty SQL.
        sql.append(SqlConstants.EOL);
        appendBlanks(sql, _indent);
    }
    
    protected final void appendNewLineIfPrettySql(final SqlFragment sql)
            throws XQueryException {
        // Without pretty SQL a single space separates the tokens instead.
        if (_pragmas.prettySql()) {
            appendNewLine(sql);
        } else {
            sql.append(' ');
        }
    }

    protected final void increaseIndent(final String word) throws XQueryException {
        assert (null != word);
        // The word's length is the step, so continuation lines align under the text after the
        // keyword.
        _indent += word.length();
    }

    protected final void decreaseIndent(final String word) throws XQueryException {
        assert (null != word);
        _indent -= word.length();
    }

    private final void appendBlanks(final SqlFragment sql, final int __indent) {
        if (!_pragmas.prettySql())
            return;
        for (int i = 0; i < __indent; i++)
            sql.append(' ');
    }

    protected final void identLevel(final Expression exp, final boolean pred) {

        // Adds four columns on entry and removes four on exit, except under parents that already
        // align their children; both calls need the same node and parent.
        if (exp.getFather() != null) {
            switch (exp.getFather().getExpressionKind()) {
            case Expression.BIN_OP_MERGE:
            case Expression.SORT_SPECIFICATION:
            case Expression.RENAME_RELATION:
            case Expression.UN_OP_SORT:
            case Expression.RENAME_ITEM:
            case Expression.UN_OP_CHANGE:
                // + 0
                break;
            default:
                _indent += pred ? 4 : -4;
                break;
            }
        }
    }

    public final void visit(final SqlFragment sql, final TempTableAttribute exp)
    throws XQueryException {
        // These attribute kinds are written through an AttributeExpression that refers to them;
        // visiting one directly raises EX5203.
        throw new XQueryException("EX5203", ExtractorMessage.Messages, exp.toString());
    }

    public final void visit(final SqlFragment sql, 
                            final TableFunctionAttribute exp)
    throws XQueryException {
        throw new XQueryException("EX5203", ExtractorMessage.Messages, exp.toString());
    }

    public final void visit(final SqlFragment sql, 
                            final UTempTableAttribute exp)
    throws XQueryException {
        throw new XQueryException("EX5203", ExtractorMessage.Messages, exp.toString());
    }


    
    public final void visit(final SqlFragment sql, 
                            final Attribute exp)
    throws XQueryException {
        throw new XQueryException("EX5203", ExtractorMessage.Messages, exp.toString());
    }
    
    // BinOpDifference
    public final void visit(final SqlFragment sql, final BinOpDifference exp)
            throws XQueryException {
        assert (false) : "Unimplemented BinOpDifference";
    }

    // BinOpIntersect
    public final void visit(final SqlFragment sql, final BinOpIntersect exp)
            throws XQueryException {
        assert (false) : "Unimplemented BinOpIntersect";
    }

    // BinOpCompareAny
    public final void visit(final SqlFragment sql, final BinOpCompareAny exp)
            throws XQueryException {
        assert (false) : "Unimplemented BinOpCompareAny";
    }

}
