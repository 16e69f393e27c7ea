/*
 * Decides where each part of an XQuery mediator plan can be evaluated. A SourceId is one of three
 * identity-compared singletons (NONE, BUILTIN for the mediator itself, and a generic FILE) or an
 * external id that carries a source name and exactly one of the SQL, file or stream flags. The
 * getSourceId methods derive ids from input function calls and external node-type variables. The
 * getCommonSourceId methods fold ids pairwise: NONE absorbs and BUILTIN is neutral.
 * calculateAlgebraSourceIds iterates this fold over all algebras until no id changes, and must run
 * before the supports checks that read algebra.getSourceId(). The supports overloads decide, per
 * operator and per expression, whether a source can evaluate them; the two nested visitors drive
 * these checks and cache results on algebras, operators or pass-through info.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.PassThroughInfo;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.XMLConnection;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The source identifier.
 *
 */
public final class SourceId
{
    /**
     * Kind codes for the public constructor, which turns each of them into exactly one true flag
     * among isSql, isFile and isStream.
     */
    public static final int SQL = 1;
    public static final int FILE = 2;
    public static final int STREAM = 3;

    /**
     * Internal kinds. The first three back the shared singletons. INTERNAL_EXTERNAL marks every id
     * built from a source name, and only those ids compare by value in equals.
     */
    private static final int INTERNAL_NONE = 1;
    private static final int INTERNAL_BUILTIN_XQUERY = 2;
    private static final int INTERNAL_FILE = 3;
    private static final int INTERNAL_EXTERNAL = 4;

    /**
     * Each singleton equals only itself, so code throughout compares them with ==. Using a fresh
     * instance of the private constructor would never match them.
     */
    public static final SourceId SOURCEID_NONE = new SourceId(INTERNAL_NONE);
    public static final SourceId SOURCEID_BUILTIN_XQUERY = new SourceId(INTERNAL_BUILTIN_XQUERY);
    /**
     * Returned by every getSourceId branch for file-like inputs when pc.getXMLSingleSource() is
     * set, so all such inputs fold to one common id.
     */
    public static final SourceId SOURCEID_FILE = new SourceId(INTERNAL_FILE);

    /**
     * One of the INTERNAL_ constants. The switches in supports and toString branch on it before
     * looking at the kind flags.
     */
    private int internalId;
    /**
     * Source name for external ids and null for the singletons, which is why equals and hashCode
     * test internalId before touching it.
     */
    private String externalId;
    private boolean isSql;
    private boolean isFile;
    private boolean isStream;
    /**
     * Set only on stream ids through setStreamInfo. getCommonSourceId compares positions of these
     * objects to choose between two distinct stream ids with the same name.
     */
    private StreamInfo streamInfo;
    /**
     * Shared counter, incremented whenever a document, file collection or http call has no literal
     * argument. The resulting name is therefore new each time: two fn:doc calls with computed URIs
     * get names ending in 1 and 2, are not equal, and fold to NONE.
     */
    private static long DDTEKXML_ID = 0;

    /**
     * Used only for the singletons. SOURCEID_FILE is the only one with isFile set, so isFile() is
     * true both for it and for external file ids.
     */
    private SourceId(final int s)
    {
        internalId = s;

        if (internalId == INTERNAL_FILE)
        {
            isSql = false;
            isFile = true;
            isStream = false;
        }
        else
        {
            isSql = false;
            isFile = false;
            isStream = false;
        }
    }

    /**
     * Requires a non-null name and one of SQL, FILE or STREAM. Two ids built from the same name
     * and kind are equal, which is how repeated calls to one source end up sharing an id.
     */
    public SourceId(final String sourceId, final int s)
    {
        assert sourceId != null;
        assert s == SQL || s == FILE || s == STREAM;

        internalId = INTERNAL_EXTERNAL;
        externalId = sourceId;

        switch (s)
        {
        case SQL: isSql = true; isFile = false; isStream = false; break;
        case FILE: isSql = false; isFile = true; isStream = false; break;
        case STREAM: isSql = false; isFile = false; isStream = true; break;
        default: assert false;
        }
    }

    public String getSourceId()
    {
        return externalId;
    }

    public boolean isSql()
    {
        return isSql;
    }

    public boolean isFile()
    {
        return isFile;
    }

    public boolean isStream()
    {
        return isStream;
    }

    /**
     * Allowed only on stream ids. getStreamInfo asserts that it was called, so every stream id
     * that can meet a distinct equal stream id in getCommonSourceId needs its info set first.
     */
    public void setStreamInfo(final StreamInfo streamInfo0)
    {
        assert streamInfo0 != null;

        assert isStream;

        streamInfo = streamInfo0;
    }

    public StreamInfo getStreamInfo()
    {
        assert isStream;
        assert streamInfo != null;

        return streamInfo;
    }

    /**
     * Gets the common source identifier for two source identifiers.
     *
     * Note that there is no guarantee that the specified object and other object will not be identical. For example,
     * if you have a stream source, you can call getCommonSourceId(sid, sid). The result object will be same.
     */
    public static SourceId getCommonSourceId(final SourceId sourceId0, final SourceId sourceId1)
    {
        // NONE is tested first so that it absorbs even BUILTIN: (BUILTIN, NONE) gives NONE rather
        // than NONE being returned as the neutral partner's value.
        if (sourceId0 == SOURCEID_NONE || sourceId1 == SOURCEID_NONE)
            return SOURCEID_NONE;

        // BUILTIN is neutral and returns the other id unchanged. For example, (BUILTIN, SQL "db1")
        // gives "db1", and (BUILTIN, BUILTIN) gives BUILTIN.
        if (sourceId0 == SOURCEID_BUILTIN_XQUERY)
            return sourceId1;
        else if (sourceId1 == SOURCEID_BUILTIN_XQUERY)
            return sourceId0;

        // Singletons reach this point only as the same instance, such as (FILE, FILE). External
        // ids match when their kind flags and names agree.
        if (sourceId0.equals(sourceId1))
        {
            // Two different stream objects with the same name are resolved by where their
            // StreamInfo objects sit in the chain; identical objects skip this block and return
            // sourceId0.
            if (sourceId0.isStream && sourceId0 != sourceId1) {
                assert sourceId1.isStream;
                assert sourceId0.getStreamInfo() != null;
                assert sourceId1.getStreamInfo() != null;
                assert sourceId0.getStreamInfo() != sourceId1.getStreamInfo();
                // If one stream info is an ancestor of the other (per AlgebraUtil.isAncestor) and
                // the descendant has no following streams, the ancestor's id covers both. The
                // check runs in both directions.
                if (AlgebraUtil.isAncestor(sourceId0.getStreamInfo(), sourceId1.getStreamInfo()) && sourceId1.getStreamInfo().getAllNext().isEmpty())
                    return sourceId0;
                if (AlgebraUtil.isAncestor(sourceId1.getStreamInfo(), sourceId0.getStreamInfo()) && sourceId0.getStreamInfo().getAllNext().isEmpty())
                    return sourceId1;
                // Otherwise only siblings can merge: both infos must share the same previous info
                // and neither may have following streams. Any other layout gives NONE.
                if (sourceId0.getStreamInfo().getPrevious() != sourceId1.getStreamInfo().getPrevious() || 
                    !sourceId0.getStreamInfo().getAllNext().isEmpty() || !sourceId1.getStreamInfo().getAllNext().isEmpty()) {
                    return SourceId.SOURCEID_NONE;
                }
                // For siblings, the id whose info appears first in the shared previous info's
                // getAllNext list is returned.
                for (final StreamInfo si : (List<StreamInfo>) sourceId0.getStreamInfo().getPrevious().getAllNext()) {
                    if (si == sourceId0.getStreamInfo())
                        return sourceId0;
                    if (si == sourceId1.getStreamInfo())
                        return sourceId1;
                }
                assert false;
            }
            return sourceId0;
        }

        // Different names or kinds, or a singleton against any other id, give NONE. For example,
        // SQL "db1" with file "a.xml" gives NONE.
        return SOURCEID_NONE;
    }

    /**
     * Gets the common source identifier for a set of source identifiers.
     */
    static SourceId getCommonSourceId(final List l)
    {
        // An empty list gives BUILTIN, the neutral element, so an empty part contributes nothing
        // when it is folded into a larger result.
        if (l.isEmpty())
            return SOURCEID_BUILTIN_XQUERY;

        final Iterator iter = l.iterator();
        // Left fold starting from the first element. It returns as soon as NONE appears, because
        // NONE absorbs every later element.
        SourceId result = (SourceId)(iter.next());

        while (iter.hasNext())
        {
            final SourceId s = (SourceId)(iter.next());

            result = getCommonSourceId(result,s);

            if (result == SOURCEID_NONE)
                return result;
        }

        return result;
    }

    /**
     * Gets the common source identifier for a set of variables.
     */
    static SourceId getCommonSourceId(final Map sources, final Set variables)
    {
        // The same fold over the ids that sources maps the variable names to. An empty variable
        // set gives the neutral BUILTIN.
        if (variables.isEmpty())
            return SOURCEID_BUILTIN_XQUERY;

        final Iterator iter = variables.iterator();
        SourceId result = (SourceId)sources.get((String)(iter.next()));

        while (iter.hasNext())
        {
            final SourceId s = (SourceId)sources.get((String)iter.next());

            result = getCommonSourceId(result,s);

            if (result == SOURCEID_NONE)
                return result;
        }

        return result;
    }

    /**
     * Folds, with GetCommonSourceIdVisitor, the ids of the sources, function calls, non-external
     * prolog variables and labeled projects in the operator tree. pc lets the visitor read the ids
     * already stored on other algebras.
     */
    static SourceId getCommonSourceId(final AlgebraPrepareContext pc, final XOperator op)  throws XQueryException
    {
        assert pc != null;
        assert op != null;

        final GetCommonSourceIdVisitor gcsv = new GetCommonSourceIdVisitor();
        gcsv.algebraPrepareContext = pc;
        op.accept(gcsv);
        return gcsv.sourceId;
    }

    /**
     * Gets the common source identifier for an algebra.
     */
    static SourceId getCommonSourceId(final Map sources, final AlgebraPrepareContext pc, final XOperator op) throws XQueryException {
        assert sources != null;
        assert pc != null;
        assert op != null;

        // Combines the tree's own id with the ids that sources gives for the tree's external
        // variables.
        return getCommonSourceId(getCommonSourceId(pc, op), getCommonSourceId(sources, op.allExternalVariables));
    }

