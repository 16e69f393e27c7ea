/*
 * Renders a tree of query-algebra expressions as an indented, human-readable text dump, optionally
 * tagging nodes with identifiers. The static dump entry points drive a single shared visitor
 * instance through the tree via accept, and every visit method pushes exactly one string (its
 * rendered subtree) onto a shared return stack. The caller of accept pops that string. Many typed
 * visit methods first push a label and then delegate to a more general overload, which pops the
 * label and wraps the operand output around it. The nesting level drives line indentation, and the
 * id map can number nodes consistently across dumps until it is cleared.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompareAny;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpDifference;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpIntersect;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Constants;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.ExpressionList;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.LitNull;
import com.ellefen.xquery.extractor.algebra.nodes.Literal;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.Switch;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTable;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableRef;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpDelete;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpExists;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpGroup;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpMinus;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpNot;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.List;

/**
 * Visitor that turns each node into a string on _returnStack; overloads chain from specific node
 * types to general shapes such as unary algebra, binary algebra and atomic operators.
 */
public class DumpAlgebraVisitor extends DefaultAlgebraVisitor {

    /**
     * Single shared instance used by the static entry points; they are synchronized on the class
     * so that its stack, level and flags are not used by two dumps at once.
     */
    private static DumpAlgebraVisitor STATIC_INST = new DumpAlgebraVisitor();
	/**
	 * Holds intermediate strings: labels pushed by a specific visit for a general overload to
	 * consume, and each subtree's rendered result for the parent to pop.
	 */
	private UnsynchronizedStack _returnStack = new UnsynchronizedStack();
	/**
	 * Current nesting depth; each addNewLine indents by IDENT spaces per level, so callers raise
	 * it before rendering children and lower it afterwards.
	 */
	private int _level = 0;
	/**
	 * When true, addId emits a "(:id:) " tag for the node.
	 */
	private boolean _bPrintsSystemHashCode = false;
	/**
	 * When true (and tagging is on), tags use small sequential numbers from _mapSystemHashCode
	 * instead of raw identity hash codes.
	 */
	private boolean _bMapSystemHashCode = false;
	/**
	 * Maps a node's identity hash code to the sequence number first assigned to it; created lazily
	 * by addId and kept across dumps.
	 */
	private HashMap _mapSystemHashCode = null;
	/**
	 * Number of spaces added per nesting level.
	 */
	private final static int IDENT = 4;
	
	// contains spaces of length granted to be enough 
	private final static String SPACES = 
		new String ("                                                                                                                                    ");
	/**
	 * Platform line separator, so dumps follow the host's line ending convention.
	 */
	private final static String NEWLINE = System.getProperty("line.separator");

	/**
	 * Private so that all dumping goes through the shared STATIC_INST.
	 */
	private DumpAlgebraVisitor() {
	}
	
	/**
	 * Dumps with id tags only when the system property extractor.dumpWithIds is exactly "true";
	 * any other value or an absent property gives an untagged dump.
	 */
	public static synchronized String dump(Expression expr) throws XQueryException {
	    return Dump(expr, System.getProperty("extractor.dumpWithIds", "false").equals("true"));
	}
	
	/**
	 * Always tags nodes with sequential ids, whatever the system property says.
	 */
	public static synchronized String dumpWithIds(Expression expr) throws XQueryException {
        return Dump(expr, true);
    }
		
	private static String Dump(Expression expr, boolean withIds) throws XQueryException {
	    // The level, the stack and the id flags are set here; the id map carries over from
	    // earlier calls.
	    STATIC_INST.reinit();
        // Both flags are set together, so a tagged dump always uses sequential numbers rather than
        // raw hash codes.
        STATIC_INST._bPrintsSystemHashCode = withIds;
        STATIC_INST._bMapSystemHashCode = withIds;
        // The walk leaves the whole rendered tree as the single string on top of the stack; peek
        // reads it without removing it, and the next reinit clears it.
        expr.accept(STATIC_INST);
       return (String)STATIC_INST._returnStack.peek();
	}
	
	/**
	 * Resets numbering, so the next tagged dump starts again from 1; the map is recreated lazily
	 * by addId.
	 */
	public void clearMapIds() {
		_mapSystemHashCode.clear();
		_mapSystemHashCode = null;
	}
	
