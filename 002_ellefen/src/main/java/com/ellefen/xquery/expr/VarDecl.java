package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.EmptyIterator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Comparator;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A VarDecl.
 */
public class VarDecl extends Expression {
    /**
     * The codes run from 2300 to 2309 in sequence. setType asserts the value is one of them, and
     * getTypeAsString maps each to its keyword.
     */
    public final static int PROLOG =            2300; // prolog
    public final static int FOR =               2301; // for
    public final static int LET =               2302; // let
    public final static int QUANTIFIED =        2303; // quantified
    public final static int TYPESWITCH =        2304; // typeswitch
    public final static int POSITIONAL =        2305; // positional
    public final static int PARAM =             2306; // param
    public final static int TRANSFORM =         2307; // transform
    public final static int WINDOW =            2308; // window
    public final static int WINDOW_CONDITION =  2309; // window-condition
    
    private int type;
    private QName name;
    /** 
     * If variable was renamed, this variable keeps track of the original user 
     * defined name. Otherwise, this variable is null.
     */
    private QName originalName;
    private SequenceType typeDeclaration;
    private Expression expression;
    /**
     * This flag alone does not make a declaration external in isExternal(). That also requires the
     * expression to be null.
     */
    private boolean external;
    private VarDecl positionalVar;
    /**
     * The map is used as a weak set of referencing VarNames, with null values. A VarName that is
     * unreachable elsewhere can drop out, so counts may shrink without removeReference being
     * called.
     */
    private WeakHashMap references; // <VarName>
    private boolean optional;

    /**
     * One shared empty iterator is returned whenever no reference has ever been recorded.
     */
    private static final ExpressionIterator EmptyExpressionIterator =
        new ExpressionIterator4Iterator(EmptyIterator.Instance);

    public static Comparator VarDeclVarDeclNameComparator = new VarDeclVarDeclNameComparator();
    public static Comparator VarDeclQNameNameComparator = new VarDeclQNameNameComparator();