    /**
     * Gets the common source identifier of all input functions of the query.
     */
    public static SourceId getCommonSourceId(final AlgebraPrepareContext pc) throws XQueryException
    {
        // Asserts that no algebras exist yet, so this runs on the static context's input functions
        // before algebras are built. The result starts at BUILTIN and narrows with each input
        // function.
        assert pc != null;
        assert pc.getStaticContext() != null;
        assert pc.getStaticContext().getInputFunctions() != null;
        assert pc.getNrOfAlgebras() == 0;

        SourceId result = SOURCEID_BUILTIN_XQUERY;

        Iterator iterator = pc.getStaticContext().getInputFunctions();
        // The loop stops once NONE is reached, since no later input can change it.
        while (iterator.hasNext() && !result.equals(SOURCEID_NONE))
        {
            final FunctionCall fc = (FunctionCall) iterator.next();

            final SourceId fcSourceId = getSourceId(pc, fc);

            // A null id means the call is not a recognised input kind. Such a call is ignored,
            // except when the fold so far is a file id: then it is asserted to be an SQL adaptor
            // extension and forces NONE.
            if (fcSourceId != null)
                result = getCommonSourceId(result, fcSourceId);
            else if (result.isFile()) {
                assert fc.isSQLAdaptorExtension();
                result = SOURCEID_NONE;
            }
        }

        return result;
    }

    /**
     * Gets the source identifier for a function call.
     */
    public static SourceId getSourceId(final AlgebraPrepareContext pc, final FunctionCall fc) throws XQueryException {
        // Tests the kinds of input function in a fixed order, and the first match decides. A call
        // of none of these kinds yields null, which callers treat as not contributing a source.
        assert pc != null;
        assert pc.getSourceIdentifier() != null;
        assert fc != null;

        if (ExprUtil.isFnDoc(fc))
        {
            if (pc.getXMLSingleSource())
                return SOURCEID_FILE;

            // A literal URI is mapped to a source name by the source identifier, so different URIs
            // that map to the same name share one file id.
            if (fc.getArguments().get(0).getExpressionKind() == Expression.LITERAL)
            {
                final String uri = ((Literal)fc.getArguments().get(0)).getCharacters();
                assert uri != null;

                final String sourceName = pc.getSourceIdentifier().getSourceNameDocument(uri);
                assert sourceName != null;

                return new SourceId(sourceName,FILE);
            }

            // create unique name
            DDTEKXML_ID++;
            // A computed URI cannot be resolved statically, so the counter makes a name that no
            // other call shares. This call can then fold only with BUILTIN or with itself.
            final String id = "DDTEKXML" + DDTEKXML_ID;
            return new SourceId(id,FILE);
        }
        else if(ExprUtil.isDatabaseCollection(fc))
        {
            // For a database collection, argument 0 is cast to Literal without a kind check, so a
            // non-literal argument would fail here. The name is mapped through
            // getSourceNameCollection into an SQL id.
            final String uri = ((Literal)fc.getArguments().get(0)).getCharacters();
            assert uri != null;

            final String sourceName = pc.getSourceIdentifier().getSourceNameCollection(uri);
            assert sourceName != null;

            return new SourceId(sourceName,SQL);
        }
        else if(ExprUtil.isFileCollection(fc))
        {
            if (pc.getXMLSingleSource())
                return SOURCEID_FILE;

            // Asserts at most one argument. With zero arguments a fixed default-directory name is
            // used, so every zero-argument file collection call shares one id.
            assert fc.nrOfArguments() <= 1;

            if (fc.nrOfArguments() == 0) {
                return new SourceId("ellefen://default-dir",FILE);
            }

            // A literal directory argument is mapped through getSourceNameDirectory; a computed
            // one falls to the unique-name path below.
            if (fc.getArguments().get(0).getExpressionKind() == Expression.LITERAL)
            {
                final String uri = ((Literal)fc.getArguments().get(0)).getCharacters();
                assert uri != null;

                final String sourceName = pc.getSourceIdentifier().getSourceNameDirectory(uri);
                assert sourceName != null;

                return new SourceId(sourceName,FILE);
            }

            // create unique name
            DDTEKXML_ID++;
            final String id = "DDTEKXML" + DDTEKXML_ID;
            return new SourceId(id,FILE);
        }
        else if(ExprUtil.isSqlTableFunction(fc,pc))
        {
            // The function's local name is mapped through getSourceNameSqlTableFunction, so all
            // calls of one table function share an SQL id.
            final String name = fc.getName().getLocalPart();
            assert name != null;

            final String sourceName = pc.getSourceIdentifier().getSourceNameSqlTableFunction(name);
            assert sourceName != null;

            return new SourceId(sourceName,SQL);
        }
        else if(ExprUtil.isEJFNodeType(fc))
        {
            // The function's local name is itself the file source name, without mapping through
            // the source identifier.
            if (pc.getXMLSingleSource())
                return SOURCEID_FILE;

            final String sourceName = fc.getName().getLocalPart();
            assert sourceName != null;

            return new SourceId(sourceName,FILE);
        }
        else if(ExprUtil.isSqlInsert(fc))
        {
            // The insert, delete and update branches each take the source name from their private
            // helper and produce an SQL id.
            final String sourceName = getSourceFromInsert(fc,pc);
            assert sourceName != null;

            return new SourceId(sourceName,SQL);
        }
        else if(ExprUtil.isSqlDelete(fc))
        {
            final String sourceName = getSourceFromDelete(fc,pc);
            assert sourceName != null;

            return new SourceId(sourceName,SQL);
        }
        else if(ExprUtil.isSqlUpdate(fc))
        {
            final String sourceName = getSourceFromUpdate(fc,pc);
            assert sourceName != null;

            return new SourceId(sourceName,SQL);
        }
        else if(ExprUtil.isSqlAdapterExtension(fc))
        {
            // An SQL id is returned only when exactly one SQL adapter configuration exists.
            // Otherwise the result is BUILTIN, which is neutral in any fold.
            final String sourceName = getSourceFromSqlAdapterExtension(pc);
            if (sourceName != null) {
                return new SourceId(sourceName,SQL);
            }
            return SOURCEID_BUILTIN_XQUERY;
        }
        else if(ExprUtil.isElleFenHttp(fc))
        {
            // Each http call gets a fresh unique file name, like a computed fn:doc URI, unless
            // single-source XML mode applies.
            if (pc.getXMLSingleSource())
                return SOURCEID_FILE;

            // create unique name
            DDTEKXML_ID++;
            final String id = "DDTEKXML" + DDTEKXML_ID;
            return new SourceId(id,FILE);
        }
        else
            return null;
    }

    /**
     * Gets the source identifier for a variable, may only be called in case of an external variable node type.
     */
    public static SourceId getSourceId(final AlgebraPrepareContext pc, final VarName vn) throws XQueryException {
        // Applies only to external variables of node type. The variable's local name becomes the
        // file source name; in single-source XML mode the result is the generic FILE id.
        assert pc != null;
        assert vn != null;
        assert ExprUtil.isExtVarNodeType(vn);

        if (pc.getXMLSingleSource())
            return SOURCEID_FILE;

        final String sourceName = vn.getName().getLocalPart();
        return new SourceId(sourceName,FILE);
    }

    /**
     * Gets the source name for a SQL update function.
     */
    public static String getSourceFromSqlUpdate(final FunctionCall fc, final AlgebraPrepareContext pc) throws XQueryException
    {
        assert fc != null;
        assert pc != null;

        // Dispatch by call kind. Any call that is neither an insert nor a delete is asserted to be
        // an update.
        if (ExprUtil.isSqlInsert(fc))
        {
            return getSourceFromInsert(fc,pc);
        }
        else if(ExprUtil.isSqlDelete(fc))
            return getSourceFromDelete(fc,pc);
        else
        {
            assert ExprUtil.isSqlUpdate(fc);
            return getSourceFromUpdate(fc,pc);
        }
    }

    /**
     * Gets the source name for XInsert.
     */
    private static String getSourceFromInsert(final FunctionCall fc, final AlgebraPrepareContext pc) throws XQueryException
    {
        assert fc != null;
        assert ExprUtil.isSqlInsert(fc);
        assert pc != null;

        // Needs at least three arguments. The first must be a Literal naming a collection, which
        // is mapped like a database collection call, so both kinds meet on the same SQL id.
        final ExpressionList args = fc.getArguments();
        assert args != null;
        assert args.size() >= 3;

        final Literal arg0 = (Literal)args.get(0);
        final String name = arg0.getCharacters();
        assert name != null;

        final String sourceName = pc.getSourceIdentifier().getSourceNameCollection(name);
        assert sourceName != null;

        return sourceName;
    }

    /**
     * Gets the source name for XDelete.
     */
    private static String getSourceFromDelete(final FunctionCall fc, final AlgebraPrepareContext pc) throws XQueryException
    {
        assert fc != null;
        assert ExprUtil.isSqlDelete(fc);
        assert pc != null;

        final ExpressionList args = fc.getArguments();
        assert args != null;
        assert args.size() == 1;

        // The single argument must be a VarName. The source is found from its static type rather
        // than from a literal name.
        final VarName arg0 = (VarName)args.get(0);
        final XQType xsType = arg0.getXQType();

        final String sourceName = getSourceFromXQType(xsType,pc);
        assert sourceName != null;

        return sourceName;
    }

    /**
     * Gets the source name for XUpdate.
     */
    private static String getSourceFromUpdate(final FunctionCall fc, final AlgebraPrepareContext pc) throws XQueryException
    {
        assert fc != null;
        assert ExprUtil.isSqlUpdate(fc);
        assert pc != null;

        final ExpressionList args = fc.getArguments();
        assert args != null;
        assert args.size() >= 3;

        // Same route as delete, but with at least three arguments. Only the first, a VarName,
        // decides the source.
        final VarName arg0 = (VarName)args.get(0);
        final XQType xsType = arg0.getXQType();

        final String sourceName = getSourceFromXQType(xsType,pc);
        assert sourceName != null;

        return sourceName;
    }

