/*
 * Rewrites an algebra tree so that an expression that refers to table instances not visible where
 * it is used becomes a join against a distinct copy of those instances, called the magic set. The
 * public entry points set shared flags, take the generation context from the tree root and start
 * the walk. The overridden visits for rename relations, aggregates, outer joins and merges hand
 * their referred attributes to checkExpressionList, which compares their table instances with
 * those visible at the node and at its fathers. Out-of-place references go to decorrelateMerge or
 * decorrelateQuery, which climb to where the instances become visible, clone them in
 * createMagicQuery, splice the clone in with createJoin, expose its columns upward with
 * upDateMirror and add the predicates built by createPredicates. The flags and the blocking state
 * are shared by all these calls, so the rewriting entry points call reinit first, and the
 * detection-only pass saves and restores the two flags it changes.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.LitNull;
import com.ellefen.xquery.extractor.algebra.nodes.Relation;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpGroup;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.extractor.algebra.nodes.Constants;

/**
 * This visitor looks for out of place predicates and rearranges them. This
 * is important for correlated queries that are not decorrelated.
 * The visitor checks the referred table instances of the predicates
 * and of their sons in order to check if the predicate can be applied on all needed
 * table instances.
 */
public class AnalyzePredicateVisitor extends DefaultCompleteVisitor {
    /**
     * Passed as the source tag on every log call made by this visitor.
     */
    private static final String THIS_CLASS_NAME = "AnalyzePredicateVisitor";

    /**
     * Messages are built only when isLoggable() holds, except the final message of
     * decorrelateQuery, which calls log without that check.
     */
    private final Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;

    /**
     * Read once when the class loads: true unless the system property "decorrelate" is absent or
     * equals "old" ignoring case. It only selects how decorrelateQuery splits a join when the
     * blocking aggregate's function does not have operator code 1.
     */
    public static boolean _useNew = !System.getProperty("decorrelate", "old").equalsIgnoreCase("old");
    /**
     * Set by checkExpressionList whenever a referred expression is neither visible nor of an
     * unsortable type; the entry points return it.
     */
    private boolean _bFoundOutOfPlaceExpression = false;
    /**
     * When false, checkExpressionList stops at the first out-of-place expression and rewrites
     * nothing; only the detection pass turns it off.
     */
    private boolean _bUpdateTree = true;
  // _blockedByExpr: the search for not Visible table instances reached a blocking
  // expression such as a aggregate function
    private boolean _blockedByExpr = false;
  // _blockingExpression: the blocking function, such as GroupBy, Aggregate, Expr
    private Expression _blockingExpression = null;
    // the visitor will look only for correlated table instances, inside exists, count(*),...
    // if this flag is true
    private boolean _bFindEveryCorrSubQuery = false;
    /**
     * Its databaseType selects the SQL Server rewrites in the aggregate and merge visits and the
     * Oracle case in createPredicates.
     */
    private final ExtractorSession _session;

    /**
     * Source of fresh relation names for every rename relation this visitor creates; each entry
     * point takes it from the mapper of the tree root before the walk starts.
     */
    private GenerationContext _generationContext = null; 	
    /**
     * Read only in createPredicates, and only when the session is Oracle, so it must be non-null
     * in that case.
     */
    private ExtractorPragma _pragmas = null;
    
    public AnalyzePredicateVisitor(final ExtractorSession session) {
        _session = session;
    }

    /**
    * find the out of place predicates and resolve it by pushing the predicate
    * on the needed table instance 
    */
    public boolean resolveOutOfPlacePredicates(
    		final Expression root,
    		ExtractorPragma pragmas) throws XQueryException {        
        assert(root != null);
        // Clears every flag left by an earlier call, because the same instance keeps its state
        // between calls.
        reinit();

        _pragmas = pragmas;
        _bUpdateTree = true;

        // Must be set before the walk, since any rewrite during the walk names new relations from
        // this context.
        _generationContext = Expression.GetMapper(root.getRoot()).getGenerationContext();

        // The visits may rewrite the tree while it is being walked; each rewrite rebuilds referred
        // attributes from the root.
        root.accept(this);
	// True when at least one out-of-place expression was found, whether or not its rewrite
	// succeeded.
	return(_bFoundOutOfPlaceExpression);
    }

    /**
     * Same rewriting walk as resolveOutOfPlacePredicates, but in the mode that looks for
     * correlated table instances only and stops at blocking expressions other than aggregates.
     */
    public boolean resolveEveryPredicate(
    		final Expression root,
    		ExtractorPragma pragmas) throws XQueryException {
        assert(root != null);

        reinit();

        // we are interested only by corelated table instances that are inside
        // exists, count(*),...
        _bUpdateTree = true;
        _pragmas = pragmas;
        // Set after reinit, because reinit clears this flag.
        _bFindEveryCorrSubQuery = true;

        _generationContext = Expression.GetMapper(root.getRoot()).getGenerationContext();

        root.accept(this);
        // The detection pass does not reset this flag, so leaving it set would make a later
        // detection call on this visitor run in this mode.
        _bFindEveryCorrSubQuery = false;

        return(_bFoundOutOfPlaceExpression);
    }
       
    public boolean findOutOfPlacePredicates(final Expression root, ExtractorPragma pragmas) throws XQueryException {        
    	_pragmas = pragmas;		
    	return(findOutOfPlacePredicates(root));
    }
    
    /**
     * Runs a walk with rewriting turned off and reports whether any out-of-place expression exists
     * below root. createMagicQuery calls it on single predicates in the middle of a rewriting
     * pass, so the outer pass state is saved first.
     */
    private boolean findOutOfPlacePredicates(final Expression root) throws XQueryException {
        boolean bFoundOutOfPlaceExpression = false;
        assert(root != null);

        // Saved here and restored after the walk so a nested call leaves the caller's pass
        // unchanged.
        boolean bUpdateTreeInit = _bUpdateTree;
        boolean bFoundOutOfPlaceExpressionInit = _bFoundOutOfPlaceExpression;

        _bFoundOutOfPlaceExpression = false; 
        // With updating off, checkExpressionList breaks at the first hit and calls neither
        // decorrelation method.
        _bUpdateTree = false;

		// Reassigned from the root of the given expression and not restored afterward.
		_generationContext = Expression.GetMapper(root.getRoot()).getGenerationContext();

		root.accept(this);
        bFoundOutOfPlaceExpression = _bFoundOutOfPlaceExpression;

        // The result of this walk is kept in the local before the caller's value is put back.
        _bFoundOutOfPlaceExpression = bFoundOutOfPlaceExpressionInit; 
        _bUpdateTree = bUpdateTreeInit; 

        return(bFoundOutOfPlaceExpression);
    }
    

    // the referred attributes are checked unless the operand is of kind 48 or 141
    public void visit(final RenameRelation renameRelation) throws XQueryException {
        // Table function and XML query table operands are skipped; for them only the normal
        // descent below runs.
        if ( renameRelation.getOperand().getExpressionKind() != Expression.TABLE_FUNCTION
                && renameRelation.getOperand().getExpressionKind() != Expression.XMLQUERYTABLE ) {
            Collection referredAttributes = renameRelation.getReferredAttributes();

            if ( referredAttributes != null && !referredAttributes.isEmpty()) {
                // The operand is cast to Relation, so any other operand kind reaching this point
                // fails with a ClassCastException.
                Set visibleTI = ((Relation) renameRelation.getOperand()).visibleTableInstances();
                Set visibleTIFathers = getVisibleTableInstancesFathers(renameRelation);
                // The operand, not the rename relation, is the root passed on, so decorrelation
                // starts at the relation the rename wraps.
                checkExpressionList(referredAttributes, renameRelation.getOperand(),
                        visibleTI, visibleTIFathers);
            }
        }
        // Continues the descent into the operand as for any unary node.
        super.visit((UnaryAlgebra)renameRelation);
    }


    // we must pass through the aggregate to check out of place predicates
    public void visit(final UnOpAggregate unOpAggregate) throws XQueryException {
        // Three paths: in the every-subquery mode the aggregate's referred attributes are checked;
        // otherwise on SQL Server, while updating, the aggregate's argument may be moved into a
        // new project; in every other case only the descent below runs.
        Collection referredAttributes = unOpAggregate.getReferredAttributes();
        if (referredAttributes != null && !referredAttributes.isEmpty()) {
            if (_bFindEveryCorrSubQuery) {
                Set visibleTI = ((Relation) unOpAggregate.getOperand()).visibleTableInstances();
                Set visibleTIFathers = getVisibleTableInstancesFathers(unOpAggregate);
                // The aggregate itself is the root, so decorrelateQuery starts from it.
                checkExpressionList(referredAttributes, unOpAggregate, visibleTI, visibleTIFathers);          
            } else if (_session.databaseType == ExtractorSession.SQLSERVER) {
                if (_bUpdateTree) {
                    // The magic set transformation
                    if (unOpAggregate.getOperand().getExpressionKind() != Expression.RENAME_RELATION) {
                        // Goes ahead only when every referred attribute ends at a temporary table
                        // attribute of column 2; for example, one attribute ending at a base table
                        // attribute stops it.
                        if ( !containsNonTempTableBatch(referredAttributes)) {
                            // create a project with the argument of the Aggregate
                            FunAggregate funAggregate = (FunAggregate) UnOpProject.GetRealExpression((Expression) unOpAggregate.getItemList().get(0)); 
                            Expression operand = unOpAggregate.getOperand();
                            // A project over the old operand that computes only the aggregate's
                            // argument, wrapped in a rename relation with a fresh name.
                            RenameRelation magicSet = new RenameRelation(new UnOpProject(operand, funAggregate.getOperand(), _generationContext), _generationContext.getRelationName());
                            // replace the operand of the funAggregate with the new magicSet
                            funAggregate.setOperand(new AttributeExpression(magicSet, magicSet.getFirstAttribute()));
                            // The new relation becomes the aggregate's only input, so the old
                            // operand now sits below it.
                            unOpAggregate.setOperand(magicSet);
                            // update the go ups into the Expression Tree
                            unOpAggregate.getRoot().accept(new BuildReferredAttributes());
                        }
                    }
                }
            }
        }
        // Descends through the aggregate as through a project, which reaches the new relation when
        // one was built.
        super.visit((UnOpProject)unOpAggregate);
    }
 

