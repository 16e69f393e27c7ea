/*
 * Factors repeated sources out of an algebra tree so that each is evaluated once, and factors
 * repeated fn:data() applications over one variable. For DOCNAME, removeDuplicateDocNames runs one
 * pass per stream type. Each pass uses a counting visitor to find keys (document names, directory
 * names or variable names) that occur more than once, then a substituting visitor. That visitor
 * points every such XSource at one shared variable, bound by new XLet operators joined under the
 * XReturn. For FNDATA, removeDuplicateFnData first binds repeated fn:data($v) results once, then
 * on the rewritten tree turns fn:data($v) into $v where $v feeds nothing else. Every visitor keeps
 * its working state in fields reset by its entry method, so a new instance is created for each
 * pass.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Rule for removing duplicate fn:data() calls and fn:doc() or fn:collection() calls  
 */
public class RewriteRemoveDuplicates extends RewriteRule
{
   /**
    * DOCNAME and FNDATA are the only values rewrite accepts; isStreamType also accepts 4, 5 and 6,
    * which only removeDuplicateDocNames passes on to the per-type passes.
    */
   public static final int DOCNAME = 1;
   public static final int FNDATA = 2;

   /**
    * The asserts list the preconditions every later step relies on: a root, a prepare context with
    * a variable name generator, a static context and a type visitor. A stream type other than
    * DOCNAME or FNDATA fails the assert at the top.
    */
   public void rewrite (Algebra algebra, int streamType) throws XQueryException
   {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
      assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
      assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
      assert streamType == DOCNAME || streamType == FNDATA;

      switch (streamType)
      {
         case DOCNAME :
            // A shared binding is only worth building when there are at least two document
            // sources, so with zero or one the whole document-name pass is skipped and no flags
            // are touched.
            if (algebra.isCalledOnce() && algebra.getNrOfDocSources() > 1)
               removeDuplicateDocNames(algebra);
            break;

         case FNDATA :
            // The fn:data pass has no precondition on the number of sources and always runs.
            removeDuplicateFnData(algebra);
            break;
         default :
            // Unreachable while the assert above holds; with assertions disabled an unknown type
            // changes nothing.
            assert false;
      }
   }

   /**
    * Sorts every key seen in a subtree into four disjoint sets and returns allDocCalledOncePlus.
    * That set holds the keys found at least twice, at least once outside any XIf branch, and never
    * at quantifier 2 or 3. Which sources give keys is set by type. Keys that only ever appear
    * inside branches stay in allDocCalledConditionally and are never shared.
    */
   private static class AlgebraGetAllDocCalledOncePlusVisitor extends AlgebraPreOrderVisitor
   {
      // internal working variables:
      private Set allDocCalledOnce;
      /**
       * Keys seen twice or more with at least one unconditional occurrence; this is the result.
       */
      private Set allDocCalledOncePlus;
      /**
       * Keys seen at quantifier 2 or 3; once a key lands here, later occurrences cannot move it
       * out.
       */
      private Set allDocCalledMore;
      private Set allDocCalledConditionally; // so far only seen inside a branch of an XIf
      /**
       * Quantifier of the current position in the walk, saved and restored by the composite visits
       * and combined by the join visits.
       */
      private int quantifier;
      /**
       * True while walking inside a then or else branch; handle then files first sightings as
       * conditional.
       */
      private boolean isXIf;
      /**
       * Stream type of the current pass; visit(XSource) uses it to decide which sources give a key
       * and how that key is read.
       */
      private int type;
      
      /** All variables from declare, other declared variables will not appear in allDocCalledOncePlus */
      private XDeclare xdeclare;

      /**
       * Resets the sets and the walk state, walks the operator once, then checks that the four
       * sets are pairwise disjoint and that the XIf flag was restored. Works on one instance at a
       * time, since the sets live in fields.
       */
      private Set getAllDocCalledOncePlus(XOperator operator, int type) throws XQueryException
      {
         assert operator != null;
         assert RewriteRemoveDuplicates.isStreamType(type);

         // Set before the walk because visit(XSource) and handle read it on every source.
         this.type = type;

         allDocCalledOnce = new HashSet();
         allDocCalledOncePlus = new HashSet();
         allDocCalledMore = new HashSet();
         allDocCalledConditionally = new HashSet();

         quantifier = 0;
         isXIf = false;

         // The whole classification happens during this call; the sets are final when it returns.
         operator.accept(this);

         // handle moves a key from one set to another but never puts it in two, so these checks
         // hold after any walk.
         assert SetUtility.intersectIsEmpty(allDocCalledOnce, allDocCalledOncePlus);
         assert SetUtility.intersectIsEmpty(allDocCalledOnce, allDocCalledMore);
         assert SetUtility.intersectIsEmpty(allDocCalledOncePlus, allDocCalledMore);
         assert SetUtility.intersectIsEmpty(allDocCalledOnce, allDocCalledConditionally);
         assert SetUtility.intersectIsEmpty(allDocCalledOncePlus, allDocCalledConditionally);
         assert SetUtility.intersectIsEmpty(allDocCalledMore, allDocCalledConditionally);
         // Each XIf visit restores the flag it found, so after the walk it is false again.
         assert !isXIf;

         return allDocCalledOncePlus;
      }

      /**
       * Overide to keep track of the xdeclare node
       */
      public void visit(XDeclare operator) throws XQueryException
      {
         this.xdeclare = operator;
      }

      public void visit(XDJoin operator) throws XQueryException
      {
         visitXJoinOperator(operator);
      }

      public void visit(XEvery operator) throws XQueryException
      {
         visitXMultiAryOperator(operator);
      }

      /**
       * Both branches start from the quantifier the XIf was reached with, and isXIf marks their
       * occurrences as conditional; the condition is not walked here. Example: doc("a") only in
       * the then branch and again only in the else branch puts "a" in allDocCalledConditionally on
       * the first sighting, and the second leaves it there, so it is not shared.
       */
      public void visit(XIf operator) throws XQueryException
      {
         int saveQuantifier = quantifier;
         boolean saveIsXIf = isXIf;

         isXIf = true;

         operator.getThenChild().accept(this);

         // Resets the quantifier so that joins walked inside the then branch do not change the one
         // the else branch starts with.
         quantifier = saveQuantifier;

         operator.getElseChild().accept(this);

         quantifier = saveQuantifier;
         // Restoring the saved flag rather than clearing it keeps nested XIfs conditional after
         // the inner one ends.
         isXIf = saveIsXIf;
      }

      public void visit(XJoin operator) throws XQueryException
      {
         visitXJoinOperator(operator);
      }

      public void visit(XSequence operator) throws XQueryException
      {
         visitXMultiAryOperator(operator);
      }

      public void visit(XSome operator) throws XQueryException
      {
         visitXMultiAryOperator(operator);
      }