    /**
     * Gets the source name for a XQuery type with XElement item type.
     */
    private static String getSourceFromXQType(final XQType xsType, final AlgebraPrepareContext pc) throws XQueryException
    {
        assert xsType != null;
        assert xsType.isElement();
        assert pc != null;
        assert pc.getSourceIdentifier() != null;

        // Takes the local name of the schema type of the first element item type and maps it
        // through getSourceNameRowType. The type must be an element type, as asserted above.
        final String name = TypeVisitor.getFirstElementType(xsType).getSchemaType().getQName().getLocalPart();
        assert name != null;

        final String sourceName = pc.getSourceIdentifier().getSourceNameRowType(name);
        assert sourceName != null;

        return sourceName;
    }

    /**
     * Gets the name of the SQL adapter configuration, if there is exactly one.
     */
    public static String getSourceFromSqlAdapterExtension(final AlgebraPrepareContext pc)
    {
        assert pc != null;
        assert pc.getSourceIdentifier() != null;

        String dbUrl = null;
        // Returns null when there are no SQL adapter configurations or more than one; getSourceId
        // turns that null into BUILTIN.
        if (AlgebraUtil.isOneSqlAdapterConfig(pc))
        {
            dbUrl = AlgebraUtil.getSqlAdapterConfig(pc).getName();
            assert dbUrl != null;
        }

        return dbUrl;
    }

    /**
     * Calculates the source identifiers of all algebras, repeating until none changes.
     */
    public static void calculateAlgebraSourceIds(final AlgebraPrepareContext pc) throws XQueryException
    {
        assert pc != null;

        // Every algebra starts at the neutral BUILTIN, so the first pass derives ids from each
        // algebra's own sources and treats references to other algebras as contributing nothing.
        for (Iterator iter = pc.getAlgebras(); iter.hasNext(); )
        {
            pc.getAlgebra((String) iter.next()).setSourceId(SOURCEID_BUILTIN_XQUERY);
        }

        boolean done;

        // Repeats full passes until none changes. An algebra's id depends on the ids of the
        // functions and prolog variables it uses. For example, if main is visited before f in the
        // first pass, main sees f as BUILTIN; the second pass sees f's SQL id, and the third
        // confirms nothing moved.
        do
        {
            done = true;

            for (Iterator iter = pc.getAlgebras(); iter.hasNext(); )
            {
                final Algebra algebra = pc.getAlgebra((String) iter.next());

                final SourceId originalSourceId = algebra.getSourceId();
                final SourceId newSourceId = getCommonSourceId(pc,algebra.getRoot());

                // For singletons equals is identity, so an unchanged singleton compares equal and
                // does not force another pass.
                if (!originalSourceId.equals(newSourceId))
                {
                    algebra.setSourceId(newSourceId);
                    done = false;
                }
            }
        } while (!done);
    }

    /**
     * Checks if the source with the specified identifier supports XQuery type.
     */
    public static boolean supports(final SourceId sourceId, final XQType xqType, final AlgebraPrepareContext pc) throws XQueryException {
        assert sourceId != null;
        assert xqType != null;
        assert pc != null;

        // Decided by kind: NONE never, BUILTIN and FILE always, and external file and stream ids
        // always. For SQL ids the connection registered under the source name decides.
        boolean result = false;

        // The sequences setting is read once and consulted only when the type's quantifier is
        // neither 0 nor 1.
        final boolean sendXQueryItems = pc.getSqlExternalVariableSequences();

        switch (sourceId.internalId)
        {
        case INTERNAL_NONE: result = false; break;
        case INTERNAL_BUILTIN_XQUERY: result = true; break;
        case INTERNAL_FILE: result = true; break;
        case INTERNAL_EXTERNAL:
            if (sourceId.isFile)
              result = true;
            else if (sourceId.isStream)
              result = true;
            else
            {
                assert sourceId.isSql;

                // For quantifier 0 or 1, only supportsXqType is asked. For any other quantifier,
                // if the sequences setting is off, result stays false and the type is rejected.
                final int quantifier = xqType.quantifier();
                final XMLConnection xmlConnection = AlgebraUtil.getXMLConnection(pc,sourceId.externalId);

                // A sequence additionally needs temporary table support.
                if (quantifier == 0 || quantifier == 1)
                    result = xmlConnection.supportsXqType(xqType);
                else if (sendXQueryItems)
                    result = xmlConnection.supportsTempTable() && xmlConnection.supportsXqType(xqType);
            }
            break;
        default:
                assert false;
                break;
        }

        return result;
    }

    /**
     * Checks if the source with the specified identifier supports functionality of a function call.
     */
    public static boolean supports(final SourceId sourceId, final XFunction xFunction, final AlgebraPrepareContext pc) throws XQueryException {
        // The public entry starts with an empty visited set, which the algebra check fills so that
        // recursive function calls are not re-walked.
        return supports(sourceId,xFunction,pc,new HashSet<String>());
    }
    
    private static boolean supports(final SourceId sourceId, final XFunction xFunction, final AlgebraPrepareContext pc, final Set<String> visitedAlgebras) throws XQueryException {
        assert sourceId != null;
        assert xFunction != null;
        assert pc != null;
        assert visitedAlgebras != null;

        // Caching applies only to single-source, non-stream ids. A cached answer for this function
        // and source returns immediately.
        final boolean singleSourceQuery = AlgebraUtil.isSingleSource(sourceId);

        if (singleSourceQuery && !sourceId.isStream)
        {
            final Boolean supported = AlgebraUtil.getExpressionSupportedBySource(xFunction,sourceId);

            if (supported != null)
                return supported.booleanValue();
        }

        //
        // Determine if supported.
        //
        boolean r;

        // The first matching case decides. Streams never evaluate function calls. A table function
        // is accepted only at its own SQL id; fn:put never; adapter extensions and SQL updates
        // only at external SQL ids. External functions are accepted at BUILTIN or at any file id
        // (the ternary parses as (BUILTIN || isFile) ? true : false). Pass-through functions use
        // their PassThroughInfo, and user functions go through their algebra.
        if (sourceId.isStream)
            r = false;
        else if (ExprUtil.isSqlTableFunction(xFunction.getExpression(),pc))
            r = sourceId.equals(getSourceId(pc,(FunctionCall)(xFunction.getExpression())));
        else if (ExprUtil.isFnPut(xFunction.getExpression()))
            r = false;        
        else if (xFunction.isSqlAdapterExtension())
            r = sourceId.internalId == INTERNAL_EXTERNAL && sourceId.isSql;
        else if (xFunction.isSqlUpdate())
            r = sourceId.internalId == INTERNAL_EXTERNAL && sourceId.isSql;
        else if (xFunction.isExternal())
            r = sourceId.internalId == INTERNAL_BUILTIN_XQUERY || sourceId.isFile ? true : false;
        else if (xFunction.isPassThrough())
            r = supports(sourceId,xFunction,pc,xFunction.getPassThroughInfo());
        else
        {
            // Holds the called algebra once the BUILTIN case looks it up, so the body check below
            // reuses it instead of looking it up again.
            Algebra function = null;

            switch (sourceId.internalId)
            {
            case INTERNAL_NONE: r = false; break;
            case INTERNAL_BUILTIN_XQUERY:
                function = function == null ? pc.getAlgebra(xFunction.getName()) : function;
                r = !function.hasMediatorEvaluatePragma() && !xFunction.isUpdating();
                break;
            case INTERNAL_FILE:
            case INTERNAL_EXTERNAL:
                {
                    // A file or external source accepts the call when folding it with the function
                    // algebra's id gives back the source itself. For example, SQL "db1" with
                    // algebra id BUILTIN gives "db1" and passes; with "db2" it gives NONE and
                    // fails.
                    final SourceId s = pc.getAlgebra(xFunction.getName()).getSourceId();
                    assert s != null;

                    r = getCommonSourceId(sourceId,s).equals(sourceId);
                    break;
                }
            default:
                assert false;
                r = false;
            }

            // After the id test, the whole function body must be supported as well. Algebras
            // already in visitedAlgebras count as supported, which ends recursion.
            if (r)
                r = AlgebraSupportedBySource.isSupportedBySource(sourceId,function == null ? pc.getAlgebra(xFunction.getName()) : function,visitedAlgebras);
        }

        // Stores the computed answer only when none is cached yet, under the same single-source,
        // non-stream condition as the lookup.
        if (singleSourceQuery && !sourceId.isStream && AlgebraUtil.getExpressionSupportedBySource(xFunction,sourceId) == null)
            AlgebraUtil.setExpressionSupportedBySource(xFunction,sourceId,r);

        return r;
    }

    private static boolean supports(final SourceId sid, final XFunction xFunction, final AlgebraPrepareContext pc, final PassThroughInfo passThroughInfo)
              throws XQueryException
    {
        assert sid != null;
        assert xFunction != null;
        assert xFunction.isPassThrough();
        assert xFunction.getPassThroughInfo() != null;
        assert xFunction.getPassThroughInfo() == passThroughInfo;
        assert pc != null;

        boolean result = false;

        // Adaptor-extension pass-throughs need an external SQL id. File and SQL ids are checked
        // against the function declaration. Any other id is accepted only if it is the BUILTIN
        // singleton, so stream ids are rejected.
        if (passThroughInfo.isSqlAdapterExtension())
        {
            result = sid.internalId == INTERNAL_EXTERNAL && sid.isSql;
        }
        else if (sid.isFile || sid.isSql)
        {
            // The declaration check caches its answer per source in the pass-through ExprInfo, so
            // repeated calls are cheap.
            final FunctionDecl functionDecl = ExprUtil.getFunctionDecl((FunctionCall)xFunction.getExpression());
            result = supports(sid,functionDecl,passThroughInfo,pc);
        }
        else
        {
            result = sid == SOURCEID_BUILTIN_XQUERY;
        }

        return result;
    }

    /**
     * Checks if the source with the specified identifier supports functionality of a declare variable operator.
     */
    public static Set supports(final SourceId sourceId, final XDeclare xDeclare, final Algebra algebra) throws XQueryException {
        // Public entry with no visited set; supportsGlobalVariable and the expression visitor
        // create one lazily when needed.
        return supports(sourceId,xDeclare,algebra,null);
    }