	/**
	 * Clears state left by a previous dump so that the level starts at zero and the stack holds
	 * only this dump's strings.
	 */
	private void reinit() {
	    _level = 0;
        _returnStack.clear();
	}
	
	/**
	 * Returns an integer weight of the passed expression. The weight of 
	 * the expression is greater than the weight of another if the first 
	 * must be enclosed in parentheses when it forms part of the second. 
	 */
	private int getWeight(Expression expn) {
	    // The weights are compared only with each other in addParenthesis, so only their relative
	    // order matters: for example, a child of weight 10 under a father of weight 5 gets
	    // parentheses, while a child of weight 5 under a father of weight 10 does not.
	    switch(expn.getExpressionKind()) {
	        
	        // Merge, projection and aggregation take the highest weight here, 20, so they are
	        // parenthesized under any father with a lower weight.
	        case Expression.BIN_OP_MERGE:
	        case Expression.UN_OP_PROJECT:
	        case Expression.UN_OP_AGGREGATE:
	            return 20;

	        // Arithmetic operators, weighted by operator.
	        case Expression.BIN_OP_ARITHMETIC:
	            // The result depends on the operator code held by the node; codes 4 and any not
	            // listed fall through to the default weight 2.
	            switch (((BinOpArithmetic)expn).getOperator()) {
	            case 0:
	            case 1:
	                return 4;

	            case 2:
	            case 3:
	                return 3;

	            case 5:
	                return 20;
	                
	            default:
	                return 2;
	            }
	            
	        // Logical operators, weighted by operator.
	        case Expression.BIN_OP_BOOLEAN:
	            // Operator codes 0 and 1 get their own weights; all other codes share weight 8,
	            // the same as NOT.
	            switch (((BinOpBoolean)expn).getOperator()) {
	                case 0:
	                    return 10;

	                case 1:
	                    return 9;

	                default:
	                    return 8;
	            }

	        // Both comparison forms share one weight, so a comparison nested in another comparison
	        // is never parenthesized.
	        case Expression.BIN_OP_COMPARE:
	        case Expression.BIN_OP_COMPARE_ANY:
	            return 5;

	        case Expression.UN_OP_EXISTS:
	        case Expression.UN_OP_IS_NULL:
	            return 6;

	        // Unary minus gets the same weight as the default arithmetic case.
	        case Expression.UN_OP_MINUS:
	            return 2;

	        case Expression.UN_OP_NOT:
	            return 8;
	        
	        // Other expressions have the lowest weight 
	        // (they never enclose in parentheses). 
            default:
                return 0;
	    }
	}
	
	/**
	 * Answers whether the given expression requires to be enclosed in parentheses 
	 * if it forms part of the other expression.
	 */
	private boolean addParenthesis(Expression expn, Expression father) {
	    // A root node has no father and is printed bare.
	    if (father == null)
	        return false;
	    
	    // If the weight of expn is not greater than that of father, it does not
	    // need to be enclosed in parentheses. We assume that any parse tree is 
	    // built with proper regards to operator associativity and precedence rules.
	    
	    if (getWeight(expn) <= getWeight(father))
	        return false;
	    else
	        return true;
	}
	
	private StringBuffer addExpression(Expression expn) throws XQueryException {
	    StringBuffer str = new StringBuffer();
	    // The operand's own father is used as context, so this relies on father links being set in
	    // the tree.
	    if (addParenthesis(expn, expn.getFather())) {
	        str.append("(");
	        expn.accept(this);
	        // The pop takes the string pushed by accept, keeping the stack balanced whether or not
	        // parentheses are added.
	        str.append((String)_returnStack.pop()).append(")");
	    } else {
	        expn.accept(this);
	        str.append((String)_returnStack.pop());
	    }
	    return str;
	}
	
