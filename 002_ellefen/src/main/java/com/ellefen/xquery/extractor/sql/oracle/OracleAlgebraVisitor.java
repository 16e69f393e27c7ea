/*
 * Applies Oracle-specific rewrites to the query algebra tree on top of the generic algebra
 * visitor, and most overrides run the generic visit first. Join and restriction predicates that
 * test an XMLQuery operand for null are moved to the front of their list. Conditional, switch and
 * merge results get NCHAR casts so that all branches share one character set, and on servers below
 * major version 9 merges get null-column casts instead. Each new cast is typed through the
 * inherited _algebraTypeVisitor, and the parent's JDBC type is cleared first when it must be
 * recomputed.
 */
package com.ellefen.xquery.extractor.sql.oracle;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.Switch;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.sql.Types;

public class OracleAlgebraVisitor extends GenericAlgebraVisitor 
{
    public OracleAlgebraVisitor(ExtractorSession session) 
    {
        super(session);
    }

	@Override
	public void visit(Join in) throws XQueryException
	{
		super.visit(in);
		// Reordering runs after the generic visit, so it works on the predicate list as the
		// generic pass left it.
		reorderXMLQueryPredicates(in.getPredicateList());
	}

	@Override
	public void visit(UnOpRestrict in) throws XQueryException
	{
		super.visit(in);
		reorderXMLQueryPredicates(in.getPredicateList());
	}	

	// moves "isNull(columnGet(....)" preds to front of list
	private void reorderXMLQueryPredicates(List preds) throws XQueryException
	{
		if (preds != null)
		{
			// loc is the last front slot already filled, so the next matching predicate goes to
			// loc + 1.
			int loc = -1; // new insert pos
			for (int i=0, size=preds.size(); i < size; i++)
			{
				Expression e = (Expression)preds.get(i);
				// A predicate matches only when it is an is-null test whose operand is an XMLQuery
				// expression; any other predicate keeps its relative order.
				boolean isXmlTableQueryPred = (e.getExpressionKind() == Expression.UN_OP_IS_NULL) && ((UnOpIsNull)e).getOperand().getExpressionKind() == Expression.DF_XMLQUERY; 
				if (isXmlTableQueryPred)
				{
					loc++;
					// Because loc never exceeds i, removing at i and inserting at loc keeps the
					// list size and the later indices unchanged; for example [a, X, b, Y] becomes
					// [X, a, b, Y] and then [X, Y, a, b].
					preds.remove(i);
					preds.add(loc, e);
				}
			}
		}
	}
	
	public void visit(BinOpBoolean in) throws XQueryException
	{
        super.visit(in);
	}
	
	@Override
	public void visit(IfThenElse in) throws XQueryException
	{
		super.visit(in);
        // The NCHAR cast is only added when the server's major version is 9 or higher.
        if (_session.databaseMajor >= 9)
        {
        	addCastsForCharColumnsToNChar(in);
        }
    }	

	@Override
	public void visit(UnOpChange in) throws XQueryException
	{
		if (in.getType() == UnOpChange.UPDATE)
		{
			// The UPDATE rewrite runs before the generic visit, so the generic pass sees the
			// rewritten value list.
			upOpChangeNoSubselectInValues(in);
		}
		super.visit(in);
	}
    	
	@Override
	public void visit(BinOpMerge in) throws XQueryException
	{
		super.visit(in);
		// Only the outermost merge is processed, because getAllUnOpProjects on it already reaches
		// the projections of every nested merge.
		if (in.getFather() == null || in.getFather().getExpressionKind() != Expression.BIN_OP_MERGE)
		{
	        if (_session.databaseMajor >= 9) 
	        {	
	        	addCastsForCharColumnsToNChar(in);
	        }
			if (_session.databaseMajor < 9)
				addCastsForNullColumns(in);
		}
	}

