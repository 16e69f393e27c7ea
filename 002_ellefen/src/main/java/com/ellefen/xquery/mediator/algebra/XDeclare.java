/*
 * Gathers the variables introduced by XQuery declare statements into one algebra operator, keyed
 * by each variable's target name in insertion order. calculateVariables rebuilds the
 * declared-variable set from those keys, while the external set is one empty set shared by every
 * instance. findXDeclare locates it only in the shape return, then a join of either kind, then
 * this operator as the join's left child. Each Var wraps a VarDecl and keeps its target name equal
 * to the declaration's local name.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.typing.Quantifier;

/**
 * The XDeclare represents a collection of variables declared by the XQuery declare statements.
 */
public class XDeclare extends XOperator
{	
	/**
	 * Target variable name to Var; the LinkedHashMap keeps declaration order for iteration and
	 * toString.
	 */
	private Map variables;
	
	/**
	 * Shared by all instances, so it must never be modified.
	 */
	private static final Set EmptyAllExternalVariables = new HashSet();
	
	/**
	 * Find XDeclare, if any. XDeclare must be on the left 
	 * side of the join under the return.
	 * 
	 * @param child
	 * @return XDeclare
	 */
	public static final XDeclare findXDeclare (XOperator child)
	{
		assert (child != null);
		
		XOperator next = child;
		
		// Kind 9 is the return operator, 17 is XDeclare.
		if (next.getOperatorKind() == XOperator.XRETURN)
		{
			XOperator next2 = ((XReturn) next).getChild();
			
			switch (next2.getOperatorKind())
			{
			// Both join kinds are read through XJoinOperator for the left child; if that child is
			// not an XDeclare, control falls through to default and returns null.
			case XOperator.XDJOIN:
			case XOperator.XJOIN:
				
				next = next2;
				next2 = ((XJoinOperator) next).getLeftChild();
				
				if (next2.getOperatorKind() == XOperator.XDECLARE)
				{
					return (XDeclare) next2;
				}

			default:
				
				return null;
			}
		}
		
		return null;
	}	

	XDeclare() throws XQueryException
	{ 
		super();
		this.variables = new LinkedHashMap();
		this.allDeclaredVariables = new HashSet();
		this.allExternalVariables = EmptyAllExternalVariables;
	}
	
	public void addVariable (Var declVariable)
	{
		assert (declVariable != null);
		String key = declVariable.getTargetVariable();
		// A Var with the same target name replaces the earlier one; the key is read only here, so
		// renaming a Var after adding it needs a remove and re-add to keep the key in step.
		this.variables.put(key, declVariable);
	}
	
	public Var removeVariable (String targetVariable)
	{
		assert (targetVariable != null);
		return (Var) this.variables.remove(targetVariable);
	}
	
	public Var getVariable (String targetVariable)
	{
		return (Var) this.variables.get(targetVariable);
	}
	
	public Map getVariables()
	{
		return this.variables;
	}

	@Override
	void calculateVariables() throws XQueryException
	{
		// Cleared and refilled so the set matches the current keys after any adds and removes.
		this.allDeclaredVariables.clear();
		this.allDeclaredVariables.addAll(this.variables.keySet());
	}

	@Override
	void calculateQuantifiers(Algebra alg) throws XQueryException 
	{
		// The quantifier is ONE whatever variables are declared.
		quantifier = Quantifier.ONE;
	}	
	
	@Override
	public void accept(AlgebraVisitor visitor) throws XQueryException {		
		visitor.visit(this);
	}

	@Override
	public int getOperatorKind() { return XOperator.XDECLARE;	}
	
	@Override
	public String toString() { return "XDeclare (" + this.variables.keySet().toString() + ")";	}
	
	@Override
	public XOperator cloneOperator() throws XQueryException
	{
		XDeclare newOp = new XDeclare();
		
		// The copy holds the same Var objects, so renaming one affects both operators.
		for (Iterator it=this.variables.values().iterator(); it.hasNext(); )
		{
			Var decl = (Var) it.next();
			newOp.addVariable(decl);
		}			
		
		cloneCommonProperaties (newOp);
		
		return newOp;
	}
	
	public static class Var
	{
		private VarDecl varDecl;
		private String targetVariable;
		private boolean isScopeSensitive;

		public Var (VarDecl varDecl)
		{
			assert (varDecl != null);
			this.varDecl = varDecl;
			// The target name starts as the declaration's local name part.
			this.targetVariable = this.varDecl.getName().getLocalPart();
		}
		
		public String getTargetVariable()
		{
			return this.targetVariable;
		}
		
		public void setTargetVariable(String targetVariable)
		{
			assert (targetVariable != null);
			this.targetVariable = targetVariable;
			// Renames the underlying declaration too, keeping both names equal.
			this.varDecl.getName().setLocalPart(targetVariable);
		}
		
		public void setScopeSensitive(boolean isScopeSensitive)
		{
			this.isScopeSensitive = isScopeSensitive;
		}
		
		public VarDecl getVarDecl()
		{
			return this.varDecl;
		}
		
		public XQType getXQTypeTargetVariable()
		{
			XQType type = this.varDecl.getXQTypeOrNone();
			// Under assertions the declaration must supply a type.
			assert (type != null); 
			return type;
		}
		
		public int getQuantifierTargetVariable()  throws XQueryException
		{
			return getXQTypeTargetVariable().quantifier();
		}
		
		public boolean isExternal()
		{
			return this.varDecl.isExternal();
		}
		
		public boolean isProlog()
		{
			return this.varDecl.isProlog();
		}
		
		public boolean isScopeSensitive()
		{
			return this.isScopeSensitive;
		}		

		public String toString()
		{
			return "XDeclare.Decl" + " (" + this.targetVariable + ")";
		}
	}
}