	/**
	 * Returns "" when tagging is off. With mapping, the first distinct node seen gets "(:1:) ",
	 * the next new one "(:2:) ", and a node met again reuses its number, because the key is its
	 * identity hash code.
	 */
	private String addId(Expression expn) {
		if (_bPrintsSystemHashCode) {
			if (_bMapSystemHashCode) {
				if (_mapSystemHashCode == null) {
					_mapSystemHashCode = new HashMap();
				}
				
				Object val = _mapSystemHashCode.get(new Integer(System.identityHashCode(expn)));
				
				if (val == null) {
					// Numbers are size()+1 at insertion time; entries are never removed except by
					// clearMapIds, so numbers stay unique and increasing.
					val = new Integer(_mapSystemHashCode.size() + 1);
					_mapSystemHashCode.put(new Integer(System.identityHashCode(expn)),val);
				}
				return new StringBuffer().append("(:").append(val.toString()).append(":) ").toString();
			}
			// Without mapping, the raw identity hash code is printed in decimal.
			return new StringBuffer().append("(:").append(System.identityHashCode(expn)).append(":) ").toString();
		}
		return "";
	}
	
	/**
	 * Starts a new line indented IDENT*_level spaces; for example, level 2 gives the separator
	 * followed by 8 spaces.
	 */
	private StringBuffer addNewLine() {
	    StringBuffer str = new StringBuffer(NEWLINE);
		// Depths whose indent would reach the length of SPACES are capped at the full SPACES
		// string instead of failing in substring.
		if (IDENT * _level < SPACES.length()) {
		    str.append(SPACES.substring(1, 1 + IDENT * _level));
		} else {
		    str.append(SPACES);
		}
		return str;
	}

	/**
	 * Lists rendered this way put each item after the first on its own indented line.
	 */
	private StringBuffer dumpList(List l) throws XQueryException {
		return dumpList(l, true);
	}

	/**
	 * Items are joined with "," (plus a newline when useNewLines); an empty list gives "", and a
	 * null list gives the text "null ".
	 */
	private StringBuffer dumpList(List l, boolean useNewLines) throws XQueryException {
	    // comma sign is used to separate the items in the list
		StringBuffer str = new StringBuffer();
		if (null != l) {
		int size = l.size();
			for (int i = 0; i < size; i++) {
				if (i > 0){
				    str.append(",");
				    if (useNewLines) str.append(addNewLine());
				}
				((Expression)l.get(i)).accept(this);				
				// Each item's accept pushes one string, which is popped immediately, so the list
				// leaves the stack as it found it.
				str.append((String)_returnStack.pop());
			}
		} else {
		    str.append("null ");
		}
		return str;
	}
	
	/**
	 * For example, the list [a, 1, b, 2] with cElem " WHEN " and cOdd " THEN " renders as "a THEN
	 * 1 WHEN b THEN 2"; the list is expected to hold whole pairs.
	 */
	private StringBuffer dumpList2(List l, boolean useNewLines, String cElem, String cOdd) throws XQueryException {
        // items are taken in pairs: cElem separates the pairs, cOdd joins the two items of a pair
        StringBuffer str = new StringBuffer();
        if (null != l) {
        int size = l.size();
            for (int i = 0; i < size; i+=2) {
                if (i > 0){
                    str.append(cElem);
                    if (useNewLines) str.append(addNewLine());
                }
                ((Expression)l.get(i)).accept(this);                
                str.append((String)_returnStack.pop());
                str.append(cOdd);
                ((Expression)l.get(i+1)).accept(this);              
                str.append((String)_returnStack.pop());
            }
        } else {
            str.append("null ");
        }
        return str;
    }

	/**
	 * Fallback for node types with no specific overload: prints the class name and hex hashCode,
	 * like Object.toString.
	 */
	public void visit(Expression expn) throws XQueryException {
	    
		_returnStack.push(new StringBuffer(expn.getClass().getName())
		        .append('@')
		        .append(Integer.toHexString(expn.hashCode())).toString());
	}

	public void visit(Attribute a) throws XQueryException {
	    
	    // The name is pushed first; the generic visit then pushes its own string, which is popped
	    // at once, so the name is left as this node's result.
	    _returnStack.push(a.getName());
	    visit((Expression)a);
	    _returnStack.pop();
	}
	