	@Override
    public void visit(XFunction in) throws XQueryException
	{
    	// Each function kind is checked against its group's value for checkArgumentsSupported
    	// before the generic visit.
    	switch (in.getExpressionKind())
    	{
    		case Expression.XF_CONTAINS: case Expression.XF_STARTS_WITH: case Expression.XF_STRING_LENGTH: case Expression.XF_LOWER_CASE: case Expression.XF_SUB_STRING: case Expression.XF_UPPER_CASE:
    			checkArgumentsSupported(in, 2); break;
    		case Expression.XF_ENDS_WITH: case Expression.XF_CONCAT: case Expression.XF_SUBSTRING_BEFORE: case Expression.XF_SUBSTRING_AFTER: case Expression.XF_REPLACE: case Expression.XF_TRANSLATE:
    			checkArgumentsSupported(in, 3); break;
    	}    	
        super.visit(in);
    }    
    
	@Override
	protected JdbcType needCastForNullColumn(Expression in)
	{
		JdbcType colType = in.getJdbcType();
		// For a ROWID column, a new JdbcType built from code 18 is returned instead of the
		// column's own type.
		if (OracleTypeMapper.IsRowId(colType))
			return new JdbcType(18);
		return colType;
	}

	protected void addCastsForCharColumnsToNChar(IfThenElse in) throws XQueryException	
	{
		if (in.getJdbcType().isString())
		{
			Expression chosenCase = in.getThen();
			Expression elseCase = in.getElse();
			if (chosenCase.getJdbcType().isNCharacterSet())
			{
				if (!elseCase.getJdbcType().isNCharacterSet())
				{
					XfCast cast = new XfCast(elseCase, new JdbcType(JdbcType.NCHAR));
					_algebraTypeVisitor.typeTreeNewExpressionsOnly(cast);
					in.setElse(cast);
					// The JDBC type is cleared so that retyping works it out again from the new
					// cast branch.
					in.setJdbcType(null);
					_algebraTypeVisitor.typeTreeNewExpressionsOnly(in);
				}
			}
			else
			{
				if (elseCase.getJdbcType().isNCharacterSet())
				{
					XfCast cast = new XfCast(chosenCase, new JdbcType(JdbcType.NCHAR));
					_algebraTypeVisitor.typeTreeNewExpressionsOnly(cast);
					in.setThen(cast);
					in.setJdbcType(null);
					_algebraTypeVisitor.typeTreeNewExpressionsOnly(in);
				}
			}
		}
	}
	
	public void visit(Switch in) throws XQueryException
	{
		if (in.getJdbcType().isString())
		{
			// Result values sit at odd indices of the list, stepping by two from index 1.
			List values = in.getValues();
	        // if at least one nchar then all nchars
			boolean foundNChar = false;
			for (int i = 1, size = values.size(); i < size && !foundNChar; i+=2)
			{
				Expression value = (Expression)values.get(i);
				if (value.getJdbcType().isNCharacterSet())
					foundNChar = true;
			}			
			// rowid values are cast to char for all switch branches
			for (int i = 1, size = values.size(); i < size; i+=2)
			{
				Expression value = (Expression)values.get(i);
				if (OracleTypeMapper.IsRowId(value.getJdbcType()))
				{
					Expression cast = new XfCast(value, new JdbcType(Types.CHAR)); // to char
					_algebraTypeVisitor.typeTreeNewExpressionsOnly(cast);
					values.set(i, cast);
					cast.setFather(in);
				}
			}
			if (foundNChar)
			{
				for (int i = 1, size = values.size(); i < size; i+=2)
				{
					Expression value = (Expression)values.get(i);
					if (!value.getJdbcType().isNCharacterSet())
					{
						Expression cast = new XfCast(value, new JdbcType(JdbcType.NCHAR)); // to nchar
						_algebraTypeVisitor.typeTreeNewExpressionsOnly(cast);
						values.set(i, cast);
						cast.setFather(in);
						// After each NCHAR cast the switch's type is cleared and typed again from
						// its branches.
						in.setJdbcType(null);
						_algebraTypeVisitor.typeTreeNewExpressionsOnly(in);
					}
				}
			}
		}		
	}	
	