    // check the out of place predicates for outer join and put the magic set 
    public void visit(final BinOpOuterJoin outerJoin) throws XQueryException {
        // check the "ON..." of the outer join
        Collection referredAttributes = outerJoin.getReferredAttributes();
        // The referred attributes here hold the ON predicates of the outer join.
        if (referredAttributes != null && !referredAttributes.isEmpty()) {
            Set visibleTI = outerJoin.visibleTableInstances();
            Set visibleTIFathers = getVisibleTableInstancesFathers(outerJoin);
            // A list copy of the referred attributes is passed, and the outer join is the root, so
            // a rewrite starts at it.
            checkExpressionList(AlgebraTools.CreateList(referredAttributes),
                    outerJoin, visibleTI, visibleTIFathers);
        }
        // The descent always runs, after any rewrite has rebuilt the referred attributes.
        super.visit(outerJoin);
    }

    /**
     * Returns false for a null or empty collection and when every attribute resolves to a
     * temporary table attribute of column 2; returns true at the first attribute that resolves to
     * anything else.
     */
    private boolean containsNonTempTableBatch(Collection refferedAttributes) {
        if (refferedAttributes != null && !refferedAttributes.isEmpty()) {
           Iterator iter = refferedAttributes.iterator();
           while (iter.hasNext()) {
              // Every element is cast to AttributeExpression, so the collection must hold only
              // attribute expressions.
              Expression expr = (AttributeExpression)iter.next();
              expr = UnOpProject.GetRealExpression(((AttributeExpression)expr).getUnderlyingExpr());
              // Follows chains of attribute expressions through projects until a node of another
              // kind is reached.
              while (expr.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION) { 
                 expr = UnOpProject.GetRealExpression(((AttributeExpression)expr).getUnderlyingExpr());
              }
              // A temporary table attribute counts only when its column is 2; any other column
              // makes the method return true at once.
              if (expr.getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE) {
                 if ((((TempTableAttribute)expr).getColumn())!= 2) {
                   return true;
                 }
              } else {
                 return true;
              }
           }
        } 
        return false;
    }

    public void visit(final BinOpMerge binOpMerge) throws XQueryException {
        // Turned off when the merge is wrapped, because the wrapping path already visits the new
        // project.
        boolean bcallSuper = true;

        if (_session.databaseType == ExtractorSession.SQLSERVER) {
            // Walk up the fathers of the merge: a rename relation stops the search,
            // a father of kind 40 wraps the merge into a project when one of the
            // referred table instances has an operand of kind 7, 34 or 35
            Expression father = binOpMerge.getFather();

            Collection refferedAttributes = binOpMerge.getReferredAttributes();
            if (refferedAttributes != null && !refferedAttributes.isEmpty()) {
                while (father != null) {
                    switch (father.getExpressionKind()) {
                        // The first rename item above the merge decides the case, and the walk
                        // ends here whatever the result.
                        case Expression.RENAME_ITEM: {
                            boolean someOutOfPlace = false;
                            Iterator iter = refferedAttributes.iterator();

                            // Stops at the first referred attribute whose table instance wraps a
                            // merge, a group or a project; attributes without a table instance are
                            // ignored.
                            while (iter.hasNext() && !someOutOfPlace) {
                                AttributeExpression exp = (AttributeExpression) iter.next();
                                RenameRelation table = exp.getTableInstance();
                                if (table != null) {
                                    switch (table.getOperand().getExpressionKind()) {
                                        case Expression.BIN_OP_MERGE:
                                        case Expression.UN_OP_GROUP:
                                        case Expression.UN_OP_PROJECT:
                                            someOutOfPlace = true;
                                            break;
                                    }
                                }
                            }

                            // Only this case changes the tree; otherwise the walk ends and the
                            // merge is visited normally.
                            if (someOutOfPlace) {
                                bcallSuper = false;

                                List allAttributes = binOpMerge.getAllAttributes();

                                // The merge must expose attributes, because each one becomes an
                                // item of the wrapping project.
                                assert( allAttributes != null && !allAttributes.isEmpty());

                                List projectList = AlgebraTools.CreateList(allAttributes.size());

                                // The father is read before the rename relation is built around
                                // the merge and is used to splice the new project into its place.
                                Expression myFather = binOpMerge.getFather();

                                // create the magic set
                                RenameRelation magicSet = new RenameRelation(binOpMerge, _generationContext.getRelationName());

                                // copy all attributes of the binOpMerge
                                Iterator iterator = allAttributes.iterator();
                                while (iterator.hasNext()) {
                                    Expression expression = (Expression) iterator.next();
                                    // One attribute expression per merge attribute, each bound to
                                    // the new relation.
                                    projectList.add(new AttributeExpression(magicSet, expression));
                                }

                                Expression magicSetProject = new UnOpProject( magicSet, projectList, _generationContext, false);
                                // The project takes the merge's place, the referred attributes
                                // below the father are rebuilt, and the new subtree is visited
                                // with this visitor.
                                myFather.replaceChild(binOpMerge, magicSetProject);
                                myFather.accept(new BuildReferredAttributes());
                                magicSetProject.accept(this);
                            } // end of if (someOutOfPlace)
                            // Setting father to null ends the while loop after this case.
                            father = null;
                            break;
                        }
                        // A rename relation above the merge ends the search without change.
                        case Expression.RENAME_RELATION :
                            father = null;
                            break;
                        default:
                            // Any other father is passed through and the walk moves one level up.
                            father = father.getFather();
                            break;
                    }
                } // end of while loop
            } // end of if BinOpMerge has reffered attribute expressions
        } // end of if correct database type

        // Skipped after wrapping, so the merge's children are not visited twice.
        if (bcallSuper) 
            super.visit(binOpMerge);
    }

    private void reinit() {
        _bFoundOutOfPlaceExpression = false; 
        _bFoundOutOfPlaceExpression = false; 
        _bUpdateTree = true;

        _blockedByExpr = false; // the search for notVisibleTI reach a aggregate
        _blockingExpression = null; // the aggregate or group by
        _bFindEveryCorrSubQuery = false;
     }

    /**
    * Walks up the fathers of the expression and collects the table instances
    * they make visible. The walk stops at a rename relation, or when it comes
    * up from the operand the search depends on.
    */
    private Set getVisibleTableInstancesFathers(Expression root) {
        // Returns null in the every-subquery mode and a new set otherwise; checkContained treats
        // null as adding nothing.
        assert(root != null);

        Set collection = null; 

        if (_bFindEveryCorrSubQuery) { // no visible table for this search
            return(collection);
        }

        collection = new HashSet();

        Expression subPredicateDependent = null;
        // The node the walk came from is tracked only when it is a merge, rename relation, project
        // or aggregate; for other kinds it is null, so no operand test matches it and the father's
        // instances are added.
        switch (root.getExpressionKind()) { // start at this expression or at parent?
            case Expression.BIN_OP_MERGE:
            case Expression.RENAME_RELATION:
            case Expression.UN_OP_PROJECT:
            case Expression.UN_OP_AGGREGATE:
                subPredicateDependent = root;
                break;
        }
        
        Expression subPredicate = root;
        boolean bFinish = false;
        // For example, a restrict under a join adds the join's visible instances and climbs on,
        // while a rename relation that is one of the join's operands stops the walk without adding
        // anything.
        while ( !bFinish && (subPredicate != null) && (subPredicate.getFather() != null) ) {
            Expression father = subPredicate.getFather();
            switch (father.getExpressionKind()) {
	            case Expression.BIN_OP_OUTERJOIN: {
	                // An outer join reached from one of its operands ends the walk; reached from
	                // its predicates, it adds its instances and the walk goes on.
	                if ( ((BinOpOuterJoin)father).getLeftOperand() != subPredicateDependent 
	                        && ((BinOpOuterJoin)father).getRightOperand() != subPredicateDependent) {
	                    addCollection2ToCollection1(collection, ((Relation)father).visibleTableInstances());
	                } else {
	                    bFinish = true;
	                }
	                break;
	            }
	            case Expression.JOIN: {
					// A join whose operand list holds the node the walk came from ends the walk;
					// otherwise its instances are added.
					if (((Join) father).getOperandList().contains(subPredicateDependent)) {
						bFinish = true;
	                } else {
	                    addCollection2ToCollection1(collection, ((Relation)father).visibleTableInstances());
	                }
	                break;
	            }
	            // A rename relation ends the walk without adding its instances.
	            case Expression.RENAME_RELATION:
	                bFinish = true;
			        break;
	            case Expression.UN_OP_PROJECT:
	            case Expression.UN_OP_AGGREGATE:
	            case Expression.UN_OP_RESTRICT:
	            case Expression.UN_OP_SORT: {
					// A unary father adds its instances unless the walk came up from its operand,
					// in which case the walk ends.
					if (subPredicateDependent == ((UnaryAlgebra) father).getOperand()) {
						bFinish = true;
	                } else {
	                    addCollection2ToCollection1(collection, ((Relation)father).visibleTableInstances());
	                }
	                break;
	            }
	        }
            // Kinds not listed above, such as merges and groups, are passed through without adding
            // anything.
            subPredicate = father;
            subPredicateDependent = null;
            switch (subPredicate.getExpressionKind()) {
            	case Expression.BIN_OP_MERGE:
            	case Expression.RENAME_RELATION:
            	case Expression.UN_OP_PROJECT:
            	case Expression.UN_OP_AGGREGATE:
                // Only these kinds become the tracked node for the next father.
                subPredicateDependent = subPredicate;
            }
        }

        // May be empty when the first father ends the walk at once.
        return(collection);
    }
    
