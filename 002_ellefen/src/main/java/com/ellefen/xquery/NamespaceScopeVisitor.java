package com.ellefen.xquery;

import com.ellefen.xquery.expr.AttrCharContent;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AttributeValue;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.DefaultNamespaceDecl;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.ModuleDecl;
import com.ellefen.xquery.expr.ModuleImport;
import com.ellefen.xquery.expr.NamespaceDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is a NamespaceScopeVisitor that :
 * - Resolves namespace scopes and stores in scope namespaces on nodes whose semantics depend on them.
 * - Optionally stores in-scope namespace bindings on certain node types (see scopeNamespaces)
 */
public class NamespaceScopeVisitor extends SubstituteVisitor {
    /**
     * Utility routine to obtain the prefix mapped if the QName is a namespace declaration (xmlns attribute),
     * null otherwise.
     *
     * @param name The QName.
     * @return Returns the namespace prefix mapped or null if the QName is not a namespace declaration.
     */
    public static String getDeclaredNamespacePrefix (QName name) {
        assert name != null;
        String prefix = null;
        final String namePrefix = name.getPrefix();
        final String localPart = name.getLocalPart();
        // An unprefixed attribute named xmlns gives the empty prefix, which callers read as the
        // default namespace; xmlns:foo gives "foo"; any other name, such as foo:bar, gives null.
        // Callers must therefore tell null apart from the empty prefix.
        if ((namePrefix == null) && "xmlns".equals(localPart)) {
            prefix = "";
        } else if ((namePrefix != null) && "xmlns".equals(namePrefix)) {
            prefix = localPart;
        }
        return prefix;
    }

    /**
     * Namespace context.
     */
    protected NamespaceContext namespaceContext;

    /**
     * If true, the in-scope namespaces are stored on the expressions that depend on them.
     */
    private boolean saveNsContext;
    /**
     * If true, in-scope namespace bindings are stored on rename expressions
     * even when saveNsContext is false.
     */
    private boolean saveNsContextRenameOnly;

    /**
     * Namespace prefixes declared in the prolog.
     */
    private Set prologPrefixes;
    /** If true, namespace prefixes declared in the prolog are resolved. */
    private boolean scopePrologNamespaces;

    /**
     * If namespace context must be computed, record prefixes used while
     * visiting subexpressions in the current scope. At the end of the scope these are checked
     * to see whether the scoping of the namespace context leaves the prefix binding shadowed.
     */
    private Set usedPrefixes;

    /**
     * StaticAnalyzer : Used to create static analysis errors.
     */
    private final StaticAnalyzer staticAnalyzer;

    /**
     * Construct a NamespaceScopeVisitor suitable for namespace scoping only the body of the query.
     * This version will scope prologs namespaces as well.
     */
    public NamespaceScopeVisitor() {
        this(true);
    }

    /**
     * Construct a NamespaceScopeVisitor suitable for namespace scoping of the body of the
     * query or entire query including Prolog.
     *
     * @param scopePrologNamespaces If true, the entire query will be scoped including the
     *                              Prolog, otherwise only the body of the query.
     */
    public NamespaceScopeVisitor(boolean scopePrologNamespaces) {
        this (scopePrologNamespaces, null);
    }

    /**
     * Construct a NamespaceScopeVisitor suitable for namespace scoping the body of the query
     * or entire query including Prolog.
     *
     * @param scopePrologNamespaces If true, the entire query will be scoped including the
     *                              Prolog, otherwise only the body of the query.
     * @param staticAnalyzer StaticAnalyzer.
     */
    NamespaceScopeVisitor(boolean scopePrologNamespaces, StaticAnalyzer staticAnalyzer) {
        this.scopePrologNamespaces = scopePrologNamespaces;
        this.staticAnalyzer = staticAnalyzer;
        saveNsContextRenameOnly = false;
    }