    private static Set supports(final SourceId sourceId, final XDeclare xDeclare, final Algebra algebra, final Set visitedAlgebras) throws XQueryException {
        assert sourceId != null;
        assert xDeclare != null;
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;

        // Collects the target variables of the prolog declarations that this source supports.
        // Non-prolog and unsupported variables are left out, so an empty set means none qualify.
        final Set result = new HashSet();

        for (Iterator iterator = xDeclare.getVariables().values().iterator(); iterator.hasNext(); )
        {
            final XDeclare.Var v = (XDeclare.Var) iterator.next();

            if (v.isProlog())
                if (supportsGlobalVariable(sourceId,v.getVarDecl(),algebra,visitedAlgebras))
                    result.add(v.getTargetVariable());
        }

        return result;
    }

    private static boolean supportsGlobalVariable(final SourceId sourceId, final VarDecl varDeclaration, final Algebra algebra, final Set visitedAlgebras) throws XQueryException {
        assert sourceId != null;
        assert varDeclaration != null;
        assert varDeclaration.isProlog();
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;
        // visitedAlgebra may be null!

        final String varName = varDeclaration.getName().getLocalPart();

        // r starts true, so a non-external variable that has no algebra of its own counts as
        // supported.
        boolean r = true;

        final AlgebraPrepareContext pc = algebra.getAlgebraPrepareContext();

        // An external variable can be sent only if the source accepts its declared type, or NONE
        // when no type is declared.
        if (varDeclaration.isExternal())
            r = supports(sourceId, varDeclaration.getXQTypeOrNone(), pc);
        else
        {
            // A non-external variable's algebra is named after its local name. It is evaluated at
            // the source only when it is not scope-sensitive or is called once, and the source
            // supports its body. Failing that, the value can still be passed in when the source
            // accepts its type.
            final Algebra a = pc.getAlgebra(varName);

            if (a != null)
            {
                r = (!a.isScopeSensitive() || a.isCalledOnce()) && supports(sourceId,a);
                if (!r)
                    r = supports(sourceId, varDeclaration.getXQTypeOrNone(), pc);
            }
        }

        // SQL update algebras also accept any variable that the update itself uses, even when the
        // checks above rejected it.
        if (!r && sourceId.isSql() && algebra.isSqlUpdate()) {
            final Set allSqlUpdateVars = AlgebraUtil.getAllVariablesSqlUpdate(algebra);
            assert allSqlUpdateVars != null;
            r = allSqlUpdateVars.contains(varName);
        }

        return r;
    }

    public static boolean supports(final SourceId sourceId, final Algebra algebra) throws XQueryException
    {
        assert sourceId != null;
        assert algebra != null;

        // Fresh visited set per public call; the work is delegated to AlgebraSupportedBySource.
        return supports(sourceId,algebra,new HashSet());
    }

    private static boolean supports(final SourceId sourceId, final Algebra algebra, final Set visitedAlgebras) throws XQueryException
    {
        assert sourceId != null;
        assert algebra != null;
        assert visitedAlgebras != null;

        return AlgebraSupportedBySource.isSupportedBySource(sourceId, algebra, visitedAlgebras);
    }

    /**
     * Checks if the source with the specified identifier supports functionality of an evaluate operator.
     */
    public static boolean supports(final SourceId sourceId, final XEvaluate xEvaluate, final Algebra algebra) throws XQueryException {
        return supports(sourceId,xEvaluate,algebra,null);
    }

    private static boolean supports(final SourceId sourceId, final XEvaluate xEvaluate, final Algebra algebra, final Set visitedAlgebras) throws XQueryException {
        assert sourceId != null;
        assert sourceId != SOURCEID_NONE;
        assert xEvaluate != null;
        assert algebra != null;

        final boolean singleSourceQuery = AlgebraUtil.isSingleSource(sourceId);

        // Cached answer for single-source, non-stream ids, as for functions. NONE is asserted out
        // because nothing is supported there.
        if (singleSourceQuery && !sourceId.isStream)
        {
            final Boolean supported = AlgebraUtil.getExpressionSupportedBySource(xEvaluate,sourceId);

            if (supported != null)
                return supported.booleanValue();
        }

        //
        // Determine if supported.
        //
        boolean result = true;

        //
        // Consider mediator:evaluate pragma.
        //
        if (xEvaluate.getExpression().hasMediatorEvaluatePragma())
            result = false;
        else
            result = ExpressionSupportedBySource.isSupportedBySource(sourceId,xEvaluate.getExpression(),xEvaluate.getOperatorKind(), xEvaluate.getAllDeclaredVariables(),algebra, visitedAlgebras);

        if (singleSourceQuery && !sourceId.isStream)
            AlgebraUtil.setExpressionSupportedBySource(xEvaluate,sourceId,result);

        return result;
    }

    /**
     * Checks if the source with the specified identifier supports functionality of an every operator.
     */
    public static boolean supports(final SourceId sourceId, final XEvery xEvery) 
    {
        assert sourceId != null;
        assert xEvery != null;

        if (sourceId.isStream)
          return false;
        return true;
    }

    /**
     * Checks if the source with the specified identifier supports functionality of a join operator.
     */
    public static boolean supports(final SourceId sourceId, final XJoinOperator xJoinOperator, final Algebra algebra, final Set visitedAlgebras) throws XQueryException {
        // Passes null for the declared-variable set; the private overload takes its variables from
        // the operator instead.
        return supports(sourceId,xJoinOperator,algebra,null, visitedAlgebras);
    }

    private static boolean supports(final SourceId sourceId, final XJoinOperator xJoinOperator, final Algebra algebra, final Set declaredDJoinVariables, final Set visitedAlgebras) throws XQueryException {
        assert sourceId != null;
        assert xJoinOperator != null;
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert !sourceId.isStream || visitedAlgebras != null;

        // Stream sources reject joins that have a predicate, plain XJOIN operators, and checks
        // made without any visited algebra. They also reject a non-let right child paired with a
        // select on the left (directly or under a project), a right let-evaluate with an aggregate
        // function, and a right child that AlgebraIsStream does not accept with the left's
        // declared variables.
        if (sourceId.isStream)
        {
            if (xJoinOperator.getExpression() != null)
              return false;
            if (xJoinOperator.getOperatorKind() == XOperator.XJOIN)
              return false;
            if (visitedAlgebras.isEmpty())
              return false;
            if (xJoinOperator.getRightChild().getOperatorKind() != XOperator.XLET)
            {
                if (xJoinOperator.getLeftChild().getOperatorKind() == XOperator.XPROJECT &&
                      ((XProject)xJoinOperator.getLeftChild()).getChild().getOperatorKind() == XOperator.XSELECT)
                  return false;
                if (xJoinOperator.getLeftChild().getOperatorKind() == XOperator.XSELECT)
                  return false;
            }
            if (AlgebraUtil.isXLetXEvaluateWithAggregateFunction(xJoinOperator.getRightChild(),true))
              return false;
            if (!AlgebraIsStream.isStream(xJoinOperator.getRightChild(), visitedAlgebras, xJoinOperator.getAllLeftDeclaredVariables()))
              return false;
        }

        //
        // Determine if supported.
        //
        boolean result = true;

        if (xJoinOperator.getExpression() != null)
        {
            final boolean singleSourceQuery = AlgebraUtil.isSingleSource(sourceId);

            if (singleSourceQuery && !sourceId.isStream)
            {
                final Boolean supported = AlgebraUtil.getExpressionSupportedBySource(xJoinOperator,sourceId);

                if (supported != null)
                  return supported.booleanValue();
            }

            // The expression walk runs only where checkExpressionSupported allows it. For BUILTIN
            // and file ids in queries without SQL extension functions, the predicate is accepted
            // unchecked.
            if (checkExpressionSupported(sourceId,algebra.getAlgebraPrepareContext()))
                result = ExpressionSupportedBySource.isSupportedBySource(sourceId,xJoinOperator.getExpression(),xJoinOperator.getOperatorKind(),xJoinOperator.getAllDeclaredVariables(),algebra,null);

            // Caches the answer only for joins with an expression, under the single-source,
            // non-stream condition.
            if (singleSourceQuery && !sourceId.isStream)
                AlgebraUtil.setExpressionSupportedBySource(xJoinOperator,sourceId,result);
        }

        return result;
    }

    /**
     * Checks if the source with the specified identifier supports functionality of a let operator.
     */
    public static boolean supports(final SourceId sourceId, final XLet xLet) throws XQueryException
    {
        assert sourceId != null;
        assert xLet != null;

        // Copying lets are never pushed to a source. On streams, a let with a type declaration is
        // accepted only when the child's static type is a node type.
        if (xLet.isCopy())
            return false;
        if (sourceId.isStream() && xLet.hasTypeDeclaration()) {
            final XQType xqt = AlgebraGetXQType.getXQType(xLet.getChild());
            assert xqt != null;
            if (!xqt.isNode())
            return false;
        }

        return true;
    }

    /**
     * Checks if the source with the specified identifier supports functionality of a rename operator.
     */
    public static boolean supports(final SourceId sourceId, final XRename xRename) throws XQueryException
    {
        assert sourceId != null;
        assert xRename != null;

        // SQL sources reject renames with a positional variable, and streams reject renames under
        // a quantifier; all other combinations pass.
        if (sourceId.isSql && xRename.hasPositionalVariable())
          return false;
        if (sourceId.isStream && xRename.isChildOfXQuantify())
          return false;
        return true;
    }

    /**
     * Checks if the source with the specified identifier supports functionality of a return operator.
     */
    public static boolean supports(final SourceId sourceId, final XReturn xReturn) throws XQueryException
    {
        assert sourceId != null;
        assert xReturn != null;

        // Streams reject a return whose target variable is also one of its external variables.
        if (sourceId.isStream && xReturn.getAllExternalVariables().contains(xReturn.getTargetVariable()))
          return false;

        return true;
    }

    /**
     * Checks if the source identifier supports functionality of an if operator.
     */
    public static boolean supports(final SourceId sourceId, final XIf xIf, final Algebra algebra) throws XQueryException {
        return supports(sourceId,xIf,algebra,null);
    }

