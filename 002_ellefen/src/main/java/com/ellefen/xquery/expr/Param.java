package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents a <code>Param</code> expression.
 * 
 * @see Expression
 */
public class Param extends Expression
{
    
    // ---------------
    // CONSTRUCTORS
    
    /**
     * Constructs an object with the given <em>name</em> and <i>null</i>
     * {@link #typeDeclaration}.
     * 
     * @param	name the name
     */
    public Param(VarName name)
    {
        // A null type declaration means none; hasTypeDeclaration then returns false.
        this(name, null);
    }

    /**
     * Constructs an object with the given parameters.
     * 
     * @param	name the name
     * @param	typeDeclaration the type declaration (possibly null)
     */
    public Param(VarName name, SequenceType typeDeclaration)
    {
        // The name must be non-null, while the type declaration may be null.
        this.setName(name);
        this.setTypeDeclaration(typeDeclaration);
    }

    
    // ------
    // NAME
    
    /**
     * Returns the name for this object.
     * 
     * @return	the name
     * @see	#setName
     */
    public VarName getName()
    {
        return (this.name);
    }

    /**
     * Sets the name for this object to the given <em>name</em>.
     * 
     * @param	name the name
     * @see	#getName
     */
    public void setName(VarName name)
    {
        assert name != null;
        
        this.expressionPropertyChanged(this.name, name);
        this.name = name;
    }
    
    
    // -----------------
    // TYPE DECLARATION
    
    /**
     * Returns the type declaration for this object.
     * 
     * @return	the type declaration or <i>null</i> if this object has no type declaration
     * @see	#setTypeDeclaration
     */
     public SequenceType getTypeDeclaration()
     {
         return (this.typeDeclaration);
     }

     /**
      * Returns true if this object has a type declaration.
      * 
      * @return	true if this object has a type declaration
      */
     public boolean hasTypeDeclaration()
     {
         return (this.typeDeclaration != null);
     }

     /**
      * Sets the type declaration for this object to the given <em>typeDeclaration</em>.
      * 
      * @param	typeDeclaration the type declaration (possibly null)
      */
     public void setTypeDeclaration(SequenceType typeDeclaration)
     {
         this.expressionPropertyChanged(this.typeDeclaration, typeDeclaration);
         this.typeDeclaration = typeDeclaration;
     }


     // --------------
     // ACCEPT METHOD

     /**
      * Accept a visitor.
      * 
      * @param	visitor the visitor
      * @throws	XQueryException if the visitor fails
      */
    public void accept(ExpressionVisitor visitor)
            throws XQueryException
    {
        visitor.visit(this);
    }

    
    // ----------------
    // EXPRESSION KIND

    /**
     * Returns the reified type of this expression.
     * 
     * @return	the expression kind of a <code>Param</code>
     */
    public int getExpressionKind()
    {
        return (Expression.PARAM);
    }

    
    // ------------------
    // CLONE EXPRESSION

    /**
     * [<em>high-level method</em>] Clones this expression.
     * Each property of the clone is correctly set without regard to container (parent).
     * 
     * @param	context	the context for clone expression
     * @return	the clone expression
     * @throws	XQueryException if cloning fails
     */
    public Expression _cloneExpression(Expression.CloneContext context)
            throws XQueryException
    {
        // these methods are as if cloned *prior* visiting this param expression
        if (context.uniqueVariableNameContext != null)
            context.uniqueVariableNameContext.preVisitor.visit((Param) null);
        
        // Cloned between the pre-visit and post-visit calls, so the unique-variable-name context
        // sees the name and type cloned inside that window. Moving these clones outside it changes
        // what the context records.
        VarName cloneName = (VarName) this.name._cloneExpression(context);

        // The type declaration is optional; only a present one is cloned.
        SequenceType cloneTypeDeclaration = (this.typeDeclaration == null)
                ? null
                : (SequenceType) this.typeDeclaration._cloneExpression(context);
                
        Param param = new Param(cloneName, cloneTypeDeclaration);
        // Common properties are copied before the post-visit call, so the context receives a fully
        // built clone.
        this.cloneCommonExpressionProperties(context, this, param);
        
        // these methods are as if cloned *following* visiting this param expression
        if (context.uniqueVariableNameContext != null)
            context.uniqueVariableNameContext.postVisitor.visit(param);
        
        return (param);
    }


    // members
    
    private VarName      name;
    private SequenceType typeDeclaration;

    
    // java.lang.Class

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