	public void visit(AttributeExpression expr) throws XQueryException {
	    
        // When the attribute belongs to a table instance, the output is qualified as
        // "table.column", with id tags on the table, the underlying column and the attribute
        // reference.
        RenameRelation rr = expr.getTableInstance();
        StringBuffer str = new StringBuffer("");
        if (rr != null) {
            str.append(rr.getName());
            str.append(addId(rr));
            str.append(".");
        }
        str.append(expr.getUnderlyingExpr().getName());
        if (expr.getUnderlyingExpr() != null)
        	str.append(addId(expr.getUnderlyingExpr()));
        str.append(addId(expr));

        _returnStack.push(str.toString());
	}

	/**
	 * Only concrete operator types are expected to reach the visitor; with assertions disabled
	 * this pushes nothing.
	 */
	public void visit(BinaryOperator expn) throws XQueryException {
	    
		assert false: "Internal logic error";
	}

	/**
	 * Expects the operator text to be on top of the stack, pushed by a subclass overload. Each
	 * operand is rendered and popped inside addExpression, so the operator is back on top by the
	 * time it is popped for the middle of "left op right".
	 */
	public void visit(BinaryAtomicOp expn) throws XQueryException {
	    
		StringBuffer str = new StringBuffer();
		str.append(addExpression(expn.getLeftOperand()));
		str.append(" ");
		str.append((String)_returnStack.pop());
		str.append(" ");
		str.append(addExpression(expn.getRightOperand()));
		_returnStack.push(str.toString());
	}

    public void visit(BindMarker bm) throws XQueryException {
        
        // Renders an external variable reference as ":name:part:".
        _returnStack.push(new StringBuffer(":")
                .append(bm.getExternalVariable().getVarName())
                .append(":")
                .append(bm.getExternalVariable().getPart())
                .append(":")
                .toString());
    }

	public void visit(BinOpArithmetic expn) throws XQueryException {
	    
		int val = expn.getOperator();
		// The operator code indexes a text table in Constants, and the text is left on the stack
		// for visit(BinaryAtomicOp) to consume; the same pattern follows for Boolean and
		// comparison operators.
		_returnStack.push(Constants.ARITHMETICSSTRINGS[val]);
		visit((BinaryAtomicOp)expn);
	}

	public void visit(BinOpBoolean expn) throws XQueryException {
	    
		int val = expn.getOperator();
		_returnStack.push(Constants.BOOLEAN_OPERATORS[val]);
		visit((BinaryAtomicOp)expn);
	}

	public void visit(BinOpCompare expn) throws XQueryException {
	    
		int val = expn.getOperator();
		_returnStack.push(Constants.COMPOPSSTRINGS[val]);
		visit((BinaryAtomicOp)expn);
	}
	
    public void visit(BinOpCompareAny expn) throws XQueryException {
        
        int val = expn.getOperator();
        // Renders as the comparison text followed by " ANY ", for example "= ANY " with the right
        // operand after it.
        _returnStack.push(new StringBuffer()
                .append(Constants.COMPOPSSTRINGS[val])
                .append(" ANY ").toString());
        visit((BinaryAtomicOp)expn);
    }
    
	/**
	 * Consumes the label pushed by a subclass overload, then renders both operands one level
	 * deeper, giving "LABEL(LEFT (left)" and, on a new line, "RIGHT (right))".
	 */
	public void visit(BinaryAlgebra expn) throws XQueryException {
	    
		// The label must be popped before the children are visited, because each child pushes its
		// own result above it.
		StringBuffer str = new StringBuffer((String)_returnStack.pop());
		Expression lhs = expn.getLeftOperand();
		++_level;
		lhs.accept(this);
		str.append("(LEFT (");		
		str.append((String)_returnStack.pop());
		str.append(")");								
		Expression rhs = expn.getRightOperand();
		rhs.accept(this);		
		str.append(addNewLine());											
		str.append("RIGHT (");		
		str.append((String)_returnStack.pop());
		str.append("))");	
		_returnStack.push(str.toString());	
		// The level is restored only after both operands and the newline before RIGHT are
		// rendered, so the whole body shares one indent.
		--_level;
	}

	public void visit(BinOpDifference expn) throws XQueryException {
	    
		_returnStack.push("DIFFERENCE ");
		visit((BinaryAlgebra)expn);
	}

	public void visit(BinOpIntersect expn) throws XQueryException {
	    
		_returnStack.push("INTERSECT ");
		visit((BinaryAlgebra)expn);
	}