      /**
       * Only file sources are counted. The branch taken depends on type, and each branch extracts
       * the key that the substituting visitor later extracts the same way.
       */
      public void visit(XSource operator) throws XQueryException
      {
         assert operator.getExpression().getExpressionKind() != Expression.FLWOR_EXPR; // we don't rewrite this case

         if (operator.getSourceId().isFile())
         {
            Expression expression = operator.getExpression();
            if (type == DOCNAME && ExprUtil.isFnDoc(expression))
            {
               // With DOCNAME the fn:doc argument is expected to be a literal, so getDocName
               // yields a fixed name as key.
               assert ExprUtil.isFnDocWithLiteralArgument(expression);
               handle(ExprGetDocName.getDocName(expression));
            }
            else if (type == 4 && ExprUtil.isFileCollection(expression))
            {
               handle(ExprGetDirName.getDirName(expression));
            }
            else if (type == 5 && ExprUtil.isFnDocWithVarNameArgument(expression))
            {
               String variable = ExprGetDocName.getVarName(expression);
               // We cannot treat the following case: declare variable $x external; declare variable $y external; fn:doc($x), fs:doc($y)
               // since we do not know that if holds: $x == $y
               if (xdeclare != null && xdeclare.getAllDeclaredVariables().contains(variable) )
               {
                  handle(variable);
               }
            }
            else if (type == 6 && ExprUtil.isFileCollectionWithVarNameArgument(expression))
            {
               String variable = ExprGetDirName.getVarName(expression);
               // similar to fn:doc($x) above
               if (xdeclare != null && xdeclare.getAllDeclaredVariables().contains(variable) )
               {
                  handle(variable);
               }
               else if (variable == null)
               {
                  handle(variable);
               }
            }
            else if (type == FNDATA && RewriteRemoveDuplicates.isPathExprOrVarName(expression))
            {
               handle(ExprUtil.getVariable(expression));
            }
         }
      }

      /**
       * The variables, modify and return children each start from the quantifier the XTransform
       * was reached with, so quantifier changes made while walking one child do not carry into the
       * next.
       */
      public void visit(XTransform operator) throws XQueryException
      {
         int saveQuantifier = quantifier;

         operator.getVariablesChild().accept(this);

         quantifier = saveQuantifier;

         operator.getModifyChild().accept(this);

         quantifier = saveQuantifier;

         operator.getReturnChild().accept(this);

         quantifier = saveQuantifier;
      }

      /**
       * The left child is walked with the incoming quantifier and the right child with
       * Quantifier.product of it and the left child's quantifier. Afterwards the quantifier is
       * left at the join's own value rather than restored, so a following sibling sees that value
       * unless the parent resets it.
       */
      private void visitXJoinOperator(XJoinOperator operator) throws XQueryException
      {
         int saveQuantifier = quantifier;

         operator.getLeftChild().accept(this);

         this.quantifier =
            Quantifier.product(saveQuantifier, operator.getLeftChild().getQuantifier());

         operator.getRightChild().accept(this);

         this.quantifier = operator.getQuantifier();
      }

      /**
       * Each child starts from the quantifier the operator was reached with, so a join inside one
       * child does not change the quantifier seen by the next child.
       */
      private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException
      {
         int size = operator.size();

         for (int i = 0; i < size; i++)
         {
            int saveQuantifier = quantifier;

            operator.getChild(i).accept(this);

            quantifier = saveQuantifier;
         }
      }

      /**
       * Moves a key through the sets. At quantifier 2 or 3 it always goes to allDocCalledMore.
       * Otherwise, outside branches: new to Once, Once to OncePlus, Conditionally to OncePlus.
       * Inside branches: new to Conditionally, Once to OncePlus. Example at quantifier 0:
       * doc("a.xml") twice gives Once, then OncePlus; a third occurrence changes nothing, while a
       * later one at quantifier 2 moves it to More.
       */
      private void handle(String uri)
      {
         // Null keys are only expected for stream type 4; HashSet stores a null key like any
         // other.
         assert uri != null || type == 4;

         if (quantifier == 2 || quantifier == 3)
         {
            allDocCalledMore.add(uri);
            allDocCalledOnce.remove(uri);
            allDocCalledOncePlus.remove(uri);
            allDocCalledConditionally.remove(uri);
         }
         else if (!isXIf)
         {
            // First unconditional sighting of the key.
            if (!allDocCalledOnce.contains(uri) &&
                !allDocCalledOncePlus.contains(uri) &&
                !allDocCalledMore.contains(uri) &&
                !allDocCalledConditionally.contains(uri))
            {
               allDocCalledOnce.add(uri);
            }
            else if (allDocCalledOnce.contains(uri))
            {
               allDocCalledOnce.remove(uri);
               allDocCalledOncePlus.add(uri);
            }
            // it was possible up to now that we wouldn't be sure that we should count the duplicate expression
            else if (allDocCalledConditionally.contains(uri))
            {
               allDocCalledConditionally.remove(uri);
               allDocCalledOncePlus.add(uri);
            }
         }
         else // in fn:if
         {
            // First sighting inside a branch is only conditional; a key already in
            // allDocCalledConditionally stays there, so two branch-only occurrences never make it
            // shareable.
            if (!allDocCalledOnce.contains(uri) &&
                !allDocCalledOncePlus.contains(uri) &&
                !allDocCalledMore.contains(uri) &&
                !allDocCalledConditionally.contains(uri))
            {
               allDocCalledConditionally.add(uri);
            }
            // there was already an occurrence
            else if (allDocCalledOnce.contains(uri))
            {
               allDocCalledOnce.remove(uri);
               allDocCalledOncePlus.add(uri);
            }
         }
      }
   }

   /**
    * Replaces every source of a duplicated document, collection or variable by a reference
    * to one shared variable, which is bound once by a new XLet below startAt.
    */
   private static class RewriteReplaceAllDocsCalledOncePlusVisitor extends AlgebraPreOrderSubstituteRemoveVisitor
   {
      /**
       * Supplies the variable name generator and type visitor used by every helper below.
       */
      private AlgebraPrepareContext algebraPrepareContext;
      /**
       * Root of the algebra, kept for reference during the walk.
       */
      private XOperator root;
      private XOperator startAt; // the operator that receives the new XLet operators
      /**
       * Keys chosen by the counting visitor; only sources with one of these keys are replaced.
       */
      private Set allDocCalledOncePlus;
      /**
       * Maps each key to its shared variable. Filled lazily by getVariable, so it holds only keys
       * for which a source was actually replaced, and its emptiness decides whether any XLet is
       * added.
       */
      private Map docNameToVariableMapping;
      private TypeVisitor typeVisitor; // should (re)type the path expressions
      /**
       * Set as soon as one source is substituted; returned by rewrite.
       */
      private boolean isChanged;
      private int type;
      private XDeclare xdeclare;

      /**
       * Stores the context in fields, then walks from startAt. Sources are substituted during the
       * walk, and the binding XLets are inserted when the walk comes back to the XReturn equal to
       * startAt. Returns whether any source was replaced.
       */
      private boolean rewrite(
             Algebra algebra, XOperator startAt, Set allDocCalledOncePlus, int type,
             XDeclare xdeclare)
          throws XQueryException
      {
         assert algebra != null;
         assert algebra.getRoot() != null;
         assert algebra.getRoot().getOperatorKind() == XOperator.XRETURN;
         assert algebra.getAlgebraPrepareContext() != null;
         assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
         assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
         assert startAt != null;
         assert allDocCalledOncePlus != null;
         assert !allDocCalledOncePlus.isEmpty();
         assert RewriteRemoveDuplicates.isStreamType(type);

         algebraPrepareContext = algebra.getAlgebraPrepareContext();
         // varNameGenerator and algebra are inherited fields, and they must be set before the walk
         // because getVariable and the XLet builders read them.
         varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();

         this.algebra = algebra;

         this.root = algebra.getRoot();
         this.startAt = startAt;
         this.allDocCalledOncePlus = allDocCalledOncePlus;

         // A fresh mapping per call means shared variables made for one region are never reused in
         // another.
         docNameToVariableMapping = new HashMap();
         typeVisitor = algebraPrepareContext.getTypeVisitor();
         this.xdeclare = xdeclare;

         isChanged = false;

         this.type = type;
         startAt.accept(this);

         return this.isChanged;
      }

