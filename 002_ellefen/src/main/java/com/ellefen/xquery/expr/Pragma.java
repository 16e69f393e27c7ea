package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents an <code>Pragma</code> expression.
 * 
 * @see Expression
 */
public class Pragma extends Expression
{

    /**
      * The <i>MEDIATOR_EVALUATE</i> pragma name.
      * <p><b>IMPORTANT: This is a proprietary pragma, not defined in the XQuery specification.</b> 
      */
     public static final Object MEDIATOR_EVALUATE = "ellefen:mediator-evaluate";
    
    
    // ---------------
    // CONSTRUCTORS

    /**
     * Constructs an object for the given <em>qname</em> and no content.
     * 
     * @param	qname the qname
     */
    public Pragma(QName qname)
    {
        // No content: hasContent is false and getContent returns null.
        this(qname, null);
    }

    /**
     * Constructs an object for the given <em>qname</em> and the given <em>content</em>.
     * 
     * @param	qname the qname
     * @param	content the content (possibly null)
     */
    public Pragma(QName qname, String content)
    {
        // The name must be non-null; content may be null. Typed content starts as null and is not
        // derived from content.
        this.setName(qname);
        this.setContent(content);
    }

    
    // ------
    // QNAME

    /**
     * Returns the {@link QName} for this object.
     * 
     * @return	the {@link QName}
     * @see	#setName
     */
    public QName getName()
    {
        return (this.name);
    }

    /**
     * Sets the {@link QName} for this object to the given <em>qname</em>.
     * 
     * @param	qname the {@link QName}
     */
    public void setName(QName qname)
    {
        assert qname != null;
        this.expressionPropertyChanged(this.name, qname);
        this.name = qname;
    }

    
    // -------
    // CONTENT

    /**
     * Returns the content for this object.
     * 
     * @return the content for this object (possibly null)
     * @see	#hasContent
     * @see	#setContent
     */
    public String getContent()
    {
        return (this.content);
    }

    /** 
     * Sets the content for this object to the given <em>content</em>.
     * 
     * @param	content the content for this object (possibly null)
     * @see	#getContent
     */
    public void setContent(String content)
    {
        // Typed content is not updated here; the two values are kept separately by their own
        // setters.
        this.content = content;
    }

    /** 
     * [<em>low-level method</em>] Returns the typed content.
     * 
     * @return	the typed content
     * @see	#getContent
     */
    public Object getTypedContent()
    {
        return (this.typedContent);
    }

    /** 
    * [<em>low-level method</em>] Returns the typed content as a boolean.
    * 
    * @return	the typed content as a boolean
    * @see	#getContent
    */
    public Boolean getTypedContentAsBoolean()
    {
        // Throws ClassCastException when the typed content is not a Boolean; null typed content
        // returns null.
        return ((Boolean)this.typedContent);
    }

    /** 
    * [<em>low-level method</em>] Sets the typed content.
    * 
    * @param	typedContent the typed content
    * @see	#getContent
    */
    public void setTypedContent(Object typedContent)
    {
        this.typedContent = typedContent;
    }

    /**
    * Returns true if this object has <i>content</i>.
    * 
    * @return true if this object has <i>content</i>
    * @see 	#getContent
    */
    public boolean hasContent()
    {
        // Only null means "no content"; the length of the string is not looked at.
        return (this.content != null);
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
     * @return	the expression kind of a <code>Pragma</code>
     */
    public int getExpressionKind()
    {
        return (Expression.PRAGMA);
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
        // The name is cloned with the context; the content String is immutable and shared.
        QName cloneName = this.name.cloneQName(context);
        Pragma pragma = new Pragma(cloneName, this.content);
        // Set after construction since no constructor takes typed content; the clone holds the
        // same object as the original.
        pragma.setTypedContent(this.typedContent);
        this.cloneCommonExpressionProperties(context, this, pragma);
        
        return (pragma);
    }

    
    // members
    
    private QName  name;
    private String content;
    private Object typedContent;
    
    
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