    /**
     * Decorrelates the expressions of the collection that refer to table instances
     * that are neither visible at the node nor at its fathers.
     * The method returns true in case of successful decorrelation.
     * If the tree is not to be updated, no nodes are decorrelated.
     */
    private boolean checkExpressionList(
    		Collection correlatedAttributes, 
    		Expression root, 
    		Set setOfVisibleTA, 
    		Set visibleTIFathers) throws XQueryException 
    {
        assert(root != null);
        boolean bResult = false;

        // look for each attribute expression in the list and check the referedTI
        if ( correlatedAttributes != null && !correlatedAttributes.isEmpty()) {
            // Collects every out-of-place expression first, so the rewrite below runs once with
            // all of them.
            List replacingParamToRemoveList = AlgebraTools.CreateList();

            Iterator iterator = correlatedAttributes.iterator();
            while ( iterator.hasNext()) {
                Expression expression = (Expression) iterator.next();
                // These table instances are compared against the node's visible set and those of
                // its fathers.
                Set referredTableInstances = expression.getReferredTableInstances();

                // check the std visible Table Instances and the std visible TI of the fathers (for join and merge)
                boolean bContained = this.checkContained(referredTableInstances, setOfVisibleTA, visibleTIFathers);

                // An expression whose attribute is of an unsortable type is never counted as out
                // of place, even when its table instances are not visible.
                if ( !bContained && isSortableColumn(expression) ) {
                    _bFoundOutOfPlaceExpression = true;
                    if (_logger.isLoggable()) {
                        _logger.log(THIS_CLASS_NAME, "checkExpressionList", _bUpdateTree ? "Found out of place predicate" : "Found another of place predicate");
                        _logger.log(THIS_CLASS_NAME, "checkExpressionList", "VisibleTI " + this.getTINames(setOfVisibleTA));
                        _logger.log(THIS_CLASS_NAME, "checkExpressionList", "VisibleTIFather " + this.getTINames(visibleTIFathers));
                        _logger.log(THIS_CLASS_NAME, "checkExpressionList", "referredTI " + this.getTINames(referredTableInstances));
                        _logger.log(THIS_CLASS_NAME, "checkExpressionList", "out of place " + expression.toString());
                        if (_bUpdateTree) {
                            _logger.log(THIS_CLASS_NAME, "checkExpressionList", "for Tree" + root.getRoot().toString()) ;
                        }
                    }
                    // In the detection pass one hit is enough, so the loop ends and nothing is
                    // collected.
                    if ( !_bUpdateTree ) {
                        break;
                    }
                    replacingParamToRemoveList.add(expression);
				}
            }
             // check if someOutOfPlace is true
            if ( !replacingParamToRemoveList.isEmpty() ) {
                // The flag was already set in the loop; the rewrite below starts only when
                // something was collected.
                _bFoundOutOfPlaceExpression = true;
                // The root is taken before the rewrite, and the passes after it run from this
                // node.
                Expression rootTree = root.getRoot();
				// A merge root goes through decorrelateMerge, which splits its branches; any other
				// root goes straight to decorrelateQuery with predicates enabled.
				if (root.getExpressionKind() == Expression.BIN_OP_MERGE) {
					bResult = this.decorrelateMerge((BinOpMerge) root,
							   replacingParamToRemoveList, setOfVisibleTA, visibleTIFathers);
                } else {
                    bResult = decorrelateQuery(root, replacingParamToRemoveList, true); 
                }
                
                // The outer joins are simplified before the tree check and the rebuild of referred
                // attributes, and all three run only after a successful rewrite.
                if ( bResult ) {
                    // Don't forget to call SimplifyOuterJoin
                    rootTree.accept(new SimplifyOuterJoinVisitor());

                    assert(CheckAlgebraVisitor.CheckTree(rootTree));
                    // update the go ups into the Expression Tree
                    rootTree.accept(new BuildReferredAttributes());
                }
             }
         }
        return(bResult);
    }

    // don't apply a decorrelation on fields with 
    // type that are not sortable
    // Ex: blob, bitfile, ...
    private boolean isSortableColumn(Expression referredExpression) throws XQueryException
    {
    	// Defaults to true, so an expression of any kind not tested below, or null, counts as
    	// sortable.
    	boolean bResult = true;

        // Unwraps chains of attribute expressions, seeing through projects, down to the expression
        // that holds the type.
        while (referredExpression != null
                && referredExpression.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION) {
            referredExpression = UnOpProject.GetRealExpression(((AttributeExpression)referredExpression).getUnderlyingExpr());
        }

		// Plain and table function attributes take sortability from their metadata type.
		if ( referredExpression != null && referredExpression.getExpressionKind() == Expression.ATTRIBUTE) {
				bResult = ((Attribute) referredExpression).getAttributeMetaData().getType().getSortable();
		} else if (referredExpression != null && referredExpression.getExpressionKind() == Expression.TABLE_FUNCTION_ATTRIBUTE) {
            bResult = ((TableFunctionAttribute) referredExpression).getAttributeMetaData().getType().getSortable();
        } else if (referredExpression != null && referredExpression.getExpressionKind() == Expression.XMLQUERYTABLE_ATTRIBUTE) {
            // XML query table attributes always count as unsortable.
            bResult = false;
        }

        return(bResult);
   } 
    