    /**
     * The static error key at expression, with arg as its argument unless null: made by the
     * StaticAnalyzer, or without a module URI when this visitor has none.
     */
    private XQueryException createStaticError(String key, Expression expression, Object arg) {
        if (staticAnalyzer != null)
            return arg == null ? staticAnalyzer.createStaticAnalysisException(key, expression)
                               : staticAnalyzer.createStaticAnalysisException(key, expression, arg);
        return new StaticAnalyzer.StaticAnalysisException(key, null, expression.getLineNumber(), expression.getColumnNumber(), -1,
                                                          arg == null ? null : new Object[] { arg });
    }

    /**
     * Enable or disable the save namespace context mode for rename expressions.
     * If this option is enabled, the in scope namespaces are saved on rename expressions.
     *
     * @param    b   If true, save namespace context for rename expressions.
     */
    public void setSaveNsContextRenameOnly (boolean b) {
        saveNsContextRenameOnly = b;
    }

    /**
     * Resolve namespaces in the specified Expression without saving namespaces.
     *
     * @param namespaceContext The initial namespace context to be used when resolving namespaces in Expression.
     * @param expr The Expression to be substituted.
     * @return The substituted expression.
     * @exception XQueryException If the specified Expression cannot be substituted.
     * @see NamespaceScopeVisitor#scopeNamespaces(NamespaceContext ,Expression ,boolean )
     */
    public Expression scopeNamespaces(NamespaceContext namespaceContext, Expression expr) throws XQueryException {
        return scopeNamespaces (namespaceContext, expr, false);
    }
    /**
     * Resolve namespaces in the specified Expression. If saveNsContext is true then the in-scope
     * namespace declarations will be stored in subexpressions on nodes where namespace information is
     * semantically important.
     *
     * @param    namespaceContext    The initial namespace context to be used when resolving namespaces in Expression.
     * @param    expr    The Expression to be substituted.
     * @param    saveNsContext   If true, in-scope namespaces will be stored in subexpressions.
     * @return    Returns    The substituted expression.
     * @exception    XQueryException    If the specified Expression cannot be substituted.
     * @see    NamespaceScopeVisitor#scopeNamespaces(NamespaceContext,Expression)
     */
    public Expression scopeNamespaces(NamespaceContext namespaceContext, Expression expr, boolean saveNsContext)
    throws XQueryException {
        assert namespaceContext != null;
        assert expr != null;

        // The context and mode are held in fields for one traversal, so a visitor must not run two
        // scopeNamespaces calls at the same time or from inside each other.
        this.namespaceContext = namespaceContext;
        this.saveNsContext = saveNsContext;

        Expression newExpr = substitute(expr);
        // Prolog prefixes are cleared after each pass, so a later query on the same visitor does
        // not raise SA0003 for prefixes the earlier query declared.
        if (prologPrefixes != null) {
            prologPrefixes.clear();
        }

        /* Clear check Set. */
        usedPrefixes = null;

        return newExpr;
    }

    /**
     * Resolve the namespaces in the scope introduced by a computed element constructor.
     *
     * @param    cc   Computed element constructor.
     * @exception XQueryException If the specified CompElemConstructor cannot be substituted.
     * @see    SubstituteVisitor#visit(CompElemConstructor)
     */
    public final void visit(CompElemConstructor cc) throws XQueryException {
        /* Implicitly scope the namespaces used in the element constructor below. */
        Set temp = usedPrefixes;
        // The enclosing scope's used prefixes are set aside, so only prefixes used by this
        // constructor are promoted here; they are put back once the scope ends.
        usedPrefixes = null;
        namespaceContext.beginNamespaceScope();

        // Only a name of kind 55 adds a prefix, and only when saveNsContext is set; other computed
        // names add nothing.
        addUsedPrefix(cc.getName());

        // This must run before the children are visited, so they see any global binding it has
        // rescoped.
        ensureUsedPrefixesAreParent();

        /* Recursively visit rest of the expression. */
        subVisit(cc);

        // Taken after the children but before endNamespaceScope, so the stored map still includes
        // this element's scope.
        if (saveNsContext) {
            cc.setNsContext(namespaceContext.getInScopeNamespaces());
        }

        /* Restore scope. */
        namespaceContext.endNamespaceScope();
        /* Restore used prefixes. */
        usedPrefixes = temp;
    }


