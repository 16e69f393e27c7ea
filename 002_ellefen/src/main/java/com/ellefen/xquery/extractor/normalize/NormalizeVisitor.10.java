package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.extractor.metadata.Attribute;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.extractor.metadata.FunctionMetaData;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Rewrites function calls into normalized expressions. The eval and inline methods return the
 * replacement expression, or null when the call is left unchanged.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
	// the static information of Main Module
	StaticContext staticContext = null;

	protected ExtractorMetaData extractorMetaData = null;

	/* MAP string (collection name) => InlinedCollection */
	private Map inlinedCollectionMap;

	/* Map string (metadata type name) => InlinedCollection */
	private Map inlinedCollectionMapBySchemaType;

	//Instance of NormalizeVisitorUtil class
	protected NormalizeVisitorUtil nvu;

	private Expression inlineSqlTableFc(FunctionCall fc, LinkedList argument) throws XQueryException {
	    // Only calls whose type is a document are inlined as SQL tables. Any other call returns
	    // null and stays as it is.
	    if ((nvu.getExprType(fc) != null) && (nvu.getExprType(fc).isDocument())) {
	      // Metadata is looked up by the local name alone, so the call's namespace plays no part
	      // in the match.
	      Collection metaFuns = extractorMetaData.getFunctionMetaData(fc.getName().getLocalPart()); 
	      if ((metaFuns == null) || (metaFuns.size() == 0)) {
	        return null;
	      }
	      assert (metaFuns.size() == 1); // no overloads
	      FunctionMetaData meta = (FunctionMetaData) metaFuns.iterator().next();

	      String forVarName = vng.newVarName();
	      String tns = meta.getTargetNamespace();
	      // A missing target namespace becomes the empty namespace. Rows and columns both use this
	      // namespace.
	      if (tns == null) {
	        tns = "";
	      }
	      String nsRow = tns;
	      String nsColumn = tns;

	      boolean forest = extractorMetaData.getOptionMapSQL2Forest();

	      // body: copy the body from the externals (except item type)
	      FunctionDecl fd = (FunctionDecl) cloneExpression(fc.getFunctionDeclarations()[0]);
	      fd.setResultType(new SequenceType(101, new AtomicType(new QName("ellefen", "sqlrow", "http://www.datadirect.com/xquery"))));

	      // replace function name
	      QName qname = fc.getName();
	      qname.setNamespaceURI("http://www.datadirect.com/xquery/sql-adaptor");
	      qname.setPrefix("ellefen-sa");
	      fd.setName(qname);

	      fd.setXQType(XQType.createSQlRowType().setOccurrence(3));

	      // register function
	      assert (staticContext.getMainModule() != null);
	      // A separate clone is registered with the main module, so the module's declaration and
	      // the call's declaration never share nodes.
	      staticContext.getMainModule().addFunction( (FunctionDecl)cloneExpression(fd));

	      // replace function declaration
	      fc.setFunctionDeclarations(new FunctionDecl[] { fd });
	      fc.setXQType(XQType.createSQlRowType().setOccurrence(3));
	      // and function name
	      QName fnn =  fc.getName();
	      fnn.setNamespaceURI("http://www.datadirect.com/xquery/sql-adaptor");
	      fnn.setPrefix("ellefen-sa");
	      fc.setName(fnn);

	      // argument
	      if (argument != null) {
	        // Without new arguments, the call keeps the arguments it already has.
	        fc.setArguments2(new DefaultExpressionList(argument));
	      }
	      
	      // <row>
	      Expression rowExpr;
	      CompElemConstructor tmp;

	      //for all columns
	      VarDecl forVar = (VarDecl) tom_make_ForVar(tom_make_QName(null,(String)forVarName,null),fc);

	      DefaultExpressionList list = new DefaultExpressionList();
	      {
		 for (int i = 0; i < meta.getAttributeCount(); i++) {
		  Attribute attr = meta.getAttribute(i); 

		  int nillable = (attr.getType().getNullable() ? 1 : 0); 

		  Expression atomicTypeExpr = null; 
		  Expression columnExpr = null; 

		  // Columns with type code 4000 go through the XML column function as they are. They get
		  // no text constructor, nillable flag or atomic type argument.
		  if (attr.getType().getCode() == 4000) {
		    columnExpr = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_XMLCOL),  tom_cons_list_ExpressionList(tom_make_DeclVarName(forVar), tom_cons_list_ExpressionList(tom_make_LiteralString(attr.getName()), tom_empty_list_ExpressionList()) )  );
		  } else {
		    // Other columns pass the nillable flag (1 or 0) and the mapped atomic type code as
		    // integer literals, and are wrapped in a text node.
		    String atomicTypeName = Integer.toString(SqlUtil.MapJDBC2AtomicType(attr.getType().getCode()));
		    atomicTypeExpr = tom_make_LiteralInteger(atomicTypeName); 
		    columnExpr = tom_make_CompTextConstructor(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_COL),  tom_cons_list_ExpressionList(tom_make_DeclVarName(forVar), tom_cons_list_ExpressionList(tom_make_LiteralString(attr.getName()), tom_cons_list_ExpressionList(tom_make_LiteralInteger(Integer.toString(nillable)), tom_cons_list_ExpressionList(atomicTypeExpr, tom_empty_list_ExpressionList()))))  ));
		 }
		  
		  // The schemaType value is "namespace,typeName". For example, namespace "urn:x" and type
		  // "T" give "urn:x,T", and an empty namespace gives ",T".
		  StringBuffer otname = new StringBuffer();
		  otname.append(nsColumn).append(",").append(attr.getXmlTypeName());
		  Expression attrs_schemaType = tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(otname.toString())); 

		  tmp = (CompElemConstructor) tom_make_CompElemConstructor(tom_make_QName(null,attr.getXmlName(),nsColumn),tom_make_Expr(tom_cons_list_ExpressionList(attrs_schemaType,tom_cons_list_ExpressionList(columnExpr,tom_empty_list_ExpressionList()))));
		  // Each constructed element gets its own empty namespace context.
		  tmp.setNsContext(new HashMap<>());
		  Expression resExpr = tmp;
		  list.add(resExpr);
		
		}
	      }
	      // add @schemaType to row
	      StringBuffer otname = new StringBuffer();
	      otname.append(nsRow).append(",").append(meta.getXMLRowTypeName());
	      // Inserted at index 0 so the attribute comes before every column element. In an element
	      // constructor, attributes may not follow child content.
	      list.add(0, tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(otname.toString()))); 
	      // In forest mode each row is named after the table and is returned without a wrapper.
	      // Otherwise rows are named "row" and placed inside one table element with its own
	      // schemaType.
	      if (forest) {
	        rowExpr = tom_make_CompElemConstructor(tom_make_QName(null,meta.getXMLName(),tns),tom_make_Expr(list));
	      } else {
	        rowExpr = tom_make_CompElemConstructor(tom_make_QName(null,"row",tns),tom_make_Expr(list));
	      }
		  ((CompElemConstructor) rowExpr).setNsContext(new HashMap<>());

	      // flwor
	      Expression flwor = tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVar,tom_empty_list_ExpressionList()),null,null,rowExpr);
	      //order by the row key when the main module is ordered
	      if ((staticContext.getMainModule() != null) && (staticContext.getMainModule().getOrderingMode() == 2210)) {
	        ((FLWORExpr) flwor).setOrderByClause((OrderByClause) tom_make_OrderByClause(0,tom_cons_list_ExpressionList(tom_make_OrderSpec(tom_make_SaKeyVal(forVar.createVarName()),1400,-1,null),tom_empty_list_ExpressionList())));
	      }

	      Expression doc = null; 
	      if (forest) {
	        doc = flwor;
	      } else {
	        StringBuffer tname = new StringBuffer();
	        tname.append(nsRow).append(",").append(meta.getXMLTypeName());
	        Expression  attr_schemaType  = tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(tname.toString())); 
	        tmp =   (CompElemConstructor) tom_make_CompElemConstructor(tom_make_QName(null,meta.getXMLName(),tns),tom_make_Expr(tom_cons_list_ExpressionList(attr_schemaType,tom_cons_list_ExpressionList(flwor,tom_empty_list_ExpressionList()))));
	        ((CompElemConstructor) tmp).setNsContext(new HashMap<>());
	        doc = tmp;
	      }
	      // Both shapes are always wrapped in a document constructor, matching the document type
	      // checked above.
	      return tom_make_CompDocConstructor(doc);
	    }
	    return null;
	  }

	/**
	 * Normalizes a call of a user-defined function like any other function call.
	 * 
	 * @param fc The function call
	 * @return The "equivalent" expression, or null if nothing changed.
	 */
	private Expression normalizeUserDefFunctionCall(FunctionCall fc) throws XQueryException {									
	    Expression resultExpr = evalFunctionCall(fc);
	    
	    return resultExpr;
	    
	}

	private Expression evalFunctionCall(FunctionCall fc) throws XQueryException {
		Expression result = null;
		ExpressionList args = fc.getArguments();
		boolean isBuiltin = (fc.getBuiltInFunction() != -1);

		FunctionDecl[] fdecls = fc.getFunctionDeclarations();
		assert (fdecls != null) && (fdecls.length > 0);

		Expression fbody = null;
		ExpressionList fparams = null;
		Expression resultItemType = null;
		boolean isList = false;

		// Overloads are picked by argument count, and the first declaration with a matching count
		// is used.
		if (fdecls.length != 1) {
			for (int i = 0; i < fdecls.length; i++) {
				if (fdecls[i].getParameters().size() == args.size()) {
					fparams = fdecls[i].getParameters();
					if (fdecls[i].getResultType() != null) {
						resultItemType = fdecls[i].getResultType().getItemType();
						isList = (fdecls[i].getResultType().getOccurrenceIndicator() == 101
								|| fdecls[i].getResultType().getOccurrenceIndicator() == 102);
					}
					fbody = fdecls[i].getBody();
					break;
				} else {
					if (fparams == null) {
						return null; // we cant get the parameters
					}
				}
			}
		} else {
			fparams = fdecls[0].getParameters();
			if (fdecls[0].getResultType() != null) {
				resultItemType = fdecls[0].getResultType().getItemType();
				isList = (fdecls[0].getResultType().getOccurrenceIndicator() == 101
						|| fdecls[0].getResultType().getOccurrenceIndicator() == 102);
			}
			fbody = fdecls[0].getBody();
		}

		//try to atomize and cast the args to the parameter types
		if (args != null) {
			// Arguments and parameters are walked in parallel by position.
			assert args.size() == fparams.size();
			int counter = 0;
			for (ExpressionIterator it = fparams.listIterator(); it.hasNext(); counter++) {
				Param p = (Param) it.next();

				boolean sequenceType = (p.getTypeDeclaration().getOccurrenceIndicator() == 101
						|| p.getTypeDeclaration().getOccurrenceIndicator() == 102);

				Expression paramItemType = p.getTypeDeclaration().getItemType();
				// For these built-in codes the first parameter is always treated as xs:double,
				// whatever type is declared.
				switch (fc.getBuiltInFunction()) {
				case 50080:
				case 50087:
				case 50117:
				case 50162:
				case 50163:
					if (counter == 0) {
						paramItemType = new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema"));
					}
					break;
				}

				Expression arg = args.get(counter);
				// Ordering is stripped from arguments of built-in functions only. Arguments of
				// user functions keep their order by.
				Expression orderByRemovedExpr = (isBuiltin ? nvu.removeOrderBy(arg) : null);
				arg = (orderByRemovedExpr != null ? orderByRemovedExpr : arg);

				//cast untyped values to the parameter type
				Expression conv = convertFunctionCallExpr(arg, paramItemType, sequenceType);
				// Returning fc marks the call as changed even when the body is not inlined.
				if ((orderByRemovedExpr != null) || (conv != null)) {
					args.set(counter, (conv == null ? orderByRemovedExpr : conv));
					result = fc; // if one atomization succeeds result != null
				}
			}
		}
		if (fbody != null) {
			Expression inlineFnResult = inlineFunctionCall(fc);
			if (inlineFnResult != null) {
				Expression convertedResult = convertFunctionCallExpr(inlineFnResult, resultItemType, isList);
				result = (convertedResult != null ? convertedResult : inlineFnResult);
				// A single-item result is bound to a typed let variable, so the declared result
				// type is still checked after inlining.
				if (!isList) {
					VarDecl vd = (VarDecl) tom_make_LetVar(tom_make_QName(null,vng.newVarName(),null),result);
					vd.setTypeDeclaration((SequenceType) fdecls[0].getResultType().cloneExpression());
					result = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vd,tom_empty_list_ExpressionList()),null,null,vd.createVarName());
				}
			}
		}
		return result;

	}

	//checks wether expr is atomic and if it should be cast
	private Expression convertFunctionCallExpr(Expression expr, Expression type, boolean isSequence) throws XQueryException {
		//type can be null
		Expression result = null;
		// Only atomic types (kind 3) lead to a cast. A null type, xs:untypedAtomic and
		// ellefen:sqlrow all return null.
		if (type != null && type.getExpressionKind() == 3) {
			AtomicType atomicType = (AtomicType) type;
			if ((atomicType.getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && atomicType.getName().getLocalPart().equals("untypedAtomic")) ||
			    (atomicType.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery") && atomicType.getName().getLocalPart().equals("sqlrow"))	
			   ) {
				//do nothing
			} else {
				result = nvu.atomizeAllAndCastUntypedAtomic(expr, (AtomicType) type, isSequence,true);
			}
		}
		return result;
	}

	private Expression evalAgg(FunctionCall fc, AtomicType castToType, boolean notnull) throws XQueryException {
		ExpressionList args = fc.getArguments();
		Expression arg0 = args.get(0);

		// If atomization fails, the raw argument is cast. If it succeeds, the atomized form is
		// cast, and the atomized form is kept when the cast returns null.
		Expression atomizedarg0 = atomizeExpression(arg0, true);
		if (castToType != null) {
			if (atomizedarg0 == null) { 
				atomizedarg0 = nvu.atomizeAllAndCastUntypedAtomic(arg0,castToType,true,false);
			} else {
				Expression cast = nvu.atomizeAllAndCastUntypedAtomic(atomizedarg0,castToType,true,false);
				if (cast != null)
					atomizedarg0 = cast;
			}
		}

		DefaultExpressionList listOfAdds = new DefaultExpressionList();
		boolean isAtomicOrListOfValues = false;

		// When the argument was atomized it counts as atomic values, whatever the expansion
		// reports.
		if (atomizedarg0 == null) {
			isAtomicOrListOfValues = expandFLWORExpr(arg0, listOfAdds, notnull);
		} else {
			isAtomicOrListOfValues = true;
			expandFLWORExpr(atomizedarg0, listOfAdds, notnull);
		}

		if (isAtomicOrListOfValues) {
			// With no expanded entries, arg0 stays unchanged.
			if (listOfAdds.size() > 1) {
				arg0 = tom_make_Expr(listOfAdds);
			} else {
				if (listOfAdds.size() == 1) {
					arg0 = listOfAdds.get(0);
				}
			}

		}

		// When the argument is not unbounded and is atomic or empty, the argument itself replaces
		// the aggregate call.
		if (!Quantifier.unbounded(nvu.exprQuantifier(arg0)) && ( nvu.isAtomic(arg0) || isEmpty(arg0) )) {
			return arg0;
		}

		if (isAtomicOrListOfValues) {
			args.set(0, arg0);
			assert CheckParentsVisitor.checkExpression(fc);
			return fc;
		} else {
			return null;
		}
	}

	private Expression evalAvg(FunctionCall fc) throws XQueryException {
		// Average casts untyped values to xs:double and does not require non-null values.
		return evalAgg(fc, new AtomicType(new QName("xs","double","http://www.w3.org/2001/XMLSchema")), false);
	}

	//fn. Boolean
	private Expression evalBoolean(FunctionCall fc) throws XQueryException {
		ExpressionList args = fc.getArguments();
		Expression ebv = effectiveBoolean(args.get(0), true, isNullSensitiveFnBoolean(fc));
		return ebv;
	}

	private Expression evalCompare(FunctionCall fc) throws XQueryException {
		assert(fc.getArguments().size()==2);
		Expression arg0 = fc.getArguments().get(0);
		Expression arg1 = fc.getArguments().get(1);

		if (arg0 instanceof Expression) {
			Expression left = (Expression)arg0;

			if (arg1 instanceof Expression) {
				Expression right = (Expression)arg1;

				// An empty operand makes the result empty, so the other operand is not looked at.
				if (tom_is_fun_sym_EmptyExpr(left) &&  1==1 ) {
					return tom_make_EmptyExpr();
				}
				
				if (tom_is_fun_sym_EmptyExpr(right) &&  1==1 ) {
					return tom_make_EmptyExpr();
				}
			}

		} 

		return evalFunctionCall(fc);

	}

	// fn:Collection
	private Expression evalCollection(FunctionCall fc) throws XQueryException {
		InlinedCollection inlColl = null;

		// Only a single-argument call with a string literal (kind 79) can be inlined. Anything
		// else returns null and leaves the call in place.
		if (fc.getArguments().size() != 1) {
			assert (false);
			return null;
		}

		Expression uriExpr = fc.getArguments().get(0);

		//only a string literal can be inlined
		if (uriExpr.getExpressionKind() == 79) {
			if (!((Literal) uriExpr).isString()) {
				assert (false);
				return null;
			}
		} else {
			assert (false);
			return null;
		}

		// The URI is the map key exactly as written, so differently spelled URIs get separate
		// entries.
		String uri = ((Literal) uriExpr).getCharacters();
		String collectionName = uri;
		inlColl = (InlinedCollection) inlinedCollectionMap.get(collectionName);
		if (inlColl != null) {
			// The stored tree is handed out once as it is. Every later use gets a clone with
			// unique variables, so no two uses share variable declarations.
			if (!inlColl.isMainFLWVarCloneNecessary()) {
				inlColl.setMainFLWORVarCloneNecessary(true);
				return inlColl.getInlinedCollection();
			} else {
				return cloneAndMakeUnique(inlColl.getInlinedCollection());
			}
		} else {
			inlColl = new InlinedCollection(fc, this);

			inlinedCollectionMap.put(collectionName, inlColl);
			// The same object is stored under both keys, so the clone flag is shared between them.
			inlinedCollectionMapBySchemaType.put(inlColl.getMetadataTypeName(), inlColl);

			// The first use returns a clone, which keeps the stored tree unattached.
			return inlColl.getInlinedCollection().cloneExpression();
		}
	}

	//fn:count
	private Expression evalCount(FunctionCall fc) throws XQueryException {
		boolean fcChanged = false;
		DefaultExpressionList listOfCounts = new DefaultExpressionList();

		// fcChanged decides between returning fc and returning null when nothing else is
		// rewritten.
		if (expandFLWORExpr(fc.getArguments().get(0), listOfCounts, false)) {
			fcChanged = true;
			if (listOfCounts.size() == 1) {
				fc.getArguments().set(0, listOfCounts.get(0));
			} else {
				fc.getArguments().set(0, tom_make_Expr(listOfCounts));
			}
		}
		ExpressionList args = fc.getArguments();
		assert (args.size() == 1);
		Expression forExpr = args.get(0);

		// quantifier 0: exactly one item, quantifier 1: at most one item
		if (forExpr instanceof Expression) {

			if (tom_is_fun_sym_FLWORExpr(forExpr)) {
				ExpressionList vars = tom_get_slot_FLWORExpr_vars(forExpr);
				Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(forExpr);

				if (tom_is_fun_sym_ExpressionList(vars)) {
					FLWORExpr flwor = (FLWORExpr) forExpr;

					if (nvu.exprQuantifier(forExpr) == 1) {
						// At most one item means the count is either 1 or 0.
						return tom_make_IfExpr(tom_make_FnExists(forExpr),tom_make_LiteralInteger("1"),tom_make_LiteralInteger("0"));
					}

					if (nvu.exprQuantifier(returnExpr) == 0) {
						// A return that is already a literal (kind 79) needs no rewrite.
						if (returnExpr.getExpressionKind() == 79) {
							if (fcChanged) {
								return fc;
							} else {
								return null;
							}
						}

						// Each iteration yields exactly one item, so returning 1 gives the same
						// count. Ordering cannot change a count, so it is dropped.
						flwor.setReturnExpression(tom_make_LiteralInteger("1"));
						flwor.setOrderByClause(null);
						// Clearing the type forces it to be recomputed, and the flag lets the
						// rewritten FLWOR be normalized again.
						flwor.setXQType(null);
						flwor.setTryNormalization(true);
						return fc;
					}

					// Each item of the return expression is counted through an extra for clause.
					// For example, "for $x in E return F" becomes "for $x in E, $v in F return 1".
					if ((returnExpr.getExpressionKind() != 29) && (returnExpr.getExpressionKind() != 30)) {
						String newVarName = vng.newVarName();
						flwor.setOrderByClause(null);
						vars.add(tom_make_ForVar(tom_make_QName(null,newVarName,null),returnExpr));
						flwor.setReturnExpression(tom_make_LiteralInteger("1"));
						flwor.setXQType(null);
						flwor.setTryNormalization(true);
						return fc;
					}

					if (fcChanged) {
						return fc;
					} else {
						return null;
					}
				}
			}

			if (tom_is_fun_sym_Expr(forExpr)) {
				//count((expr1,expr2,expr3,...)) -> count(expr1)+count(expr2) + ...
				ExpressionList exprList = tom_get_slot_Expr_sequence(forExpr);
				// The empty sequence has a count of 0.
				if (exprList == null || exprList.size() == 0) {
					return tom_make_LiteralInteger("0");
				}
				if (exprList.size() == 1) {
					fc.setArguments(tom_cons_list_ExpressionList(exprList.get(0),tom_empty_list_ExpressionList()));
					return fc;
				}
				//create count(e1) + count(e2)...
				Expression listOfCountsMember = null;
				if (tom_is_fun_sym_ExpressionList(exprList)) {
					for (ExpressionList rest = exprList; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
						Expression e = tom_get_head_ExpressionList_jtExpressionList(rest);
						if (listOfCountsMember == null) {
							listOfCountsMember = tom_make_FnCount(e);
						} else {
							// count((a,b,c)) becomes count(a) + count(b) + count(c).
							listOfCountsMember = tom_make_AdditiveExpr(listOfCountsMember,600,tom_make_FnCount(e));
						}
					}
				}
				return listOfCountsMember;
			}

			// Exactly one item always counts as 1.
			if (nvu.exprQuantifier(forExpr) == 0) {
				return tom_make_LiteralInteger("1");
			}
			if (nvu.exprQuantifier(forExpr) == 1) {
				return tom_make_IfExpr(tom_make_FnExists(forExpr),tom_make_LiteralInteger("1"),tom_make_LiteralInteger("0"));
			}
			//count(E) -> count(for $v in E return 1)
			String newVarName = vng.newVarName();
			// The general case counts the iterations of a FLWOR that returns 1 per item.
			fc.getArguments().set(0, tom_make_FLWORExpr(tom_cons_list_ExpressionList(tom_make_ForVar(tom_make_QName(null,newVarName,null),forExpr),tom_empty_list_ExpressionList()),null,null,tom_make_LiteralInteger("1")));
			return fc;
		}

		assert (false);
		return null;
	}

	private Expression evalData(FunctionCall fc, boolean notnull) throws XQueryException {
		Expression arg0 = fc.getArguments().get(0);

		//atomic or empty arguments need no fn:data
		if ((( nvu.isAtomic(arg0) || isEmpty(arg0) ))) {
			return arg0;
		} else {
			Expression atomized = atomizeExpression(arg0,notnull);
			if (atomized != null) {
				return atomized;
			} else {
				return null;
			}
		}
	}

	private Expression evalDoc(FunctionCall fc) throws XQueryException { 	                                    		    		    		 
		if (!extractorPragma.enableFnDoc()) {
			return null;
		}

		return nvu.fnDoc(staticContext, fc);
	}

}