    /**
     * Splits the merge's branch projects into those that refer to invisible table instances and
     * those that do not, rebuilds the merge with the correlated branches first, then decorrelates
     * each correlated branch. For example, branches P1, P2, P3, P4 with only P2 correlated become
     * merge(P2, U), where U is a project over merge(merge(P1, P3), P4). Always returns true.
     */
    private boolean decorrelateMerge(
    		final BinOpMerge binOpMerge, 
    		final List correlatedAttributes, 
    		final Set setOfVisibleTA,
    		final Set visibleTIFathers) throws XQueryException
    {
        // Read before the merge is replaced, since the replacement is spliced into this father.
        Expression father = binOpMerge.getFather();

        List allUnOpProjects = binOpMerge.getAllUnOpProjects();

        List correlatedProject = AlgebraTools.CreateList();
        List uncorrelatedProject = AlgebraTools.CreateList();

        // A branch is correlated as soon as one of its referred attributes has a table instance
        // visible neither at the merge nor at its fathers.
        int size = allUnOpProjects.size();
        for (int i=0; i < size; i++) {
            Expression exp = (Expression) allUnOpProjects.get(i);
            Set referredAttr = exp.getReferredAttributes();
           	boolean correlated = false;
            if ( referredAttr != null && !referredAttr.isEmpty()) {
            	Iterator iter = referredAttr.iterator();
                while (iter.hasNext() && !correlated) {
					Expression attr = (Expression) iter.next();
					Set tableIS = attr.getReferredTableInstances();
                    correlated = !checkContained(tableIS, setOfVisibleTA, visibleTIFathers);
                }
            }

            if (correlated) 
                correlatedProject.add(exp); 
            else 
                uncorrelatedProject.add(exp);  
        }

        // At least one branch must be correlated, because checkExpressionList only calls this
        // method after finding an out-of-place expression.
        assert !correlatedProject.isEmpty() : "Should have found at least one correlated project";

        // The original distinct flag is carried over to the new top of the rebuilt merge.
        boolean distinct = binOpMerge.getDistinct();
		Expression uncorrelatedTree = null;

		// No uncorrelated branch leaves the tree null; one is used as it stands; more are merged
		// left-deep.
		switch(uncorrelatedProject.size())
        {
			case 0:
				break;
			case 1:
				uncorrelatedTree = (Expression) uncorrelatedProject.get(0);
				break;
			default: {
                // second merge uncorrelated project
                BinOpMerge merge = new BinOpMerge((Expression)uncorrelatedProject.get(0), (Expression)uncorrelatedProject.get(1));
                int size2 = uncorrelatedProject.size();
                for (int j=2; j<size2; j++) {
                    merge = new BinOpMerge(merge, (Expression)uncorrelatedProject.get(j));
                }

                // The merged uncorrelated branches get a fresh relation name so the project can
                // refer to them.
                RenameRelation relation = new RenameRelation(merge, _generationContext.getRelationName());

                // project on the merge  which use all attributes
                List attributes = merge.getAllAttributes();

                UnOpProject project = new UnOpProject(relation, _generationContext);

                int size3 = attributes.size();
                for (int j = 0; j < size3; j++) {
                    Expression attr = (Expression)attributes.get(j);
                    Expression renameItem;
                    // A null literal column is copied as a new null literal with the same name;
                    // every other column becomes an attribute expression on the new relation.
                    if (UnOpProject.GetRealExpression(attr).getExpressionKind() == Expression.LIT_NULL) {
                        renameItem = new RenameItem(new LitNull(), attr.getName());
                    } else {
                        renameItem = new AttributeExpression(relation, attr); 
                    }
                    project.addItem(renameItem);
                }
				// This project stands for all uncorrelated branches in the rebuilt merge.
				uncorrelatedTree = project; 
            }
			 break;
        }


		// Correlated branches come first in their original order, and the combined uncorrelated
		// tree, if any, comes last.
		List listReplace = AlgebraTools.CreateList(correlatedProject);

		if (uncorrelatedTree != null) {
			listReplace.add(uncorrelatedTree);
        }

        Expression expressionToReplace = null;

		switch(listReplace.size())
        {
		case 0:
			assert(false);
		case 1:
			assert(false);
                expressionToReplace = (Expression)listReplace.get(0);
				switch(expressionToReplace.getExpressionKind())
				{
					case Expression.BIN_OP_MERGE:
						((BinOpMerge)expressionToReplace).setDistinct(distinct);
						break;
					case Expression.UN_OP_PROJECT:
					case Expression.UN_OP_AGGREGATE:
						((UnOpProject)expressionToReplace).setDistinct(distinct);
						break;
				}
				break;
			default:
                // Two or more entries are merged left-deep, for example three entries become
                // merge(merge(a, b), c).
                BinOpMerge merge = new BinOpMerge((Expression)listReplace.get(0),(Expression) listReplace.get(1));
                int size4 = listReplace.size();
                for (int k=2 ; k<size4; k++) {
					Expression exp = (Expression)listReplace.get(k);
					merge = new BinOpMerge(merge, exp);
				}

                 // Only the top merge receives the original distinct flag.
                 merge.setDistinct(distinct);
                 expressionToReplace = merge;
                 break;
        }

        // update all go up into the algebraTree of the replaced node
		List allAttributes = binOpMerge.getAllAttributes();
        // Maps each old merge attribute to the attribute of the same name on the replacement, so
        // the replacement must expose every old name.
        Map formerAttributesReplacementMap = new HashMap();

        int size5 = allAttributes.size();
        for (int j = 0; j < size5; j++) {
            Expression father_attr = (Expression) allAttributes.get(j);
            Expression attr = ((Relation)expressionToReplace).getAttribute(father_attr.getName());
            formerAttributesReplacementMap.put(father_attr, attr);
        }

        // References above the merge are switched to the new attributes before the merge itself is
        // replaced in its father.
        TopDownReplacer replacer = new TopDownReplacer(formerAttributesReplacementMap);
        // Applies the replacement from the father of the old merge.
        father.accept(new BottomUpTractor(replacer));
        // The old merge leaves the tree here; its branches now hang under the new merge.
        father.replaceChild(binOpMerge, expressionToReplace);


		assert(correlatedProject.size() > 0);

		// Only the first correlated branch receives the join predicates; the later ones and the
		// uncorrelated tree only get the magic set columns exposed.
		size5 = correlatedProject.size();
		for (int j= 0; j< size5; j++) {
            Expression origin = (Expression) correlatedProject.get(j);
		    // The same list of out-of-place expressions is passed for every branch.
		    decorrelateQuery(origin, correlatedAttributes, j==0);
		}
        
        if (uncorrelatedTree != null) {
        	decorrelateQuery(uncorrelatedTree, correlatedAttributes, false);
        }

		// When the replacement is a merge, the names of its branches are reconciled by
		// checkNamesUnion.
		if (expressionToReplace.getExpressionKind() == Expression.BIN_OP_MERGE)
			GenerateAlgebraVisitor.checkNamesUnion((BinOpMerge) expressionToReplace);
 
       return(true);
    }