    private static boolean supports(final SourceId sourceId, final XIf xIf, final Algebra algebra, final Set visitedAlgebras) throws XQueryException {
        assert sourceId != null;
        assert xIf != null;
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;

        final boolean singleSourceQuery = AlgebraUtil.isSingleSource(sourceId);

        if (singleSourceQuery && !sourceId.isStream)
        {
            final Boolean supported = AlgebraUtil.getExpressionSupportedBySource(xIf,sourceId);

            if (supported != null)
                return supported.booleanValue();
        }

        AlgebraPrepareContext pc = algebra.getAlgebraPrepareContext();

        boolean result = true;

        // Streams always reject conditionals. The result is not cached for streams, because the
        // caching condition excludes them.
        if (sourceId.isStream) {
          result = false;
        } else if (checkExpressionSupported(sourceId,pc))
            result = ExpressionSupportedBySource.isSupportedBySource(sourceId,xIf.getExpression(),xIf.getOperatorKind(),xIf.getAllDeclaredVariables(),algebra,visitedAlgebras);

        if (singleSourceQuery && !sourceId.isStream)
            AlgebraUtil.setExpressionSupportedBySource(xIf,sourceId,result);

        return result;
    }

    /**
     * Checks if the source identifier supports functionality of a select operator.
     */
    public static boolean supports(final SourceId sourceId, final XSelect xSelect, final Algebra algebra) throws XQueryException {
        return supports(sourceId,xSelect,algebra,null);
    }

    private static boolean supports(final SourceId sourceId, final XSelect xSelect, final Algebra algebra, final Set visitedAlgebras) throws XQueryException {
        assert sourceId != null;
        assert xSelect != null;
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;

        final boolean singleSourceQuery = AlgebraUtil.isSingleSource(sourceId);

        if (singleSourceQuery && !sourceId.isStream)
        {
            final Boolean supported = AlgebraUtil.getExpressionSupportedBySource(xSelect,sourceId);

            if (supported != null)
                return supported.booleanValue();
        }

        boolean result = true;

        // The select predicate is walked only where checkExpressionSupported allows it; otherwise
        // result stays true.
        if (checkExpressionSupported(sourceId,algebra.getAlgebraPrepareContext()))
            result = ExpressionSupportedBySource.isSupportedBySource(sourceId,xSelect.getExpression(),xSelect.getOperatorKind(),xSelect.getAllDeclaredVariables(),algebra,visitedAlgebras);

        if (singleSourceQuery && !sourceId.isStream)
            AlgebraUtil.setExpressionSupportedBySource(xSelect,sourceId,result);

        return result;
    }

    /**
     * Checks if the source identifier supports functionality of a sequence operator.
     */
    public static boolean supports(final SourceId sourceId, final XSequence xSequence) 
    {
        assert sourceId != null;
        assert xSequence != null;

        if (sourceId.isStream)
          return false;
        return true;
    }

    /**
     * Checks if the source identifier supports functionality of a sort operator.
     */
    public static boolean supports(final SourceId sourceId, final XSort xSort, final Algebra algebra) throws XQueryException 
    {
        return supports(sourceId,xSort,algebra,null);
    }

    /**
     * Checks if the source identifier supports functionality of a sort operator.
     */
    public static boolean supports(final SourceId sourceId, final XSort xSort, final Algebra algebra, final Set visitedAlgebras) throws XQueryException 
    {
        assert sourceId != null;
        assert xSort != null;
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;
        // Streams reject sorting outright. Unlike select, this check never consults or fills the
        // per-operator cache.
        if (sourceId.isStream)
          return false;
        boolean result = true;
        if (checkExpressionSupported(sourceId,algebra.getAlgebraPrepareContext()))
            result = ExpressionSupportedBySource.isSupportedBySource(sourceId,xSort.getExpression(),xSort.getOperatorKind(),xSort.getAllDeclaredVariables(),algebra,visitedAlgebras);
        return result;
    }

    /**
     * Checks if the source identifier supports functionality of a some operator.
     */
    public static boolean supports(final SourceId sourceId, final XSome xSome) 
    {
        assert sourceId != null;
        assert xSome != null;

        if (sourceId.isStream)
          return false;
        return true;
    }

    /**
     * Checks if the source identifier supports functionality of a tag operator.
     */
    public static boolean supports(final SourceId sourceId, final XTag xTag, final Algebra algebra)
    {
        assert sourceId != null;
        assert xTag != null;
        assert algebra != null;

        if (sourceId.isStream)
          return false;

        // SQL sources reject a tag whose target variable is among the algebra's
        // updating-expression variables. A null set counts as empty.
        if (sourceId.isSql)
        {
            final Set allUpdatingExpr = algebra.getAllVariablesXuf();
            if (allUpdatingExpr != null && allUpdatingExpr.contains(xTag.getTargetVariable()))
              return false;
        }
        return true;
    }

    /**
     * Checks if the source identifier supports functionality of a transform operator.
     */
    public static boolean supports(final SourceId sourceId, final XTransform xTransform) {
        assert sourceId != null;
        assert xTransform != null;

        // No source evaluates transform, update or window operators. The visitor asserts this and
        // marks the algebra unsupported.
        return false;
    }

    /**
     * Checks if the source identifier supports functionality of an updating expression.
     */
    public static boolean supports(final SourceId sourceId, final XUpdate xUpdate) 
    {
        assert sourceId != null;
        assert xUpdate != null;

        return false;
    }

    /**
     * Checks if the source identifier supports functionality of a window operator.
     */
    public static boolean supports(final SourceId sourceId, final XWindow xWindow) {
        assert sourceId != null;
        assert xWindow != null;

        return false;
    }

    public static boolean supports(final SourceId sourceId, final FunctionDecl fd, final AlgebraPrepareContext pc) throws XQueryException
    {
        assert sourceId != null;
        assert fd != null;
        assert pc != null;
        assert fd.isExternal();

        // Table functions are accepted only at their own SQL id, and never at file ids. BUILTIN
        // accepts all other external functions. Adaptor extensions need a non-file, non-stream id.
        // The rest are accepted only at file or stream ids.
        if (ExprUtil.isSqlTableFunction(fd,pc))
        {
            if (sourceId.isFile())
              return false;
            final String name = fd.getName().getLocalPart();
            final String sourceName = pc.getSourceIdentifier().getSourceNameSqlTableFunction(name);
            // The comparison builds a fresh id so that equals compares kind and name with the
            // given id.
            return (new SourceId(sourceName,SQL)).equals(sourceId);
        }
        else if (sourceId == SOURCEID_BUILTIN_XQUERY)
            return true;
        else if (fd.isSQLAdaptorExtension())
            return !sourceId.isFile() && !sourceId.isStream();
        else
            return (sourceId.isFile() || sourceId.isStream()) ? true: false;
    }

    public static boolean supports(final SourceId sourceId, final Expression expression0, final AlgebraPrepareContext algebraPrepareContext0) throws XQueryException
    {
        assert !sourceId.isStream;

        final int exprType = expression0.getExpressionKind();

        // Non-stream check of a single expression node. SQL ids ask the connection; BUILTIN and
        // all file ids reject a fixed set of kinds; anything else, such as NONE, is accepted.
        if (sourceId.internalId == INTERNAL_EXTERNAL && sourceId.isSql)
        {
            return AlgebraUtil.getXMLConnection(algebraPrepareContext0,sourceId.externalId).supportsExpression(expression0);
        }
        else if (sourceId.internalId == INTERNAL_BUILTIN_XQUERY || sourceId.isFile)
        {
            switch (exprType)
            {
            // Kind 70 is cast to VarDecl and rejected only when its type is TRANSFORM.
            case 70:
                {
                    final VarDecl varDecl = (VarDecl)expression0;
                    if (varDecl.getType() == VarDecl.TRANSFORM)
                        return false;
                }
                return true;
            // These four kinds, and kind 88 below, are rejected for the mediator and file sources.
            case 81:
            case 82:
            case 83:
            case 84:
                {
                  return false;
                }
            case 88:
                return false;
            // Kind 32 is cast to FunctionCall. Adaptor extensions, pk-node calls, isStr2XmlCol
            // calls, fn:put and isEllefenSerialize calls are rejected; any other call falls
            // through to default and is accepted.
            case 32:
                {
                    final FunctionCall fc = (FunctionCall)expression0;
                    if (fc.isSQLAdaptorExtension() || fc.isPkNode() || 
                        ExprUtil.isStr2XmlCol(fc) || ExprUtil.isFnPut(fc) || ExprUtil.isEllefenSerialize(fc))
                      return false;
                }
            default:
                return true;
            }
        }
        else
            return true;
    }