	public void visit(BinOpMerge expn) throws XQueryException {
	    
		// Adds DISTINCT to the label when the merge removes duplicates.
		StringBuffer str = new StringBuffer("MERGE ");
		if (expn.getDistinct())
			str.append("DISTINCT ");
		_returnStack.push(str.toString());
		visit((BinaryAlgebra)expn);
	}
	
	public void visit(BinOpOuterJoin expn) throws XQueryException {
	    
	    // Output has three parts: predicates in OUTERJOINRESTRICT(...), then FROM with the left
	    // operand, the join-type text and the right operand, each on its own line.
	    StringBuffer str = addNewLine();
		str.append("OUTERJOINRESTRICT");
		str.append(addId(expn));
		str.append("(");
		// The predicate list is rendered one level deeper so that each predicate after the first
		// lines up inside the parentheses.
		++_level;				
		str.append(dumpList(expn.getPredicateList()));		
		--_level;
		str.append(")");		
		
		str.append(addNewLine());

		str.append("FROM (");
		
		Expression lhs = expn.getLeftOperand();
		++_level;
		lhs.accept(this);
		str.append((String)_returnStack.pop());
		
		str.append(addNewLine());
		// The join type code indexes the OUTER_JOIN_TYPE text table.
		str.append(Constants.OUTER_JOIN_TYPE[expn.getJoinType()]);
		str.append(addNewLine());

		Expression rhs = expn.getRightOperand();		
		rhs.accept(this);		
		--_level;
		str.append((String)_returnStack.pop());
		
		str.append(")");										
		_returnStack.push(str.toString());		
	}
	
	public void visit(FunAggregate expn) throws XQueryException {
	    
		Expression lhs = expn.getOperand();
		// The operand is rendered before the operator text is built, and its string is popped into
		// the parentheses; for example, a distinct count would read as the operator name, "
		// DISTINCT " and "(operand)".
		lhs.accept(this);
		String val = Constants.AGGREGATEOPS[expn.getOperator()];
		if (expn.getDistinct())
			val = new StringBuffer().append(val).append(" DISTINCT ").toString();
		val = new StringBuffer().append(val).append("(").append((String)_returnStack.pop()).append(")").toString();
		_returnStack.push(val);
	}
	
	public void visit(DummyTable expn) throws XQueryException {
	    
		// A dummy table always prints the fixed name ONEROWTABLE.
		_returnStack.push("ONEROWTABLE");
	}
	
	public void visit(IfThenElse expn) throws XQueryException {
	    
		// The branches are visited in reverse (else, then, if) so that the stack's last-in,
		// first-out order pops the condition first, then the THEN part, then the ELSE part.
		expn.getElse().accept(this);
		expn.getThen().accept(this);
		expn.getIf().accept(this);
		
		String ret = new StringBuffer()
                .append("IF ")
                .append((String)_returnStack.pop())
                .toString();

		ret = new StringBuffer(ret)
		        .append(addNewLine())
		        .append(" THEN ")
		        .append((String)_returnStack.pop())
		        .toString();

		ret = new StringBuffer(ret)
		        .append(addNewLine())
		        .append("ELSE ")
		        .append((String)_returnStack.pop())
		        .toString();
		
		_returnStack.push(ret);
	}
	
	public void visit(Join expn) throws XQueryException {
	    
		// Renders the join as JOINRESTRICT(predicates) followed by FROM (operands), each list laid
		// out one level deeper with one item per line.
		StringBuffer str = addNewLine();
		str.append("JOINRESTRICT");
		str.append(addId(expn));
		str.append("(");
		++_level;				
		str.append(dumpList(expn.getPredicateList()));		
		--_level;
		str.append(")");		
		
		str.append(addNewLine());
		str.append("FROM (");		
		++_level;				
		str.append(dumpList(expn.getOperandList()));		
		str.append(")");
		--_level;
		_returnStack.push(str.toString());
	}
	
	/**
	 * Only concrete literal types are expected here; with assertions disabled nothing is pushed.
	 */
	public void visit(Literal l) throws XQueryException {
	    
		assert false: "Internal logic error";
	}
	
	public void visit(LitBoolean l) throws XQueryException {
	    
		// Boolean literals print as "true" or "false".
		String str = Boolean.toString(l.getValue());				
		_returnStack.push(str);
	}
	