      /**
       * super.visit runs first so that every source below is already substituted and the mapping
       * is complete before the XLets are built. Only the XReturn equal to startAt gets the new
       * bindings; nested XReturns are left as they are.
       */
      public void visit(XReturn operator) throws XQueryException
      {
         super.visit(operator);

         if (operator == startAt && !docNameToVariableMapping.isEmpty())
         {
            XOperator outputRoot =
               AlgebraUtil.getJoinAllOperatorsVarQfyCal(getAllXLet(), algebra);

            // Without an XDeclare, the joined XLets become the left side of a new join over the
            // old child, so the shared variables are bound before any use.
            if (XDeclare.findXDeclare(operator) == null)
            {
               operator.setChild(
                  AlgebraUtil.createXJoinOperatorVarQfyCal(
                     outputRoot, operator.getChild(), algebra));
               operator.calculateVariables();
            }
            else
            {
               // With an XDeclare, the child is cast to a join, and the new XLets go between its
               // left side and its right side. The left side stays first, since the XLets for
               // variable-argument and FNDATA keys refer to variables declared there.
               XJoinOperator xjo = (XJoinOperator) operator.getChild();

               XOperator newChild =
                  AlgebraUtil.createXJoinOperatorVarQfyCal(
                     outputRoot, xjo.getRightChild(), algebra);

               operator.setChild(
                  AlgebraUtil.createXJoinOperatorVarQfyCal(
                     xjo.getLeftChild(), newChild, algebra));
               // Recomputed because the child of the XReturn was replaced.
               operator.calculateVariables();
            }
         }
      }

     /**
      * Extracts the key the same way as the counting visitor but without the declared-variable
      * check; handle ignores any key outside allDocCalledOncePlus.
      */
     public void visit(XSource operator) throws XQueryException
     {
        if (operator.getSourceId().isFile())
        {
           Expression expression = operator.getExpression();
           if (type == DOCNAME && ExprUtil.isFnDoc(expression))
           {
              handle(ExprGetDocName.getDocName(expression), operator);
           }
           else if (type == 5 && ExprUtil.isFnDocWithVarNameArgument(expression))
           {
              String varName = ExprGetDocName.getVarName(expression);
              handle(varName, operator);
           }
           else if (type == 4 && ExprUtil.isFileCollection(expression))
           {
              handle(ExprGetDirName.getDirName(expression), operator);
           }
           else if (type == 6 && ExprUtil.isFileCollectionWithVarNameArgument(expression))
           {
              String varName = ExprGetDirName.getVarName(expression);
              handle(varName, operator);
           }
           else if (type == FNDATA && RewriteRemoveDuplicates.isPathExprOrVarName(expression))
           {
              handle(ExprUtil.getVariable(expression), operator);
           }
        }
     }

      /**
       * Every source with a shared key is replaced, the first one included, so all of them read
       * the same variable. A function call or variable source becomes an XUngroup from the shared
       * variable into the source's target variable. A path source keeps its later steps and gets
       * the shared variable as first step.
       */
      private void handle(String uri, XSource operator) throws XQueryException
      {
         assert operator != null;
         assert uri != null || type == 4;

         Expression expression = operator.getExpression();

         if (allDocCalledOncePlus.contains(uri))
         {
            String variable = getVariable(uri);

            if (expression.getExpressionKind() == Expression.FUNCTION_CALL ||
                expression.getExpressionKind() == Expression.VAR_NAME)
            {
               XQType xqType = operator.getXQTypeTargetVariable();
               // The type is given the source's quantifier as occurrence before the XUngroup is
               // built from it.
               xqType.setOccurrence(operator.getQuantifier());
               boolean isVoid = operator.isVoid();
               substitute = AlgebraUtil.createXUngroupVarQfyCal(variable, operator.getTargetVariable(), xqType, isVoid);
            }
            else
            {
               assert expression.getExpressionKind() == Expression.PATH_EXPR;
               replaceDocCall((PathExpr) expression, variable);
               // The no-retype flag is set only around this typing call and cleared right after,
               // so it is not left set on the shared type visitor.
               typeVisitor.setNoRetypeFlag(true);
               typeVisitor.typeExpression(expression);
               typeVisitor.setNoRetypeFlag(false);

               substitute = AlgebraUtil.createXEvaluateVarQfyCal(operator.getTargetVariable(),
                                                             expression, algebra);
            }

            // The replaced operator now reads the shared variable, so external variables must be
            // recomputed by the base visitor.
            recalculateVariablesFlags.setRecalculateAllExternalVariables();
            isChanged = true;
         }
      }

      /**
       * Returns the same variable for the same key. Example: two doc("a.xml") sources both map to
       * one generated name, so getAllXLet later makes one XLet for it.
       */
      private String getVariable(String uri)
      {
         assert uri != null || type == 4;

         if (docNameToVariableMapping.containsKey(uri))
         {
            return (String) docNameToVariableMapping.get(uri);
         }
         else
         {
            String variable = varNameGenerator.newVarName();
            docNameToVariableMapping.put(uri, variable);
            return variable;
         }
      }

      /**
         Replace the first step of the path expression with $variable. The other steps are kept.
      
         @param expression has at least one step
         @param variable replaces the first step
       */
      private void replaceDocCall(PathExpr expression, String variable)
      {
         assert expression != null;
         assert variable != null;

         QName name = new QName(variable);
         VarName variableName = new VarName(name);

         variableName.setXQType(expression.getSteps().get(0).getXQType());

         replaceDocCall(expression, variableName);
      }

      private void replaceDocCall(PathExpr expression, VarName variableName)
      {
         assert expression != null;
         assert variableName != null;

         // Changes the path in place; the XSource still holds the same expression object, now
         // pointing at the variable.
         expression.getSteps().set(0, variableName);
      }

      /**
       * With DOCNAME the argument is the name as a string literal; with type 5 it is a reference
       * to an external variable of type string. The function name gets the prefix "ellefen-fn".
       */
      private FunctionCall createFnDoc(String docName) throws XQueryException
      {
         assert docName != null;
         assert type == DOCNAME || type == 5;

         Expression e = null;
         if (type == DOCNAME)
            e = new Literal(Literal.STRING, docName);
         else e = getVarNameVarDecl(docName, XQType.string);
         
         FunctionCall fnDoc =
            StaticContext.createBuiltInFunctionCall(
              BuiltInFunctions.FN_DOC, DefaultExpressionList.create(e));
         fnDoc.getName().setPrefix("ellefen-fn");
         return fnDoc;
      }

      /**
       * Type 4 with a name gets a string literal argument, type 4 with a null name gets a call
       * with no argument list, and type 6 gets an external string variable. The prefix
       * "ellefen-fn" is set as in createFnDoc.
       */
      private FunctionCall createFnCollection(String dirName) throws XQueryException
      {
         assert dirName != null || type == 4;
         assert type == 4 || type == 6;
         
         Expression e = null;
         if (type == 4 && dirName != null)
            e = new Literal(Literal.STRING, dirName);
         else if (type == 6) 
            e = getVarNameVarDecl(dirName, XQType.string);
         FunctionCall collection = e != null ?
                                   StaticContext.createBuiltInFunctionCall(
                                   BuiltInFunctions.FN_COLLECTION, DefaultExpressionList.create(e)) :
                                   StaticContext.createBuiltInFunctionCall(
                                   BuiltInFunctions.FN_COLLECTION, null);                                  
         collection.getName().setPrefix("ellefen-fn");
         return collection;                             
      }