	protected int[] getInNrOfProjectLists2(List inList) // -1 = mixed ; 0 = inapplicable ; 1= N; 2= NO
	{
		// note: each projectlist has same number of itemlists
		int size = ((UnOpProject)inList.get(0)).getItemList().size();
		// Per column: 0 means no string seen, 1 means national character set only, 2 means
		// non-national only, and -1 means both occur. The first projection's item count sets the
		// width, so inList must not be empty.
		int[] nFlags = new int[size];
		for (int i = 0, size1 = inList.size(); i < size1; i++)
		{
			UnOpProject in = (UnOpProject)inList.get(i);
			List itemList = in.getItemList();					
			for (int j = 0; j < size; j++)
			{
            	if (nFlags[j] == -1)
					continue; // already mixed
            	
            	Expression xValue = getRealItem((Expression)itemList.get(j));
            	// A null literal is skipped, so it never turns a column into mixed.
            	if (xValue.getExpressionKind() == Expression.LIT_NULL)
	        		continue;
		            
				JdbcType jdbcType = xValue.getJdbcType();
				if (jdbcType.isString())
				{
   					int nValue = jdbcType.isNCharacterSet() ? 1 : 2; 
					if (nFlags[j] == 0)
						nFlags[j] = nValue;
					else
					{
						// For example, a column seen first as NVARCHAR and then as VARCHAR goes
						// from 1 to -1, and it stays -1 for the rest of the loop.
						if (nFlags[j] != nValue)
							nFlags[j] = -1; // mixed
					}
				}
			}			
		}
		return nFlags;
	}
	
	protected void addCastsForCharColumnsToNChar(BinOpMerge in) throws XQueryException
	{
		List unopProjects = in.getAllUnOpProjects();   // all the nested unopprojects
		int[] nFlags = getInNrOfProjectLists2(unopProjects); // N:O  // 0 = inapplicable (not a String)
    	List sortMapperItems = null;
    	// When a sort sits directly above the merge, its map items decide which columns must be
    	// left unchanged.
    	if (in.getFather() != null && in.getFather().getExpressionKind() == Expression.UN_OP_SORT)
    	{
	        UnOpSort unopSort = (UnOpSort)in.getFather();
	        sortMapperItems = unopSort.getMapper().getMapItemList();
    	}
    	for (int i = 0, size = unopProjects.size(); i < size; i++)
    	{
    		UnOpProject unopProject = (UnOpProject)unopProjects.get(i);
    		addCastsForCharColumnsToNChar(unopProject, nFlags, sortMapperItems);
    	}
	}
	
	private void addCastsForCharColumnsToNChar(UnOpProject in, int[] nFlags, List sortMapperItems) throws XQueryException
	{
		List itemList = in.getItemList();
		if (null != itemList)
		{
			for (int i = 0, size = itemList.size(); i < size; i++)
			{
				RenameItem ri = (RenameItem)itemList.get(i);
				// don't convert col op const pairs for the sort
				boolean makeChanges = true;
				// The sort map item is read at the same index as the projection item, so both
				// lists are expected to line up.
				if (sortMapperItems != null && ((MapItem)sortMapperItems.get(i)).getXIdQName() != null)
					makeChanges = false;
				// Only mixed string columns that are not ROWID are wrapped, so columns that are
				// already uniform keep their original expressions.
				if (makeChanges && nFlags[i] == -1 && ri.getJdbcType().isString() && !OracleTypeMapper.IsRowId(ri.getJdbcType()))
				{
					Expression riOp = ri.getOperand();
					XfCast cast = new XfCast(riOp, new JdbcType(JdbcType.NCHAR)); // to nchar
					ri.setOperand(cast);
					ri.setJdbcType(null);
					_algebraTypeVisitor.typeTreeNewExpressionsOnly(cast);
				}
			}
		}
	}
}
