package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.Constants;
import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.NamespaceContextImpl;
import com.ellefen.xquery.NamespaceScopeVisitor;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AttrCharContent;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AttributeValue;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.StringUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This visitor traverses an XQuery expression and preserves the namespace 
 * declarations of an ancestor namespace context. Namespace attributes are added 
 * to element constructors, attribute constructors are wrapped into element 
 * constructors carrying these declarations, and QNames get generated prefixes 
 * where needed.
 */
class PreserveScopedNamespacesVisitor extends NamespaceScopeVisitor
{
    /**
     * Creates a new <code>PreserveScopedNamespacesVisitor</code>.
     */
    public PreserveScopedNamespacesVisitor (NormalizeVisitor visitor)
    {
        // Every generated prefix starts with "ellefen-me"; getPrefix skips any candidate already
        // bound in the module static context, so a generated prefix never shadows an existing one.
        super (false);
        assert visitor != null;
        this.visitor = visitor;
        namespaceContext = new NamespaceContextImpl ();
        uniquePrefixGenerator = new VarNameGenerator ("ellefen-me");
    }


    /* (non-Javadoc)
     * @see com.ellefen.xquery.expr.Visitor#visit(com.ellefen.xquery.expr.QName)
     */
    public void visit (QName qname) throws XQueryException
    {
        assert qname.getParent () != null;

        // A non-null result means the QName is itself a namespace declaration name; it binds a
        // prefix rather than using one, so it must not get a generated prefix.
        if (getDeclaredNamespacePrefix (qname) != null)
        {
            assert qname.getParent ().getExpressionKind () == Expression.ATTRIBUTE;
            return;
        }
        
        switch (qname.getParent ().getExpressionKind ())
        {
            // Unprefixed names here resolve against the default function namespace, not the
            // default element namespace, hence element is false.
            case Expression.FUNCTION_CALL:
                    // Names resolved against the default function namespace
                    preserveProcessingName (qname, false);
                    return;

            case Expression.FUNCTION_DECL:
            case Expression.VAR_DECL:
                    return;

            // Wildcard name tests such as *:local or * match any namespace, so their prefix never
            // needs to be preserved.
            case Expression.NAME_TEST: 
                    if (((NameTest) qname.getParent ()).isAnyPrefix() ||
                        ((NameTest) qname.getParent ()).isAnyQName())
                        return;
                    break;
                    
            case Expression.VAR_NAME:
                    assert qname.getNamespaceURI () == null;
                    return;
        }

        // Every parent kind not handled above is treated as an element-style name that resolves
        // against the default element namespace.
        preserveProcessingName (qname, true);
    }