      /**
       * Builds an external prolog declaration whose declared and computed type both come from
       * getXQTypeOrNone of the variable reference.
       */
      private VarDecl getVarDecl(VarName varName) throws XQueryException
      {
         assert varName != null;

         VarDecl varDecl = new VarDecl(VarDecl.PROLOG, varName.getName().cloneQName());
         varDecl.setExternal(true);
         varDecl.setTypeDeclaration(ExprUtil.createSequenceType(varName.getXQTypeOrNone(), false));
         varDecl.setXQType(varName.getXQTypeOrNone());

         return varDecl;
      }

      /**
       * Returns a variable reference that carries its own external declaration, which the XSource
       * builders then register with declareExternalVariable.
       */
      private VarName getVarNameVarDecl(String variable, XQType xqType) throws XQueryException
      {
         assert variable != null;
         assert xqType != null;

         QName name = new QName(variable);
         VarName varName = new VarName(name);
         varName.setXQType(xqType);
         varName.setVariableDeclaration(getVarDecl(varName));
         return varName;
      }

      /**
       * Builds one XLet per mapping entry, in the order the HashMap iterates; the caller joins
       * them into one operator.
       */
      private ArrayList getAllXLet() throws XQueryException
      {
         assert docNameToVariableMapping != null;
         assert !docNameToVariableMapping.isEmpty();

         ArrayList output = new ArrayList();

         for (Iterator iterator = docNameToVariableMapping.entrySet().iterator();
              iterator.hasNext();)
         {
            Map.Entry entry = (Map.Entry) iterator.next();

            String docName = (String) entry.getKey();
            assert docName != null || type == 4;

            String variable = (String) entry.getValue();
            assert variable != null;

            // The key becomes the argument of the new source, and the shared variable becomes the
            // XLet's target.
            XLet xLet = createXLetXSourceVarQfyCal(variable, docName);

            output.add(xLet);
         }
         return output;
      }

      /**
       * The new source writes to a fresh variable, and the XLet binds the shared variable over it.
       * With FNDATA the key is a variable name, so the source reads that variable; for the other
       * types it is a fn:doc or collection call.
       */
      private XLet createXLetXSourceVarQfyCal(String targetVariable, String docName)
          throws XQueryException
      {
         assert targetVariable != null;
         assert docName != null || type == 4;

         String outputVariable = varNameGenerator.newVarName();

         XSource xSource = null;

         if (type == FNDATA)
         {
            xSource = createXSourceVarQfyCalWithVarName(outputVariable, docName);
         }
         else
         {
            xSource = createXSourceVarQfyCalWithFunctionCall(outputVariable, docName);
         }

         return AlgebraUtil.createXLetVarQfyCal(outputVariable, targetVariable, xSource, algebra);
      }

      private XSource createXSourceVarQfyCalWithFunctionCall(
             String targetVariable, String docName)
          throws XQueryException
      {
         assert targetVariable != null;
         assert type == DOCNAME || type == 5 || type == 4 || type == 6;
         assert docName != null || type == 4;

         // Types other than 4 and 6 reach here only as DOCNAME or 5, so createFnDoc is used for
         // them.
         FunctionCall fnDoc =
            type != 4 && type != 6 ? createFnDoc(docName) : createFnCollection(docName);

         typeVisitor.setNoRetypeFlag(true);
         typeVisitor.typeExpression(fnDoc);
         typeVisitor.setNoRetypeFlag(false);

         // The source id is derived from the typed call, so typing has to happen first.
         SourceId sourceId = SourceId.getSourceId(algebraPrepareContext, fnDoc);
         XSource xSource = new XSource(fnDoc, targetVariable, sourceId);

         if (type == 5 || type == 6)
         {
            // For types 5 and 6 argument 0 is the variable reference built by getVarNameVarDecl,
            // whose declaration is registered as external on the source.
            VarName varName = (VarName) fnDoc.getArguments().get(0);
            xSource.declareExternalVariable(varName.getVariableDeclaration());
         }

         // Variables must be calculated before quantifiers, and both must be set before the XLet
         // is built.
         xSource.calculateVariables();
         xSource.calculateQuantifiers(algebra);

         return xSource;
      }

      /**
       * The type comes from the XDeclare's binding of the variable and must be a document or node
       * type. The source then reads that declared variable directly instead of calling a function.
       */
      private XSource createXSourceVarQfyCalWithVarName(
             String targetVariable, String declaredVariable)
          throws XQueryException
      {
         assert targetVariable != null;
         assert declaredVariable != null;
         assert type == FNDATA;
         assert xdeclare != null;
         assert xdeclare.getAllDeclaredVariables().contains(declaredVariable);
         assert xdeclare.getVariable(declaredVariable) != null;

         XQType xqType = xdeclare.getVariable(declaredVariable).getXQTypeTargetVariable();

         assert xqType != null;
         assert xqType.isDocument() ||  xqType.isNode() : "wrong 'declaredVariable' passed to this method";

         VarName varName = getVarNameVarDecl(declaredVariable, xqType);

         SourceId sourceId = SourceId.getSourceId(algebraPrepareContext, varName);
         XSource xSource = new XSource(varName, targetVariable, sourceId);

         xSource.declareExternalVariable(varName.getVariableDeclaration());

         xSource.calculateVariables();
         xSource.calculateQuantifiers(algebra);

         return xSource;
      }
   }

   /**
    * Walks from the root, and for each nested region reached at quantifier 0 or 1 runs a separate
    * count-and-replace pass. The regions are XIf branches, XSequence children and quantifier
    * bodies; at the end it runs one pass on the whole root. A region reached at any other
    * quantifier is skipped.
    */
   private static class RewriteRemoveDuplicateDocCallsVisitor extends AlgebraPreOrderVisitor
   {
      // internal working variables:
      private Algebra algebra;
      /**
       * Quantifier of the current position, combined by joins as in the counting visitor; nested
       * passes run only when it is 0 or 1.
       */
      private int quantifier;
      private boolean isChanged;

      /** One of the stream types accepted by isStreamType */
      private int type;

      /** All variables from declare, other declared variables will not appear in allDocCalledOncePlus */
      private XDeclare xdeclare;

      /**
       * Nested regions are rewritten during the walk, and the root is rewritten last, with
       * whatever XDeclare the walk found.
       */
      private boolean rewrite(Algebra algebra, int type) throws XQueryException
      {
         assert algebra != null;
         assert algebra.getRoot() != null;
         assert algebra.getRoot().getOperatorKind() == XOperator.XRETURN;
         assert RewriteRemoveDuplicates.isStreamType(type);

         this.algebra = algebra;
         this.type = type;

         quantifier = 0;

         // The root is the same XReturn that the assert above checks.
         XOperator startAt = algebra.getRoot();

         startAt.accept(this);

         // Runs after the walk so the nested regions have already been rewritten when the root is
         // counted.
         removeDuplicateDocCalls(algebra, startAt, xdeclare);

         return isChanged;
      }

      /**
       * Overide to keep track of the xdeclare node
       */
      public void visit(XDeclare operator) throws XQueryException
      {
         this.xdeclare = operator;
      }      
      
      public void visit(XDJoin operator) throws XQueryException
      {
         visitXJoinOperator(operator);
      }

      public void visit(XEvery operator) throws XQueryException
      {
         visitXQuantify(operator);
      }