    /**
     * Override this method if you want to implement custom behavior for CompElemConstructor.
     *
     * @exception XQueryException If the specified CompElemConstructor cannot be substituted.
     * @see SubstituteVisitor#visit(CompElemConstructor).
     */
    protected void subVisit(CompElemConstructor cc) throws XQueryException {
        super.visit(cc);
    }

    /**
     * Visit DefaultNamespaceDecl expression. Only if in Prolog.
     *
     * @param decl Expression representing the declaration of
     * default element and default function namespaces.
     * @exception XQueryException If the default namespace decl cannot be substituted.
     * @see SubstituteVisitor#visit(DefaultNamespaceDecl)
     */
    public final void visit(DefaultNamespaceDecl decl) throws XQueryException {
        if (scopePrologNamespaces) {
            Literal uri = decl.getURI();
            String ns = uri.getCharacters();

            // Only types 2100 and 2101 are expected; 2100 selects the element/type default and any
            // other type the function default.
            assert decl.getType() == DefaultNamespaceDecl.ELEMENT || decl.getType() == DefaultNamespaceDecl.FUNCTION;
            boolean elementScope = (decl.getType() == DefaultNamespaceDecl.ELEMENT);

            /* Declaring the default namespace to the empty string undeclares it. */
            boolean undeclare = ns.length() == 0;
            // An empty URI resets the default to a null URI instead of binding it to an empty one.
            if (undeclare)
                undeclarePrefix (null, elementScope, true);
            else
                addNamespaceDeclaration (elementScope, 2, null, ns, uri);
        }
        // subVisit runs even when prolog namespaces are not scoped, so overriding subclasses see
        // every declaration.
        subVisit(decl);
    }

    /**
     * Override this method if you want to implement custom behavior for DefaultNamespaceDecl.
     *
     * @exception XQueryException If the specified DefaultNamespaceDecl cannot be substituted.
     * @see SubstituteVisitor#visit(DefaultNamespaceDecl)
     */
    protected void subVisit(DefaultNamespaceDecl decl) throws XQueryException {
        super.visit(decl);
    }

    /**
     * Visit CompAttrConstructor expression. If the constructor has an ancestor of certain kinds,
     * record the prefix of its name as used to later restrict
     * the scope of the namespace context accordingly.
     *
     * @param attr Attribute constructor expression.
     * @exception XQueryException If the specified CompAttrConstructor cannot be substituted.
     * @see SubstituteVisitor#visit(CompAttrConstructor)
     */
    public final void visit(CompAttrConstructor attr) throws XQueryException {
        // Children are visited before the ancestor walk, so prefix promotion for this attribute
        // comes after its content has been scoped.
        subVisit(attr);

        /* Get parent. */
        Expression parent = attr.getParent();

        /* Look for an ancestor of kind 15 or 25. */
        boolean transformCopy = false;
        // The inner break only leaves the switch, and the outer break then ends the walk at the
        // nearest ancestor of kind 15 or 25. Other kinds continue upward, and parent ends as null
        // when there is no such ancestor.
        while (parent != null) {
            switch (parent.getExpressionKind()) {
            case Expression.COMP_ELEM_CONSTRUCTOR:
            case Expression.DIR_ELEM_CONSTRUCTOR:
                transformCopy = true;
                break;
            default:
                parent = parent.getParent();
                continue;
            }
            break;
        }

        if (transformCopy) {
            addUsedPrefix(attr.getName());
        }

        // This runs even when nothing was added here, and it promotes the prefixes already
        // recorded by the enclosing constructor's scope.
        ensureUsedPrefixesAreParent();

        if (saveNsContext) {
            Map nsContext = namespaceContext.getInScopeNamespaces();

            /* Add the default namespace. */
            nsContext.put(null, null);
            attr.setNsContext(nsContext);
        }
    }