    /**
     *  
     * The Algorithm implements the magic set transformation 
     */
    private boolean decorrelateQuery(Expression origin, List correlatedAttributes, boolean bSetPredicates) throws XQueryException
    {
        assert(origin != null);

        assert((origin.getExpressionKind() == Expression.UN_OP_PROJECT) ||
            (origin.getExpressionKind() == Expression.UN_OP_AGGREGATE) ||
            (origin.getExpressionKind() == Expression.BIN_OP_MERGE) ||
            (origin.getExpressionKind() == Expression.BIN_OP_OUTERJOIN)) : "Invalid origine " + origin;

            assert(correlatedAttributes != null && !correlatedAttributes.isEmpty());

        boolean bResult = false;
        // The table instances visible at the origin are subtracted from those referred by the
        // correlated expressions; the rest must be brought in through magic sets.
        Set setOfVisibleTA = ((Relation)origin).visibleTableInstances();
        Set setOfNotVisibleTI = getNotVisibleTableInstances(correlatedAttributes, setOfVisibleTA);

        // replacing each aggregate when there is a corr sub query remaining
        while (true) {
            // Cleared on each pass because findVisibleNode only ever sets the block flag.
            _blockingExpression = null;
            _blockedByExpr = false;
            // find the top corelation which have sill not visible TI and one of those TI is
            // contained into, stop too when a xf_value is reached
            Set setOfCorrTI = new HashSet(setOfNotVisibleTI);
            // Climbs to the first relation above the origin where at least one remaining instance
            // becomes visible; on return the copy holds only the instances still invisible there.
            Expression breakPoint = findVisibleNode(origin, setOfCorrTI, false);
            if (breakPoint == null
                    || breakPoint.getExpressionKind() == Expression.UN_OP_CHANGE
                    || breakPoint.getExpressionKind() == Expression.UN_OP_DELETE
                    || (_bFindEveryCorrSubQuery && _blockedByExpr 
                            && _blockingExpression.getExpressionKind() != Expression.UN_OP_AGGREGATE)) {
                // The loop ends, with whatever result was reached so far, when no break point
                // exists, when it is a change or delete node, or in the every-subquery mode when
                // the block is not an aggregate.
                break;
            }

            // The instances resolved at this break point. For example, with {A, B} still invisible
            // and only A visible at the break point, setOfCorrTI becomes {B} and notVisible
            // becomes {A}; the next pass handles B.
            Set notVisible = new HashSet(setOfNotVisibleTI);
            notVisible.removeAll(setOfCorrTI);

            // A second climb that also counts the fathers' visible instances; its result decides
            // where the predicates go.
            Expression visibleNode = findVisibleNode(origin, new HashSet(setOfNotVisibleTI), true);

            if (_logger.isLoggable()) {
                _logger.log(THIS_CLASS_NAME, "decorrelateQuery", "Decorrelating : " + this.getTINames(notVisible));
                _logger.log(THIS_CLASS_NAME, "decorrelateQuery", "Origine : " + origin);
            }

            // Collects the attributes of the correlated expressions whose table instance is not
            // visible at the origin, duplicates included.
            List attributesCorr = getNotVisibleAttributeExpressions(correlatedAttributes, setOfVisibleTA);
            Map formerAttributesReplacementMap = new HashMap(attributesCorr.size());
            
            Iterator iter = attributesCorr.iterator();
            while (iter.hasNext()) {
                AttributeExpression attr = (AttributeExpression) iter.next();
                // Only attributes of the instances resolved at this break point are keys; their
                // values stay null until createMagicQuery fills them.
                if (notVisible.contains(attr.getTableInstance())) formerAttributesReplacementMap.put(attr, null);
            }
            // Builds the magic set from clones of the resolved instances below the break point and
            // fills each map value with the matching magic set attribute.
            Expression newLeftOperand = createMagicQuery(breakPoint, notVisible, formerAttributesReplacementMap);
            // This node receives the predicates, after stepping through an outer join to its left
            // operand and through a project or aggregate to its operand.
            Expression breakPointFather = visibleNode;

            // correction for binOpOutJoin
            if (breakPointFather.getExpressionKind() == Expression.BIN_OP_OUTERJOIN) {
                breakPointFather = ((BinOpOuterJoin)breakPointFather).getLeftOperand();
            }
            if ( (breakPointFather.getExpressionKind() == Expression.UN_OP_PROJECT)
                 || (breakPointFather.getExpressionKind() == Expression.UN_OP_AGGREGATE) ) {
                breakPointFather = ((UnOpProject)breakPointFather).getOperand();
            }

            // update all the reference to the removed column in the tree
            // this is done for the correlated table instance functions
            TopDownReplacer replacer = new TopDownReplacer(formerAttributesReplacementMap);
            // Inside the origin, every reference to a resolved instance is switched to the magic
            // set attribute.
            origin.accept(replacer);

            // descend from the origin through outer join left operands and
            // unary operands to find the node where the magic set is joined
            Expression breakPointOrigin = origin;
            // For example, an origin that is a project over a restrict over a rename relation ends
            // at the restrict, which createJoin then turns into a join.
            Expression aux = origin;
            while (aux != null) {
                breakPointOrigin = aux;
                switch (breakPointOrigin.getExpressionKind()) {
                    case Expression.BIN_OP_OUTERJOIN:
                        aux = ((BinOpOuterJoin)breakPointOrigin).getLeftOperand();
                        break;
                    case Expression.UN_OP_GROUP:
                    case Expression.UN_OP_PROJECT:
                    case Expression.UN_OP_AGGREGATE:
                        aux = ((UnaryAlgebra)breakPointOrigin).getOperand();
                        break;
                    default:
                        aux = null;
                        break;
                }
            }
	
			// The magic set joins the subquery at the node found above, and the join returned is
			// where upDateMirror starts.
			Expression join = createJoin(breakPointOrigin, newLeftOperand, null);

            // In the every-subquery mode, a block by an aggregate means the aggregate must become
            // a relation joined beside the break point instead of a value computed inside an
            // expression.
            if (_bFindEveryCorrSubQuery && _blockedByExpr) {
                if (_logger.isLoggable()) {
                    _logger.log(THIS_CLASS_NAME, "decorrelateQuery", "Blocked by expression:" + _blockingExpression);
                }
                switch (_blockingExpression.getExpressionKind()) {
                    case Expression.UN_OP_AGGREGATE: {
                        // The aggregate must have exactly one parameter; its value is what
                        // replaces the aggregate in the expression above.
                        List params = ((UnOpAggregate) _blockingExpression).getParameterList();
                        assert(params.size() == 1);
                        Expression keptAttribute = (Expression) params.get(0);
                        // Seen through projects and casts, the parameter must be a FunAggregate or
                        // a DfSqlGenericFunction.
                        Expression param = UnOpProject.GetRealExpression(keptAttribute);
                        // Read before the aggregate is wrapped in a new rename relation, so the
                        // aggregate can be replaced in its original father afterward.
                        Expression blockingExpFather = _blockingExpression.getFather();
                        RenameRelation newCorrelation = new RenameRelation(_blockingExpression, _generationContext.getRelationName());
                        while (param.getExpressionKind() == Expression.XF_CAST) {
                            param = ((XfCast)param).getExpression();
                        }

                        assert(param instanceof FunAggregate || param instanceof DfSqlGenericFunction);

                        // case of count
                        if ((param instanceof FunAggregate) && ((FunAggregate)param).getOperator() == 1) {
                            // The clone map gives a fresh copy of the magic set for the left side
                            // of the outer join, so the magic set already joined in the subquery
                            // is not shared.
                            Map map = new HashMap();
                            Expression cloneLeftOperand = newLeftOperand.cloneExpression(map);
                            // Every row of the magic set copy is kept, with the aggregate rows
                            // matched on the right.
                            Expression outerJoin = new BinOpOuterJoin(cloneLeftOperand, newCorrelation,
                                0, null);
                            // The replacer rewrites references inside the aggregate to the magic
                            // set attributes.
                            newCorrelation.accept(replacer); // update go up for (func count, Size, ...)
                            // The outer join is spliced in at the node that receives the
                            // predicates.
                            breakPointFather = createJoin(breakPointFather, outerJoin, null);

                            // keyMap pairs each cloned magic set attribute with a fresh copy of
                            // the original one; the main map is then pointed at the clones.
                            Map keyMap = new HashMap(formerAttributesReplacementMap.size());
                            iter = formerAttributesReplacementMap.keySet().iterator();
                            while (iter.hasNext()) {
                                AttributeExpression origKey = (AttributeExpression)iter.next();
                                AttributeExpression newValue = ((AttributeExpression)formerAttributesReplacementMap.get(origKey));
                                keyMap.put(newValue.cloneExpression(map), newValue.cloneExpression());
                                formerAttributesReplacementMap.put(origKey, newValue.cloneExpression(map));
                            }
                            // Exposes the magic set columns from the subquery join up to the new
                            // outer join.
                            upDateMirror(keyMap, join, outerJoin);

                            // The equality predicates between copy and original magic set columns
                            // become the ON list of the outer join.
                            List predicatListReplacement = createPredicates(keyMap);

                            // add the predicates
                            addPredicatesToExpression(predicatListReplacement, outerJoin);
                            // From here on the outer join counts as the join for the mirror update
                            // at the end of this pass.
                            join = outerJoin;
                            BinOpOuterJoin binOpOuterJoin = (BinOpOuterJoin) outerJoin;

                            Expression myFather = outerJoin.getFather();
                            UnOpProject project = new UnOpProject(outerJoin, _generationContext);

                            // IFNULL turns the missing aggregate value of a magic set row without
                            // a match into the literal 0.
                            Expression emptyFunction = JdbcEscape.IFNULL(
                                            new AttributeExpression(newCorrelation, keptAttribute), 
                                            new LitGeneric(0));
                            Expression fatherOfCast = param.getFather();
                            // cast may differ between origin and target values, to avoid an incompatible value, let's
                            // cast the "IFNULLed" value up to the old one.
                            while (fatherOfCast.getExpressionKind() == Expression.XF_CAST) {
                                Expression castOperand = ((XfCast)fatherOfCast).getExpression();
                                emptyFunction = new XfCast(emptyFunction, ((XfCast)fatherOfCast).getTargetType());
                                fatherOfCast.getFather().replaceChild(fatherOfCast, castOperand);
                                fatherOfCast = fatherOfCast.getFather();
                            }
                            // The project's new item becomes the value that replaces the aggregate
                            // above.
                            keptAttribute = project.addItem(emptyFunction);

                            newCorrelation = new RenameRelation(project, _generationContext.getRelationName());

                            // The outer join is replaced by a rename relation over the project,
                            // named afresh.
                            myFather.replaceChild(binOpOuterJoin, newCorrelation); 
                        } else {
                        	// Restricts directly above the split point are skipped.
                        	Expression currentExpression = breakPointFather;
                        	while (currentExpression.getExpressionKind() == Expression.UN_OP_RESTRICT) {
                        		currentExpression = ((UnOpRestrict)currentExpression).getOperand();
                        	}
                        		
                        	Expression sonJoin = currentExpression;
                            if (currentExpression.getExpressionKind() == Expression.JOIN) {
                            	// The new mode moves out of the join only the operands that are
                            	// among the instances resolved at this level; the old mode moves
                            	// all of them.
                            	if (_useNew) {
                            	    List operands = ((Join) sonJoin).getOperandList();
                            	    List notVisibleOperands = AlgebraTools.CreateList();
                            	    Iterator it = notVisible.iterator();
                            	    // All notVisible TIs are blocked into one outer join: they are removed from the
                            	    // join they are linked to and put apart next to the aggregate
                            	    while (it.hasNext()) {
                            	      // Each resolved instance that is a direct operand of the
                            	      // join is taken out of it.
                            	      Expression potOperand = (Expression)it.next();
                            	      if (operands.contains(potOperand)) {
                            	      	notVisibleOperands.add(potOperand);
                            	      	operands.remove(potOperand);
                            	      }
                            	    }
                            	    
                            	    Expression correlatedJoin = null;
                                    // None taken out: all operands move into a new join and the
                                    // old join is left empty. One: it is used directly. Several:
                                    // they form a new join.
                                    switch (notVisibleOperands.size()) {
                                      // no operands blocked, move all operands into a new Join
                            	      case 0:
                            	        correlatedJoin = new Join(((Join) sonJoin).getOperandList(), null);
                            	        ((Join) sonJoin).setOperandList(AlgebraTools.CreateList());
                            	        break;
                            	      case 1:
                            	        correlatedJoin = (Expression) notVisibleOperands.get(0);
                            	        break;
                            	      default:
                            	        correlatedJoin = new Join(notVisibleOperands, null);
                            	        break;
                            	    }

                            	    // The moved operands become the left side of an outer join
                            	    // with the aggregate relation on the right, added as one more
                            	    // operand of the old join.
                            	    breakPointFather = new BinOpOuterJoin(correlatedJoin, newCorrelation, 0, null);
                            	    ((Join)currentExpression).addOperand(breakPointFather);
                            	} else {
                            		// All operands move into a new join on the left of the outer
                            		// join, which then becomes the old join's only operand.
                            		Join correlatedJoin = new Join(((Join) sonJoin).getOperandList(), null);
                            		breakPointFather = new BinOpOuterJoin(correlatedJoin, newCorrelation, 0, null);
                            		List listOperands = AlgebraTools.CreateList(); 
                                    listOperands.add(breakPointFather);
                            		((Join)currentExpression).setOperandList(listOperands);
                            	}
                            } else {
                            	// A node that is not a join is wrapped in an outer join with the
                            	// aggregate relation and replaced in its father.
                            	Expression currentFather = currentExpression.getFather();
	                            breakPointFather = new BinOpOuterJoin(currentExpression, newCorrelation, 0, null);
                            	currentFather.replaceChild(currentExpression, breakPointFather);
                            }
                        }
                        // The aggregate's place in its original father now holds a reference to
                        // the kept attribute of the new relation.
                        boolean replaced = blockingExpFather.replaceChild(_blockingExpression,
                                             new AttributeExpression(newCorrelation, keptAttribute));
                        assert replaced : "replace the aggregate with a reference to the decorrelated aggregate failed";
                        break;
                    }
                    default:
                        // Blocks by anything other than an aggregate end the loop earlier, so this
                        // branch is not reached in normal use.
                        assert(false) : "Not supported yet " + _blockingExpression;
                        break;
                }
            }

            // update the mirror without tableInstance Father join
            if ( bSetPredicates) {
                // The magic set columns are exposed from the join up to the node that takes the
                // predicates, and the predicates are added there or at the nearest father able to
                // hold them.
                upDateMirror(formerAttributesReplacementMap, join, breakPointFather);
                List predicatListReplacement = createPredicates(formerAttributesReplacementMap);
                // add the predicates
                addPredicatesToExpression(predicatListReplacement, breakPointFather);
            } else {
                // Without predicates the columns are only exposed up to the join's father.
                upDateMirror(formerAttributesReplacementMap, join, join.getFather());
            }

            // Set on every completed pass, so a later pass that stops early still returns true.
            bResult = true;

            // The instances still invisible at this break point are handled in the next pass; the
            // method returns once none remain.
            setOfNotVisibleTI = setOfCorrTI;
            if (setOfNotVisibleTI.isEmpty())
                return(bResult);
        }  // while endless loop

        // Reached only through the break above.
        _logger.log(THIS_CLASS_NAME, "decorrelateQuery", "Will not be decorrelated.");
        return(bResult);
    }
    