      /**
       * Does not walk deeper through this visitor; each branch gets its own count-and-replace
       * pass, so duplicates inside one branch can be shared within it.
       */
      public void visit(XIf operator) throws XQueryException
      {
         if (quantifier == 0 || quantifier == 1)
         {
            removeDuplicateDocCalls(algebra, operator.getThenChild(), xdeclare);
            removeDuplicateDocCalls(algebra, operator.getElseChild(), xdeclare);
         }
      }

      public void visit(XJoin operator) throws XQueryException
      {
         visitXJoinOperator(operator);
      }

      public void visit(XSequence operator) throws XQueryException
      {
         visitXMultiAryOperator(operator);
      }

      public void visit(XSome operator) throws XQueryException
      {
         visitXQuantify(operator);
      }

      /**
       * The three children each start from the quantifier the XTransform was reached with, as in
       * the counting visitor.
       */
      public void visit(XTransform operator) throws XQueryException
      {
         int saveQuantifier = quantifier;

         operator.getVariablesChild().accept(this);

         quantifier = saveQuantifier;

         operator.getModifyChild().accept(this);

         quantifier = saveQuantifier;

         operator.getReturnChild().accept(this);

         quantifier = saveQuantifier;
      }

      /**
       * Same quantifier handling as the counting visitor: the right child gets the product with
       * the left child's quantifier, and the join's own quantifier is left set afterwards.
       */
      private void visitXJoinOperator(XJoinOperator operator) throws XQueryException
      {
         int saveQuantifier = quantifier;

         operator.getLeftChild().accept(this);

         this.quantifier = Quantifier.product(saveQuantifier, operator.getLeftChild().getQuantifier());

         operator.getRightChild().accept(this);

         this.quantifier = operator.getQuantifier();
      }

      /**
       * Each child of the sequence is rewritten as its own region; this visitor does not descend
       * into them.
       */
      private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException
      {
         if (quantifier == 0 || quantifier == 1)
         {
            int size = operator.size();

            for (int i = 0; i < size; i++)
            {
               XOperator child = operator.getChild(i);
               removeDuplicateDocCalls(algebra, child, xdeclare);
            }
         }
      }

      /**
       * Each child of the quantifier is an XRename, and the region rewritten is the operator under
       * it.
       */
      private void visitXQuantify(XQuantify operator) throws XQueryException
      {
         if (quantifier == 0 || quantifier == 1)
         {
            int size = operator.size();

            for (int i = 0; i < size; i++)
            {
               XRename rename = (XRename) operator.getChild(i);
               assert rename.isChildOfXQuantify();
               XOperator child = rename.getChild();
               removeDuplicateDocCalls(algebra, child, xdeclare);
            }
         }
      }

      
      /**
       * Counts shareable keys in the region and, if there are any, substitutes them. isChanged
       * only ever goes from false to true, so a later pass finding nothing does not clear it.
       */
      private void removeDuplicateDocCalls(Algebra algebra, XOperator operator, XDeclare xdeclare) 
         throws XQueryException
      {
         assert operator != null;
         assert operator.getOperatorKind() == XOperator.XRETURN;

         Set allDocCalledOncePlus = getAllDocCalledOncePlus(operator, type);
         
         if (!allDocCalledOncePlus.isEmpty())
         {
            replaceAllDocsCalledOncePlus(algebra, operator, allDocCalledOncePlus, type, xdeclare);
            isChanged = true;
         }
      }
   }

   /**
    * True for a bare variable reference or a path expression that ExprUtil.isPathExprWithVarName
    * accepts.
    */
   private static boolean isPathExprOrVarName(Expression expression)
   {
      assert expression != null;

      if (expression.getExpressionKind() == Expression.VAR_NAME)
         return true;
      else if (ExprUtil.isPathExprWithVarName(expression))
         return true;
      else
         return false;
   }

   /**
    * Runs the repeated-use rewrite first, then recomputes the fn:data-only variables on the
    * changed tree and runs that rewrite. The second set must be computed after the first rewrite,
    * because that rewrite changes which variables are used outside fn:data().
    */
   private void removeDuplicateFnData(Algebra algebra) throws XQueryException
   {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;

      AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
      XOperator root = algebra.getRoot();

      Set allVariablesUsedMoreInFnData = getAllVariablesUsedMoreInFnData(root);

      if (!allVariablesUsedMoreInFnData.isEmpty())
      {
         replaceFnData2(root, allVariablesUsedMoreInFnData, algebraPrepareContext);
         // isChanged only ever becomes true here; the two flags below copy it.
         isChanged = true;
      }

      // Recomputed after replaceFnData2 because the first rewrite changes the set of remaining
      // uses.
      Set allVariablesUsedInFnDataOnly = getAllVariablesUsedInFnDataOnly(root);

      if (!allVariablesUsedInFnDataOnly.isEmpty())
      {
         replaceFnData1(root, allVariablesUsedInFnDataOnly, algebraPrepareContext);
         isChanged = true;
      }

      // Unlike the document-name pass, this pass requests a quantifier recalculation whenever
      // something changed.
      isCalculateQuantifiersNeeded = isChanged;
      isUpdateStatisticsNeeded = isChanged;
   }

   /**
    * Replaces fn:data($v) by $v when $v is used in fn:data() only, and moves the
    * fn:data() call into the XLet that binds $v.
    */
   private static class RewriteReplaceFnDataVisitor1 extends AlgebraPreOrderSubstituteVisitor
   {
      /**
       * Gives access to the type visitor used when wrapping a binding.
       */
      private AlgebraPrepareContext algebraPrepareContext;
      /**
       * Variables whose only uses are single-variable fn:data() calls and that are bound by an
       * XLet over an XEvaluate.
       */
      private Set allVariablesUsedInFnDataOnly;
      private boolean isChanged;

      /**
       * Walks the tree with stopAtLabeledSubtree set. The closing assert relies on the caller
       * passing a set that was just computed and is non-empty.
       */
      private void rewrite(XOperator operator,
                           Set allVariablesUsedInFnDataOnly,
                           AlgebraPrepareContext algebraPrepareContext)
         throws XQueryException
      {
         assert operator != null;
         assert allVariablesUsedInFnDataOnly != null;
         assert !allVariablesUsedInFnDataOnly.isEmpty();
         assert algebraPrepareContext != null;

         this.allVariablesUsedInFnDataOnly = allVariablesUsedInFnDataOnly;
         this.algebraPrepareContext = algebraPrepareContext;
         isChanged = false;

         stopAtLabeledSubtree = true;
         operator.accept(this);

         assert isChanged;
      }

      /**
       * Only an fn:data($v) expression with exactly one external variable is matched. It is
       * replaced by an XUngroup that copies $v into the same target variable, which leaves the
       * work to the binding of $v.
       */
      public void visit(XEvaluate operator) throws XQueryException
      {
         Expression expression = operator.getExpression();

         if (ExprUtil.isFnDataVarName(expression))
         {
            if (operator.getAllExternalVariables().size() == 1)
            {
               String variable =
                  (String) operator.getAllExternalVariables().iterator().next();

               if (allVariablesUsedInFnDataOnly.contains(variable))
               {
                  String targetVariable = operator.getTargetVariable();
                  substitute =
                     AlgebraUtil.createXUngroupVarCal(variable, targetVariable);
                  isChanged = true;
               }
            }
         }
      }