    /** 
     * Preserves the namespace declarations of the ancestor namespace context 
     * <code>nsc</code> within the expression <code>expr</code>.
     */
    void preserveScopedNamespaces (final Expression expr, 
                                   ModuleStaticContext msc,
                                   NamespaceContext nsc) throws XQueryException
    {
        assert msc != null;
        assert namespaceContext != null;

        // Nothing to preserve, so the expression tree is left untouched.
        if (!nsc.hasDeclaredNamespaces ()) return;
        
        moduleStaticContext = msc;
        ancestorNamespaceContext = nsc;
        // Reset so the first element constructor reached in this pass is treated as outermost
        // again.
        preservedElementNamespaces = false;

        scopeNamespaces (namespaceContext, expr);
        // Resets the reused context so the next call starts without the defaults declared during
        // this pass.
        namespaceContext.restoreDefaults ();
    }

    
    /* (non-Javadoc)
     * @see com.ellefen.xquery.SimpleVisitor#subVisit(com.ellefen.xquery.expr.CompAttrConstructor)
     */
    protected void subVisit (CompAttrConstructor constructor) throws XQueryException
    {
        boolean visitSubConstructor = true;
        boolean preservedNamespaces = false;
        boolean wrap = true;
        
        QName  wrapperName;
        PathExpr path;
        DirElemConstructor wrapper;
        ExpressionList steps;
        ExpressionList attributes;
        
        Expression expressionBeforeWrapper = constructor.getParent();

        // Walks up only through parents of kind 29; the first parent of any other kind ends the
        // search.
        while (expressionBeforeWrapper != null)
        {
            if (NormalizeVisitor.isXQMCompConstructor(expressionBeforeWrapper) ||
                NormalizeVisitor.isXQMDirConstructor(expressionBeforeWrapper))
            {
                // An enclosing constructor that is an XQM constructor already carries the
                // preserved declarations, so the attribute needs no wrapper of its own.
                wrap = false;
                break;
            }
            else if (expressionBeforeWrapper.getExpressionKind () != Expression.EXPR)
            {
                break;
            }

            // Get the next parent
            
            expressionBeforeWrapper = expressionBeforeWrapper.getParent ();
        }
        
        if (wrap)
        {
            // The current expression would look like:
            //  attribute{"a"}{"b"}
            //
            // The following expression is created:
            //  <aw><ns declarations> attribute{"a"}{"b"}</aw>/<axis step>
            // 
            // This path expression is then substituted for the current expression.
            
            wrapperName = new QName ("ellefen-me", AttributeWrapper, 
                                     "http://xquery-mediator.example/mediator");

            // Create a new element constructor which is wrapping the current attribute
            // constructor. This new wrapper is then used for namespace preservation.

            attributes = new DefaultExpressionList (1);
            // The attribute constructor becomes the wrapper's only attribute, and namespace
            // attributes are added to that same list.
            attributes.add (constructor);

            wrapper = new DirElemConstructor (wrapperName, null, attributes);

            preservedNamespaces = preserveNamespaces(wrapper);
            
            // The path is built only if declarations were added; otherwise the original
            // constructor is substituted back unchanged.
            visitSubConstructor = preservedNamespaces;

            if (visitSubConstructor)
            {
                assignCorrectPrefix4Wrapper (wrapper);
                
                steps = new DefaultExpressionList (2);
                
                steps.add (wrapper);
                // Axis code 1102 must stay paired with AttributeWrapper, since
                // isNamespacePreserveWrapper recognises the wrapper only by this pairing.
                steps.add (new AxisStep (AxisStep.ATTRIBUTE, 
                                         new NameTest (new QName (null, "*", null)),
                                         true));
            
                path = new PathExpr (steps);
                visitor.typeExpression (path);
                
                setSubstituteExpression (path);
            }
            else
            {
                setSubstituteExpression (constructor);
            }
        }
                
        // Continue with the sub visitor
        super.subVisit (constructor);

        // The scope is ended only when preserveNamespaces opened one; ending it without a matching
        // begin would pop the enclosing scope.
        if (visitSubConstructor && preservedNamespaces)
        {
            //  The namespace context of the descendants is complete now, therefore the
            //  scoped namespace scope needs to be closed after visiting the descendant.
            
            namespaceContext.endNamespaceScope();
        }
    }

    
    /* (non-Javadoc)
     * @see com.ellefen.xquery.SimpleVisitor#subVisit(com.ellefen.xquery.expr.CompElemConstructor)
     */
    protected void subVisit (CompElemConstructor constructor) throws XQueryException
    {
        // Only the outermost element constructor gets the declarations; nested constructors
        // inherit them from it, so the flag stops them from being repeated.
        if (!preservedElementNamespaces)
        {
            // The current expression could look like this
            //   element{"a"} {"b"}
            //
            // If namespaces have to be preserved, the following expression is created
            //    <ew><namespace declarations> element {"a"} {"b"} </ew>/<axis step>
            // 
            // The original constructor node is now a subexpression of this path expression.
            // This is the substitute expression.
            
            Expression path = preserveNamespaces (constructor);
            preservedElementNamespaces = true;

            // Continue with the sub visitor
            super.subVisit (constructor);            

            // Cleared after the descendants so a following sibling constructor is again treated as
            // outermost.
            preservedElementNamespaces = false;
            
            // A non-null path means preserveNamespaces(wrapper) opened a scope, which is ended
            // here after the descendants have been visited.
            if (path != null)
            {
                setSubstituteExpression (path);
                
                //  The namespace context of the descendants is complete now, therefore the
                //  scoped namespace scope needs to be closed after visiting the descendant.
                
                namespaceContext.endNamespaceScope();
            }
        }
        else
        {
            super.subVisit (constructor);            
        }
    }

    
    /* (non-Javadoc)
     * @see com.ellefen.xquery.SimpleVisitor#subVisit(com.ellefen.xquery.expr.DirElemConstructor)
     */
    protected void subVisit (DirElemConstructor constructor) throws XQueryException
    {
        if (!preservedElementNamespaces)
        {
            // True means a namespace scope was opened, and it has to be ended after the
            // descendants have been visited.
            boolean preservedNamespaces = preserveNamespaces (constructor);
            preservedElementNamespaces = true;
            
            // Continue with the sub visitor
            super.subVisit (constructor);
            preservedElementNamespaces = false;

            if (preservedNamespaces)
            {
                //  The namespace context of the descendants is complete now, therefore the
                //  scoped namespace scope needs to be closed after visiting the descendant.
                
                namespaceContext.endNamespaceScope();
            }
        }
        else
        {
            super.subVisit (constructor);            
        }
    }
    
    
    /** 
     * Preserve all scoped namespaces from the ancestor element. 
     * @return the wrapping path expression or null if nothing needs to be preserved
     */
    private Expression preserveNamespaces (CompElemConstructor constructor) throws XQueryException
    {
        assert constructor != null;
        
        String           name;
        boolean          preserveNamespaces = false;
        
        Iterator         prefixes;
        DirElemConstructor     wrapper;
        ExpressionList   children;
        QName            wrapperName;
        ExpressionList   steps;
        PathExpr         path = null;
        boolean          isEqual;
        NamespaceContext.NamespaceDeclaration declaration;

        // Check if we might need a namespace preserve wrapper.
        
        prefixes = ancestorNamespaceContext.getNamespacePrefixes ();
        
        // This loop only decides whether a wrapper is needed, so it stops at the first prefix that
        // must be preserved.
        while (prefixes.hasNext ())
        {
            name = (String) prefixes.next ();
            
            declaration = ancestorNamespaceContext.getNamespaceDeclaration (name);
            assert declaration != null;
            
            if (!namespaceContext.isInScopePrefix (name))
            {
                // The prefix isn't declared in the current scope.
                
                if (!moduleStaticContext.isInScopePrefix (name))
                {
                    // The prefix isn't declared in the static context either, so
                    // this namespace declaration has to be preserved.
                    
                    preserveNamespaces = true;
                    break;
                }

                // URIs are compared case-sensitively, so a static binding that differs only in
                // case counts as a different namespace.
                isEqual = equalsNSUri (declaration.uri, moduleStaticContext.getNamespaceURI (name));
                
                // If the namespace declarations are not equal then we have 
                // to preserve this namespace declaration as well.

                if (!isEqual)
                {
                    preserveNamespaces = true;
                    break;
                }                
            }
        }

        // Also preserve a default element namespace if there is one.
        
        if (!preserveNamespaces && 
            ancestorNamespaceContext.getDefaultElementTypeNamespace() != null &&
            namespaceContext.getDefaultElementTypeNamespace() == null)
        {            
            // The test must match the one in preserveNamespaces(DirElemConstructor); otherwise the
            // assert on preservedNamespaces below fails.
            preserveNamespaces = true;
        }
        
        if (preserveNamespaces)
        {
            wrapperName = new QName ("ellefen-me", ElementWrapper, 
                                     "http://xquery-mediator.example/mediator");

            // Create a new element constructor which is wrapping the current element
            // constructor. This new wrapper is then used for namespace preservation.

            children = new DefaultExpressionList (1);
            children.add (constructor);

            wrapper = new DirElemConstructor (wrapperName, null, children);

            boolean preservedNamespaces = preserveNamespaces(wrapper);
            // Holds only while the decision above matches the per-prefix condition used when the
            // namespace attributes are added.
            assert preservedNamespaces;
            
            assignCorrectPrefix4Wrapper (wrapper);
            
            steps = new DefaultExpressionList (2);
            
            steps.add (wrapper);
            // Axis code 1100 must stay paired with ElementWrapper; isNamespacePreserveWrapper
            // checks this pairing.
            steps.add (new AxisStep (AxisStep.CHILD, 
                                     new NameTest (new QName (null, "*", null)),
                                     true));

            path = new PathExpr (steps);
            visitor.typeExpression (path);
            
            return path;
        }
        return null;
    }
                
    
    /** 
     * Preserve all namespaces and a default type element namespace from the ancestor element. 
     * @return Returns true if namespace declarations have been added and a new namespace 
     *         scope has been opened
     */
    private boolean preserveNamespaces (DirElemConstructor constructor) throws XQueryException
    {
        assert constructor != null;
        
        Attribute        nsAttr;
        boolean          preserveNamespaces = false;
        QName            nsAttrQName;
        AttributeValue   nsAttrValue;
        String           name;
        String           nsUri;
        String           defaultElemNs;
        Iterator         prefixes;
        ExpressionList   attributes = null;
        NamespaceContext.NamespaceDeclaration declaration;
        
        // A constructor without attributes gets an empty list so that the namespace attributes
        // have somewhere to go.
        if (constructor.hasAttributes ())
            attributes = constructor.getAttributes ();
        else
        {
            attributes = new DefaultExpressionList ();
            constructor.setAttributes (attributes);
        }
        
        // Preserve the namespaces by adding nsAttr's (namespace attributes) to the wrapper constructor.
        
        prefixes = ancestorNamespaceContext.getNamespacePrefixes ();
            
        while (prefixes.hasNext ())
        {
            name = (String) prefixes.next ();
            declaration = ancestorNamespaceContext.getNamespaceDeclaration (name);
            assert declaration != null;
            
            // A prefix is declared only if the current scope lacks it and the static context
            // either lacks it or binds it to a different URI.
            if (!namespaceContext.isInScopePrefix (name) &&
                (!moduleStaticContext.isInScopePrefix (name) ||
                 !equalsNSUri (declaration.uri, moduleStaticContext.getNamespaceURI (name))))
            {
                // Create a new namespace attribute.
                
                nsUri = ancestorNamespaceContext.getNamespaceURI (name);
                nsAttrQName = new QName ("xmlns", name, "http://www.w3.org/XML/1998/namespace");
                nsAttrValue = new AttributeValue (1800, 
                                                  DefaultExpressionList.create (new AttrCharContent (1900, nsUri)));
                
                nsAttr = new Attribute (nsAttrQName, nsAttrValue);
                
                visitor.typeExpression (nsAttr);
                attributes.add ((byte) 0, nsAttr);
                
                // Add the namespace to the current name space context so that this
                // prefix or default namespace declaration is not added once again.
                
                if (!preserveNamespaces)
                {
                    preserveNamespaces = true;
                    // At most one scope is opened per call, however many declarations are added,
                    // so the caller ends at most one.
                    namespaceContext.beginNamespaceScope();
                }
                // Registering the prefix here keeps nested constructors from declaring it again.
                namespaceContext.addNamespace ((byte) 0, name, nsUri);
            }
        }            

        // Preserve the default type element namespace by adding an attribute declaration. 
        // Only do it if a default type element namespace is in scope.
        
        defaultElemNs = ancestorNamespaceContext.getDefaultElementTypeNamespace ();
        declaration = namespaceContext.getDefaultElementTypeNamespaceDeclaration ();
        
        // The ancestor default is declared unless a declaration made locally in the current
        // context is already in force.
        if (defaultElemNs != null && 
            (declaration == null ||
             (declaration != null && !declaration.isLocal())))
        {
            // Create a new namespace attribute.
            
            nsAttrQName = new QName (null, "xmlns", "http://www.w3.org/XML/1998/namespace");
            nsAttrValue = new AttributeValue (1800, 
                                              DefaultExpressionList.create (new AttrCharContent (1900, defaultElemNs)));
            
            nsAttr = new Attribute (nsAttrQName, nsAttrValue);
            
            visitor.typeExpression (nsAttr);
            attributes.add ((byte) 0, nsAttr);
            
            // Add the namespace to the current name space context so that this
            // default namespace declaration is not added once again.
            
            if (!preserveNamespaces)
            {
                preserveNamespaces = true;
                namespaceContext.beginNamespaceScope();
            }
            
            namespaceContext.setDefaultElementTypeNamespace ((byte) 0, defaultElemNs);
        }
        
        // True exactly when at least one namespace attribute was added and a scope was opened.
        return preserveNamespaces;
    }

    
    /** 
     * Assigns a generated prefix to a QName whose namespace declaration from the 
     * ancestor context is not in scope. If an unprefixed element name depends on 
     * the default element namespace of the static context, that namespace gets a 
     * generated prefix and the expressions of the module are processed again.
     */
    private void preserveProcessingName (QName qname, boolean element) throws XQueryException
    {      
        assert qname != null;

        String     uri;
        String namespaceURI = qname.getNamespaceURI ();
        String prefix = qname.getPrefix();
        
        if (namespaceURI == null)
        {
            // An unprefixed element name without a URI depends on the static default element
            // namespace, which is moved to a generated prefix here.
            if (element && prefix == null && moduleStaticContext.getDefaultElementTypeNamespace() != null)
            {
                // Assign a prefix for the default type element namespace. 
                
                uri = moduleStaticContext.getDefaultElementTypeNamespace();
                // The static default is reset before the module is visited again, so that the
                // second pass treats the old default as an ancestor declaration.
                moduleStaticContext.setDefaultElementTypeNamespace ((byte) 2, Constants.DefaultElementTypeNamespace);
                // Called before the map is shared below, so generatedPrefixes is non-null and the
                // second pass reuses this URI's prefix.
                getPrefix (uri);

                final NamespaceContextImpl savedContext = new NamespaceContextImpl();
                savedContext.beginNamespaceScope();
                // The ancestor context for the second pass declares only the former default
                // element namespace.
                savedContext.setDefaultElementTypeNamespace ((byte) 2, uri);
                
                // Descend into the module's expressions and substitute the expressions

                final PreserveScopedNamespacesVisitor psnv = new PreserveScopedNamespacesVisitor (visitor);
                // The prefix map is shared so that both visitors map the same URI to the same
                // generated prefix.
                psnv.generatedPrefixes = generatedPrefixes;
                                      
                // Every expression of the module and the main query body is processed again, so
                // other unprefixed element names also receive the prefix.
                moduleStaticContext.visit(new StaticContext.VisitFunctor() {
                    public void visit(Expression expression) throws XQueryException {
                        psnv.preserveScopedNamespaces (expression, moduleStaticContext, savedContext);
                    }
                }, visitor.getMainQueryBody());
            }
        }
        else
        {
            if (prefix == null && element)
            {
                // An unprefixed element name still resolves correctly while a default element
                // namespace is declared in the current scope.
                if (namespaceContext.getDefaultElementTypeNamespace () != null)
                    return;
            
                // Without an ancestor default, the name must already resolve through the static
                // default element namespace.
                if (ancestorNamespaceContext.getDefaultElementTypeNamespace () == null)
                {
                    assert equalsNSUri (moduleStaticContext.getDefaultElementTypeNamespace (), 
                                        qname.getNamespaceURI ());
                    return;
                }
            }            
            else if (prefix == null && !element)
            {
                if (namespaceContext.getDefaultFunctionNamespace () != null)
                    return;
            
                if (ancestorNamespaceContext.getDefaultFunctionNamespace () == null)
                    return;
            }
            else
            {
                assert prefix != null;

                // A "*" prefix is a wildcard and has no namespace to declare.
                if (prefix.equals ("*"))
                    return;
                
                if (namespaceContext.isInScopePrefix (prefix))
                    return;
                
                // A missing or global declaration needs no generated prefix, and neither does 
                // a local one that maps a pre-defined prefix to its default namespace.

                NamespaceContext.NamespaceDeclaration declaration = 
                    ancestorNamespaceContext.getNamespaceDeclaration (prefix);
                
                if (declaration == null || declaration.isGlobal() ||
                    (declaration.isLocal() && DefaultNamespacesMap.containsKey (prefix) &&
                     StringUtility.equals (namespaceURI, (String) DefaultNamespacesMap.get (prefix))))
                    return;
            }

            // Declare the namespace using a QName with a generated prefix.
            qname.setPrefix (getPrefix (qname.getNamespaceURI ()));
        }
    }

    
    /** 
     * Returns the generated prefix for the namespace <code>uri</code>. A new prefix
     * is declared in the module static context if none has been generated yet.
     */
    private String getPrefix (String uri) throws XQueryException
    { 
        assert uri != null;
        
        String prefix = null;

        if (generatedPrefixes != null)
        {
            // Keys are the URIs as given, so that, for example, "urn:A" and "urn:a" get distinct
            // prefixes, consistent with equalsNSUri.
            if ((prefix = (String) generatedPrefixes.get (uri)) != null)
            {
                // The prefix declaration has been added already
                return prefix;
            }
        }

        // New candidates are drawn until one is unbound in the module static context; the prefix
        // is never reused for another URI.
        do
        {
            // The prefix is accepted if it's not already in use
            prefix = uniquePrefixGenerator.newVarName();
        }
        while (moduleStaticContext.isInScopePrefix (prefix));
        
        // The declaration goes into the module static context, so the prefix is valid everywhere
        // in the module and not only in this scope.
        moduleStaticContext.addNamespace ((byte) 2, prefix, uri);
            
        if (generatedPrefixes == null)
        {
            generatedPrefixes = new HashMap ();
        }
        
        generatedPrefixes.put(uri, prefix);
        
        return prefix;
    }

    
    /**
     * Checks if the <code>uri1</code> namespace is equal to the <code>uri2</code>
     * namespace. 
     */
    private static boolean equalsNSUri (String uri1, String uri2)
    {
        // Two absent namespaces are equal; an absent and a present one never are.
        if  (uri1 == null && uri2 == null)
            return true;
        
        // For example, "urn:X" and "urn:x" are not equal.
        if  (uri1 != null && uri2 != null)
            return uri1.equals (uri2);
        
        return false;
    }

    
    /**
     * This method assigns the prefix and namespace of the first namespace attribute
     * of the wrapper to the wrapper's name. 
     */
    private void assignCorrectPrefix4Wrapper (DirElemConstructor wrapper)
    {
        assert wrapper != null;
        // The first attribute must be a namespace attribute whose value is a single
        // AttrCharContent, or the casts below fail.
        assert wrapper.getAttributes ().size () > 0;

        String  nsValue;
        Attribute  ancestorNsAttr;
        String  oldQNamePrefix;
        
        QName oldWrapperName = wrapper.getName ();
        ancestorNsAttr = (Attribute) wrapper.getAttributes ().get (0);
            
        // The wrapper takes the prefix and URI of the first declaration it carries, so its own
        // name is bound by that declaration.
        oldQNamePrefix = NamespaceScopeVisitor.getDeclaredNamespacePrefix (ancestorNsAttr.getName ());
        
        // An empty prefix stands for the default namespace
                        
        oldQNamePrefix = oldQNamePrefix.length () == 0 ? null : oldQNamePrefix;
                        
        nsValue = ((AttrCharContent) ancestorNsAttr.getValue ().
                   getContent ().get (0)).getCharacters ();
        
        oldWrapperName.setPrefix (oldQNamePrefix);
        oldWrapperName.setNamespaceURI (nsValue);
    }