	public void visit(LitGeneric l) throws XQueryException {
	    
		// String-typed literals are wrapped in single quotes; all other literal types print their
		// stored text as is.
		if (l.getLiteralType() == LitGeneric.STRING) {
			String val = new StringBuffer("'").append(l.getValue()).append("'").toString();				
			_returnStack.push(val);
		} else {
			String val = l.getValue();				
			_returnStack.push(val);
		}
	}

	public void visit(LitNull l) throws XQueryException {
	    
		// Null literals always print as NULL.
		_returnStack.push("NULL");
	}
	
	public void visit(RenameItem expn) throws XQueryException {
		
		// Prints "RENAME " with the optional id, then the operand (parenthesized if its weight
		// requires), " AS " and the new name.
		StringBuffer str = new StringBuffer("RENAME ");
		str.append(addId(expn));
		Expression lhs = expn.getOperand();
		str.append(addExpression(lhs));
		str.append(" AS ");
		str.append(expn.getName());
		_returnStack.push(str.toString());
	}

	public void visit(RenameRelation expn) throws XQueryException {
		
		String ret;
		Expression lhs = expn.getOperand();
		// Algebra operands span several lines, so they are rendered one level deeper and followed
		// by "AS name" on a new line; any other operand is printed inline as "RENAME (operand) AS
		// name".
		if ((lhs instanceof UnaryAlgebra) || 
            (lhs instanceof BinaryAlgebra)) {
			++_level;
			lhs.accept(this);
			--_level;
			ret = new StringBuffer("RENAME(")
			        .append(addId(expn))
			        .append((String)_returnStack.pop()).append(")")
			        .toString();
			ret = new StringBuffer(ret)
			        .append(addNewLine())
			        .append("AS ")
			        .append(expn.getName())
			        .toString();
		}
		else{
			lhs.accept(this);
			ret = new StringBuffer("RENAME ")
			        .append(addId(expn))
			        .toString();
			ret = new StringBuffer(ret)
			        .append("(").append((String)_returnStack.pop())
			        .append(") AS ")
			        .append(expn.getName())
			        .toString();
		}
		_returnStack.push(ret);
	}

	public void visit(SortSpecification expn) throws XQueryException {
		
		// Produces "expr direction nulls", with the sort direction and nulls position codes
		// indexing text tables in Constants.
		Expression lhs = expn.getSortExpression();
		lhs.accept(this);
		StringBuffer str = new StringBuffer((String)_returnStack.pop());
		str.append(" ");
		str.append(Constants.ORDERSSTRINGS[expn.getSortDirection()]);		
		str.append(" ");
		str.append(Constants.NULLSPOSSTRINGS[expn.getNullsPosition()]);		
		_returnStack.push(str.toString());
	}

	public void visit(Table expn) throws XQueryException {
		
		// Base tables print just their name.
		String str = expn.getName();			
		_returnStack.push(str);		
	}
	
	public void visit(TempTable expn) throws XQueryException {
		
		// Temp tables bound to an external variable print the variable's name inside
		// TEMPTABLE(...).
		StringBuffer str = new StringBuffer("TEMPTABLE(");
		str.append(expn.getExternalVariable().getVarName());
		str.append(")");
		_returnStack.push(str.toString());		
	}
	
	public void visit(UTempTable expn) throws XQueryException {
		
		// The TEMPTABLE(name) text is pushed as the label for visit(UnaryAlgebra), which adds the
		// parameter list and the operand.
		StringBuffer str = new StringBuffer("TEMPTABLE(");
		str.append(expn.getName());
		str.append(")");		
		_returnStack.push(str.toString());
		visit((UnaryAlgebra)expn);
	}
	
	public void visit(UTempTableRef expn) throws XQueryException {
		
		// A reference prints only TEMPTABLE(name), without repeating the defining subtree.
		StringBuffer str = new StringBuffer("TEMPTABLE(");
		str.append(expn.getName());
		str.append(")");		
		_returnStack.push(str.toString());
	}
	