      /**
       * super.visit runs first, so the XLet's subtree is handled before the binding itself is
       * changed.
       */
      public void visit(XLet operator) throws XQueryException
      {
         super.visit(operator);

         String targetVariable = operator.getTargetVariable();

         if (allVariablesUsedInFnDataOnly.contains(targetVariable))
         {
            // The collecting visitor only keeps variables bound by an XLet over an XEvaluate, so
            // this cast holds.
            assert operator.getChild().getOperatorKind() == XOperator.XEVALUATE;
            XEvaluate xEvaluate = (XEvaluate) operator.getChild();

            Expression expression = xEvaluate.getExpression();
            XQType xqType = expression.getXQType();

            // An atomic binding is left as is, since its uses now read it directly. Otherwise the
            // bound expression is wrapped in a call to function 50098, built with its type through
            // the type visitor.
            if (!xqType.isAtomicType())
            {
               FunctionCall fnData =
                  ExprUtil.createFunctionCall(
                     50098, expression, xqType, algebraPrepareContext.getTypeVisitor());
               // The new XEvaluate keeps the old target variable, so the XLet still binds the same
               // name.
               String output = xEvaluate.getTargetVariable();
               XEvaluate newChild = AlgebraUtil.createXEvaluateVarCal(output, fnData);
               operator.setChild(newChild);
  
               isChanged = true;
            }
         }
      }
   }

   /**
    * Replaces repeated fn:data($v) calls by a reference to a new variable, which is bound
    * once next to the operator that declares $v.
    */
   private static class RewriteReplaceFnDataVisitor2 extends AlgebraPreOrderSubstituteVisitor
   {
      /**
       * Gives access to the variable name generator and type visitor.
       */
      private AlgebraPrepareContext algebraPrepareContext;
      /**
       * Variables that appear in more than one fn:data() call; declared variables are already
       * excluded.
       */
      private Set allVariablesUsedMore;
      private boolean isChanged;
      /**
       * Maps each variable to the fresh variable holding its shared value. It is built before the
       * walk, so uses and bindings agree whichever the walk reaches first.
       */
      private Map variablesMapping;

      private void rewrite(XOperator operator,
                           Set allVariablesUsedMore,
                           AlgebraPrepareContext algebraPrepareContext)
         throws XQueryException 
      {
         assert operator != null;
         assert allVariablesUsedMore != null;
         assert !allVariablesUsedMore.isEmpty();
         assert algebraPrepareContext != null;

         this.allVariablesUsedMore = allVariablesUsedMore;
         this.algebraPrepareContext = algebraPrepareContext;
         isChanged = false;

         // Must be built before accept, since every visit below reads it.
         variablesMapping = getVariablesMapping();

         stopAtLabeledSubtree = true;
         operator.accept(this);

         assert isChanged;
      }

      /**
       * Each matching fn:data($v) with exactly one external variable becomes an XUngroup from the
       * mapped variable into the same target variable, so all former calls read the one binding.
       */
      public void visit(XEvaluate operator) throws XQueryException
      {
         Expression expression = operator.getExpression();

         if (ExprUtil.isFnDataVarName(expression))
         {
            if (operator.getAllExternalVariables().size() == 1)
            {
               String variable =
                  (String) operator.getAllExternalVariables().iterator().next();

               if (allVariablesUsedMore.contains(variable))
               {
                  String inputVariable = (String) variablesMapping.get(variable);
                  assert inputVariable != null;

                  String targetVariable = operator.getTargetVariable();

                  substitute =
                     AlgebraUtil.createXUngroupVarCal(inputVariable, targetVariable);

                  recalculateVariablesFlags.setRecalculateAllExternalVariables();
                  isChanged = true;
               }
            }
         }
      }

      /**
       * The binding XLet of $v is replaced by an XDJoin of itself with a new XLet that binds the
       * mapped variable. For an atomic type that XLet just ungroups $v; otherwise it applies
       * function 50098 to $v. All variables are recomputed because a new binding now sits next to
       * the original.
       */
      public void visit(XLet operator) throws XQueryException
      {
         super.visit(operator);

         String targetVariable = operator.getTargetVariable();

         if (allVariablesUsedMore.contains(targetVariable))
         {
            XQType xqType = AlgebraGetXQType.getXQType(operator);
            assert xqType != null;
            
            XOperator newChild;
            
            if (xqType.isAtomicType())
               newChild = createXLetXUngroupVarCal(targetVariable);
            else newChild = createXLetXEvaluateVarCal(targetVariable, xqType);
            
            XDJoin xDJoin = AlgebraUtil.createXDJoinVarCal(operator, newChild);

            substitute = xDJoin;
            recalculateVariablesFlags.setRecalculateAllVariables();
            isChanged = true;
         }
      }

      /**
       * Same as the XLet case for variables introduced by an XRename, so variables bound by either
       * operator get one shared binding.
       */
      public void visit(XRename operator) throws XQueryException
      {
         super.visit(operator);

         String targetVariable = operator.getTargetVariable();

         if (allVariablesUsedMore.contains(targetVariable))
         {
            XQType xqType = AlgebraGetXQType.getXQType(operator);
            assert xqType != null;
            
            XOperator newChild;
            
            if (xqType.isAtomicType())
               newChild = createXLetXUngroupVarCal(targetVariable);
            else newChild = createXLetXEvaluateVarCal(targetVariable, xqType);
            
            XDJoin xDJoin = AlgebraUtil.createXDJoinVarCal(operator, newChild);

            substitute = xDJoin;
            recalculateVariablesFlags.setRecalculateAllVariables();
            isChanged = true;
         }
      }

      /**
       * Builds a reference to $v, applies function 50098 to it with $v's type, and binds the
       * result to the variable mapped for $v.
       */
      private XLet createXLetXEvaluateVarCal(String targetVariable, XQType targetXQType)
          throws XQueryException
      {
         assert targetVariable != null;
         assert targetXQType != null;

         VarNameGenerator varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();

         // fn:data() is applied to the original variable
         QName variableName = new QName(targetVariable);
         VarName inputExpression = new VarName(variableName);
         FunctionCall fnData =
            ExprUtil.createFunctionCall(
               50098, inputExpression, targetXQType,
               algebraPrepareContext.getTypeVisitor());

         String inputVariable = (String) variablesMapping.get(targetVariable);
         assert inputVariable != null;

         return AlgebraUtil.createXLetXEvaluateVarCal(inputVariable, fnData, varNameGenerator);
      }

      /**
       * For atomic $v no call is needed: $v is ungrouped into a fresh variable, and an XLet binds
       * the mapped variable over that.
       */
      private XLet createXLetXUngroupVarCal(String targetVariable) throws XQueryException
      {
         VarNameGenerator varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();

         String unGroupOutputVariable = varNameGenerator.newVarName();

         XUngroup xUngroup = AlgebraUtil.createXUngroupVarCal(targetVariable, unGroupOutputVariable);

         String inputVariable = (String) variablesMapping.get(targetVariable);
         assert inputVariable != null;

         XLet xLet = AlgebraUtil.createXLetVarCal(unGroupOutputVariable, inputVariable, xUngroup);

         return xLet;
      }

      /**
         @return Map (key: variable from the expression, value: the new variable, created by VarNameGenerator)
       */
      private Map getVariablesMapping()
      {
         // Example: for the set {a, b} each variable gets one name from the generator, and that
         // name stays the same for the whole rewrite.
         assert allVariablesUsedMore != null;
         assert !allVariablesUsedMore.isEmpty();
         assert algebraPrepareContext != null;

         Map output = new HashMap();

         VarNameGenerator varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();

         for (Iterator iterator = allVariablesUsedMore.iterator(); iterator.hasNext();)
         {
            String variable = (String) iterator.next();
            String value = varNameGenerator.newVarName();

            output.put(variable, value);
         }
         return output;
      }
   }

