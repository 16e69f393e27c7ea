package com.ellefen.xquery.expr;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.UniqueVariableNameVisitor;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all expressions (constants, operations, function-calls, variable-references, ...).
 *
 */
public abstract class Expression
        implements ExpressionVisitable {

    /**
     * Kind codes returned by getExpressionKind. Every value in this class is distinct, the codes
     * 74 to 79 below are kept for non-expression constructs, and the number also feeds the message
     * key built by getExpressionDescriptionKey.
     */
    public static final int NONE = -1;
    public static final int ADDITIVE_EXPR = 0;
    public static final int AND_EXPR = 1;
    public static final int ANY_KIND_TEST = 2;
    public static final int ATOMIC_TYPE = 3;
    public static final int ATTRIBUTE_TEST = 4;
    public static final int ATTRIBUTE_VALUE = 5;
    public static final int AXIS_STEP = 6;
    public static final int BASE_URI_DECL = 7;
    public static final int CASE_CLAUSE = 8;
    public static final int CAST_EXPR = 9;
    public static final int CASTABLE_EXPR = 10;
    public static final int COMMENT_TEST = 11;
    public static final int COMP_ATTR_CONSTRUCTOR = 12;
    public static final int COMP_COMMENT_CONSTRUCTOR = 13;
    public static final int COMP_DOC_CONSTRUCTOR = 14;
    public static final int COMP_ELEM_CONSTRUCTOR = 15;
    public static final int COMP_TEXT_CONSTRUCTOR = 16;
    public static final int COMP_PI_CONSTRUCTOR = 17;
    public static final int COMPARISON_EXPR = 18;
    public static final int CONSTRUCTION_DECL = 19;
    public static final int CONTEXT_ITEM_EXPR = 20;
    public static final int DEFAULT_COLLATION_DECL = 21;
    public static final int DEFAULT_NAMESPACE_DECL = 22;
    public static final int DOCUMENT_TEST = 23;
    public static final int DIR_COMMENT_CONSTRUCTOR = 24;
    public static final int DIR_ELEM_CONSTRUCTOR = 25;
    public static final int DIR_PI_CONSTRUCTOR = 26;
    public static final int ELEMENT_TEST = 27;
    public static final int EMPTY_ORDERING_DECL = 28;
    public static final int EXPR = 29;
    public static final int FLWOR_EXPR = 30;
    public static final int FILTER_EXPR = 31;
    public static final int FUNCTION_CALL = 32;
    public static final int FUNCTION_DECL = 33;
    public static final int IF_EXPR = 34;
    public static final int COPY_NAMESPACES_DECL = 35;
    public static final int INSTANCEOF_EXPR = 36;
    public static final int INTERSECT_EXCEPT_EXPR = 37;
    public static final int LIBRARY_MODULE = 38;
    public static final int MAIN_MODULE = 39;
    public static final int MODULE_DECL = 40;
    public static final int MODULE_IMPORT = 41;
    public static final int MULTIPLICATIVE_EXPR = 42;
    public static final int NAME_TEST = 43;
    public static final int NAMESPACE_DECL = 44;
    public static final int OR_EXPR = 45;
    public static final int ORDER_BY_CLAUSE = 46;
    public static final int ORDER_SPEC = 47;
    public static final int ORDERED_EXPR = 48;
    public static final int ORDERING_MODE_DECL = 49;
    public static final int PI_TEST = 50;
    public static final int PARAM = 51;
    public static final int PRAGMA = 52;
    public static final int PATH_EXPR = 53;
    public static final int PROLOG = 54;
    public static final int QNAME = 55;
    public static final int QUANTIFIED_EXPR = 56;
    public static final int RANGE_EXPR = 57;
    public static final int SCHEMA_ATTRIBUTE_TEST = 58;
    public static final int SCHEMA_ELEMENT_TEST = 59;
    public static final int SCHEMA_IMPORT = 60;
    public static final int SEQUENCE_TYPE = 61;
    public static final int SINGLE_TYPE = 62;
    public static final int TEXT_TEST = 63;
    public static final int TREAT_EXPR = 64;
    public static final int TYPESWITCH_EXPR = 65;
    public static final int UNARY_EXPR = 66;
    public static final int UNION_EXPR = 67;
    public static final int UNORDERED_EXPR = 68;
    public static final int VALIDATE_EXPR = 69;
    public static final int VAR_DECL = 70;
    public static final int VAR_NAME = 71;
    public static final int VERSION_DECL = 72;
    public static final int BOUNDARY_SPACE_DECL = 73;
    public static final int OPTION_DECL = 80;
    public static final int INSERT_EXPR = 81;
    public static final int DELETE_EXPR = 82;
    public static final int RENAME_EXPR = 83;
    public static final int REPLACE_EXPR = 84;
    public static final int TRANSFORM_EXPR = 85;
    public static final int REVALIDATE_DECL = 86;
    public static final int CONTEXT_ITEM_DECL = 87;
    public static final int WINDOW_CLAUSE = 88;

    // no expressions:
    public static final int ANY_ITEM_TYPE = 74;
    public static final int ATTR_CHAR_CONTENT = 75;
    public static final int ATTRIBUTE = 76;
    public static final int COMP_NCNAME = 77;
    public static final int ELEMENT_CHAR_CONTENT = 78;
    public static final int LITERAL = 79;

    /**
     * One shared none type, handed out by getXQTypeOrNone whenever no static type has been set.
     */
    private static final XQType xqTypeNone =
            XQType.createNone();
    /**
     * Boolean.getBoolean is true only when the named system property equals "true", ignoring case.
     * The value is read once at class load and picks the debug mode for the no-argument toString
     * and toString(FastStringBuffer).
     */
    private static final boolean defaultPrintDebugInformation =
            Boolean.getBoolean("com.ellefen.query.expr.debug");

    // ------------------------------

    public final static class CloneContext {

        /**
         * When false, cloneCommonExpressionProperties leaves the clone's line and column at -1.
         */
        public final boolean lineColumnNumbering;
        /**
         * Shared across one clone run and cleared by cloneExpression(CloneContext) when that run
         * ends, so the same context can serve a later run.
         */
        public final Map clonedVarDecls = new HashMap();
        /**
         * Null unless a variable context was supplied; when present, it is reset after each
         * cloneExpression(CloneContext) call.
         */
        public final UniqueVariableNameVisitor.UniqueVariableNameContext uniqueVariableNameContext;

        /** Original expression - maybe only valid during expression clone. */
        public Expression original;
        /** Cloned expression - maybe only valid during expression clone. */
        public Expression clone;

        /** Default clone context with line/column information. */
        public CloneContext() {
            this(true);
        }

        /** Default clone context. */
        public CloneContext(boolean lineColumnNumbering) {
            this(lineColumnNumbering, null, null);
        }

        /** Clone context without line/column information. */
        public CloneContext(VariableContext variableContext, VarNameGenerator varNameGenerator) {
            this(false, variableContext, varNameGenerator);
        }

        /**
         * General clone context. To encounter for variable captures when cloning use
         * 'variableContext' and 'varNameGenerator'.
         */
        public CloneContext(
                boolean lineColumnNumbering,
                VariableContext variableContext,
                VarNameGenerator varNameGenerator) {
            this.lineColumnNumbering = lineColumnNumbering;
            // The asserts require the variable context and the name generator to be given together
            // or both left null.
            if (variableContext == null) {
                assert varNameGenerator == null;
                this.uniqueVariableNameContext = null;
            } else {
                assert variableContext != null && varNameGenerator != null;
                // A fresh naming context is bound to the supplied variable context and generator,
                // so renaming during this clone run uses them.
                this.uniqueVariableNameContext = new UniqueVariableNameVisitor.UniqueVariableNameContext();
                this.uniqueVariableNameContext.setVariableContext(variableContext);
                this.uniqueVariableNameContext.setVarNameGenerator(varNameGenerator);
            }
        }
    }

    // ------------------------------

    Expression parent = null;

    /**
     * -1 means no known position; otherwise positions are 1-based, as the setters assert.
     */
    private int lineNumber = -1;
    private int columnNumber = -1;

    // 2210 = ordered, 2211 = unordered
    private int orderingMode = 2210;
    private ExpressionList pragmas = null;

    // "dynamic type" of expression: result type of static type check
    private XQType xqType = null;

    // normalization data
    private boolean tryNormalization = true;
    /**
     * Copied to clones through ExpressionClonable.clone, so deferred normalization still has its
     * context after cloning.
     */
    private ExpressionClonable normalizationContext = null;

    // context dependencies
    private boolean dependantOnInitialContext = false;
    private boolean updating;
    private boolean dbms;

    protected Expression() {
        super();
    }

    // ------------------------------

    public final Expression getParent() {
        return parent;
    }

    /**
     * Sets the link directly, without detaching from a previous parent or changing any field of
     * the parent.
     */
    public final void setParent(Expression parent) {
        this.parent = parent;
    }

    /**
     * Follows parent links up to the node that has no parent; for a detached node, that is the
     * node itself.
     */
    public Expression root() {
        Expression root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    /**
     * The search starts at the parent, so this node itself never matches, and the result is null
     * when no ancestor has the given kind.
     */
    public Expression getAncestor(int expressionKind) {
        Expression ancestor = parent;
        while (ancestor != null && ancestor.getExpressionKind() != expressionKind) {
            ancestor = ancestor.parent;
        }
        return ancestor;
    }

    /**
     * Strict ancestry: a node is not its own ancestor, and reaching the top without a match gives
     * false.
     */
    public boolean hasAncestor(Expression ancestor) {
        assert ancestor != null;
        Expression expr = parent;
        while (expr != null) {
            if (expr == ancestor) {
                return true;
            }
            expr = expr.parent;
        }
        return false;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        assert lineNumber >= 1 || lineNumber == -1;
        this.lineNumber = lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(int columnNumber) {
        assert columnNumber >= 1 || columnNumber == -1;
        this.columnNumber = columnNumber;
    }

    /**
     * Copies both fields directly, so the values are not re-checked by the setter asserts.
     */
    public void copyLineColumnNumbering(Expression other) {
        assert other != null;
        this.lineNumber = other.lineNumber;
        this.columnNumber = other.columnNumber;
    }

    public ExpressionList getPragmas() {
        return pragmas;
    }

    public boolean hasPragmas() {
        return pragmas != null;
    }

    public boolean hasMediatorEvaluatePragma() {
        if (hasPragmas()) {
            ExpressionIterator i = getPragmas().iterator();
            while (i.hasNext()) {
                final Pragma pragma = (Pragma)i.next();
                if (pragma.getTypedContent() == Pragma.MEDIATOR_EVALUATE) {
                    return true;
                }
            }
        }
        return false;
    }

    public Pragma removeMediatorEvaluatePragma() {
        Pragma firstPragma = null;
        if (hasPragmas()) {
            ExpressionIterator i = getPragmas().iterator();
            while (i.hasNext()) {
                final Pragma pragma = (Pragma)i.next();
                if (pragma.getTypedContent() == Pragma.MEDIATOR_EVALUATE) {
                    firstPragma = firstPragma == null ? pragma : firstPragma;
                    i.remove();
                }
            }
        }
        return firstPragma;
    }

    public void setPragmas(ExpressionList pragmas) {
        // Releases ownership of the old list before attaching the new one, so this must run while
        // the field still holds the old value.
        expressionListPropertyChanged(this.pragmas, pragmas);
        this.pragmas = pragmas;
    }

    public void setOrderingMode(int orderingMode) {
        assert orderingMode == 2210 ||
               orderingMode == 2211;
        this.orderingMode = orderingMode;
    }

    public int getOrderingMode() {
        return orderingMode;
    }

    public boolean isOrdered() {
        return orderingMode == 2210;
    }

    public boolean isUnordered() {
        return orderingMode == 2211;
    }

    /**
     * Finds the module that owns this expression and returns its location URI, or null when no
     * module is found. An enclosing function declaration is looked up by name and parameter count;
     * only if none exists is an enclosing variable declaration looked up by name.
     */
    public String getLocationUri(StaticContext staticContext) {

        // Determine the module for 'this' expression as owner of the expression 'this':
        ModuleStaticContext edmc = null;
        Expression parent;
        parent = getAncestor(Expression.FUNCTION_DECL);
        if (parent != null) {
            edmc = staticContext.getModuleOfFunction(
                    ((FunctionDecl)parent).getName(),
                    ((FunctionDecl)parent).nrOfParameters());
        } else {
            parent = getAncestor(Expression.VAR_DECL);
            if (parent != null) {
                edmc = staticContext.getModuleOfVariable(
                        ((VarDecl)parent).getName());
            }
        }
        // Fall back to an enclosing global variable declaration (type 2300)
        if (edmc == null) {
            // A second attempt, limited to an enclosing variable declaration of type PROLOG. It is
            // also reached when an enclosing function declaration existed but its lookup found no
            // module.
            parent = getAncestor(Expression.VAR_DECL);
            if (parent != null && ((VarDecl)parent).getType() == VarDecl.PROLOG) {
                edmc = staticContext.getModuleOfVariable(
                        ((VarDecl)parent).getName());
            }
        }

        String locationUri = null;
        if (edmc != null) {
            locationUri = edmc.getLocationURI();
        }
        return locationUri;
    }

    // ------------------------------

    public XQType getXQType() {
        return xqType;
    }

    public XQType getXQTypeOrNone() {
        // Callers that cannot handle null get the shared none type instead.
        return xqType != null ? xqType : xqTypeNone;
    }

    public void setXQType(XQType xqType) {
        this.xqType = xqType;
    }

    public boolean getTryNormalization() {
        return this.tryNormalization;
    }

    public void setTryNormalization(boolean tryNormalization) {
        this.tryNormalization = tryNormalization;
    }

    public ExpressionClonable getNormalizationContext() {
        return this.normalizationContext;
    }

    public void setNormalizationContext(ExpressionClonable normalizationContext) {
        this.normalizationContext = normalizationContext;
    }

    public boolean isDependantOnInitialContext() {
        return this.dependantOnInitialContext;
    }

    public void setDependantOnInitialContext(boolean dependantOnInitialContext) {
        this.dependantOnInitialContext = dependantOnInitialContext;
    }

    public boolean isUpdating() {
        return this.updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean isDatabaseSource() {
        return this.dbms;
    }

    public void setDatabaseSource(boolean dbms) {
        this.dbms = dbms;
    }

    // ------------------------------

    public String toString() {
        return toString(defaultPrintDebugInformation);
    }

    public FastStringBuffer toString(FastStringBuffer out) {
        final boolean dbg = defaultPrintDebugInformation;
        SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
        try {
            // A serialization failure is not thrown; its message is appended to the buffer, and
            // that buffer is returned.
            return visitor.toString(this, dbg, out);
        } catch (XQueryException e) {
            return out.append(e.getMessage());
        }
    }

    public FastStringBuffer toString(FastStringBuffer out,
                                     boolean debugInformation,
                                     boolean lineNumber,
                                     boolean staticTypes) {
        SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
        try {
            return visitor.toString(this, debugInformation, lineNumber, staticTypes, out);
        } catch (XQueryException e) {
            return out.append(e.getMessage());
        }
    }

    public String toString(boolean debugInformation) {
        SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
        try {
            // Any XQueryException is caught, and its message is returned in place of the
            // serialized text; the other String variants below do the same.
            return visitor.toString(this, debugInformation);
        } catch (XQueryException e) {
            return e.getMessage();
        }
    }

    public String toString(boolean debugInformation, boolean lineNumber) {
        SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
        try {
            return visitor.toString(this, debugInformation, lineNumber);
        } catch (XQueryException e) {
            return e.getMessage();
        }
    }

    public String toString(boolean debugInformation, boolean lineNumber, boolean staticTypes) {
        SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
        try {
            return visitor.toString(this, debugInformation, lineNumber, staticTypes);
        } catch (XQueryException e) {
            return e.getMessage();
        }
    }

    public String toObjectString() {
        // Object.toString, giving the class name and identity hash rather than the serialized
        // query.
        return super.toString();
    }

    // ------------------------------

    public final Expression cloneExpression()
            throws XQueryException {
        // Uses a fresh context with line and column copying on, so nothing needs clearing
        // afterwards.
        return this._cloneExpression(new CloneContext());
    }

    public final Expression cloneExpression(boolean lineColumnNumbering)
            throws XQueryException {
        return this._cloneExpression(new CloneContext(lineColumnNumbering));
    }

    public final Expression cloneExpression(CloneContext context)
            throws XQueryException {
        // After the whole tree is cloned, the per-run state is cleared so the caller can pass the
        // same context to another clone.
        Expression expression = this._cloneExpression(context);
        context.clonedVarDecls.clear();
        if (context.uniqueVariableNameContext != null) {
            context.uniqueVariableNameContext.reset();
        }
        return expression;
    }

    /**
     * ElementTest, EmptyOrderDecl and Expr build their copy from cloned children and then call
     * cloneCommonExpressionProperties.
     */
    public abstract Expression _cloneExpression(CloneContext context)
            throws XQueryException;

    protected static void cloneCommonExpressionProperties(
            CloneContext context,
            Expression original,
            Expression clone)
            throws XQueryException {
        assert context != null;
        // The static type is assigned by reference, so the original and the clone refer to the
        // same XQType object.
        clone.xqType = original.xqType;
        clone.setUpdating(original.isUpdating());
        clone.tryNormalization = original.tryNormalization;
        if (original.normalizationContext != null) {
            // The original and clone are placed in the context just before the normalization
            // context is cloned, so the ExpressionClonable can reach the pair; they stay set
            // afterwards.
            context.original = original;
            context.clone = clone;
            clone.normalizationContext = original.normalizationContext.clone(context);
        }
        clone.dependantOnInitialContext = original.dependantOnInitialContext;
        if (original.pragmas != null) {
            ExpressionList originalPragmas = original.pragmas;
            ExpressionList clonedPragmas = new DefaultExpressionList(originalPragmas.size());
            ExpressionIterator iter = originalPragmas.iterator();
            while (iter.hasNext()) {
                clonedPragmas.add(((Pragma)iter.next())._cloneExpression(context));
            }
            clone.pragmas = clonedPragmas;
        }
        // Without line and column numbering, the clone keeps its constructor default of -1 for
        // both.
        if (context.lineColumnNumbering) {
            clone.lineNumber = original.lineNumber;
            clone.columnNumber = original.columnNumber;
        }
    }

    // ------------------------------

    public void log(Logger logger) {
        log(logger, null);
    }

    public void log(Logger logger, String header) {
        assert logger != null;
        // Returning early avoids building the logged string, which walks the whole tree.
        if (!logger.isLoggable()) {
            return; //skip expensive 'toString()'
        }
        logger.log(logToString(header));
    }

    public String logToString() {
        return logToString(null);
    }

    public String logToString(String header) {
        ExpressionLoggerVisitor visitor =
                new ExpressionLoggerVisitor();
        return visitor.logToString(this, header);
    }

    // ------------------------------

    /** Returns some object that is used to compare two expressions if they have the same value. */
    public Object getValueKey() {
        // Defaults to the serialized form, so two expressions that serialize to the same text
        // share a key.
        return toString();
    }

    /**
     * Identity equality, fixed for every subclass; structural comparison is left to
     * equalsExpression.
     */
    public final boolean equals(Object obj) {
        return super.equals(obj);
    }

    public final int hashCode() {
        return super.hashCode();
    }

    public boolean equalsExpression(Expression that)
        throws XQueryException {
       // Defaults to order-insensitive comparison with no type check and no comparison of
       // normalization.
       return this.equalsExpression(that, false);
    }

    public boolean equalsExpression(Expression that, boolean orderSensitive)
        throws XQueryException {
       return new ExpressionComparatorVisitor().isEqual(this, that, orderSensitive, false, false);
    }

    public boolean equalsExpression(Expression that, boolean orderSensitive, boolean checkType)
        throws XQueryException {
       return new ExpressionComparatorVisitor().isEqual(this, that, orderSensitive, checkType,
           false);
    }

    public boolean equalsExpression(Expression that, boolean orderSensitive, boolean checkType,
     boolean equalNormalization)
        throws XQueryException {
       return new ExpressionComparatorVisitor().isEqual(this, that, orderSensitive, checkType,
           equalNormalization);
    }

    // ------------------------------

    public String getExpressionName() {
        // Simple class name; for example, com.ellefen.xquery.expr.ElementTest gives ElementTest.
        String className = getClass().getName();
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public final String getExpressionDescription() {
        // Looks up the message for the key built from this node's kind code, without the message
        // prefix.
        String key = getExpressionDescriptionKey(getExpressionKind());
        return XQXMLMessage.Messages.getMessageWithoutPrefix(key);
    }

    public final String getExpressionDescription(boolean capitalize) {
        String key = getExpressionDescriptionKey(getExpressionKind());
        String name = XQXMLMessage.Messages.getMessageWithoutPrefix(key);
        if (capitalize) {
            // Uppercases only the first character and keeps the rest of the message as it is.
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    public static String getExpressionDescription(int kind, boolean capitalize) {
        String key = getExpressionDescriptionKey(kind);
        String name = XQXMLMessage.Messages.getMessageWithoutPrefix(key);
        if (capitalize) {
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    protected String getExpressionDescriptionKey() {
        return getExpressionDescriptionKey(getExpressionKind());
    }

    private static String getExpressionDescriptionKey(int kind) {
        // Left-pads the decimal kind with zeros to four characters and prefixes E. For example,
        // ELEMENT_TEST 27 becomes "0027", which gives the key "E0027".
        String k = Integer.toString(kind);
        while (k.length() != 4) {
            k = '0' + k;
        }
        return "E" + k;
    }

    // ------------------------------

    public abstract int getExpressionKind();

    // ------------------------------

    protected void expressionPropertyChanged(Expression old, Expression current) {
        // The old child is detached only if it still points here, so a child already moved under
        // another parent keeps that parent. The current child is attached last, so setting the
        // same child again leaves its parent as this node.
        if (old != null && old.parent ==  this) {
            old.parent = null;
        }
        if (current != null) {
            current.parent = this;
        }
    }

    protected void expressionListPropertyChanged(ExpressionList old, ExpressionList current) {
        // Same rule for lists: ownership is dropped only if the old list is still owned here, and
        // the new list is attached afterwards.
        if (old != null && old.getOwningExpression() ==  this) {
            old.setOwningExpression(null);
        }
        if (current != null) {
            current.setOwningExpression(this);
        }
    }
}