	/**
	 * Pops the header pushed by the caller, renders the operand one level deeper and pushes
	 * "header FROM (operand)".
	 */
	public void visit(UnaryOperator expn) throws XQueryException {
		
		String val  = (String)_returnStack.pop();
		++_level;		
		Expression lhs = expn.getOperand();					
		lhs.accept(this);						
		--_level;		
		val = new StringBuffer(val).append("FROM (").append((String)_returnStack.pop()).append(")").toString();
		_returnStack.push(val);
	}

	/**
	 * Pops the operator text pushed by the subclass and prints it before the optional id and the
	 * operand; the operand is parenthesized when its weight exceeds the operator's, for example a
	 * comparison under NOT.
	 */
	public void visit(UnaryAtomicOp expn) throws XQueryException {
		
		StringBuffer str = new StringBuffer((String)_returnStack.pop());
		str.append(" ");
		str.append(addId(expn));
		str.append(addExpression(expn.getOperand()));
		_returnStack.push(str.toString());
	}

	public void visit(UnOpExists expn) throws XQueryException {
		
	    // EXISTS goes through visit(UnaryOperator), so it prints as "EXISTS FROM (subquery)" or
	    // with NOT.
	    String str = expn.getNot() ? "NOT EXISTS" : "EXISTS";
	    _returnStack.push(str);
	    visit((UnaryOperator)expn);
	}
	
	public void visit(TableFunction expn) throws XQueryException {
		
		// Arguments are comma-separated on one line: "TABLE name(args)".
		_returnStack.push(new StringBuffer()
		    .append("TABLE ")
		    .append(expn.getName())
		    .append("(")
		    .append(dumpList(expn.getArguments(), false))
		    .append(")").toString());
	}

	public void visit(XMLQueryTable expn) throws XQueryException {
		
	    Expression q  = expn.getQuery();
	    // The query is rendered first so that its string can be popped into the XMLTABLE text,
	    // followed by the column list on one line.
	    q.accept(this);
	    
		_returnStack.push(new StringBuffer()
		    .append("XMLTABLE(")
		    .append(addId(expn))
		    .append((String)_returnStack.pop())
		    .append(" COLUMNS ")
		    .append(dumpList(expn.getAttributeList(), false))
		    .append(")").toString());
	}

	public void visit(XMLQueryTableAttribute att) throws XQueryException {
		
		// A column prints as its name, the readable name of its JDBC type code and its query text.
		_returnStack.push(new StringBuffer()
		    .append(att.getColumnName())
		    .append(" ")
		    .append(JdbcType.decodeTypeCode(att.getColumnJdbcType()))
		    .append(" ")
		    .append(att.getQuery())
		    .toString());
	}

	public void visit(DfXMLQuery expn) throws XQueryException {
	    
	    // Prints the stored serialized query text verbatim, followed by the PASSING arguments on
	    // one line.
	    _returnStack.push(new StringBuffer()
	        .append("XMLQUERY(")
	        .append(addId(expn))
	        .append(expn.getSerializedXQuery())
	        .append(" PASSING ")
	        .append(dumpList(expn.getArguments(), false))
	        .append(")").toString());
	}

	public void visit(UnOpMinus expn) throws XQueryException {
	    
		// Supplies the operator text for visit(UnaryAtomicOp); NOT and IS NULL below follow the
		// same pattern.
		_returnStack.push("- ");
		visit((UnaryAtomicOp)expn);
	}

	public void visit(UnOpNot expn) throws XQueryException {
	    
		_returnStack.push("NOT ");
		visit((UnaryAtomicOp)expn);
	}

	public void visit(UnOpIsNull expn) throws XQueryException {
	    
	    String str = expn.getNot() ? "IS NOT NULL " : "IS NULL ";
		_returnStack.push(str);
		visit((UnaryAtomicOp)expn);
	}
	
	public void visit(UnaryAlgebra expn) throws XQueryException {
	    
		// Builds a header of a new line, the label, the id and "(parameters)" one level deeper,
		// ending with a new line. It then pushes the header for visit(UnaryOperator) to wrap with
		// "FROM (operand)".
		StringBuffer str = addNewLine();		
		str.append((String)_returnStack.pop());
		str.append(addId(expn));
		++_level;
		str.append("(");
		str.append(dumpList(expn.getParameterList()));		
		str.append(")");		
		--_level;
		str.append(addNewLine());										
		_returnStack.push(str.toString());
		visit((UnaryOperator)expn);		
	}