    /**
     * Override this method if you want to implement custom behavior for CompAttrConstructor.
     *
     * @exception XQueryException If the specified CompAttrConstructor cannot be substituted.
     * @see SubstituteVisitor#visit(CompAttrConstructor)
     */
    protected void subVisit(CompAttrConstructor attr) throws XQueryException {
        super.visit(attr);
    }

    /**
     * Visit DirElemConstructor expression.
     *
     * @param elem Element constructor expression.
     * @exception XQueryException If the specified DirElemConstructor cannot be substituted.
     * @see SubstituteVisitor#visit(DirElemConstructor)
     */
    public final void visit(DirElemConstructor elem) throws XQueryException {
        /* Implicitly scope the namespaces used in the element constructor below. */
        Set temp = usedPrefixes;
        usedPrefixes = null;
        namespaceContext.beginNamespaceScope();

        // A null prefix is recorded for an unprefixed element name and stands for the default
        // element namespace when prefixes are promoted.
        addUsedPrefix(elem.getName().getPrefix());

        if (elem.hasAttributes()) {
            ExpressionList attrList = elem.getAttributes();

            for (int i = 0; i < attrList.size(); i++) {
                Attribute attr = (Attribute)attrList.get(i);

                /* Prefix declared by an xmlns attribute, or null for an ordinary attribute. */
                String prefix = getDeclaredNamespacePrefix (attr.getName());
                if (prefix == null)
                    addUsedPrefix(attr.getName().getPrefix());
                else {
                    // The default namespace is stored under a null prefix, the same key
                    // addNamespaceDeclaration uses for the default element/type namespace.
                    prefix = (prefix.length() == 0) ? null : prefix;

                    AttributeValue val = attr.getValue();

                    String uri = null;
                    Expression uriExpr = null;

                    // Only a single content item of kind 75 passes, and the AttrCharContent cast
                    // below depends on this check; anything else raises SA0013.
                    if (val.hasContent()) {
                        ExpressionList expressions = val.getContent();

                        /* Uri should be just a literal, e.g. xmlns={expr} is not allowed. */
                        if (expressions.size() != 1 || expressions.get(0).getExpressionKind() != Expression.ATTR_CHAR_CONTENT)
                            throw createStaticError("SA0013", val, null);

                        uriExpr = expressions.get(0);
                        uri = ((AttrCharContent)uriExpr).getCharacters();
                    } else {
                        /* No uri specified. */
                        uriExpr = attr;
                    }
                    addNamespaceDeclaration (true, 0, prefix, uri, uriExpr);
                }
            }
        }

        // This runs after all of this element's xmlns attributes are added, so prefix lookups here
        // already include them.
        ensureUsedPrefixesAreParent();

        /* Recursively visit rest of the expression. */
        subVisit(elem);

        if (saveNsContext)
            elem.setNsContext(namespaceContext.getInScopeNamespaces());

        /* Restore scope. */
        namespaceContext.endNamespaceScope();
        /* Restore used prefixes. */
        usedPrefixes = temp;
    }

    /**
     * Override this method if you want to implement custom behavior for DirElemConstructor.
     *
     * @exception XQueryException If the specified DirElemConstructor cannot be substituted.
     * @see SubstituteVisitor#visit(DirElemConstructor)
     */
    protected void subVisit(DirElemConstructor elem) throws XQueryException {
        super.visit(elem);
    }

