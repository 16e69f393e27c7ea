/*
 * Walks a whole XQuery expression tree depth-first, calling a pluggable Functor's fPre on each
 * node before its children and its fPost after them. Each visit overload fetches the node's child
 * parts in source order and calls accept(this) on each one, which dispatches back to the matching
 * overload here, so the recursion runs through the nodes' own accept methods. Optional children
 * are guarded by has-checks, so absent parts are skipped rather than dereferenced. The only shared
 * state is the prePostFunction field, which every visit except the ExpressionList one reads on
 * each call. FLWOR, if and typeswitch visits delegate their parts to separate public process
 * methods that a subclass can override one at a time.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AllExpressionVisitor implements ExpressionVisitor {
   /**
    * A visitor built this way uses the shared no-op DefaultFunctorObj, so a walk runs through
    * every reachable node but does nothing to any of them until a real functor is supplied through
    * the other constructor or setPrePostFunction.
    */
   public AllExpressionVisitor() {
      this(DefaultFunctorObj);
   }

   public AllExpressionVisitor(Functor prePostFunction) {
      // The assert only fires when assertions are enabled; without them a null is stored and the
      // first visit call fails with a NullPointerException on fPre instead.
      assert (prePostFunction != null);

      this.prePostFunction = prePostFunction;
   }

   /**
    * Returns the functor reference itself, so calls on the returned object act on the same functor
    * this visitor uses.
    */
   public Functor getPrePostFunction() {
      return prePostFunction;
   }

   public void setPrePostFunction(Functor prePostFunction) {
      // The walk reads the field at every node, so swapping it during a traversal changes the
      // hooks for all later nodes; a node whose fPre ran on the old functor then gets its fPost
      // from the new one.
      assert (prePostFunction != null);

      this.prePostFunction = prePostFunction;
   }

   /**
    * Binary nodes follow one pattern: pre, left operand, right operand, post. For a + b with two
    * leaf operands, the calls run fPre(+), fPre(a), fPost(a), fPre(b), fPost(b), fPost(+).
    */
   public void visit(AdditiveExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getLeftHandSide().accept(this);
      v.getRightHandSide().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(AndExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getLeftHandSide().accept(this);
      v.getRightHandSide().accept(this);

      prePostFunction.fPost(v);
   }

   /**
    * Leaf nodes have no children, so fPost follows fPre immediately with nothing visited in
    * between.
    */
   public void visit(AnyItemType v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(AnyKindTest v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(AtomicType v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getName().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(Attribute v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getName().accept(this);
      v.getValue().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(AttributeTest v) throws XQueryException {
      prePostFunction.fPre(v);

      // The type name is only looked at inside the name branch, so a test without an attribute
      // name visits neither child even if a type name were set.
      if (v.hasAttributeName()) {
         v.getAttributeName().accept(this);

         if (v.hasTypeName())
            v.getTypeName().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(AttributeValue v) throws XQueryException {
      prePostFunction.fPre(v);

      // With no content, only the pre and post hooks run for this attribute value.
      if (v.hasContent()) {
         v.getContent().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(AttrCharContent v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(AxisStep v) throws XQueryException {
      prePostFunction.fPre(v);

      // The node test is always present and visited first; predicates come after it and only when
      // the step has some.
      v.getNodeTest().accept(this);

      if (v.hasPredicates()) {
         v.getPredicates().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(BaseURIDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getURI().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(BoundarySpaceDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(CaseClause v) throws XQueryException {
      prePostFunction.fPre(v);

      // The variable binding is optional, while the sequence type and return expression are always
      // visited, in that order.
      if (v.hasVarName()) {
         v.getVarName().accept(this);
      }

      v.getSequenceType().accept(this);
      v.getReturnExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(CastableExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);
      v.getSingleType().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(CastExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);
      v.getSingleType().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(CommentTest v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(ComparisonExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getLeftHandSide().accept(this);
      v.getRightHandSide().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(CompAttrConstructor v) throws XQueryException {
      prePostFunction.fPre(v);

      // The name is visited before the optional content expression, so a functor tracking names
      // sees the constructor's name first.
      v.getName().accept(this);

      if (v.hasExpression()) {
         v.getExpression().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(CompDocConstructor v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(CompElemConstructor v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getName().accept(this);

      if (v.hasExpression()) {
         v.getExpression().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(CompNCName v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(CompTextConstructor v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(CompCommentConstructor v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(CompPIConstructor v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getPITarget().accept(this);
      // The target is required; the character content is optional and is visited only when
      // present.
      if (v.hasCharacters()) {
         v.getCharacters().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(ConstructionDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(ContextItemExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(CopyNamespacesDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(DefaultCollationDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getCollation().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(DefaultNamespaceDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getURI().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(DocumentTest v) throws XQueryException {
      prePostFunction.fPre(v);

      if (v.hasElementTest()) {
         v.getElementTest().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(DirCommentConstructor v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(DirElemConstructor v) throws XQueryException {
      prePostFunction.fPre(v);

      // Name, then attributes, then content, matching their order in the source; attributes and
      // content are each skipped when absent.
      v.getName().accept(this);
      if (v.hasAttributes()) {
         v.getAttributes().accept(this);
      }

      if (v.hasContent()) {
         v.getContent().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(DirPIConstructor v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(ElementCharContent v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(ElementTest v) throws XQueryException {
      prePostFunction.fPre(v);

      // As with attribute tests, the type name is only reached when an element name exists.
      if (v.hasElementName()) {
         v.getElementName().accept(this);

         if (v.hasTypeName())
            v.getTypeName().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(EmptyOrderDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(Expr v) throws XQueryException {
      prePostFunction.fPre(v);

      // The node's sequence is handed to accept as a single child, so whatever it holds is reached
      // through its own visit overload.
      v.getSequence().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(ExpressionList v) throws XQueryException {
      // No fPre or fPost is called for the list itself, so a functor sees each element but never
      // the list node; elements run in index order from 0, the size is read once before the loop,
      // and an empty list visits nothing.
      int count = v.size();
      for (int i = 0; i < count; i++) {
         v.get(i).accept(this);
      }
   }

   public void visit(FilterExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);
      if (v.hasPredicates()) {
         v.getPredicates().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(FLWORExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      // Visit each FLWOR clause.  Derived visitors can override this method, or
      // the following methods, to provide specific pre- and post- functions for
      // each type of clause.
      processFLWORVariables(v);
      // The four phases run in a fixed order: variables, where, order by, return. A subclass
      // overriding one phase keeps the others and the surrounding fPre/fPost unchanged.
      processFLWORWhereClause(v);
      processFLWOROrderByClause(v);
      processFLWORReturnExpr(v);

      prePostFunction.fPost(v);
   }

   // Handles iteration over variable list in FLWOR expression.  Separated out to simplify creating derived class specializations.
   public void
   processFLWORVariables(FLWORExpr flworExpr) throws XQueryException {
      // The variable list is always visited; it is passed whole to accept rather than iterated
      // here.
      flworExpr.getVariables().accept(this);
   }

   // Handles processing of where clause in FLWOR expression.  Separated out to simplify creating derived class specializations.
   public void
   processFLWORWhereClause(FLWORExpr flworExpr) throws XQueryException {
      // The where clause is optional; when absent nothing is visited between the variables and the
      // order-by phase.
      if (flworExpr.hasWhereClause()) {
         flworExpr.getWhereClause().accept(this);
      }
   }

   // Handles processing of optional order by clause in FLWOR expression.  Separated out to simplify creating derived class specializations.
   public void
   processFLWOROrderByClause(FLWORExpr flworExpr) throws XQueryException {
      // Skipped entirely when the FLWOR expression has no order-by clause.
      if (flworExpr.hasOrderByClause()) {
         flworExpr.getOrderByClause().accept(this);
      }
   }

   // Handles processing of return expression in FLWOR expression.  Separated out to simplify creating derived class specializations.
   public void
   processFLWORReturnExpr(FLWORExpr flworExpr) throws XQueryException {
      // The return expression is required and is visited last, after every clause that feeds it.
      flworExpr.getReturnExpression().accept(this);
   }

   public void visit(FunctionCall v) throws XQueryException {
      prePostFunction.fPre(v);

      // The function name is visited before any arguments; a call with no arguments visits only
      // the name.
      v.getName().accept(this);

      if (v.hasArguments()) {
         v.getArguments().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(FunctionDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      // Visit order is name, parameters, result type, body; parameters and result type are
      // optional.
      v.getName().accept(this);

      if (v.hasParameters()) {
         v.getParameters().accept(this);
      }

      if (v.hasResultType()) {
         v.getResultType().accept(this);
      }

      // An external function is visited without a body, so only its signature parts reach the
      // functor.
      if (!v.isExternal()) {
         v.getBody().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(IfExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      // Visit each component of a conditional expression.  Derived visitors can override this method, or
      // the following methods, to provide specific pre- and post- functions for
      // each type of component.
      processConditionalIfExpression(v);
      // Condition, then branch and else branch are all visited unconditionally, so both branches
      // are walked regardless of which one would run.
      processConditionalThenExpression(v);
      processConditionalElseExpression(v);

      prePostFunction.fPost(v);
   }

   public void processConditionalIfExpression(IfExpr v) throws XQueryException {
      // Override point for the condition part alone; the default just walks it.
      v.getIfExpression().accept(this);
   }

   public void
   processConditionalThenExpression(IfExpr v) throws XQueryException {
      // Override point for the then branch.
      v.getThenExpression().accept(this);
   }

   public void
   processConditionalElseExpression(IfExpr v) throws XQueryException {
      // Override point for the else branch, which is always visited here.
      v.getElseExpression().accept(this);
   }

   public void visit(InstanceofExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);
      v.getSequenceType().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(IntersectExceptExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getLeftHandSide().accept(this);
      v.getRightHandSide().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(LibraryModule v) throws XQueryException {
      prePostFunction.fPre(v);

      // The version declaration is optional, but the module declaration is required and is visited
      // before the optional prolog.
      if (v.hasVersionDecl()) {
         v.getVersionDecl().accept(this);
      }

      v.getModuleDecl().accept(this);

      if (v.hasProlog()) {
         v.getProlog().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(Literal v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(MainModule v) throws XQueryException {
      prePostFunction.fPre(v);

      // Unlike a library module, a main module visits version, then prolog, then its required
      // query body last.
      if (v.hasVersionDecl()) {
         v.getVersionDecl().accept(this);
      }

      if (v.hasProlog()) {
         v.getProlog().accept(this);
      }

      v.getQueryBody().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(ModuleDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getURI().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(ModuleImport v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getTargetNamespace().accept(this);
      // The target namespace is always visited; location hints only when given.
      if (v.hasLocations()) {
         v.getLocations().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(MultiplicativeExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getLeftHandSide().accept(this);
      v.getRightHandSide().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(NamespaceDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getURI().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(NameTest v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getName().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(OrderByClause v) throws XQueryException {
      prePostFunction.fPre(v);

      // The order spec list is passed whole to accept; each spec then visits its expression and
      // optional collation.
      v.getOrderSpecList().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(OrderingModeDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(OrderSpec v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);
      if (v.hasCollation()) {
         v.getCollation().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(OptionDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getName().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(OrExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getLeftHandSide().accept(this);
      v.getRightHandSide().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(Param v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getName().accept(this);

      // A parameter without a declared type visits only its name.
      if (v.hasTypeDeclaration()) {
         v.getTypeDeclaration().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(PathExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getSteps().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(PITest v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(Prolog v) throws XQueryException {
      prePostFunction.fPre(v);

      // A prolog with no declarations still triggers both hooks, just with nothing in between.
      if (v.hasDeclarations()) {
         v.getDeclarations().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(QName v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(QuantifiedExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      // Variables come first so that the satisfies expression, which refers to them, is walked
      // after their bindings.
      v.getVariables().accept(this);
      v.getSatisfiesExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(RangeExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getLeftHandSide().accept(this);
      v.getRightHandSide().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(RevalidationDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(SchemaAttributeTest v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getAttributeName().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(SchemaElementTest v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getElementName().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(SchemaImport v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getTargetNamespace().accept(this);
      // Same shape as module imports: namespace always, locations only when present.
      if (v.hasLocations()) {
         v.getLocations().accept(this);
      }

      prePostFunction.fPost(v);
   }

   public void visit(SequenceType v) throws XQueryException {
      prePostFunction.fPre(v);

      // Every occurrence indicator except ZERO carries an item type to walk; ZERO is the empty
      // sequence and has none.
      switch (v.getOccurrenceIndicator()) {
      case SequenceType.ZERO_OR_ONE:
      case SequenceType.ZERO_OR_MORE:
      case SequenceType.ONE_OR_MORE:
      case SequenceType.ONE:
         v.getItemType().accept(this);
         break;

      // Empty sequence type has no item type to visit
      case SequenceType.ZERO:
         break;

      default:
         // Only enforced with assertions enabled; otherwise an unknown indicator skips the item
         // type and still reaches fPost.
         assert (false);
      }

      prePostFunction.fPost(v);
   }

   public void visit(SingleType v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getAtomicType().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(TextTest v) throws XQueryException {
      prePostFunction.fPre(v);

      prePostFunction.fPost(v);
   }

   public void visit(TreatExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);
      v.getSequenceType().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(TypeswitchExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      // Visit each component of a typeswitch expression.  Derived visitors can override this method, or
      // the following methods, to provide specific pre- and post- functions for
      // each type of component.
      processTypeswitchTypeswitchExpression(v);
      // Fixed order: the operand expression, the case clauses, the default variable, and the
      // default return expression.
      processTypeswitchCaseClauses(v);
      processTypeswitchDefaultVarName(v);
      processTypeswitchReturnExpression(v);

      prePostFunction.fPost(v);
   }

   public void processTypeswitchTypeswitchExpression(TypeswitchExpr v)
         throws XQueryException {
      // Override point for the operand expression that is switched on.
      v.getTypeswitchExpression().accept(this);
   }

   public void processTypeswitchCaseClauses(TypeswitchExpr v)
         throws XQueryException {
      // The case clauses are passed whole to accept; each clause is then handled by the CaseClause
      // visit.
      v.getCaseClauses().accept(this);
   }

   public void processTypeswitchDefaultVarName(TypeswitchExpr v)
         throws XQueryException {
      // The default branch's variable is optional and skipped when the default binds none.
      if (v.hasDefaultVarName()) {
         v.getDefaultVarName().accept(this);
      }
   }

   public void processTypeswitchReturnExpression(TypeswitchExpr v)
         throws XQueryException {
      // The default return expression is always visited, whether or not a default variable was
      // bound.
      v.getDefaultReturnExpression().accept(this);
   }

   public void visit(UnaryExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(UnionExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getLeftHandSide().accept(this);
      v.getRightHandSide().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(ValidateExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(VarDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      // The variable's name is visited first for every kind, before the switch picks which
      // remaining parts exist.
      v.getName().accept(this);

      // Which children exist depends on where the variable is bound, so each kind visits its own
      // subset.
      switch (v.getType()) {
      case VarDecl.PROLOG:
         if (v.hasTypeDeclaration()) {
            v.getTypeDeclaration().accept(this);
         }

         // An external prolog variable has no initializing expression, so only its name and
         // optional type are visited.
         if (!v.isExternal()) {
            v.getExpression().accept(this);
         }
         break;

      case VarDecl.FOR:
         if (v.hasTypeDeclaration()) {
            v.getTypeDeclaration().accept(this);
         }

         // For a for-binding the order is type, positional variable, then the bound expression.
         if (v.hasPositionalVar()) {
            v.getPositionalVar().accept(this);
         }

         v.getExpression().accept(this);
         break;

      case VarDecl.LET:
         if (v.hasTypeDeclaration()) {
            v.getTypeDeclaration().accept(this);
         }

         v.getExpression().accept(this);
         break;

      case VarDecl.QUANTIFIED:
         if (v.hasTypeDeclaration()) {
            v.getTypeDeclaration().accept(this);
         }

         v.getExpression().accept(this);
         break;

      case VarDecl.TYPESWITCH:
         // Typeswitch bindings visit only the expression; any type declaration on them is not
         // walked here.
         v.getExpression().accept(this);
         break;

      // These kinds have nothing further to visit
      case VarDecl.POSITIONAL:
      case VarDecl.PARAM:
      case VarDecl.WINDOW_CONDITION:
         break;

      case VarDecl.TRANSFORM:
         v.getExpression().accept(this);
         break;

      case VarDecl.WINDOW:
         if (v.hasTypeDeclaration()) {
            v.getTypeDeclaration().accept(this);
         }

         v.getExpression().accept(this);
         break;

      default:
         // Only enforced with assertions enabled; otherwise an unknown kind visits just the name
         // and still reaches fPost.
         assert (false);
         break;
      }

      prePostFunction.fPost(v);
   }

   public void visit(VarName v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getName().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(VersionDecl v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getVersion().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(Pragma v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getName().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(InsertExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      // The source expression is visited before the target it is inserted into.
      v.getSourceExpression().accept(this);
      v.getTargetExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(DeleteExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getTargetExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(RenameExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getTargetExpression().accept(this);
      v.getNewNameExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(ReplaceExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      v.getTargetExpression().accept(this);
      v.getNewValueExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(TransformExpr v) throws XQueryException {
      prePostFunction.fPre(v);

      // Copy bindings, then modify expression, then return expression, so bindings are walked
      // before the expressions that use them.
      v.getVariables().accept(this);
      v.getModifyExpression().accept(this);
      v.getReturnExpression().accept(this);

      prePostFunction.fPost(v);
   }

   public void visit(WindowClause v) throws XQueryException {
      prePostFunction.fPre(v);

      // Name, optional type, and the bound expression come before the window conditions.
      v.getName().accept(this);
      if (v.hasTypeDeclaration()) {
         v.getTypeDeclaration().accept(this);
      }
      v.getExpression().accept(this);

      // The start item variables are each optional and visited in a fixed order before the
      // required start condition.
      if (v.hasStartItem()) {
         v.getStartItem().accept(this);
      }
      if (v.hasStartItemPosition()) {
         v.getStartItemPosition().accept(this);
      }
      if (v.hasStartPreviousItem()) {
         v.getStartPreviousItem().accept(this);
      }
      if (v.hasStartNextItem()) {
         v.getStartNextItem().accept(this);
      }
      v.getStartCondition().accept(this);

      if (v.hasEndItem()) {
         v.getEndItem().accept(this);
      }
      if (v.hasEndItemPosition()) {
         v.getEndItemPosition().accept(this);
      }
      if (v.hasEndPreviousItem()) {
         v.getEndPreviousItem().accept(this);
      }
      if (v.hasEndNextItem()) {
         v.getEndNextItem().accept(this);
      }
      // Unlike the start condition, the end condition is optional and visited last.
      if (v.hasEndCondition()) {
         v.getEndCondition().accept(this);
      }

      prePostFunction.fPost(v);
   }

   // Nested Classes

   public static interface Functor {
      /**
       * An exception from either hook propagates straight out of the visit; with no try/finally,
       * fPost is then never called for the nodes still open on the path back to the root.
       */
      void fPre(Expression expr) throws XQueryException;
      void fPost(Expression expr) throws XQueryException;
   }

   public static class DefaultFunctor implements Functor {
      /**
       * Deliberately does nothing, so the default walk has no effect beyond reaching each node.
       */
      public void fPre(Expression expr) throws XQueryException {
         // Intentionally left blank
      }

      public void fPost(Expression expr) throws XQueryException {
         // Intentionally left blank
      }
   }

   // Data Members

   public static final Functor DefaultFunctorObj = new DefaultFunctor();
   /**
    * Subclasses can assign this directly, which bypasses the null assert in the constructor and
    * setter.
    */
   protected Functor prePostFunction;
}
