package com.ellefen.xquery.expr;

import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.util.XQueryException;

/**
 * Represents an XQuery QName.
 * Method {@link #setPrefix setPrefix} validates (by assertion) the value of the prefix
 * and {@link #setLocalPart setLocalPart} requires a non-null local part.
 * Method {@link #setNamespaceURI setNamespaceURI} <b>does not</b> validate.
 * 
 * @see	Expression
 */
public class QName extends Expression
{

    // ---------------
    // FACTORY METHODS

    /**
     * Creates a {@link QName} object for the specified <em>qname</em>.
     * 
     * @param	qname the qname
     * @return	the {@link QName}
     */
    public static QName valueOf(String qname)
    {
        // Splits at the first colon only. Example: "xs:int" gives prefix "xs" and local part
        // "int"; "count" gives a null prefix; "a:b:c" gives prefix "a" and local part "b:c".
        assert qname != null;

        String prefix = null;
        String localPart;

        int colon = qname.indexOf(':');
        if (colon == -1)
        {
            localPart = qname;
        }
        else
        {
            prefix = qname.substring(0, colon);
            localPart = qname.substring(colon + 1, qname.length());
        }

        QName qn = new QName(prefix, localPart);
        // Assigned after construction because the setters clear this cache; toString then returns
        // the exact input string.
        qn.toString = qname;
        return (qn);
    }

    /**
     * Parses a qname previously produced by calling
     * {@link #toString toString} and returns the <i>prefix</i> and <i>localPart</i>.
     * 
     * @param	qname the qname
     * @return	a string array containing <i>prefix</i> and <i>localPart</i>, in that order
     * 
     * @see	#toString
     */
    public static String[] parse(String qname)
    {
        // Same split as valueOf, without building a QName. Example: "p:a" gives {"p", "a"} and "a"
        // gives {null, "a"}.
        assert qname != null;

        String[] prefixAndLocalPart = new String[] { null, null };

        int colon = qname.indexOf(':');
        if (colon == -1)
        {
            prefixAndLocalPart[1] = qname;
        }
        else
        {
            prefixAndLocalPart[0] = qname.substring(0, colon);
            prefixAndLocalPart[1] = qname.substring(colon + 1, qname.length());
        }

        return (prefixAndLocalPart);
    }

    
    // ---------------
    // CONSTRUCTORS

    /**
     * Constructs an object with a <i>null</i> <em>prefix</em> and <i>null</i> <em>namespaceURI</em>.
     * @param	localPart the local part
     */
    public QName(String localPart)
    {
        this(null, localPart);
    }

    /**
     * Constructs an object with a <i>null</i> <em>namespaceURI</em>.
     * 
     * @param	prefix the prefix
     * @param	localPart the local part
     */
    public QName(String prefix, String localPart)
    {
        this(prefix, localPart, null);
    }

    /**
     * Constructs an object with the given <em>prefix</em>, <em>localPart</em>
     * and <em>namespaceURI</em>.
     * 
     * @param	prefix the prefix (possibly null)
     * @param	localPart the local part
     * @param	namespaceURI the namespace URI (possibly null)
     */
    public QName(String prefix, String localPart, String namespaceURI)
    {
        this.setPrefix(prefix);
        this.setLocalPart(localPart);
        this.setNamespaceURI(namespaceURI);
    }

    /**
     * [<em>high-level method</em>] Constructs an object ({@link #_cloneExpression _cloneExpression})
     * from the given <em>source</em>.
     * 
     * @param	source the source QName
     * @param	context the context for clone expression
     * @throws	XQueryException if cloning fails
     * @see	#cloneQName
     */
    QName(QName source, Expression.CloneContext context)
        throws XQueryException
    {
        // Copies all fields, including the cached strings, without the setter assertions.
        this.setName(source);
        this.cloneCommonExpressionProperties(context, source, this);
    }

    
    // -----------
    // LOCAL PART

    /**
     * Returns the local part for this object.
     * 
     * @return	the local part
     * @see	#setLocalPart
     */
    public String getLocalPart()
    {
        return (this.localPart);
    }

    /**
     * Sets the local part for this object to the given <em>localPart</em>. 
     * 
     * @param	localPart the local part
     */
    public void setLocalPart(String localPart)
    {
        assert localPart != null;

        // Compared by reference: an equal string held in a different object also clears the
        // caches, which only costs a recompute.
        if (this.localPart != localPart)
        {
            // The value key depends on the local part and the URI, and toString on the prefix and
            // the local part, so both caches are cleared.
            this.valueKey = null;
            this.toString = null;
        }

        this.localPart = localPart;
    }

    
    // ------
    // PREFIX

    /**
     * Returns the prefix for this object.
     * 
     * @return the prefix <em>(possibly null)</em>
     * @see	#setPrefix
     */
    public String getPrefix()
    {
        return (this.prefix);
    }

    /**
     * Sets the prefix for this object to the given <em>prefix</em>. 
     * 
     * @param	prefix the prefix <em>(possibly null)</em> 
     */
    public void setPrefix(String prefix)
    {
        assert isValidNCName(prefix):  "\"" + prefix + "\" is not a valid NCName";
        
        // The prefix feeds only toString, so the cached value key stays valid.
        if (this.prefix != prefix)
        {
            this.toString = null;
        }
        
        this.prefix = prefix;
    }

    
    // ---------------
    // NAMESPACE URI

    /**
     * Returns the namespace URI for this object.
     * 
     * @return the namespace URI <em>(possibly null)</em>
     * @see	#setNamespaceURI
     */
    public String getNamespaceURI()
    {
        return (this.namespaceURI);
    }