    /**
     * Visit NamespaceDecl expression.
     *
     * @param decl    Expression representing an explicit namespace declaration (in Prolog).
     * @exception    XQueryException    If the specified NamespaceDecl cannot be substituted.
     * @see SubstituteVisitor#visit(NamespaceDecl)
     */
    public final void visit(NamespaceDecl decl) throws XQueryException {
        if (scopePrologNamespaces) {
            Literal uri = decl.getURI();
            String ns = uri.getCharacters();
            String prefix = decl.getPrefix();

            /* This is a real namespace declaration. */
            if (ns.length() != 0 || Constants.isUnredeclarablePrefix(prefix) ||
                (prologPrefixes != null && prologPrefixes.contains (prefix))) {
                if (prologPrefixes != null && prologPrefixes.contains (prefix))
                    throw createStaticError("SA0003", decl, prefix);
                else {
                    addNamespaceDeclaration (true, 2, prefix, ns, uri);
                    if (prologPrefixes == null) prologPrefixes = new HashSet();
                    prologPrefixes.add (prefix);
                }
            } else {
                // An empty URI on an ordinary prefix removes its binding. The prefix is still
                // recorded, so declaring it again in the prolog raises SA0003.
                undeclarePrefix (prefix, true, true);
                if (prologPrefixes == null) prologPrefixes = new HashSet();
                prologPrefixes.add (prefix);
            }
        }

        super.visit(decl);
    }

    /**
     * Visit ModuleDecl expression.
     *
     * @param decl Expression representing the module declaration.
     * @exception XQueryException If the specified ModuleDecl cannot be substituted.
     * @see SubstituteVisitor#visit(ModuleDecl)
     */
    public void visit(ModuleDecl decl) throws XQueryException {
        String prefix = decl.getPrefix();

        Literal uri = decl.getURI();
        String ns = uri.getCharacters();

        // A module namespace must not be empty (SA0047), and its prefix must not already be
        // declared in the prolog (SA0003).
        if (ns != null && ns.length() != 0) {
            if (prologPrefixes != null && prologPrefixes.contains (prefix))
                throw createStaticError("SA0003", decl, prefix);
            else {
                addNamespaceDeclaration (true, 2, prefix, ns, decl);
                if (prologPrefixes == null) prologPrefixes = new HashSet();
                prologPrefixes.add (prefix);
            }
        } else
            throw createStaticError("SA0047", uri, null);
        super.visit(decl);
    }

    /**
     * Visit ModuleImport expression.
     *
     * @param mi Expression representing the module import.
     * @exception XQueryException If the specified ModuleImport cannot be substituted.
     * @see SubstituteVisitor#visit(ModuleImport)
     */
    public void visit(ModuleImport mi) throws XQueryException {
        Literal uri = mi.getTargetNamespace();
        String ns = uri.getCharacters();

        if (ns != null && ns.length() != 0) {
            // An import without a prefix binds nothing but still needs a non-empty target
            // namespace.
            if (mi.hasPrefix()) {
                String prefix = mi.getPrefix();
                if (prologPrefixes != null && prologPrefixes.contains (prefix))
                        throw createStaticError("SA0003", mi, prefix);
                else {
                    addNamespaceDeclaration (true, 2, prefix, ns, mi);
                    if (prologPrefixes == null) prologPrefixes = new HashSet();
                    prologPrefixes.add (prefix);
                }
            }
        } else
            throw createStaticError("SA0047", uri, null);
        super.visit(mi);
    }

    /**
     * Visit FunctionCall expression.
     *
     * @param call    Function call expression.
     * @exception    XQueryException    If the specified FunctionCall cannot be substituted.
     * @see    SubstituteVisitor#visit(FunctionCall)
     */
    public final void visit(FunctionCall call) throws XQueryException {
        subVisit (call);

        // Stored after the arguments are visited. Nested constructors end their scopes before
        // returning, so this is the context at the call.
        if (saveNsContext)
            call.setNsContext(namespaceContext.getInScopeNamespaces());
    }

    /**
     * Override this method if you want to implement custom behavior for FunctionCall.
     *
     * @exception XQueryException If the specified FunctionCall cannot be substituted.
     * @see SubstituteVisitor#visit(FunctionCall)
     */
    protected void subVisit(FunctionCall call) throws XQueryException {
        super.visit(call);
    }