    /**
     * Builds one predicate per map entry comparing the original attribute with its replacement,
     * cloning both sides for each use. For example A.x and M.x give (A.x = M.x) OR (A.x IS NULL
     * AND M.x IS NULL).
     */
    private List createPredicates(Map predicates) throws XQueryException {
        List predicatListReplacement = AlgebraTools.CreateList();
        Iterator iter;
        BinaryAtomicOp binOpCompare = null;

        iter = predicates.keySet().iterator();
        while ( iter.hasNext()) {
            AttributeExpression origAttributeExpressionDup = (AttributeExpression)iter.next();
            AttributeExpression newAttributeExpressionDup = (AttributeExpression)predicates.get(origAttributeExpressionDup);
            binOpCompare
                = new BinOpCompare(
                    Constants.EQ_COMPOP,
                    origAttributeExpressionDup.cloneExpression(), 
                    newAttributeExpressionDup.cloneExpression());
                    
            boolean pragma = true;
            if (_session.databaseType == ExtractorSession.ORACLE && 
            		_pragmas.oracleOuterJoinBug()) {
            	pragma = false;
            }
            Expression origUnderlyingExpr = origAttributeExpressionDup.getUnderlyingExpr();
            if (pragma && (origUnderlyingExpr != null) && (origUnderlyingExpr.getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE)) {
            	switch(((TempTableAttribute)origUnderlyingExpr).getColumn()) {
            		case 2 :
            		case 3 :
            			pragma = false;
            	}
            }
            if (pragma) {
            	binOpCompare = new BinOpBoolean(Constants.OR, binOpCompare,
            			new BinOpBoolean(Constants.AND, new UnOpIsNull(origAttributeExpressionDup.cloneExpression()),
                        		new UnOpIsNull(newAttributeExpressionDup.cloneExpression())));
            }
                
            // Predicates follow the iteration order of the map keys.
            predicatListReplacement.add(binOpCompare);
         }
        return(predicatListReplacement);
    }

    /**
     * Outer joins, joins and restricts take the predicates directly; other kinds pass them up to
     * the nearest father that can hold them.
     */
    private void addPredicatesToExpression(List predicatListReplacement, Expression binaryOperator) {
        switch (binaryOperator.getExpressionKind()) {
            case Expression.BIN_OP_OUTERJOIN: {
                ((BinOpOuterJoin)binaryOperator).addPredicateList(predicatListReplacement);
               break;
            }
            case Expression.JOIN: {
                ((Join)binaryOperator).addPredicateList(predicatListReplacement);
                break;
            }
            case Expression.UN_OP_RESTRICT: {
                ((UnOpRestrict)binaryOperator).addPredicateList(predicatListReplacement);
                break;
            }
            // These unary kinds get a new restrict inserted between them and their operand.
            case Expression.UN_OP_PROJECT:
            case Expression.UN_OP_AGGREGATE:
            case Expression.UN_OP_DELETE:
            case Expression.UN_OP_CHANGE: {
                // insert a restrict holding the predicates below the node
                UnOpRestrict newUnOpRestrict;
                newUnOpRestrict = new UnOpRestrict(((UnaryAlgebra)binaryOperator).getOperand(), predicatListReplacement);
                ((UnaryAlgebra)binaryOperator).setOperand(newUnOpRestrict);
                break;
            }
            default:
                assert(binaryOperator.getFather() != null);
                // The climb must reach a holding node before running out of fathers, which the
                // assertion checks.
                addPredicatesToExpression(predicatListReplacement, binaryOperator.getFather());
                break;
        }
    }

    /**
     * Splices source into the tree at destination and returns the node that joins them, which must
     * have a father. For example, a restrict with predicate p over a relation R, with source M,
     * becomes Join(M, R) with p, placed where the restrict was.
     */
    private Expression createJoin(Expression destination, Expression source, List binOpComparatorList) {
        Expression joinExpr = null;
        boolean bAssert = false;

        // A restrict destination gives up its predicates, together with any passed in, and is
        // removed from the tree; the call repeats on its operand.
        if (destination.getExpressionKind() == Expression.UN_OP_RESTRICT) {
            List copyPredicateList = AlgebraTools.CreateList(((UnOpRestrict)destination).getPredicateList());
            ((UnOpRestrict)destination).getPredicateList().clear();

            addCollection2ToCollection1(copyPredicateList, binOpComparatorList);

            Expression operand = ((UnOpRestrict)destination).getOperand();
            // The restrict's operand takes its place in the restrict's father before the recursive
            // call.
            destination.getFather().replaceChild(destination, operand);

            // insert List into operand
            // remove destination
            joinExpr = createJoin(operand, source, copyPredicateList);
        } else if (source.getExpressionKind() == Expression.UN_OP_RESTRICT) {
            assert(bAssert == true);
        } else if ( (destination.getFather() != null) && (destination.getFather().getExpressionKind() == Expression.UN_OP_RESTRICT) ){
            assert(bAssert == true);
        } else if (destination.getExpressionKind() == Expression.JOIN) {
            // A join destination takes the source as its first operand and adds the predicates.
            assert(source.getExpressionKind() != Expression.DUMMY_TABLE
                        && source.getExpressionKind() != Expression.JOIN);
            ((Join)destination).getOperandList().add(0, source);
            source.setFather(destination);
            ((Join)destination).addPredicateList(binOpComparatorList);
            joinExpr = destination;
        } else if (destination.getFather() != null && destination.getFather().getExpressionKind() == Expression.JOIN) {
            assert(bAssert);
        } else {
            joinExpr = null;
            // A dummy table is replaced by the source, wrapped in a restrict when there are
            // predicates.
            if (destination.getExpressionKind() == Expression.DUMMY_TABLE) {
                Expression myFather = destination.getFather();

                if (destination.getExpressionKind() == Expression.UN_OP_RESTRICT) {
                    // insert List into operand
                    ((UnOpRestrict)myFather).addPredicateList(binOpComparatorList);
                    joinExpr = myFather;
                } else {
                    if (binOpComparatorList != null && !binOpComparatorList.isEmpty() )
                        source = new UnOpRestrict(source, binOpComparatorList);
                    joinExpr = source;
                }
                myFather.replaceChild(destination, source);
            } else {
                Join join = null;
                // The join used is the source itself, the join above the source, or a new join
                // holding the source.
                if (source.getExpressionKind() == Expression.JOIN) {
                    join = (Join)source;
                } else if ((source.getFather() != null) && (source.getFather().getExpressionKind() == Expression.JOIN)) { 
                    join = (Join)source.getFather();
                } else {
                    join = new Join();
                    join.addOperand(source);
                }
                /* store the predicates into the Join and add the destination as son */

                join.addPredicateList(binOpComparatorList);

                Expression joinUpdateExpr = join;
                Expression myFather = destination.getFather();
                // Below a rename relation the join goes in through a new project rather than
                // directly.
                if (myFather.getExpressionKind() == Expression.RENAME_RELATION) {
                    joinUpdateExpr = new UnOpProject(join, _generationContext);
                }
                // The destination is replaced first and then added as an operand of the join.
                myFather.replaceChild(destination, joinUpdateExpr);

                join.addOperand(destination);
                joinExpr = join;
            }
        }
        assert (joinExpr != null) && (joinExpr.getFather() != null);
        return(joinExpr);
    }

    /**
     * Returns the union of the table instances referred by all correlated expressions, minus the
     * instances in the second argument; null removes nothing.
     */
    private Set getNotVisibleTableInstances(List correlatedAttributes, Collection refferedAttributes )
    {
        Set tableNotVisible = new HashSet();
        int i = 0;
        int size = correlatedAttributes.size();
        
        for ( ; i < size ; i++)    {
            tableNotVisible.addAll(((Expression)correlatedAttributes.get(i)).getReferredTableInstances());
         }
         if (refferedAttributes != null)
            tableNotVisible.removeAll(refferedAttributes);
         return(tableNotVisible);
    }