    /**
     * Sets the namespace URI for this object to the given <em>namespaceURI</em>. 
     * 
     * @param	namespaceURI the namespace URI <em>(possibly null)</em> 
     */
    public void setNamespaceURI(String namespaceURI)
    {
        // The URI feeds only the value key; toString stays cached.
        if (this.namespaceURI != namespaceURI)
        {
            this.valueKey = null;
        }

        this.namespaceURI = namespaceURI;
    }

    
    // --------------------
    // COMPARISON METHODS

    /**
     * Returns true if this object <em>compare</em> is equivalent to <code>expected</code>
     * ignoring prefix.
     * 
     * @param	expected the expected
     * @return	true if this object <em>compare</em> is equivalent to <code>expected</code>
     *		ignoring prefix
     */
    public boolean equalsIgnorePrefix(QName expected)
    {
        // The prefix is never compared: "p:a" and "q:a" with the same URI are equal. A null
        // expected returns false; a null URI matches only a null URI.
        return (expected == null)
            ? false
            : (this == expected)
                ? true
                : (localPart.equals(expected.localPart) == false)
                    ? false
                    : (namespaceURI == null)
                        ? expected.namespaceURI == null
                        : namespaceURI.equals(expected.namespaceURI);
    }

    
    // ------------
    // VALUE KEY

    /**
     * Returns an object suitable for uniquely identifying the value of this object.
     * 
     * @return an object suitable for uniquely identifying the value of this object
     */
    public Object getValueKey()
    {
        // Computed lazily and cached; the field is read once so the check and the return use the
        // same value.
        String valueKey = this.valueKey;
        
        if (valueKey == null)
        {
            // The prefix plays no part. Example: URI "ns" and local part "item" give "ns:item"; a
            // null URI gives ":item".
            valueKey = ((this.namespaceURI == null) ? "" : this.namespaceURI) + ':' + this.localPart;
            this.valueKey = valueKey;
        }

        return (valueKey);
    }

    
    // ---------
    // TO STRING

    /**
     * Returns the string representation of this qname "[prefix:]localPart".
     * 
     * @return the string representation of this qname "[prefix:]localPart"
     * @see	#parse
     */
    public String toString()
    {
        String toString = this.toString;

        if (toString == null)
        {
            // Example: prefix "fn" and local part "count" give "fn:count"; a null prefix gives
            // "count".
            if (this.prefix != null)
                toString = this.prefix + ':' + this.localPart;
            else
                toString = this.localPart;
            
            this.toString = toString;
        }

        return (toString);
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
     * @return	the expression kind of a <code>QName</code>
     */
    public int getExpressionKind()
    {
        return (Expression.QNAME);
    }

    
    // ------------------
    // CLONE EXPRESSION

    /**
     * Sets the property values of the given <em>source</em>
     * into this QName.
     * <p>
     * NOTE: This method assumes that the values of the source QName have already been validated
     * and so does not validate them (via asserts) as do the corresponding normal property setters.
     * 
     * @param	source the source QName
     */
    public void setName(QName source)
    {
        assert source != null;
        
        // The caches are copied together with the fields they derive from, so they stay
        // consistent.
        this.prefix = source.prefix;
        this.localPart = source.localPart;
        this.namespaceURI = source.namespaceURI;
        this.valueKey = source.valueKey;
        this.toString = source.toString;
    }

    /**
     * Clones this expression.
     * Each property of the clone is correctly set without regard to container (parent).
     * 
     * @return	the clone expression
     * @see	#cloneQName
     */
    public QName cloneQName()
    {
        try
        {
            // A fresh default context lets callers without one avoid the checked exception, which
            // is turned into InternalError.
            CloneContext context = new CloneContext();
            QName cloneQName = new QName(this, context);
            return (cloneQName);
        }
        catch (XQueryException xqx)
        {
            assert false;       // can not happen since we're not in VariableBinder context
            throw new InternalError();
        }
    }

    /**
     * [<em>high-level method</em>] Clones this expression.
     * Each property of the clone is correctly set without regard to container (parent).
     * 
     * @param 	context the context for clone expression
     * @return 	the clone expression
     * @throws	XQueryException if cloning fails
     */
    public QName cloneQName(Expression.CloneContext context)
            throws XQueryException
    {
        QName clone = new QName(this, context);
        return (clone);
    }

    /**
     * [<em>high-level method</em>] Clones this expression.
     * Each property of the clone is correctly set without regard to container (parent).
     * 
     * @param	context the context for clone expression
     * @return	the clone expression
     * @throws	XQueryException if cloning fails
     */
    public Expression _cloneExpression(Expression.CloneContext context)
            throws XQueryException
    {
        return (new QName(this, context));
    }

    
    // members
    
    private String  localPart;
    private String  prefix;
    private String  namespaceURI;

    // expression properties
    private String  valueKey    = null;
    private String  toString    = null;
    
    
    // utility

    /**
     * Returns true if <em>ncName</em> is a valid XML NCName.
     *
     * @param	ncName the string to validate
     * @return	true if <em>ncName</em> is a valid XML NCName
     */
    private static boolean isValidNCName(CharSequence ncName)
    {
        // "*" is accepted before the parser check; every other value is left to
        // Parser.isValidNCName.
        if (ncName != null && "*".equals(ncName))
        {
            // for QName used by test expressions where * is allowed for a name or prefix
            return true;
        }
        
        return (Parser.isValidNCName(ncName));
    }

    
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