	public void visit(UnOpGroup expn) throws XQueryException {
	    
		// Grouping uses the unary algebra layout, with the grouping items as its parameter list.
		_returnStack.push("GROUPBY");
		visit((UnaryAlgebra)expn);		
	}

	public void visit(UnOpProject expn) throws XQueryException {
		
	    // Aggregation nodes are labelled AGGR and other projections PROJECT, with DISTINCT
	    // appended when set.
	    String str = expn instanceof UnOpAggregate ? "AGGR " : "PROJECT ";
		if (expn.getDistinct())
			str = new StringBuffer(str).append("DISTINCT ").toString();
		_returnStack.push(str);
		visit((UnaryAlgebra)expn);		
	}
	
	public void visit(UnOpDelete expn) throws XQueryException {
		
		// A delete skips visit(UnaryAlgebra), so no parameter list is printed: only "DELETE FROM
		// (operand)".
		_returnStack.push("DELETE ");
		visit((UnaryOperator)expn);		
	}

	public void visit(UnOpChange expn) throws XQueryException {
	    
		// The type field chooses INSERT; every other value prints as UPDATE.
		StringBuffer str = addNewLine();
		str.append(expn.getType() == UnOpChange.INSERT ? "INSERT " : "UPDATE ");
		
		str.append(addId(expn));
		
		++_level;
		str.append("(");
		// The parameter list holds column/value pairs, printed as "column = value", with one pair
		// per line after the first.
		str.append(dumpList2(expn.getParameterList(), true, ",", " = "));		
		str.append(")");		
		--_level;
		str.append(addNewLine());										
		_returnStack.push(str.toString());		
		
		// The header pushed just above is consumed here and wrapped as "header FROM (operand)".
		visit((UnaryOperator)expn);		
	}

	public void visit(UnOpRestrict expn) throws XQueryException {
		
		_returnStack.push("RESTRICT ");
		visit((UnaryAlgebra)expn);		
	}

	public void visit(UnOpSort expn) throws XQueryException {
	    
		_returnStack.push("SORT ");
		visit((UnaryAlgebra)expn);		
	}

	public void visit(XFunction expn) throws XQueryException {
	    
		// Prints the function name, a space, the optional id and the arguments on one line.
		String ret = expn.getFunctionName();
		ret = new StringBuffer(ret).append(" ").append(addId(expn)).toString();
		
		ret = new StringBuffer(ret)
        .append("(")
        .append(dumpList(expn.getArguments(), false))
        .append(")").toString();
		
		_returnStack.push(ret);
	}

    public void visit(XfCast expn) throws XQueryException {
        
        // The cast operand is rendered first so that its string can be popped into "CAST (operand
        // TO type)".
        expn.getExpression().accept(this);
     
        String ret = new StringBuffer().append("CAST ")
                .append(addId(expn)).append("(")
                .append(_returnStack.pop()).append(" TO ")
                .append(expn.getTargetType().toString()).append(")")
                .toString();
        _returnStack.push(ret);
    }

    public void visit(XfRowNum expn) throws XQueryException {
        
        // Row-number calls always print as ROWNUM().
        _returnStack.push("ROWNUM()");
    }

    public void visit(Switch sw) throws XQueryException {

        // Note, our printing of switch is not strictly conforming syntax of SQL CASE,
        // but is optimized for readability.
        sw.getSwitchExpr().accept(this);
        // The switch subject is rendered first and popped; the values list holds match/result
        // pairs, for example "CASE x WHEN 1 THEN a WHEN 2 THEN b END".
        StringBuffer str = new StringBuffer().append("CASE ")
                .append(_returnStack.pop());
        str.append(addId(sw));
        str.append(" WHEN ").append(dumpList2(sw.getValues(), true, " WHEN ", " THEN ")).append(" END"); 
        _returnStack.push(str.toString());      
    }
    
	public void visit(ExpressionList expn) throws XQueryException {
	    
		// Expression lists print as a parenthesized, comma-separated sequence on one line.
		_returnStack.push(new StringBuffer()
		    .append("(")
		    .append(dumpList(expn.getExprList(), false))
		    .append(")")
		    .toString());
	}	

}