    /**
     * Checks if the source identifier supports functionality of XQuery Kernel.
     */
    public static boolean supports(final SourceId sourceId, final Expression expression0, final int algebraKind0, final Set declaredDJoinVariables, final Algebra algebra) throws XQueryException
    {
        assert sourceId != null;
        assert expression0 != null;
        assert declaredDJoinVariables != null;
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;

        final AlgebraPrepareContext pc = algebra.getAlgebraPrepareContext();

        // Streams use two rule sets. Algebra kind 10, or kind 14 for an expression below a where
        // clause, selects the permissive left-stream set further down. All other cases use the
        // whitelist that follows, where unlisted kinds are rejected.
        if (sourceId.isStream)
        {
            boolean isLeftStream = false;
            final int exprType0 = expression0.getExpressionKind();
           
            if (algebraKind0 == 10 ||
                (algebraKind0 == 14 && ExprUtil.isDescendentOfWhereClause(expression0)))
                 isLeftStream = true;
                
            if (!isLeftStream)
            {
                switch (exprType0)
                {
                // These kinds are accepted in any position of a non-left stream expression.
                case 2:
                case 4:
                case 11:
                case 23:
                case 27:
                case 29:
                case 43:
                case 50:
                case 55:
                case 61:
                case 63:
                case 71:
                case 74:
                    return true;
                // Function calls are accepted only for document, data, node-type, file collection,
                // http and document-uri calls, aggregate functions and their collation arguments.
                case 32:
                    {
                        final FunctionCall fc = (FunctionCall)expression0;

                        if (ExprUtil.isFnDoc(fc) || ExprUtil.isFnData(fc) || ExprUtil.isEJFNodeType(fc) || ExprUtil.isFileCollection(fc) || ExprUtil.isElleFenHttp(fc))
                            return true;
                        else if (ExprUtil.isAggregateFunction(fc))
                            return true;
                        else if (ExprUtil.isCollationArgumentOfAggregateFunction(fc))
                            return true;
                        else if (ExprUtil.isFnDocumentUri(fc))
                            return true;
                        else
                            return false;
                    }
                // A FLWOR is cast to FLWORExpr and rejected only when it has an order-by clause.
                case 30:
                    {
                        final FLWORExpr flworExpr = (FLWORExpr)expression0;

                        if (flworExpr.hasOrderByClause())
                            return false;
                    }
                    return true;
                // A path passes only when its first step is a variable name or a function call.
                case 53:
                    {
                        final ExpressionList eList = ((PathExpr)expression0).getSteps();
                        final Expression e = eList.get(0);

                        if (e.getExpressionKind() == Expression.VAR_NAME)
                            return true;
                        else if (e.getExpressionKind() == Expression.FUNCTION_CALL)
                            return true;
                        else
                            return false;
                    }
                // Axis steps pass only on the child, descendant, attribute, self and
                // descendant-or-self axes.
                case 6:
                    {
                        switch (((AxisStep) expression0).getAxis())
                        {
                        case AxisStep.CHILD:
                        case AxisStep.DESCENDANT:
                        case AxisStep.ATTRIBUTE:
                        case AxisStep.SELF:
                        case AxisStep.DESCENDANT_OR_SELF:
                          break;
                        default:
                          return false;
                        }
                        return true;
                    }
                // For and let declarations pass only when they bind a path, FLWOR, function call
                // or variable name (the kinds this method casts to PathExpr, FLWORExpr,
                // FunctionCall and VarName). Positional variables always pass, and other
                // declarations fail.
                case 70:
                    {
                        final VarDecl varDecl = (VarDecl)expression0;

                        if (varDecl.isFor() || varDecl.isLet())
                        {
                            final Expression e = varDecl.getExpression();
                            final int kind = e.getExpressionKind();

                            if (kind == 53 || 
                                  kind == 30 || 
                                  kind == 32 ||
                                  kind == 71)
                              return true;
                        }
                        else if (varDecl.isPositional())
                            return true;

                        return false;
                    }
                // Literals pass only when their direct parent is a function call.
                case 79:
                    {
                        final Literal literal = (Literal)expression0;

                        if ((literal.getParent() != null) && (literal.getParent().getExpressionKind() == Expression.FUNCTION_CALL))
                         return true;
                    }
                    return false;
                default: return false;
                }
            }

            // Left-stream rules: only the kinds below are restricted, and every other kind passes.
            final StaticContext sc = pc.getStaticContext();

            switch (exprType0)
            {
            // Variables not declared by the dependent join pass. A declared one passes when it has
            // no parent or sits in a path; otherwise getQuantifierVariable must report 0 or 1.
            case 71:
                {
                    final VarName varName = (VarName)expression0;
                    if (!declaredDJoinVariables.contains(varName.getName().getLocalPart()))
                      return true;
                    final Expression parent = varName.getParent();
                    if (parent == null || parent.getExpressionKind() == Expression.PATH_EXPR)
                      return true;
                    final int quantifier = AlgebraUtil.getQuantifierVariable(varName, varName.getXQType(), sc);
                    return (quantifier == 0 || quantifier == 1) ? true: false;
                }
            // Paths pass unless they start with a variable declared by the dependent join and have
            // a parent. Such paths still pass as existential tests, when they end in an attribute
            // step, or when their quantifier is 0 or 1.
            case 53:
                {
                  final PathExpr pathExpr = (PathExpr)expression0;
                  final ExpressionList eList = pathExpr.getSteps();

                  final Expression e = eList.get(0);
                  assert e != null;
                  if (e.getExpressionKind() != Expression.VAR_NAME || !declaredDJoinVariables.contains(((VarName)e).getName().getLocalPart()) || pathExpr.getParent() == null)
                    return true;
                  if (ExprUtil.isExistentialTest(pathExpr))
                    return true;
                  final int size = pathExpr.getSteps().size();
                  final Expression last = pathExpr.getSteps().get(size-1);
                  if (ExprUtil.isAttributeAxisStep(last))
                    return true;
                  final int quantifier = AlgebraUtil.getQuantifierVariable(pathExpr, pathExpr.getXQType(), sc);
                  return (quantifier == 0 || quantifier == 1) ? true: false;
                }
            // A FLWOR (also a normalized predicate) binds variables that no streaming operator supplies.
            case 30:
                return false;
            // Document and node-type calls are rejected here; every other call falls through to
            // default and passes.
            case 32:
                {
                  final FunctionCall fc = (FunctionCall)expression0;

                  if (ExprUtil.isFnDoc(fc) || ExprUtil.isEJFNodeType(fc))
                    return false;
                }
            default:
                return true;
            }
        }
        else
            return supports(sourceId,expression0,pc);
    }

    private static boolean supports(final SourceId sourceId, final FunctionDecl fd, final PassThroughInfo passThroughInfo, final AlgebraPrepareContext pc) throws XQueryException
    {
        assert sourceId != null;
        assert sourceId.isFile || sourceId.isSql;
        assert fd != null;
        assert fd.isPassThrough();
        assert passThroughInfo != null;
        assert passThroughInfo.getExprInfo() != null;
        assert !passThroughInfo.isSqlAdapterExtension();
        assert pc != null;

        // Cached per source in the pass-through ExprInfo. The answer is stored whether it is true
        // or false, so each pair is computed once.
        final ExprInfo exprInfo = passThroughInfo.getExprInfo();

        final Boolean supported = exprInfo.getSupportedBySource(sourceId);

        if (supported != null)
            return supported.booleanValue();

        boolean result = true;

        final Set s = passThroughInfo.getAllPassThroughFunctionDecl();
        assert s != null;
        // Every pass-through declaration that this one refers to must be supported first. The loop
        // stops at the first failure.
        for (Iterator iterator = s.iterator(); iterator.hasNext() && result; )
        {
            final FunctionDecl functionDecl = (FunctionDecl) iterator.next();

            result = supports(sourceId,functionDecl,ExprUtil.getPassThroughInfo(functionDecl,pc),pc);
        }

        // Only after all referred declarations pass is the declaration itself checked by
        // ExprIsSupportedBySource.
        if (result)
            result = ExprIsSupportedBySource.isSupportedBySource(fd,sourceId,pc);

        exprInfo.setSupportedBySource(result,sourceId);

        return result;
    }

    /**
     * Checks if the algebra is supported by the source.
     */
    public static boolean isAlgebraSupportedBySource(final SourceId sourceId, final XOperator op, final Algebra algebra) throws XQueryException {
        assert sourceId != null;
        assert sourceId != SOURCEID_NONE;
        assert op != null;
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;

        // When AlgebraUtil reports that the whole prepare context is supported by this source, the
        // walk is skipped. Otherwise the operator is walked with a fresh visited set and no
        // caching on the algebra.
        if (AlgebraUtil.isSupportedBySource(algebra.getAlgebraPrepareContext(),sourceId))
            return true;

        return AlgebraSupportedBySource.isSupportedBySource(sourceId,op,algebra);
    }

    /**
     * Checks if the expression is supported by the source.
     * @param expression The expression.
     * @param algebra The current algebra (in which the expression resides).
     * @return Expression is supported by the source.
     * @throws XQueryException
     */
    public static boolean isExpressionSupportedBySource(final SourceId sourceId, final Expression expression, final Algebra algebra) throws XQueryException {
        assert sourceId != null;
        assert sourceId != SOURCEID_NONE;
        assert expression != null;
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;

        if (AlgebraUtil.isSupportedBySource(algebra.getAlgebraPrepareContext(),sourceId))
            return true;

        // Passes algebra kind 14 and no declared variables. For stream ids, kind 14 makes
        // expressions below a where clause use the left-stream rules.
        return ExpressionSupportedBySource.isSupportedBySource(sourceId,expression,14,Collections.EMPTY_SET,algebra,null);
    }

    /**
     * Checks if the expression is supported by the source.
     * @param operator The first ('top') XOperator of the expression.
     * @return Expression is supported by the source.
     * @throws XQueryException
     */
    public static boolean isExpressionSupportedBySource(final SourceId sourceId, final XOperator operator, final Algebra algebra) throws XQueryException {
        assert sourceId != null;
        assert sourceId != SOURCEID_NONE;
        assert operator != null;
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;

        if (AlgebraUtil.isSupportedBySource(algebra.getAlgebraPrepareContext(),sourceId))
            return true;

        // Rebuilds the expression from the operator and checks it with the operator's own kind and
        // declared variables.
        final Expression expression = AlgebraUtil.getExpression(operator);
        assert expression != null;

        return ExpressionSupportedBySource.isSupportedBySource(sourceId,expression,operator.getOperatorKind(),operator.getAllDeclaredVariables(),algebra,null);
    }

    /**
     * Checks if the query is a single source query.
     */
    public static boolean isSingleSourceQuery(final AlgebraPrepareContext pc) 
    {
        assert pc != null;

        // The main algebra is registered under ":main:". The query is single-source when its
        // computed id is not NONE, which requires calculateAlgebraSourceIds to have run.
        final SourceId sourceId = pc.getAlgebra(":main:").getSourceId();
        assert sourceId != null;

        return !sourceId.equals(SOURCEID_NONE);
    }

    /**
     * Returns true if temporary tables are supported.
     */
    public static boolean isTempTableSupported(final SourceId sourceId, final AlgebraPrepareContext pc) throws XQueryException
    {
        assert sourceId != null;
        assert sourceId.isSql;
        assert pc != null;

        final XMLConnection xmlConnection = AlgebraUtil.getXMLConnection(pc,sourceId.externalId);
        return xmlConnection.supportsTempTable();
    }

    public boolean equals(final Object o) 
    {
        // Identity first. A singleton receiver is then always unequal. Two external ids match only
        // when all three kind flags and the names agree.
        if (this == o) 
          return true;
        if (internalId != INTERNAL_EXTERNAL)
          return false;
        else if (o instanceof SourceId) {
            final SourceId s = (SourceId)o;
            return internalId == s.internalId && isSql == s.isSql && isFile == s.isFile && isStream == s.isStream && externalId.equals(s.externalId);
        } else
            return false;
    }

    public int hashCode() {
        // Consistent with equals: singletons use identity hashing. External ids hash by name, so a
        // file and an SQL id with the same name collide but are still unequal.
        if (internalId != INTERNAL_EXTERNAL)
            return super.hashCode();
        else
            return externalId.hashCode();
    }   