   /**
    * Collects the variables $v1 for which                                        <br>
    * fn:data($v1) is the ONLY use of variable $v1                                <br>
    * and which are bound by an XLet over an XEvaluate.
    */
   private static class AlgebraGetAllVariablesUsedInFnDataOnlyVisitor extends AlgebraPreOrderVisitor
   {
      private Set allVariablesUsedInFnDataOnly; // all variables which are ONLY used in fn:data()
      /**
       * Variables with at least one other use. Once a variable is here it never leaves, so one
       * other use anywhere disqualifies it.
       */
      private Set allVariablesNotUsedInFnDataOnly;
      private Set allVariablesDeclaredByXEvaluate;

      /**
       * Walks the tree with stopAtLabeledSubtree set, classifying every variable use, then keeps
       * only the fn:data-only variables that also have an eligible binding.
       */
      private Set getAllVariablesUsedInFnDataOnly(XOperator operator)
          throws XQueryException
      {
         assert operator != null;

         allVariablesUsedInFnDataOnly = new HashSet();
         allVariablesNotUsedInFnDataOnly = new HashSet();
         allVariablesDeclaredByXEvaluate = new HashSet();

         stopAtLabeledSubtree = true;

         operator.accept(this);

         assert SetUtility.intersectIsEmpty(allVariablesNotUsedInFnDataOnly, allVariablesUsedInFnDataOnly);

         // only the variables declared by an XLet over an XEvaluate are okay
         allVariablesUsedInFnDataOnly.retainAll(allVariablesDeclaredByXEvaluate);

         return allVariablesUsedInFnDataOnly;
      }

      /**
       * The join's own expression, when it has one, counts as an other use of each variable it
       * mentions.
       */
      public void visit(XDJoin operator) throws XQueryException
      {
         super.visit(operator);

         if (operator.getExpression() != null)
         {
            Set allVariables = operator.getExpressionVariables();
            handle(allVariables);
         }
      }

      /**
       * An fn:data($v) with exactly one external variable counts as an fn:data use of $v. Any
       * other expression counts every variable it mentions as an other use; an fn:data call with
       * several external variables adds nothing.
       */
      public void visit(XEvaluate operator) throws XQueryException
      {
         Expression expression = operator.getExpression();

         if (ExprUtil.isFnDataVarName(expression))
         {
            if (operator.getAllExternalVariables().size() == 1)
            {
               String variable =
                  (String) operator.getAllExternalVariables().iterator().next();

               handle(variable, true);
            }
         }
         else
         {
            handle(operator.getExpressionVariables());
         }
      }

      public void visit(XEvery operator) throws XQueryException
      {
         super.visit(operator);

         Set allVariables = operator.getExpressionVariables();
         handle(allVariables);
      }

      /**
       * No super call is made here, so only this operator's own expression variables are recorded.
       */
      public void visit(XFunction operator) throws XQueryException
      {
         Set allVariables = operator.getExpressionVariables();
         handle(allVariables);
      }

      public void visit(XIf operator) throws XQueryException
      {
         super.visit(operator);
         Set allVariables = operator.getExpressionVariables();
         handle(allVariables);
      }

      public void visit(XJoin operator) throws XQueryException
      {
         super.visit(operator);

         if (operator.getExpression() != null)
         {
            Set allVariables = operator.getExpressionVariables();
            handle(allVariables);
         }
      }

      /**
       * Records no use, only whether the bound variable is eligible; a binding under any of the
       * listed conditions is excluded.
       */
      public void visit(XLet operator) throws XQueryException
      {
         super.visit(operator);

         boolean isRuntimeProcessed =
            operator.isCopy() || operator.hasTypeDeclaration() ||
            operator.getChild().getOperatorKind() != XOperator.XEVALUATE ||
            ((XEvaluate) operator.getChild()).getExpression().hasMediatorEvaluatePragma();

         if (!isRuntimeProcessed)
         {
            allVariablesDeclaredByXEvaluate.add(operator.getTargetVariable());
         }
      }

      /**
       * The returned variable reaches the output directly, so it counts as an other use.
       */
      public void visit(XReturn operator) throws XQueryException
      {
         super.visit(operator);
         handle(operator.getTargetVariable(), false);
      }

      public void visit(XSelect operator) throws XQueryException
      {
         super.visit(operator);
         Set allVariables = operator.getExpressionVariables();
         handle(allVariables);
      }

      public void visit(XSome operator) throws XQueryException
      {
         super.visit(operator);

         Set allVariables = operator.getExpressionVariables();
         handle(allVariables);
      }

      public void visit(XSort operator) throws XQueryException
      {
         super.visit(operator);
         Set allVariables = operator.getExpressionVariables();
         handle(allVariables);
      }

      public void visit(XTag operator) throws XQueryException
      {
         Set allVariables = operator.getExpressionVariables();
         handle(allVariables);
      }

      /**
       * An XUngroup reads its source variable directly, which counts as an other use.
       */
      public void visit(XUngroup operator) throws XQueryException
      {
         String sourceVariable = operator.getSourceVariable();
         handle(sourceVariable, false);
      }

      public void visit(XUpdate operator) throws XQueryException
      {
         Set allVariables = operator.getExpressionVariables();
         handle(allVariables);
      }

      private void handle(Set variables)
      {
         assert variables != null;

         for (Iterator iterator = variables.iterator(); iterator.hasNext();)
         {
            String variable = (String) iterator.next();
            handle(variable, false);
         }
      }

      /**
       * An fn:data use adds the variable to the fn:data-only set unless it is known already. An
       * other use moves it out of that set, or adds it to the other-use set, and the variable
       * stays there. Example: fn:data($v) then $v in an XSelect gives fn:data-only, then other
       * use; in the reverse order it is other use from the start. Either order ends the same.
       */
      private void handle(String variable, boolean isFnDataVarName)
      {
         assert variable != null;

         if (isFnDataVarName)
         {
            if (!allVariablesNotUsedInFnDataOnly.contains(variable) &&
                !allVariablesUsedInFnDataOnly.contains(variable))
            {
               boolean assertion = allVariablesUsedInFnDataOnly.add(variable);
               assert assertion;
            }
         }
         else
         {
            if (allVariablesUsedInFnDataOnly.contains(variable))
            {
               allVariablesUsedInFnDataOnly.remove(variable);

               boolean assertion = allVariablesNotUsedInFnDataOnly.add(variable);
               assert assertion;
            }
            else if (!allVariablesNotUsedInFnDataOnly.contains(variable))
            {
               boolean assertion = allVariablesNotUsedInFnDataOnly.add(variable);
               assert assertion;
            }
         }
      }
   }

   /**
      Collects the variables $v1 that occur in more than one fn:data($v1) call. <br>
      Variables declared in the XDeclare are skipped.
   */
   private static class AlgebraGetAllVariablesUsedMoreInFnDataVisitor extends AlgebraPreOrderVisitor
   {
      private Set allVariablesUsedOnce;
      private Set allVariablesUsedMore;
      private XDeclare xdeclare;