    /**
     * Visit RenameExpr expression.
     *
     * @param expr    RenameExpr expression.
     * @exception    XQueryException    If the specified RenameExpr cannot be substituted.
     * @see SubstituteVisitor#visit(RenameExpr)
     */
    public final void visit (RenameExpr expr) throws XQueryException {
        subVisit(expr);
        // This is the only node that stores its context when only saveNsContextRenameOnly is set,
        // and it uses the getInScopeNamespaces(true) variant.
        if (saveNsContext || saveNsContextRenameOnly)
            expr.setNsContext(namespaceContext.getInScopeNamespaces(true));
    }

    /**
     * Override this method if you want to implement custom behavior for RenameExpr.
     *
     * @exception XQueryException If the specified RenameExpr cannot be substituted.
     * @see SubstituteVisitor#visit(RenameExpr)
     */
    protected void subVisit(RenameExpr expr) throws XQueryException {
        super.visit(expr);
    }

    /**
     * In element scope a null prefix sets the default element/type namespace. Outside element
     * scope only the default function namespace can be set, hence the assert. The context value is
     * passed through unchanged.
     */
    protected void addNamespaceDeclaration (boolean elementScope, int context, String prefix, String uri, Expression expr) throws XQueryException {
        if (elementScope) {
            if (prefix == null)
                namespaceContext.setDefaultElementTypeNamespace (context, uri);
            else {
                namespaceContext.addNamespace (context, prefix, uri);
            }
        } else {
            assert prefix == null;
            namespaceContext.setDefaultFunctionNamespace (context, uri);
        }
    }

    private void addUsedPrefix (Expression name) {
        assert name != null;
        if (!saveNsContext)
            return;

        if (name.getExpressionKind() == Expression.QNAME) {
            QName qname = (QName)name;
            addUsedPrefix (qname.getPrefix());
        }
    }

    private void addUsedPrefix (String prefix) {
        if (!saveNsContext)
            return;
        // The set is created lazily, so a null set means nothing was recorded in the current
        // scope. A null entry stands for the default element namespace.
        usedPrefixes = (usedPrefixes == null) ? new HashSet() : usedPrefixes;
        usedPrefixes.add (prefix);
    }

    private void ensureUsedPrefixesAreParent() throws XQueryException {
        if (usedPrefixes == null || usedPrefixes.isEmpty())
            return;

        Iterator iterator = usedPrefixes.iterator();
        while (iterator.hasNext()) {
            String prefix = (String)iterator.next();
            // Only declarations marked global are rescoped to 1; declarations made inside the
            // current element are left alone.
            if (prefix == null) {
                NamespaceContext.NamespaceDeclaration nsDecl = namespaceContext.getDefaultElementTypeNamespaceDeclaration();
                if (nsDecl != null && nsDecl.isGlobal())
                    namespaceContext.setDefaultElementTypeNamespaceScope(1);
            }
            else {
                NamespaceContext.NamespaceDeclaration nsDecl = namespaceContext.getNamespaceDeclaration(prefix);
                if (nsDecl != null && nsDecl.isGlobal()) {
                    namespaceContext.setNamespaceScope(nsDecl.prefix, 1);
                }
            }
        }
    }

    /* Removes prefix binding. Common helper to remove prefix bindings across namespace contexts. */
    private void undeclarePrefix (String prefix, boolean notFunction, boolean checkProlog) throws XQueryException {
        // A null prefix resets a default namespace to a null URI, and notFunction chooses between
        // the element/type default and the function default. Named prefixes only exist in element
        // scope.
        if (prefix == null)
            /* Undeclare default element/type namespace. */
            addNamespaceDeclaration (notFunction, 2, prefix, null, null);
        else {
            assert notFunction;
            namespaceContext.removeNamespace (prefix);
        }
        if (checkProlog && prologPrefixes != null) prologPrefixes.remove(prefix);
    }
}