    public String toString() {
        switch (internalId)
        {
        case INTERNAL_NONE: return "NONE";
        case INTERNAL_BUILTIN_XQUERY: return "BUILTIN";
        case INTERNAL_FILE: return "FILE";
        case INTERNAL_EXTERNAL: 
          // Stream ids print as STREAM, not their name; other external ids print their name.
          if (isStream)
            return "STREAM";
          else
            return externalId;
        default: assert false; return null;
        }
    }

    private static boolean checkExpressionSupported(SourceId sourceId, AlgebraPrepareContext algebraPrepareContext)
    {
        // True for external SQL and stream ids, and for any id when the query has SQL extension
        // functions. For BUILTIN and file ids otherwise, callers skip the expression walk and
        // accept.
        return (sourceId.internalId == SourceId.INTERNAL_EXTERNAL && !sourceId.isFile) || sourceId.isStream() || algebraPrepareContext.hasSQLExtensionFunctions();
    }

    private static class ExpressionSupportedBySource
    {
        /**
         * Walks the whole expression with the visitor below. The answer becomes false when any
         * node or referenced algebra fails, and it never turns true again.
         */
        static boolean isSupportedBySource(final SourceId sourceId, final Expression expression, final int algebraKind, final Set declaredDJoinVariables, final Algebra algebra, final Set visitedAlgebras) throws XQueryException
        {
            assert sourceId != null;
            assert sourceId != SOURCEID_NONE;
            assert expression != null;
            assert declaredDJoinVariables != null;
            assert algebra != null;
            // visitedAlgebra may be null

            final ExpressionSupportedBySourceVisitor esbs = new ExpressionSupportedBySourceVisitor(sourceId, algebraKind, declaredDJoinVariables, algebra, visitedAlgebras);
            expression.accept(esbs);
            return esbs.supported;
        }

        /**
         * ExprAllVisitor reaches every subexpression. The functor checks each node before its
         * children, and the overrides add checks for prolog variables and user function calls.
         * They return early once supported is false.
         */
        private static class ExpressionSupportedBySourceVisitor extends ExprAllVisitor
        {
            private SourceId sourceId;
            private AlgebraPrepareContext algebraPrepareContext;
            private Set visitedAlgebras;
            private boolean supported = true;
            private Algebra algebra;
            private int operatorKind;
            private Set allDeclaredVariables;

            private ExpressionSupportedBySourceVisitor(final SourceId sourceId0, final int algebraKind, final Set declaredDJoinVariables, final Algebra algebra0, final Set visitedAlgebras0)
            {
                assert sourceId0 != null;
                assert declaredDJoinVariables != null;
                assert algebra0 != null;
                assert algebra0.getAlgebraPrepareContext() != null;
                // visitedAlgebras0 may be null;

                sourceId = sourceId0;
                algebra = algebra0;
                algebraPrepareContext = algebra.getAlgebraPrepareContext();
                visitedAlgebras = visitedAlgebras0;

                // The functor must be installed before accept is called, because it performs the
                // per-node supports check.
                setPrePostFunction(new SupportFunctor());
                operatorKind = algebraKind;
                allDeclaredVariables = declaredDJoinVariables;
            }

            /**
             * Local variables need only the per-node check. Prolog-declared variables must also be
             * supported as globals, which may walk their algebra.
             */
            public void visit(final VarName varName) throws XQueryException
            {
                if (!supported)
                    return;

                super.visit(varName);

                final VarDecl varDecl = algebraPrepareContext.getStaticContext().getVariable(varName.getName());
                if (varDecl != null && varDecl.isProlog())
                {
                    if (!supportsGlobalVariable(sourceId,varDecl,algebra,visitedAlgebras))
                        supported = false;
                }
            }

            public void visit(final QName qName) {

                // Qualified names need no check.
            }

            public void visit(final FunctionCall functionCall) throws XQueryException
            {
                if (!supported)
                    return;

                super.visit(functionCall);

                if (!supported)
                    return;

                // Built-in calls are covered by the functor, and external calls by the per-node
                // check. User functions need their algebra supported; an unknown algebra name is
                // accepted.
                if (functionCall.isBuiltInFunction()) {

                    // Built-in functions are checked by the functor.

                } else if (functionCall.getFunctionDeclarations()[0].isExternal())
                {
                    // External functions need no check here.
                } else
                {
                    final String name = XFunction.getAlgebraName(functionCall);
                    final Algebra a = algebraPrepareContext.getAlgebra(name);

                    if (a == null)
                         return;
                    // The visited set is created on the first user call and kept for the rest of
                    // the walk, so repeated or recursive calls are checked once.
                    visitedAlgebras = visitedAlgebras == null ? new HashSet() : visitedAlgebras;

                    if (!SourceId.supports(sourceId,a,visitedAlgebras))
                    {
                        supported = false;
                        return;
                    }
                }
            }

            private class SupportFunctor extends AllExpressionVisitor.DefaultFunctor
            {
                /**
                 * Runs before the node's children are visited. A failure is recorded, but the walk
                 * itself continues.
                 */
                public void fPre(final Expression expr) throws XQueryException 
                {
                    if (!SourceId.supports(sourceId,expr,operatorKind,allDeclaredVariables,algebra))
                        supported = false;
                }
            }
        }
    }

    private static class AlgebraSupportedBySource
    {
        private static boolean isSupportedBySource(final SourceId sourceId, final Algebra algebra, final Set visitedAlgebras) throws XQueryException
        {
            // Order: already visited gives true, which ends recursion. A fold of the source with
            // the algebra's id that gives NONE yields false. BUILTIN needs an algebra whose id is
            // BUILTIN. External non-file ids reject recursive algebras. A cached answer is used
            // next; otherwise the root is walked and the answer stored.
            assert sourceId != null;
            assert sourceId != SOURCEID_NONE;
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert visitedAlgebras != null;

            //
            // Check recursive calls: stop checking if called algebra has already been checked
            //

            if (visitedAlgebras.contains(algebra.getName()))
                return true;
            else
                visitedAlgebras.add(algebra.getName());

            //
            // If common source identifier of algebra with external source is NONE, then not supported.
            //

            if (SourceId.getCommonSourceId(sourceId,algebra.getSourceId()) == SOURCEID_NONE)
                return false;

            //
            // Builtin XQuery function have to be calculated by the mediator.
            //

            if (sourceId == SOURCEID_BUILTIN_XQUERY && algebra.getSourceId() != SOURCEID_BUILTIN_XQUERY)
                return false;

            //
            // Check recursion
            //
            if (sourceId.internalId == INTERNAL_EXTERNAL && !sourceId.isFile)
                if (algebra.isRecursive())
                    return false;

            //
            // Use the cached result, if any
            //
            if (sourceId.isFile || sourceId.isSql || sourceId.isStream || sourceId == SOURCEID_BUILTIN_XQUERY)
            {
                // Cached answers are kept per source id on the algebra; a hit in either direction
                // returns without walking.
                final Boolean b = algebra.getSupportedBySource(sourceId);
                if (b != null && b.booleanValue())
                    return true;

                if (b != null && !b.booleanValue())
                    return false;
            }

            //
            // Check algebra that belongs to function
            //
            final boolean result = new AlgebraSupportedBySourceVisitor().isSupportedBySource(sourceId,visitedAlgebras,algebra.getRoot(),algebra);

            if (sourceId.isFile || sourceId.isSql || sourceId.isStream || sourceId == SOURCEID_BUILTIN_XQUERY)
                algebra.setSupportedBySource(result, sourceId);

            return result;
        }

        /**
         * Operator variant: a fresh visited set, and no cache read or written.
         */
        private static boolean isSupportedBySource(final SourceId sourceId, final XOperator op, final Algebra algebra) throws XQueryException {
            assert sourceId != null;
            assert sourceId != SOURCEID_NONE;
            assert op != null;
            assert algebra != null;

            return new AlgebraSupportedBySourceVisitor().isSupportedBySource(sourceId,new HashSet(),op,algebra);
        }

        private static class AlgebraSupportedBySourceVisitor extends AlgebraPreOrderVisitor
        {
            /**
             * Walks operators in pre-order. Each visit first handles its children (through
             * super.visit or explicitly), then applies the operator's own supports check. A false
             * result sticks. Operators already labeled with this source are skipped without a
             * check.
             */
            private SourceId sourceId;
            private AlgebraPrepareContext algebraPrepareContext;
            private Set visitedAlgebras; // Algebras already visited, to stop on recursive calls.
            private boolean supported = true;
            private Set allVariablesUsedOnce;
            private Algebra algebra;

            private boolean isSupportedBySource(final SourceId sourceId, final Set visitedAlgebras, final XOperator operator0, final Algebra algebra0) throws XQueryException 
            {
                assert sourceId != null;
                assert sourceId != SOURCEID_NONE;
                assert visitedAlgebras != null;
                assert operator0 != null;
                assert algebra0 != null;
                assert algebra0.getRoot() != null;
                assert algebra0.getAlgebraPrepareContext() != null;

                this.sourceId = sourceId;
                this.algebraPrepareContext =algebra0.getAlgebraPrepareContext();
                this.algebra = algebra0;
                this.visitedAlgebras = visitedAlgebras;
                // The set of variables used once is passed to the join checks.
                this.allVariablesUsedOnce = algebra0.getAllVariablesUsedOnce();

                operator0.accept(this);

                return supported;
            }

            /**
             * After the children are walked, every prolog variable in the declaration must be
             * supported; the first failure ends the visit.
             */
            public void visit(final XDeclare xDeclare) throws XQueryException
            {
                if (!supported)
                    return;

                super.visit(xDeclare);

                for (Iterator iterator = xDeclare.getVariables().values().iterator(); iterator.hasNext(); ) {
                    final XDeclare.Var v = (XDeclare.Var) iterator.next();

                    if (v.isProlog())
                    {
                        if (!supportsGlobalVariable(sourceId,v.getVarDecl(),algebra,visitedAlgebras))
                        {
                            supported = false;
                            return;
                        }
                    }
                }
            }

            /**
             * Left before right, with the right skipped once the left fails. The join's own check
             * runs last.
             */
            public void visit(final XDJoin xDJoin) throws XQueryException
            {
                if (!supported)
                  return;
                if (isLabeled(xDJoin))
                  return;
                xDJoin.getLeftChild().accept(this);
                if (supported)
                  xDJoin.getRightChild().accept(this);
                if (supported && !SourceId.supports(sourceId,xDJoin,algebra,allVariablesUsedOnce))
                    supported = false;
            }