      /**
       * xdeclare is reset to null here, so declared variables are only skipped once the walk has
       * passed the XDeclare.
       */
      private Set getAllVariablesUsedMoreInFnData(XOperator operator)
          throws XQueryException
      {
         assert operator != null;

         allVariablesUsedOnce = new HashSet();
         allVariablesUsedMore = new HashSet();
         xdeclare = null;

         stopAtLabeledSubtree = true;

         operator.accept(this);

         assert SetUtility.intersectIsEmpty(allVariablesUsedMore, allVariablesUsedOnce);

         return allVariablesUsedMore;
      }
      
      /**
       * Only stores the operator; no super call is made.
       */
      public void visit(XDeclare operator) throws XQueryException
      {
         xdeclare = operator;
      }      

      public void visit(XEvaluate operator) throws XQueryException
      {
         Expression expression = operator.getExpression();

         if (ExprUtil.isFnDataVarName(expression))
         {
            if (operator.getAllExternalVariables().size() == 1)
            {
               String variable =
                  (String) operator.getAllExternalVariables().iterator().next();

               handle(variable);
            }
         }
      }

      /**
       * First fn:data use puts the variable in allVariablesUsedOnce and the second moves it to
       * allVariablesUsedMore. Any further use finds it there and changes nothing. Example: three
       * fn:data($x) calls leave $x in allVariablesUsedMore only.
       */
      private void handle(String variable)
      {
         assert variable != null;
         if (xdeclare != null && xdeclare.getAllDeclaredVariables().contains(variable))
         {
            // if a variable is a declared variable then we can't drop 
            // the fn:data() operator over it
            return;
         }

         if (allVariablesUsedOnce.contains(variable) ||
             allVariablesUsedMore.contains(variable))
         {
            if (allVariablesUsedOnce.contains(variable))
            {
               boolean assertion = allVariablesUsedOnce.remove(variable);
               assert assertion;

               assertion = allVariablesUsedMore.add(variable);
               assert assertion;
            }
         }
         else
         {
            boolean assertion = allVariablesUsedOnce.add(variable);
            assert assertion;
         }
      }
   }

   /**
    * Creates a fresh substituting visitor for each call, since its working state lives in fields;
    * returns whether any source was replaced.
    */
   private static boolean replaceAllDocsCalledOncePlus(Algebra algebra,
                                                       XOperator startAt,
                                                       Set allDocCalledOncePlus,
                                                       int type,
                                                       XDeclare xdeclare)
       throws XQueryException
   {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
      assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
      assert startAt != null;
      assert allDocCalledOncePlus != null;
      assert !allDocCalledOncePlus.isEmpty();
      assert RewriteRemoveDuplicates.isStreamType(type);

      return new RewriteReplaceAllDocsCalledOncePlusVisitor().rewrite(
         algebra, startAt, allDocCalledOncePlus, type, xdeclare);
   }

   /**
    * Creates a fresh counting visitor for each call and returns its allDocCalledOncePlus set.
    */
   static private Set getAllDocCalledOncePlus(XOperator operator, int type)
       throws XQueryException
   {
      assert operator != null;
      assert RewriteRemoveDuplicates.isStreamType(type);

      return new AlgebraGetAllDocCalledOncePlusVisitor().getAllDocCalledOncePlus(operator, type);
   }

   /**
    * Accepts the two public stream types and the internal values 4, 5 and 6 that
    * removeDuplicateDocNames passes to the per-type passes.
    */
   static private boolean isStreamType(int type)
   {
      return type == DOCNAME || 
             type == 5 ||
             type == 4 ||
             type == 6 ||
             type == FNDATA;
   }
   
   /**
    * Runs the fn:data-only rewrite; the caller guarantees the set is not empty.
    */
   private static void replaceFnData1(
      XOperator root,
      Set allVariablesUsedInFnDataOnly,
      AlgebraPrepareContext algebraPrepareContext)
      throws XQueryException
   {
      assert root != null;
      assert allVariablesUsedInFnDataOnly != null;
      assert !allVariablesUsedInFnDataOnly.isEmpty();
      assert algebraPrepareContext != null;

      new RewriteReplaceFnDataVisitor1()
         .rewrite(root, allVariablesUsedInFnDataOnly, algebraPrepareContext);
   }

   /**
    * Runs the repeated fn:data rewrite; the caller guarantees the set is not empty.
    */
   private static void replaceFnData2(
      XOperator root,
      Set allVariablesUsedMore,
      AlgebraPrepareContext algebraPrepareContext)
      throws XQueryException
   {
      assert root != null;
      assert allVariablesUsedMore != null;
      assert !allVariablesUsedMore.isEmpty();
      assert algebraPrepareContext != null;

      new RewriteReplaceFnDataVisitor2()
         .rewrite(root, allVariablesUsedMore, algebraPrepareContext);
   }
   

   static private Set getAllVariablesUsedInFnDataOnly(XOperator initial)
       throws XQueryException
   {
      assert initial != null;

      return new AlgebraGetAllVariablesUsedInFnDataOnlyVisitor()
                .getAllVariablesUsedInFnDataOnly(initial);
   }

   static private Set getAllVariablesUsedMoreInFnData(XOperator initial)
       throws XQueryException
   {
      assert initial != null;

      return new AlgebraGetAllVariablesUsedMoreInFnDataVisitor()
                .getAllVariablesUsedMoreInFnData(initial);
   }

   /**
    * Reads statistics 1 and 2 from AlgebraGetStatistics. A count of 0 runs the literal pass
    * (DOCNAME, or 4 for directories) and a count above 1 runs the variable pass (5 or 6); a count
    * of exactly 1 runs neither. The FNDATA pass always follows. Example: counts 0 and 3 run
    * DOCNAME, then 6, then FNDATA.
    */
   private void removeDuplicateDocNames(Algebra algebra) throws XQueryException
   {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;

      boolean isChangedLocal;
      boolean isCollDocOnce = false;
      boolean isCollDocMore = false;
      boolean isDirOnce = false;
      boolean isDirMore = false;
      int countDocNames = AlgebraGetStatistics.get(
                  algebra.getAlgebraPrepareContext(),
                  1);
      
      int countDirNames = AlgebraGetStatistics.get(
                  algebra.getAlgebraPrepareContext(),
                  2);
      
      if (countDocNames == 0)
          isCollDocOnce = removeDuplicateDocCalls(algebra, RewriteRemoveDuplicates.DOCNAME);
      else if (countDocNames > 1)
          isCollDocMore = removeDuplicateDocCalls(algebra, 5);
      
      if (countDirNames == 0)
          isDirOnce = removeDuplicateDocCalls(algebra, 4);
      else if (countDirNames > 1)
          isDirMore = removeDuplicateDocCalls(algebra, 6);
      
      // Runs last, after any document and directory sources have been shared.
      isChangedLocal = removeDuplicateDocCalls(algebra, RewriteRemoveDuplicates.FNDATA);
      
      // Reports a change if any of the passes changed the tree.
      isChanged = isCollDocOnce || isCollDocMore || isDirOnce || isDirMore || isChangedLocal;
      // This path sets isCalculateQuantifiersNeeded to false even when the tree changed;
      // statistics are updated whenever something changed.
      isCalculateQuantifiersNeeded = false;
      isUpdateStatisticsNeeded = isChanged;
   }

   /**
    * Creates a fresh region visitor for each pass and returns whether it changed anything.
    */
   private static boolean removeDuplicateDocCalls(Algebra algebra, int type) throws XQueryException
   {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert RewriteRemoveDuplicates.isStreamType(type);

      return new RewriteRemoveDuplicateDocCallsVisitor().rewrite(algebra, type);
   }
}
