package com.ellefen.xquery.extractor;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.metadata.Attribute;
import com.ellefen.xquery.extractor.metadata.TableCollectionMetaData;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * This class runs through the graph of the query and collects
 * the actions performed on each table.
 * 
 * FindTables is a visitor that goes through the graph starting with the given expression.
 *  
 */

class FindTables extends AllExpressionVisitor
{
   private final Collection _tableActions; // This is the collection of all table actions in the query
   private final HashMap _varToTableActions;
   private final ExtractorConnection _con;

   /**
    * The walk runs in the constructor. Results land in the two collections passed in.
    */
   FindTables(ExtractorConnection con, HashMap varToTableActions, Collection tableActions, Expression node)
      throws XQueryException
   {
      assert con != null;
      assert varToTableActions != null;
      assert node != null;

      _varToTableActions = varToTableActions;
      _tableActions=tableActions;
      _con = con;
      node.accept(this);
   }

   private String getLiteralStrChars(Expression n)
   {
      // Expects a literal. The kind and type codes are checked only when assertions are enabled.
      assert n.getExpressionKind()==Expression.LITERAL;
      assert ((Literal)n).getType()==Literal.STRING;
      return ((Literal)n).getCharacters();
   }
   
   //Only care about Let vars
   public void visit(VarName e) throws XQueryException
   {
      prePostFunction.fPre(e);
      VarDecl decl = e.getVariableDeclaration();
      // Let declarations are visited only through a reference, here. An unreferenced let therefore
      // contributes no table actions.
      if(decl.isLet()) {
         decl.accept(this);
      }
      prePostFunction.fPost(e);
   }
   
   //Learn about nested flwors
   public void visit(FLWORExpr e) throws XQueryException
   {
      prePostFunction.fPre(e);
      ExpressionList l = e.getVariables();
      int l_size = l.size();
      for(int i = 0; i< l_size; i++)
      {
         VarDecl decl = (VarDecl)l.get(i);
         // Let declarations are skipped here and reached through visit(VarName) instead.
         if(!decl.isLet())
            decl.accept(this); // learn the non-let variables
      }
      
      processFLWORWhereClause(e);
      
      // learn what it is in the return clause
      processFLWORReturnExpr(e);

      prePostFunction.fPost(e);
   }

   public void visit(FunctionCall e) throws XQueryException
   {
   	
      int builtInFunctionId = e.getBuiltInFunction();
         
      switch (builtInFunctionId)
      {case 50028:	  
      case 50030:
		{
			ExpressionList l = e.getArguments();
			int l_size = l.size();
			// Argument 0 is not visited, so the KEYVAL branch below never records its key columns
			// as read.
			for(int i=1;i<l_size;i++)
				l.get(i).accept(this);			
			FunctionCall sqlTable = (FunctionCall) e.getArguments().get(0);
			
			assert sqlTable.getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL);
			VarName v = (VarName)sqlTable.getArguments().get(0);
			// The variable must already map to a TableInfo registered by an sql:table visit.
			TableInfo tbi = (TableInfo)_varToTableActions.get(v.getName().getValueKey());
			assert tbi!=null;
			assert (tbi._action & 1) == 1;		
			// The collection gets a clone carrying the extra action. The variable map still points
			// at the original TableInfo.
			_tableActions.remove(tbi);	
			TableInfo ntbi = tbi.cloneTableInfo();
			if(builtInFunctionId == 50028)
				ntbi.addAction(256);
			else 		
			{
				ntbi.addAction(16);
				// Column names sit at odd argument positions. Example: arguments (keyval, "A", x,
				// "B", y) record columns A and B.
				for(int i=1; i<e.getArguments().size(); i+=2)
				{
					String colName = getLiteralStrChars(e.getArguments().get(i));
					ntbi.addUpdateColumn(colName);
				}
			}
			_tableActions.add(ntbi);
		  break;
		}case 50029:
		{		  
			Collection meta = _con.getSession().metadata.getCollectionMetaData(getLiteralStrChars(e.getArguments().get(0)));
			// only the first collection is used
			
			TableInfo tbi = new TableInfo((TableCollectionMetaData)meta.iterator().next(), 4096);
			_tableActions.add(tbi);
			
            ExpressionList l = e.getArguments();
            int l_size = l.size();
            for(int i=1;i<l_size;i++)
                l.get(i).accept(this);
            
			break;			
		}
		// table is a special case of accept since it has the following structure
		// VarDecl  (becomes parent of the function)
        // FunctionCall
        //    sql:table(catalog, schema, tableName)
	    // CAREFUL HERE!!! This works only if this FunctionCall is a Table  
        default: 
 		     // Only for sql:table is the parent a VarDecl. The table is registered under that
 		     // variable's key.
 		     if (e.getName().equalsIgnorePrefix(SqlConstants.QN_TABLE))
			{
		      VarDecl varDecl = (VarDecl) e.getParent();

		      TableCollectionMetaData tableMetaData = _con.getSession().metadata.getDatabaseTable(
				getLiteralStrChars(e.getArguments().get(0)),
				getLiteralStrChars(e.getArguments().get(1)),
				getLiteralStrChars(e.getArguments().get(2)));
		      TableInfo tb = new TableInfo(tableMetaData, 1);

			  _tableActions.add(tb);
  	          _varToTableActions.put(varDecl.getName().getValueKey(), tb);

			}else if (e.getName().equalsIgnorePrefix(SqlConstants.QN_COL)){
		     Expression varName = e.getArguments().get(0);
		      // This lookup happens before super.visit reaches the arguments. The table's
		      // declaration must therefore have been visited earlier.
		      TableInfo tb = (TableInfo) _varToTableActions.get(((VarName) varName).getValueKey());

			  // record the column as read
			  tb.addReadColumn(getLiteralStrChars(e.getArguments().get(1)));
		  }
		  else if (e.getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL)){
	        Expression varName = (VarName) e.getArguments().get(0);
	        TableInfo tb = (TableInfo) _varToTableActions.get(((VarName)varName).getValueKey());
	        // A variable not bound to a table is ignored.
	        if(tb != null) {
	           List l = tb.getTable().getKeys();
	           if(!l.isEmpty()) {
	              int l_size = l.size();
	              for(int i = 0; i < l_size; i++)
	                 tb.addReadColumn(((Attribute) l.get(i)).getColumnName());
	           } else { // no key and this is accessed by KEYVAL i.e. row locked by this expression
	              tb.setLockedRow();
	           }
	        }
		 }
	      // Only calls handled by this default branch have all their arguments visited by the
	      // superclass.
	      super.visit(e);
		
	   break;
      }
   }
}