            /**
             * No labeled-operator shortcut here; evaluate operators are always checked against the
             * source.
             */
            public void visit(final XEvaluate xEvaluate) throws XQueryException
            {
                assert supported;

                super.visit(xEvaluate);

                if (!SourceId.supports(sourceId,xEvaluate,algebra,visitedAlgebras))
                    supported = false;
            }

            public void visit(final XEvery xEvery) throws XQueryException 
            {
                assert supported;
                if (isLabeled(xEvery))
                  return;

                super.visit(xEvery);

                if (supported && !SourceId.supports(sourceId,xEvery))
                    supported = false;
            }

            /**
             * The function check may walk the callee's algebra with the shared visited set.
             */
            public void visit(final XFunction xf) throws XQueryException 
            {
                assert supported;

                super.visit(xf);

                if (!SourceId.supports(sourceId,xf,algebraPrepareContext,visitedAlgebras))
                    supported = false;
            }

            /**
             * Then-branch before else-branch. The condition expression is checked by the
             * operator's own supports call.
             */
            public void visit(final XIf xIf) throws XQueryException 
            {
                assert supported;

                if (isLabeled(xIf))
                  return;

                xIf.getThenChild().accept(this);
                if (supported)
                  xIf.getElseChild().accept(this);

                if (supported && !SourceId.supports(sourceId,xIf,algebra,visitedAlgebras))
                    supported = false;
            }

            public void visit(final XJoin xJoin) throws XQueryException 
            {
                assert supported;

                if (isLabeled(xJoin))
                  return;

                xJoin.getLeftChild().accept(this);
                if (supported)
                  xJoin.getRightChild().accept(this);

                if (supported && !SourceId.supports(sourceId,xJoin,algebra,visitedAlgebras,allVariablesUsedOnce))
                    supported = false;
            }

            public void visit(final XLet xLet) throws XQueryException
            {
                assert supported;
                if (isLabeled(xLet))
                  return;

                super.visit(xLet);

                if (supported && !SourceId.supports(sourceId,xLet))
                    supported = false;
            }

            /**
             * Projects have no check of their own; the walk goes into the child.
             */
            public void visit(final XProject xProject) throws XQueryException
            {
                assert supported;
                if (isLabeled(xProject))
                  return;
                super.visit(xProject);

                // do not determine if supported by source, since handled by algebra input child.
            }

            public void visit(final XRename xRename) throws XQueryException
            {
                assert supported;
                if (isLabeled(xRename))
                  return;

                super.visit(xRename);

                if (supported && !SourceId.supports(sourceId,xRename))
                    supported = false;
            }

            public void visit(final XReturn xReturn) throws XQueryException
            {
                assert supported;
                if (isLabeled(xReturn))
                  return;

                super.visit(xReturn);

                if (supported && !SourceId.supports(sourceId,xReturn))
                    supported = false;
            }

            public void visit(final XSelect xSelect) throws XQueryException
            {
                assert supported;
                if (isLabeled(xSelect))
                  return;

                super.visit(xSelect);

                if (supported && !SourceId.supports(sourceId,xSelect,algebra,visitedAlgebras))
                    supported = false;
            }

            /**
             * Children are visited in order, and the loop stops at the first child that fails.
             */
            public void visit(final XSequence xSequence) throws XQueryException
            {
                assert supported;
                if (isLabeled(xSequence))
                  return;

                final int size = xSequence.size();

                for (int i = 0; i < size && supported; ++i) {
                    final XOperator xOperator = xSequence.getChild(i);

                    xOperator.accept(this);
                }

                if (supported && !SourceId.supports(sourceId,xSequence))
                    supported = false;
            }

            public void visit(final XSome xSome) throws XQueryException 
            {
                assert supported;
                if (isLabeled(xSome))
                  return;

                super.visit(xSome);

                if (supported && !SourceId.supports(sourceId,xSome))
                    supported = false;
            }

            public void visit(final XSort xSort) throws XQueryException 
            {
                assert supported;
                if (isLabeled(xSort))
                  return;
                super.visit(xSort);
                if (supported && !SourceId.supports(sourceId,xSort,algebra,visitedAlgebras))
                  supported = false;
            }

            /**
             * The tag's own check runs without the labeled-operator shortcut.
             */
            public void visit(final XTag xTag) throws XQueryException 
            {
                assert supported;

                super.visit(xTag);

                if (!SourceId.supports(sourceId,xTag,algebra))
                    supported = false;
            }

            /**
             * No source supports this operator. The assertion records that supports agrees, and
             * the walk is marked unsupported.
             */
            public void visit(final XTransform xTransform) throws XQueryException 
            {
                assert supported;
                assert !SourceId.supports(sourceId,xTransform);
                supported = false;
            }

            public void visit(final XUpdate xUpdate) throws XQueryException 
            {
                assert supported;
                assert !SourceId.supports(sourceId,xUpdate);
                supported = false;
            }

            public void visit(final XWindow xWindow) throws XQueryException 
            {
                assert supported;
                assert !SourceId.supports(sourceId,xWindow);
                supported = false;
            }

            /**
             * Sources with the BUILTIN id carry an expression that must also be expressible at
             * this source. Other source ids are asserted to fold with it and need no check.
             */
            public void visit(final XSource xSource) throws XQueryException
            {
                assert SOURCEID_NONE != getCommonSourceId(sourceId, xSource.getSourceId());
                assert supported;

                super.visit(xSource);

                if ((xSource.getSourceId() == SOURCEID_BUILTIN_XQUERY) && !ExpressionSupportedBySource.isSupportedBySource(sourceId,xSource.getExpression(), xSource.getOperatorKind(), xSource.getAllDeclaredVariables(),algebra, visitedAlgebras))
                    supported = false;
            }

            /**
             * An operator whose SourceInfo holds a non-BUILTIN id is already assigned to this
             * source. It counts as supported and its subtree is skipped; BUILTIN labels are walked
             * normally.
             */
            private boolean isLabeled(final XOperator xOperator) 
            {
                assert xOperator != null;

                final SourceInfo si = xOperator.getSourceInfo();

                if (si != null)
                {
                    assert SOURCEID_NONE != getCommonSourceId(sourceId, si.getSourceId());                  
                    if (si.getSourceId() != SOURCEID_BUILTIN_XQUERY)
                    {
                        assert si.getSourceId().equals(sourceId);
                        return true;
                    }
                }
                return false;
            }
        }
    }

    private static class GetCommonSourceIdVisitor extends AlgebraPreOrderVisitor
    {
        /**
         * The fold starts at neutral BUILTIN. Loops and joins stop visiting children once the
         * result is NONE.
         */
        SourceId sourceId = SOURCEID_BUILTIN_XQUERY;
        AlgebraPrepareContext algebraPrepareContext = null;

        public void visit(final XSequence xSequence) throws XQueryException
        {
             final int size = xSequence.size();

             for (int i = 0; i < size && sourceId != SOURCEID_NONE; ++i) {
                final XOperator xOperator = xSequence.getChild(i);
                xOperator.accept(this);
             }
        }

        /**
         * Each non-external prolog variable contributes the id of the algebra named by its map
         * key. External and non-prolog variables contribute nothing here.
         */
        public void visit(final XDeclare xDeclarations) throws XQueryException
        {
            for (Iterator iterator = xDeclarations.getVariables().entrySet().iterator(); iterator.hasNext(); ) {
                final Map.Entry e = (Map.Entry) iterator.next();

                final VarDecl varDecl = ((XDeclare.Var)e.getValue()).getVarDecl();

                if (varDecl.isProlog() && !varDecl.isExternal())
                {
                    final String algebraName = (String)(e.getKey());
                    final Algebra a = algebraPrepareContext.getAlgebra(algebraName);
                    final SourceId s = a.getSourceId();
                    assert s != null;
                    sourceId = getCommonSourceId(sourceId,s);
                }
            }
        }

        public void visit(final XEvery xEvery) throws XQueryException
        {
            final int size = xEvery.size();

            for (int i = 0; i < size && sourceId != SOURCEID_NONE; i++) 
            {
                final XOperator xOperator = xEvery.getChild(i);
                xOperator.accept(this);
            }
        }

        /**
         * A labeled project contributes its label's id, and its subtree is not walked.
         */
        public void visit(final XProject xProject) throws XQueryException
        {
            if (xProject.getSourceInfo() != null)
            {
                final SourceId sid = xProject.getSourceInfo().getSourceId();
                assert sid != SOURCEID_NONE;
                sourceId = getCommonSourceId(sourceId,sid);
                return;
            }
            super.visit(xProject);
        }

        public void visit(final XSome xSome) throws XQueryException
        {
            final int size = xSome.size();

            for (int i = 0; i < size && sourceId != SOURCEID_NONE; i++)
            {
                final XOperator xOperator = xSome.getChild(i);
                xOperator.accept(this);
            }
        }

        /**
         * A leaf: its id is folded in directly.
         */
        public void visit(final XSource xs) throws XQueryException
        {
            final SourceId s = xs.getSourceId();
            assert s != SOURCEID_NONE;
            sourceId = getCommonSourceId(sourceId,s);
        }

        public void visit(final XJoin xJoin) throws XQueryException
        {
            if (sourceId != SOURCEID_NONE)
                xJoin.getLeftChild().accept(this);
            if (sourceId != SOURCEID_NONE)
                xJoin.getRightChild().accept(this);
        }

        public void visit(final XDJoin xDJoin) throws XQueryException
        {
            if (sourceId != SOURCEID_NONE)
                xDJoin.getLeftChild().accept(this);
            if (sourceId != SOURCEID_NONE)
                xDJoin.getRightChild().accept(this);
        }

        public void visit(final XIf xIf) throws XQueryException
        {
            if (sourceId != SOURCEID_NONE)
                xIf.getThenChild().accept(this);
            if (sourceId != SOURCEID_NONE)
                xIf.getElseChild().accept(this);
        }

        /**
         * The call's id comes from AlgebraUtil.getSourceId, which must not be null.
         */
        public void visit(final XFunction xFunction) throws XQueryException
        {
            assert algebraPrepareContext != null;
            final SourceId s = AlgebraUtil.getSourceId(xFunction,algebraPrepareContext);
            assert s != null;
            this.sourceId = getCommonSourceId(this.sourceId,s);
        }
    }

}