    /**
     * Declarations are ordered by the value keys of their names. The keys must be mutually
     * Comparable, or the cast or compareTo throws.
     */
    private static class VarDeclVarDeclNameComparator
                            implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((Comparable)((VarDecl)o1).name.getValueKey())
                            .compareTo(((VarDecl)o2).name.getValueKey());
        }
    }

    /**
     * This compares a VarDecl with a QName. The declaration must be the first argument and the
     * name the second, which is the order Collections.binarySearch uses (list element, then key).
     */
    private static class VarDeclQNameNameComparator
                            implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((Comparable)((VarDecl)o1).name.getValueKey())
                            .compareTo(((QName)o2).getValueKey());
        }
    }

    /**
     * VarDecl Constructor for an external variable without a type declaration.
     *
     * @param type The type
     * @param name The name
     */
    public VarDecl(int type, QName name) {
        this(type, name, null);
    }

    /**
     * VarDecl Constructor for an external variable with a type declaration.
     *
     * @param type The type
     * @param name The name
     * @param typeDeclaration The type declaration
     */
    public VarDecl(int type, QName name, SequenceType typeDeclaration) {
        // setExternal(true) must run before setExpression(null). Only then does isExternal() hold,
        // so the null expression passes its assertion. It also asserts that the type is PROLOG.
        setType(type);
        setName(name);
        setTypeDeclaration(typeDeclaration);
        setExternal(true);
        setExpression(null);
    }

    /**
     * VarDecl Constructor for an internal variable without a type declaration.
     *
     * @param type The type
     * @param name The name
     * @param expression The expression
     */
    public VarDecl(int type, QName name, Expression expression) {
        this(type, name, null, expression);
    }

    /**
     * VarDecl Constructor for an internal variable with a type declaration.
     *
     * @param type The type
     * @param name The name
     * @param typeDeclaration The type declaration
     * @param expression The expression
     */
    public VarDecl(int type, QName name, SequenceType typeDeclaration, Expression expression) {
        // The declaration is marked non-external before the expression is set. A null expression
        // is then accepted only for positional, param and window-condition declarations.
        setType(type);
        setName(name);
        setTypeDeclaration(typeDeclaration);
        setExternal(false);
        setExpression(expression);
    }

    /**
     * Get the type.
     *
     * @return int
     */
    public int getType() {
        return type;
    }

    /**
     * Get the type as a string.
     *
     * @return String
     */
    public String getTypeAsString() {
        String retValue;

        switch(getType()) {
            case PROLOG:
                retValue = "prolog";
                break;
            case FOR:
                retValue = "for";
                break;
            case LET:
                retValue = "let";
                break;
            case QUANTIFIED:
                retValue = "quantified";
                break;
            case TYPESWITCH:
                retValue = "typeswitch";
                break;
            case POSITIONAL:
                retValue = "positional";
                break;
            case PARAM:
                retValue = "param";
                break;
            case TRANSFORM:
                retValue = "transform";
                break;
            case WINDOW:
                retValue = "window";
                break;
            case WINDOW_CONDITION:
                retValue = "window-condition";
                break;
            default:
                assert(false);
                retValue = "UnknownType";
        }

        return retValue;
    }

    /**
     * Set the type.
     *
     * @param type The type
     */
    public void setType(int type) {
        assert(type == PROLOG || type == FOR || type == LET || type == QUANTIFIED || type == TYPESWITCH || type == POSITIONAL || type == PARAM || type == TRANSFORM || type == WINDOW || type == WINDOW_CONDITION);

        this.type = type;
    }
    
    /**
     * Predicate whether this type is prolog.
     *
     * @return boolean <CODE>true</CODE> if type is prolog, else <CODE>false</CODE>
     */
    public boolean isProlog() {
        return type == PROLOG;
    }
    
    /**
     * Predicate whether this type is for.
     *
     * @return boolean <CODE>true</CODE> if type is for, else <CODE>false</CODE>
     */
    public boolean isFor() {
        return type == FOR;
    }
    
    /**
     * Predicate whether this type is let.
     *
     * @return boolean <CODE>true</CODE> if type is let, else <CODE>false</CODE>
     */
    public boolean isLet() {
        return type == LET;
    }    
    
    /**
     * Predicate whether this type is quantified.
     *
     * @return boolean <CODE>true</CODE> if type is quantified, else <CODE>false</CODE>
     */
    public boolean isQuantified() {
        return type == QUANTIFIED;
    }    
    
    /**
     * Predicate whether this type is typeswitch.
     *
     * @return boolean <CODE>true</CODE> if type is typeswitch, else <CODE>false</CODE>
     */
    public boolean isTypeswitch() {
        return type == TYPESWITCH;
    }    
    
    /**
     * Predicate whether this type is positional.
     *
     * @return boolean <CODE>true</CODE> if type is positional, else <CODE>false</CODE>
     */
    public boolean isPositional() {
        return type == POSITIONAL;
    }    

    /**
     * Predicate whether this type is param.
     *
     * @return boolean <CODE>true</CODE> if type is param, else <CODE>false</CODE>
     */
    public boolean isParam() {
        return type == PARAM;
    }    
    
    /**
     * Predicate whether this type is window.
     *
     * @return boolean <CODE>true</CODE> if type is window, else <CODE>false</CODE>
     */
    public boolean isWindow() {
        return type == WINDOW;
    }
    
    /**
     * Predicate whether this type is window condition.
     *
     * @return boolean <CODE>true</CODE> if type is window condition, else <CODE>false</CODE>
     */
    public boolean isWindowCondition() {
        return type == WINDOW_CONDITION;
    }    
    
    /**
     * Get the name.
     *
     * @return QName The name
     */
    public QName getName() {
        return name;
    }

    /**
     * Set the name.
     *
     * @param name The name
     */
    public void setName(QName name) {
        assert(name != null);

        expressionPropertyChanged(this.name, name);
        this.name = name;
    }

    /**
     * Get the originalName.
     *
     * @return QName the originalName
     */
    public QName getOriginalName() {
        return originalName;
    }

    /**
     * Set the originalName.
     *
     * @param originalName The originalName
     */
    public void setOriginalName(QName originalName) {
        expressionPropertyChanged(this.originalName, originalName);
        this.originalName = originalName;
    }

    /**
     * Get the typeDeclaration.
     *
     * @return SequenceType The typeDeclaration
     */
    public SequenceType getTypeDeclaration() {
        return typeDeclaration;
    }

    /**
     * Predicate whether a type declaration is set.
     *
     * @return boolean <CODE>true</CODE> if a type declaration is set, else <CODE>false</CODE>
     */
    public boolean hasTypeDeclaration() {
        return typeDeclaration != null;
    }

    /**
     * Set the typeDeclaration.
     *
     * @param typeDeclaration The typeDeclaration
     */
    public void setTypeDeclaration(SequenceType typeDeclaration) {
        expressionPropertyChanged(this.typeDeclaration, typeDeclaration);
        this.typeDeclaration = typeDeclaration;
    }

    /**
     * Get the expression.
     *
     * @return Expression The expression
     */
    public Expression getExpression() {
        return expression;
    }

    /**
     * Set the expression.
     *
     * @param expression The expression
     */
    public void setExpression(Expression expression) {
        // variable can be an external one
        assert (expression != null || isExternal() || isExternal(true) || isPositional() || isParam() || isWindowCondition());

        // For typeswitch declarations the new expression is stored without reporting the change.
        if( !isTypeswitch() ) {
            expressionPropertyChanged(this.expression, expression);
        }
        this.expression = expression;
    }

    /**
     * Get the external state.
     *
     * @return boolean <CODE>true</CODE> if external and without expression
     */
    public boolean isExternal() {
        // An external declaration that has an expression is not reported as external here. Use
        // isExternal(true) for those.
        return this.external && this.expression == null;
    }

    /**
     * Get the external state.
     * Detects an external decl with or without expression, depending on the flag.
     *
     * @param withExpression - flag
     *        <li/>When <code>TRUE</code> - returns <code>TRUE</code> for "external" expressions w/ body.
     *        <li/>When <code>FALSE</code> - returns <code>TRUE</code> for "external" expressions w/o body.
     * @return boolean <code>true</code> if external
     */
    public boolean isExternal(boolean withExpression) {
        return withExpression?
        		external && expression != null:    // "Any" external decl w/ expr.
        		external && expression == null;    // "Any" external decl w/o expr.
    }

    /**
     * Set the external state.
     * @param external - is external or not.
     */
    public void setExternal(boolean external) {
        // Only prolog declarations may be external. Clearing the flag is always allowed.
        assert (!external || type == PROLOG);
        this.external = external;
    }

    /**
     * Get the positionalVar.
     *
     * @return Expression The positionalVar
     */
    public VarDecl getPositionalVar() {
        return positionalVar;
    }

    /**
     * Predicate whether the positionalVar is set.
     *
     * @return boolean <CODE>true</CODE> if positionalVar is set, else <CODE>false</CODE>
     */
    public boolean hasPositionalVar() {
        return positionalVar != null;
    }

    /**
     * Set the postionalVar.
     *
     * @param positionalVar The postionalVar
     */
    public void setPositionalVar(VarDecl positionalVar) {
        // A positional variable can be attached only to a for declaration. Null detaches it for
        // any type.
        assert(positionalVar == null || (positionalVar != null && isFor()));

        expressionPropertyChanged(this.positionalVar, positionalVar);
        this.positionalVar = positionalVar;
    }

    /**
     * Predicate whether this declaration is optional.
     *
     * @return boolean <CODE>true</CODE> if flag is optional, else <CODE>false</CODE>
     */
    public boolean isOptional() {
        return optional;
    }

    /**
     * Set the optional.
     */
    public void setOptional() {
        // The flag can be set only once, only on an external declaration without an expression,
        // and it is never cleared.
        assert(!optional && external && expression == null);

        optional = true;
    }

    /**
     * @see com.ellefen.xquery.expr.Expression#accept(com.ellefen.xquery.expr.ExpressionVisitor)
     */
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * @see com.ellefen.xquery.expr.Expression#getExpressionKind()
     */
    public int getExpressionKind() {
        return Expression.VAR_DECL;
    }

    /**
     * @see com.ellefen.xquery.expr.Expression#_cloneExpression(com.ellefen.xquery.expr.Expression.CloneContext)
     */
    public Expression _cloneExpression(CloneContext context) throws XQueryException {
        // The cast to VarDecl picks that overload of visit for the null argument. The pre-visit
        // happens before any part of this declaration is cloned.
        if (context.uniqueVariableNameContext != null)
            context.uniqueVariableNameContext.preVisitor.visit((VarDecl)null);

        QName name_cloned = name.cloneQName(context);

        QName originalName_cloned =
            originalName == null ?
                null : originalName.cloneQName(context);
        
        SequenceType typeDeclaration_cloned = 
        	typeDeclaration == null ?
                null : (SequenceType) typeDeclaration._cloneExpression(context);

        Expression expression_cloned =
        	expression == null ?
                null : expression._cloneExpression(context);

        VarDecl cloneExpr = null;
        // External clones use the external constructor and then take the cloned expression, if
        // any. An optional original has none, which keeps setOptional's assertion true below.
        if (external) {
            cloneExpr = new VarDecl(type, name_cloned, typeDeclaration_cloned);
            cloneExpr.setExpression(expression_cloned);
        }
        else {
        	// Positional clones are built without a type declaration.
        	if (type == POSITIONAL) {
            	cloneExpr = new VarDecl(type, name_cloned, expression_cloned);        		
        	} else {
        		cloneExpr = new VarDecl(type, name_cloned, typeDeclaration_cloned, expression_cloned);        		
        	}
        }
        
        // Set after construction because no constructor takes it. A null original name stays null.
        cloneExpr.setOriginalName(originalName_cloned);
        
        if (optional) {
            cloneExpr.setOptional();
        }
        
        assert(cloneExpr != null);

        // The positional variable is cloned as its own declaration and attached afterwards.
        // setPositionalVar asserts that the clone is a for declaration.
        if (positionalVar != null) {
            cloneExpr.setPositionalVar( (VarDecl)positionalVar._cloneExpression(context));
        }
        cloneCommonExpressionProperties(context, this, cloneExpr);
        // references are not cloned here; the cloned VarNames look up
        // the cloned declaration through clonedVarDecls.

        context.clonedVarDecls.put(this, cloneExpr);

        // The post-visit runs only after the original-to-clone mapping is recorded in
        // clonedVarDecls.
        if (context.uniqueVariableNameContext != null)
            context.uniqueVariableNameContext.postVisitor.visit(cloneExpr);

        return cloneExpr;
    }

    /**
     * Create and return a VarName for this VarDecl.
     *
     * @return Expression
     */
    public VarName createVarName() {
        // setVariableDeclaration both aligns the VarName's name with this declaration and
        // registers the VarName in references.
        VarName varName = new VarName(getName().cloneQName());
        varName.setVariableDeclaration(this);
        return varName;  // this creates updates for us, so we are fully "connected".
    }

    /**
     * Record VarName as referencing this VarDecl.
     *
     * @param varName The VarName that references us.
     */
    public void addReference(VarName varName) {
        assert(varName != null);
        // A referencing VarName must carry the same name value key as this declaration.
        assert(varName.getName().getValueKey().equals(getName().getValueKey()));

        // The map is created lazily, so a declaration that is never referenced allocates nothing.
        if( references == null )
            references = new WeakHashMap();
        references.put(varName, null);
    }

    /**
     * Remove reference to given <CODE>varName</CODE>.
     *
     * @param varName - name to remove
     */
    public void removeReference(VarName varName) {
        assert(varName != null);
        // Removing before any reference was added is a no-op.
        if( references == null ) return;
        references.remove(varName);
    }

    /**
     * Clear all references to this VarDecl.
     */
    public void clearReferences() {
        // A no-op when no map exists. The map itself is kept, only emptied.
        if( references == null ) return;
        references.clear();
    }

    /**
     * Call this to get a <CODE>ExpressionIterator</CODE> over the VarNames that
     * reference this VarDecl.
     *
     * @return ExpressionIterator
     */
    public ExpressionIterator getReferences() {
        // The iterator runs over the live key set. Its remove() deletes the reference from this
        // declaration, and entries of collected VarNames can disappear between calls.
        return references == null
                ? EmptyExpressionIterator
                : new ExpressionIterator4Iterator(references.keySet().iterator());
    }

    /**
     * Return the number of VarNames that reference this VarDecl.
     *
     * @return int
     */
    public int getReferenceCount() {
        // Zero both when the map was never created and when it is empty.
        return references == null ? 0 : references.size();
    }

    /**
     * Returns if it is referenced.
     *
     * @return boolean <CODE>true</CODE> if it is referenced else <CODE>false</CODE>
     */
    public boolean isReferenced() {
        return references != null && references.size() > 0;
    }

    /**
     * Returns if it is referenced exactly once.
     *
     * @return boolean <CODE>true</CODE> if it is referenced exactly once else <CODE>false</CODE>
     */
    public boolean isReferencedOnce() {
        return references != null && references.size() == 1;
    }


    /**
     * Matches by the VarName keys held in the map, not by name value.
     */
    public boolean isVarReferenced(VarName varName){
    	if( references == null )
            return false;

        return references.containsKey(varName);
    }

    /**
     * Wrapper class for java.util.Iterator to make it an ExpressionIterator.
     */
    private static class ExpressionIterator4Iterator  implements ExpressionIterator {
        private Iterator delegate;

        /**
         * ExpressionIterator4Iterator Constructor.
         *
         * @param delegate The iterator to wrap
         */
        public ExpressionIterator4Iterator(Iterator delegate) {
            assert(delegate != null);

            this.delegate = delegate;
        }

        /**
         * @return boolean True if more elements to process, else false.
         */
        public boolean hasNext() {
            return delegate.hasNext();
        }

        /**
         * @return Expression
         */
        public Expression next() {
            // Only VarNames are ever added as keys, so this cast holds for the references map.
            return (Expression) delegate.next();
        }

        /**
         * Remove the current element from the underlying iterator.
         */
        public void remove() {
            delegate.remove();
        }
    }
}
