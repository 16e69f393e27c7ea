/*
 * Models a tuple made either of one renamed table instance or of a list of key expressions.
 * isKeyTuple tells the two apart by whether a key list is set. needsBindMarker flags the tuple and
 * records the expression to which addColumnNeeded later adds columns, so it has to be called
 * first.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.GenerateAlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

/**
 * Tuple of a table instance, or of a list of keys.
 */
public final class TupleExpression extends Expression
{
	protected RenameRelation _tableInstance;
	protected List _keyList;
	/**
	 * Set only by the key-list constructor, and reported unchanged by isFakeKeyTuple.
	 */
	protected boolean _fakeKey;
	
	private boolean _changeInBindMarkers =false;
	
	private Expression _addToFlwor =null;
	
	public TupleExpression(RenameRelation tableInstance)
	{
		setTableInstance(tableInstance);
	}
	
	public TupleExpression(List keys, boolean fakeKey)
	{
		assert(keys != null);
		_keyList = keys;
		_fakeKey = fakeKey;
	}
	
	// Get the keyList
	public List getKeyList()
	{
		return _keyList;
	}
	
	public boolean isKeyTuple()
	{
		return _keyList != null;
	}
		
	public boolean isFakeKeyTuple()
	{
		return _fakeKey;
	}

	protected synchronized Object clone(Map clones) throws CloneNotSupportedException 
	{
		TupleExpression anotherTE = (TupleExpression) super.clone(clones); 
		
		// If the table instance was already copied in this clone pass, the copy points to that
		// copy; otherwise it keeps sharing the original instance.
		Expression objectCloned = (Expression) clones.get(_tableInstance);
		anotherTE.setTableInstance((objectCloned == null)? _tableInstance : (RenameRelation) objectCloned);
		anotherTE._keyList = cloneExprList(_keyList, clones);

		return anotherTE;
	}

	   /**
     * Mark the tuple as needs a bind marker
     */
    public void needsBindMarker(Expression addToFlwor) throws XQueryException{
        _changeInBindMarkers=true;
        _addToFlwor=addToFlwor;
                
    }

    public boolean hasToBeChangedInBindMarker(){
        return _changeInBindMarkers;
    }

    /**
     * Adds the expression to the expression given to needsBindMarker.
     * 
     * @param expr
     *            expr to add
     * @return the rename item of the added column
     */
    public RenameItem addColumnNeeded( AttributeExpression expr) throws XQueryException
    {
        // Uses the target stored by needsBindMarker; before that call the target is still null.
        return GenerateAlgebraVisitor.AddExpression(this._addToFlwor,expr);

    }
    
	public RenameRelation getTableInstance()
	{
		return _tableInstance;
	}
	
	public void setTableInstance(RenameRelation tableInstance)
	{
		_tableInstance = tableInstance;
	}
		
	public boolean replaceChild(Expression expression, Expression replacement) 
	{
		// Returns false for every expression, so no child is ever replaced through this node.
		return false;
	}
	
	public int getExpressionKind()
	{
		return Expression.TUPLE_EXPRESSION;
	}

	public void accept(SqlFragment sqlFragment, GenerateSqlVisitor visitor) throws XQueryException
	{
		visitor.visit(sqlFragment, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
	}
}