    /**
     * Collects the referred attributes of all correlated expressions and drops those whose table
     * instance is in the visible set.
     */
    private List getNotVisibleAttributeExpressions(List correlatedAttributes, Collection visibleAttributes){
        List attributesCorr = AlgebraTools.CreateList();
        int size = correlatedAttributes.size();
        for(int i = 0; i < size; i++) {
            attributesCorr.addAll(((Expression)correlatedAttributes.get(i)).getReferredAttributes());
        }

        int size2 = attributesCorr.size();
        // Walks backward so that removing by index does not skip the next element.
        for (int j = size2 - 1; j >= 0; j--) {
            AttributeExpression attr = (AttributeExpression)attributesCorr.get(j);
            if (visibleAttributes != null && visibleAttributes.contains(attr.getTableInstance())) {
                attributesCorr.remove(j);
            }
        }

        return(attributesCorr);
    }

    /**
     * Climbs from the expression to the first relation where the given instances become visible,
     * removing them from the set as they appear. The climb stops when the set is empty or smaller
     * than at the start, so with {A, B} it stops where A alone appears and leaves {B} in the set.
     */
    private Expression findVisibleNode(final Expression expression, Set setOfNotVisibleTI, boolean isFather)  {
        assert(setOfNotVisibleTI != null && !setOfNotVisibleTI.isEmpty());
        Expression rootNotVisible = expression;
        boolean blocked = false;
        boolean finish = false;
        assert((!isFather) || (isFather && checkNotVisible(rootNotVisible, setOfNotVisibleTI)));

        // The starting size is what a shrink of the set is measured against.
        int sizeInit = setOfNotVisibleTI.size();
	  boolean updateSet = false;

        // Starts at the origin node; later passes through the loop move it up only while no
        // blocking father has been met.
        _blockingExpression = rootNotVisible;
        Expression origin = rootNotVisible;
        // up to the some point in the tree all the corelated tableInstance must be visible
        while ( !finish && !updateSet) {
            rootNotVisible = origin;
            origin = rootNotVisible.getFather();
            assert(origin != null) : "Couldn't find node so that all notVisibleTI are visible : " + setOfNotVisibleTI;
            // Every non-relation father, such as a function, is crossed and marks the search as
            // blocked; once blocked, it stays blocked for the rest of the climb.
            while (!(origin instanceof Relation)) {
                blocked = true;
                _blockedByExpr = true;
                rootNotVisible = origin;
                origin = rootNotVisible.getFather();
            }

            // In the every-subquery mode, reaching an outer join through its predicates returns
            // null, which stops decorrelateQuery.
            if (_bFindEveryCorrSubQuery && checkPredicateBinOpOuterJoin(origin, rootNotVisible))
                return(null);

            if (!blocked) _blockingExpression = rootNotVisible;

            Set setVisibleTI = ((Relation)origin).visibleTableInstances();
            if (setVisibleTI != null) {
                setOfNotVisibleTI.removeAll(setVisibleTI);
			}
            // In the father mode the instances visible at the relation's fathers count too.
            if ( isFather) {
                Set super_setVisibleTI = getVisibleTableInstancesFathers(origin);
                if (super_setVisibleTI != null)
                    setOfNotVisibleTI.removeAll(super_setVisibleTI );
            }
            finish = setOfNotVisibleTI.isEmpty();
            if ( !finish)
                if ( sizeInit != setOfNotVisibleTI.size()) updateSet = true;

        } 

        // With no block met, the blocking expression is cleared.
        if (!_blockedByExpr) _blockingExpression = null;
    
        // A sort is stepped over, so its operand is returned instead.
        if ( origin != null && origin.getExpressionKind() == Expression.UN_OP_SORT) 
            origin = ((UnOpSort )origin).getOperand();

        return(origin);
    }
    
    /**
     * Returns true when the father is an outer join and the origin is not one of
     * its operands, i.e. the origin belongs to the join predicates.
     */
    private boolean checkPredicateBinOpOuterJoin(Expression father, Expression origin) {
        if (father.getExpressionKind() == Expression.BIN_OP_OUTERJOIN) {
            if (origin == ((BinOpOuterJoin)father).getLeftOperand()
                || origin == ((BinOpOuterJoin)father).getRightOperand())
                return(false);
            return(true);
        }
        return(false);
    }
    
    /**
     * Used only inside an assertion: it fails when all given instances are visible at the node or
     * its fathers and otherwise returns true.
     */
    private boolean checkNotVisible(Expression node, Set notVisibleTableInstance) {
        // All tables are contained into the node
        Set setVisibleTI = ((Relation)node).visibleTableInstances();
        if( checkContained(notVisibleTableInstance, setVisibleTI, getVisibleTableInstancesFathers(node)) ) {
            assert(false) : "All tables are visible at the node";
        }
        return(true);
    }

    
    /**
     * Walks down through outer joins, joins and unary nodes and clones each rename relation that
     * belongs to the requested set. It does not descend below a rename relation. The shared mirror
     * maps each original to its clone.
     */
    private void getOperandClones(Expression breakPoint, Collection listFromGenDescriptor, Collection clones, Map mirror) throws XQueryException {
        switch (breakPoint.getExpressionKind()) {
            case Expression.BIN_OP_OUTERJOIN:
                getOperandClones(((BinOpOuterJoin)breakPoint).getLeftOperand(), listFromGenDescriptor, clones, mirror);
                getOperandClones(((BinOpOuterJoin)breakPoint).getRightOperand(), listFromGenDescriptor, clones, mirror);
                break;
            case Expression.JOIN : {
                List operandList = ((Join)breakPoint).getOperandList();
                int i = 0;
                while (i < operandList.size()) {
                    getOperandClones((Expression) operandList.get(i), listFromGenDescriptor, clones, mirror);
                    i++;
                }
                break;
            }
            case Expression.RENAME_RELATION: {
                if (listFromGenDescriptor.contains(breakPoint)) 
                    clones.add(breakPoint.cloneExpression(mirror));
                break;
            }
            case Expression.UN_OP_GROUP:
            case Expression.UN_OP_PROJECT:
            case Expression.UN_OP_AGGREGATE:
            case Expression.UN_OP_RESTRICT:
            case Expression.UN_OP_DELETE:
            case Expression.UN_OP_CHANGE:
                getOperandClones(((UnaryAlgebra) breakPoint).getOperand(), listFromGenDescriptor, clones, mirror);
                break;
            default:
                assert(false) : "Unsupported breakPoint" + breakPoint;
                break;
        }
    }

    /**
     * Collects the predicate list of the first join or restrict reached through unary nodes; an
     * outer join or a rename relation yields nothing, and deeper predicates are not visited.
     */
    private void getPredicates(Expression breakPoint, Collection clones) throws XQueryException {
        switch (breakPoint.getExpressionKind()) {
            case Expression.JOIN:
                addCollection2ToCollection1(clones, ((Join)breakPoint).getPredicateList());
                break;
            case Expression.UN_OP_RESTRICT:
                addCollection2ToCollection1(clones, ((UnOpRestrict)breakPoint).getPredicateList());
                break;
            case Expression.UN_OP_GROUP:
            case Expression.UN_OP_PROJECT:
            case Expression.UN_OP_AGGREGATE:
            case Expression.UN_OP_DELETE:
            case Expression.UN_OP_CHANGE:
                getPredicates(((UnaryAlgebra)breakPoint).getOperand(), clones);
                break;
            case Expression.BIN_OP_OUTERJOIN:
            case Expression.RENAME_RELATION:
                break;
            default:
                assert(false) : "Unsupported breakPoint" + breakPoint;
                break;
        }
    }
        