    /**
     * Checks whether the path expression is a namespace preserve wrapper created by this visitor.
     */
    public static boolean isNamespacePreserveWrapper (PathExpr pathExpr)
    {
        assert pathExpr != null;

        ExpressionList steps = pathExpr.getSteps ();
        
        // Only the exact shape built by this visitor qualifies: a kind 25 element constructor
        // followed by a kind 6 axis step.
        if (steps.size () != 2 || 
            steps.get (0).getExpressionKind () != Expression.DIR_ELEM_CONSTRUCTOR ||            
            steps.get (1).getExpressionKind () != Expression.AXIS_STEP)
            return false;

        String localPart = ((DirElemConstructor) steps.get (0)).getName ().getLocalPart ();
        int axisStepOpCode = -1;
        
        // The local name selects which axis code the second step must use: 1100 for the element
        // wrapper, 1102 for the attribute wrapper.
        if (localPart == PreserveScopedNamespacesVisitor.ElementWrapper)
        {
            axisStepOpCode = 1100;
        }
        else if (localPart == PreserveScopedNamespacesVisitor.AttributeWrapper)
        {
            axisStepOpCode = 1102;
        }
        else
            return false;

        AxisStep axisStep = (AxisStep) steps.get (1);
        
        if (axisStep.getAxis () != axisStepOpCode ||
            axisStep.getNodeTest ().getExpressionKind () != Expression.NAME_TEST)
        {
            return false;
        }
 
        NameTest nameTest = (NameTest) axisStep.getNodeTest ();
        // The wrapper step must select any name, as built with the "*" name test.
        if (nameTest.isAnyQName () == false)
            return false;

        return true;
    }

    
    /** The element wrapper used for namespace preservation */
    public final static String ElementWrapper = "ew";

    /** The attribute wrapper used for namespace preservation */
    public final static String AttributeWrapper = "aw";

    // map with the default namespaces
    private final static Map DefaultNamespacesMap = 
        Collections.unmodifiableMap (Constants.createDefaultNamespacesMap());
    
    private final NormalizeVisitor visitor;
    
    private ModuleStaticContext moduleStaticContext;
    private NamespaceContext ancestorNamespaceContext;
    private boolean preservedElementNamespaces;
    private VarNameGenerator uniquePrefixGenerator;                
    /**
     * Maps namespace URIs to generated prefixes; stays null until the first prefix is
     * generated.
     */
    private Map generatedPrefixes;
}