    /**
     * Builds the magic set for the given instances and fills each map value with the matching
     * magic set attribute. For example, with A.x and A.y referred and a break point Join(A, B)
     * holding A.k = 5 and A.k = B.k, it yields a rename over a distinct project of A'.x and A'.y
     * over a restrict of the clone A' with A'.k = 5.
     */
    private Expression createMagicQuery(Expression breakPoint, Collection referedTableInstances, Map formerAttributesReplacementMap) throws XQueryException {
        assert(breakPoint != null);
        assert(referedTableInstances != null && !referedTableInstances.isEmpty());

        // The mirror ties every original node to its clone, so cloned predicates refer to the
        // cloned instances.
        Map mirror = new HashMap();

        List listofClones = AlgebraTools.CreateList(referedTableInstances.size()); 
        getOperandClones(breakPoint, referedTableInstances, listofClones, mirror);
        // Exactly one clone per requested instance must be found below the break point.
        assert(listofClones.size() == referedTableInstances.size()) : ("Should have found all concernedTableInstances");

        List predicates = AlgebraTools.CreateList();
        getPredicates(breakPoint, predicates);

        List cloneComparator;
        cloneComparator = AlgebraTools.CreateList();

        if (null != predicates) {
            int size = predicates.size();
            // add predicates where all table instance are referred into a merge/ outerJoin
            for (int i = 0; i < size; i++) {
                 Expression expression = (Expression) predicates.get(i);
                 Set refferedReference = expression.getReferredTableInstances();
                 // A predicate is kept only when all its instances are among the cloned ones, when
                 // the detection pass finds nothing out of place in it, and when it holds no
                 // subquery.
                 if (refferedReference != null 
                         && referedTableInstances.containsAll(refferedReference) 
                         && findOutOfPlacePredicates(expression) == false 
                         && !Expression.ContainsSubQry(expression))
                     cloneComparator.add(expression.cloneExpression(mirror));
            }
        }

        Expression expressionQuery = null;
        // One clone is used directly, with a restrict when predicates were kept; several clones
        // form a join carrying the kept predicates.
        switch (listofClones.size()) {
        case 1: {
            if (cloneComparator.size() > 0)
                expressionQuery = new UnOpRestrict((Expression)listofClones.get(0),cloneComparator);
            else
                expressionQuery = (Expression)listofClones.get(0);
            break;
        }
        default: {
            assert (listofClones != null && !listofClones.isEmpty());
            expressionQuery = new Join(listofClones, cloneComparator);
            break;
        }
        }

        // a rename of a merge or of a project can be reused as the magic set
        if (expressionQuery.getExpressionKind() == Expression.RENAME_RELATION) {
        	// A single cloned rename over a merge or a project reuses that operand, made distinct,
        	// under a new relation name.
        	Expression operand = ((RenameRelation)expressionQuery).getOperand();
        	boolean bDistinct = false;
        	switch (operand.getExpressionKind()) {
        	case Expression.BIN_OP_MERGE:
        		bDistinct = true;
        		((BinOpMerge)operand).setDistinct(true);
        		break;
        	case Expression.UN_OP_PROJECT:
        		bDistinct = true;
        		((UnOpProject)operand).setDistinct(true);
        		break;
        	}
        	if (bDistinct) {
                // rename all AttributeExpression of formerAttributesReplacementMap
                RenameRelation magicSet = new RenameRelation(operand, _generationContext.getRelationName());
                // Each map value becomes the attribute of the same name on the reused operand,
                // which must exist.
                Iterator iter = formerAttributesReplacementMap.keySet().iterator();
                while (iter.hasNext()) {
                    Expression father_attr = (Expression)iter.next();
                    Expression attr = ((Relation)operand).getAttribute(father_attr.getName());
                    assert(attr != null) : "Not found " + father_attr;
                    AttributeExpression newAttributeExpression = new AttributeExpression(magicSet,attr);
                    formerAttributesReplacementMap.put(father_attr, newAttributeExpression);
                }
                // In this case no extra project is built.
                return(magicSet);
        	}
        }
        // if no project  then add a distinct project on the top of the magic
        // we must make a projection on the correlated columns, which can be simple or dependant
        UnOpProject project = new UnOpProject(expressionQuery,  AlgebraTools.CreateList(), _generationContext, true);
        // A fresh name for the relation that wraps the new project.
        RenameRelation magicSet = new RenameRelation(project, _generationContext.getRelationName());


        // One forced-rename item per map key, taken from the clone of the key's table instance.
        Iterator mapIterator = formerAttributesReplacementMap.keySet().iterator();

        // project the former attribute
        while (mapIterator.hasNext()) {
            AttributeExpression formerAttributeExpression = (AttributeExpression)mapIterator.next();
            assert(formerAttributeExpression.getTableInstance() != null);

            // The clone is found through the mirror filled by getOperandClones.
            RenameRelation referredTableInstance 
                = (RenameRelation)mirror.get(formerAttributeExpression.getTableInstance());

            assert(referredTableInstance != null) : "Not found " + formerAttributeExpression;

            Expression formerAttribute = referredTableInstance.getAttribute(formerAttributeExpression.getName());
            Expression attribute = new AttributeExpression(referredTableInstance,formerAttribute);
            attribute = project.addItemForceRename(attribute);
            AttributeExpression newRenameItem = new AttributeExpression(magicSet, attribute);
            // The value now points at the projected column of the magic set.
            formerAttributesReplacementMap.put(formerAttributeExpression, newRenameItem);
        }
        return(magicSet);
    }


    /**
     * Climbs from newRHSOperand through its fathers up to and including breakPointFather, exposing
     * the magic set columns at each level so the predicates above can refer to them. For example,
     * a join under project P under rename R: P gains an item per column, and R then binds each
     * value as R.item.
     */
    private void upDateMirror(Map formerAttributesReplacementMap, Expression newRHSOperand, Expression breakPointFather ) throws XQueryException {
        assert(newRHSOperand != null);
        assert(formerAttributesReplacementMap != null && !formerAttributesReplacementMap.isEmpty());

        // update the tableInstance entry in case of subquery
	    Expression operande = newRHSOperand;
        // resolve north or west paths
        do {
            switch (operande.getExpressionKind()) {
                // Each rename relation met gets a fresh name, and every map value is bound to it.
                case Expression.RENAME_RELATION : {
                    // update newNameAttribute
                    ((RenameRelation)operande).setName(_generationContext.getRelationName());

                    Iterator formerAttributeIterator = formerAttributesReplacementMap.keySet().iterator();
                    while (formerAttributeIterator.hasNext()) {
                        AttributeExpression formerAttributeExpression = (AttributeExpression)formerAttributeIterator.next();
                        AttributeExpression newAttributeExpression = (AttributeExpression)formerAttributesReplacementMap.get(formerAttributeExpression);

                        newAttributeExpression.setTableInstance((RenameRelation)operande);
                    }
                    break;
                }
                // Each value becomes an item of the project, and the map is pointed at that item
                // with no table instance; the next rename relation above binds it.
                case Expression.UN_OP_PROJECT: {
                    AttributeExpression newAttributeExpression;
                    Expression tmpExpr;
                    Set keySet = formerAttributesReplacementMap.keySet();
                    UnOpProject opProject = (UnOpProject)operande;

                    Iterator keySetIter = keySet.iterator();
                    while (keySetIter.hasNext()) {
                        AttributeExpression formerAttributeExpression = (AttributeExpression)keySetIter.next();
                        newAttributeExpression = (AttributeExpression)formerAttributesReplacementMap.get(formerAttributeExpression);

                        tmpExpr = opProject.addItem(newAttributeExpression);

                        // update the namespace
                        formerAttributesReplacementMap.put(formerAttributeExpression , new AttributeExpression(null,tmpExpr) );
                    }
                    break;
	      }
	      // An aggregate groups by the magic set columns, reusing a group directly below it or
	      // inserting a new one.
	      case Expression.UN_OP_AGGREGATE: {
                UnOpAggregate aggregate = (UnOpAggregate) operande;
                Expression newAttributeExpression = null;
                UnOpGroup group = null;
                
                // create a group on the projected fields
                if (aggregate.getOperand().getExpressionKind() == Expression.UN_OP_GROUP) {
                    group = (UnOpGroup) aggregate.getOperand();
                } else {
                    group = new UnOpGroup(aggregate.getOperand());
                    aggregate.setOperand(group);
                }

                // add the aggregate columns and update the go up
                Iterator keySetIter = formerAttributesReplacementMap.keySet().iterator();
                while ( keySetIter.hasNext()) {
                    AttributeExpression formerAttributeExpression = (AttributeExpression)keySetIter.next();
                    AttributeExpression attributeExpression = (AttributeExpression)formerAttributesReplacementMap.get(formerAttributeExpression);

                    // The grouping item gets a copy, while the aggregate item takes the value
                    // itself.
                    group.addItem( attributeExpression.cloneExpression() );
                    newAttributeExpression = aggregate.addItem(attributeExpression);
                    formerAttributesReplacementMap.put(formerAttributeExpression , new AttributeExpression(null,newAttributeExpression) );
                }
                break;
            }
            // Other kinds are passed through unchanged; functions are asserted never to be
            // reached.
            default:
                if (operande instanceof XFunction) {
                    assert(false) : "Out of Place Predicate cannot be pushed through a xfFunction" + operande;
                }
                break; // cannot do anything in this case
            }
            // A null father is allowed only when breakPointFather is the root, where the loop ends
            // as well.
            operande = operande.getFather();
            assert(operande != null || (breakPointFather.getFather() == null)) : "UpdateMirror" + newRHSOperand.getRoot();
        } while (operande != breakPointFather.getFather());
    }


    /**
     * Adds the second collection to the first; a null second collection adds nothing, while the
     * first must be non-null.
     */
    private void addCollection2ToCollection1(Collection coll1, Collection coll2) {
        assert(coll1 != null);
        if (coll2 != null) {
            coll1.addAll(coll2);
		}
	}


    /**
     * True when every referred instance is in either visible collection; a null or empty referred
     * collection also gives true, and a null visible collection counts as empty.
     */
    private boolean checkContained(Collection referredTableInstances, Collection visibleTableInstances, Collection visibleTableInstancesfathers) {
        if ( referredTableInstances != null) {
            Iterator iterator = referredTableInstances.iterator();
            boolean bContained = false;
            while (iterator.hasNext()) {
                Object expression = iterator.next();
                bContained = false;
                if (visibleTableInstances != null) {
                    bContained = visibleTableInstances.contains(expression);
                }
                if (!bContained && visibleTableInstancesfathers != null) {
                    bContained = visibleTableInstancesfathers.contains(expression);
                }
                if ( !bContained)
                    return(false); 
            }
         } 
         return(true);
    }
    
    /**
     * Joins the names with a ", " after each one, including the last; null gives an empty string.
     */
    private String getTINames(Collection set) {
        if (set == null) return("");
        StringBuffer sb = new StringBuffer();
        Iterator iter = set.iterator();
        while(iter.hasNext()) {
            sb.append(((Expression)iter.next()).getName());
            sb.append(", ");
        }
        return(sb.toString());
    }
}
