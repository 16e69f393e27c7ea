/*
 * Marks each expression node as a database source or not, and rejects update expressions whose
 * target carries that mark. Each visit reads flags already set on the node's children and writes
 * the node's own flag, so children must be analyzed before their parent. For a call to a
 * user-defined function, argument flags are copied onto the declaration's parameters and the body
 * is re-walked with an AllExpressionVisitor whose pre-step clears every flag and whose post-step
 * applies this analyzer. The recursiveDecls set is shared across those nested walks and stops a
 * recursive function from being re-entered. Delete, insert, rename and replace throw SA0083
 * through raiseError when their target is flagged.
 */
package com.ellefen.xquery;

import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AnyItemType;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.AttrCharContent;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AttributeValue;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.BaseURIDecl;
import com.ellefen.xquery.expr.BoundarySpaceDecl;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.CommentTest;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.CopyNamespacesDecl;
import com.ellefen.xquery.expr.DefaultCollationDecl;
import com.ellefen.xquery.expr.DefaultNamespaceDecl;
import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementCharContent;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.EmptyOrderDecl;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionVisitor;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.ModuleDecl;
import com.ellefen.xquery.expr.ModuleImport;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.NamespaceDecl;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.OrderingModeDecl;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.Pragma;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.RevalidationDecl;
import com.ellefen.xquery.expr.SchemaAttributeTest;
import com.ellefen.xquery.expr.SchemaElementTest;
import com.ellefen.xquery.expr.SchemaImport;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.TransformExpr;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.ValidateExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.VersionDecl;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.typing.XQDocumentType;
import com.ellefen.xquery.typing.XQSchemaType;
import com.ellefen.xquery.typing.XQSingleType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * Many visit methods have empty bodies, which leave the node's flag as it was before the visit,
 * for example false after the pre-step reset in a function body walk.
 */
public class StaticXufSourceAnalyzer implements ExpressionVisitor {
   /**
    * Used only by raiseError, to resolve the location URI reported with an error.
    */
   private StaticContext staticContext;
   /**
    * Raw set of recursive function declarations whose bodies are being analyzed right now; an
    * entry is added before the body walk and removed in a finally block.
    */
   private Set recursiveDecls = new HashSet();

   public StaticXufSourceAnalyzer(StaticContext staticContext) {
      // Checked only when assertions are enabled; with them off, a null context fails later,
      // inside raiseError.
      assert staticContext != null;
      
      this.staticContext = staticContext;
   }

   /**
    * A sequence expression is a database source when at least one member is; for (1, $d) with $d
    * flagged the result is true, and a null sequence gives false.
    */
   public void visit(Expr expr) throws XQueryException {
      ExpressionList es = expr.getSequence();
      boolean isDatabaseSource = false;
      if (es != null) {
         for (ExpressionIterator itor = es.iterator(); itor.hasNext();) {
            Expression singleExpr = itor.next();
            if (singleExpr.isDatabaseSource()) {
               isDatabaseSource = true;
               break;
            }
         }
      }
      // Written even when false, so a flag set by an earlier pass is overwritten.
      expr.setDatabaseSource(isDatabaseSource);
   }

   public void visit(OrExpr e) throws XQueryException {}

   public void visit(AndExpr e) throws XQueryException {}

   public void visit(InstanceofExpr e) throws XQueryException {}

   public void visit(SequenceType e) throws XQueryException {}

   /**
    * A treat expression passes through the flag of its operand unchanged.
    */
   public void visit(TreatExpr e) throws XQueryException {
      e.setDatabaseSource(e.getExpression().isDatabaseSource());
   }

   public void visit(CastableExpr e) throws XQueryException {}

   public void visit(SingleType e) throws XQueryException {}

   /**
    * A cast expression takes the flag of the expression being cast.
    */
   public void visit(CastExpr e) throws XQueryException {
      e.setDatabaseSource(e.getExpression().isDatabaseSource());
   }

   public void visit(ComparisonExpr e) throws XQueryException {}

   public void visit(RangeExpr e) throws XQueryException {}

   public void visit(AdditiveExpr e) throws XQueryException {}

   public void visit(MultiplicativeExpr e) throws XQueryException {}

   public void visit(UnaryExpr e) throws XQueryException {}

   /**
    * True when either operand is flagged: a flagged left side with an unflagged right side gives
    * true.
    */
   public void visit(UnionExpr e) throws XQueryException {
      Expression lhs = e.getLeftHandSide();
      Expression rhs = e.getRightHandSide();
      e.setDatabaseSource(lhs.isDatabaseSource() || rhs.isDatabaseSource());
   }

   /**
    * Uses the same either-side rule as a union, for intersect and except alike.
    */
   public void visit(IntersectExceptExpr e) throws XQueryException {
      Expression lhs = e.getLeftHandSide();
      Expression rhs = e.getRightHandSide();
      e.setDatabaseSource(lhs.isDatabaseSource() || rhs.isDatabaseSource());
   }

   /**
    * A validate expression takes the flag of the expression it validates.
    */
   public void visit(ValidateExpr e) throws XQueryException {
      e.setDatabaseSource(e.getExpression().isDatabaseSource());
   }

   /**
    * The assertion marks this visit as unexpected; with assertions disabled it does nothing.
    */
   public void visit(SchemaAttributeTest st) throws XQueryException {
      assert false;
   }

   public void visit(SchemaElementTest st) throws XQueryException {
      assert false;
   }

   /**
    * Computes the flag from left to right across the steps and rewrites the flags of every step
    * after the first in place. With three steps where the first is flagged, the second has kind 6
    * and the third has another kind, the second becomes true, the third false and the path false.
    * An empty step list leaves the path's flag unchanged.
    */
   public void visit(PathExpr e) throws XQueryException {
      ExpressionList steps = e.getSteps();
      // getSteps must not return null here, since size is called on it directly.
      int numSteps = steps.size();
      if (numSteps > 0) {
         // A later step stays a database source only while every step before it
         // is one and the step itself is of expression kind 6 or 20.

         // First step is database source or not only based on itself.
         boolean isDatabaseSource = steps.get(0).isDatabaseSource(); 
         for (int i = 1; i < numSteps; ++i)
         {
            int exprKind = steps.get(i).getExpressionKind();            
            steps.get(i).setDatabaseSource(isDatabaseSource && 
                                              (exprKind == 6 ||
                                               exprKind == 20));
            // Re-reads the value just stored so the chain carries forward; once one step is false,
            // every later step is also set false.
            isDatabaseSource = steps.get(i).isDatabaseSource();
         }
         e.setDatabaseSource(isDatabaseSource);
      }
   }

   public void visit(AxisStep e) throws XQueryException {}

   /**
    * A filter expression takes the flag of its primary expression; the predicates play no part.
    */
   public void visit(FilterExpr e) throws XQueryException {
      e.setDatabaseSource(e.getExpression().isDatabaseSource());
   }
   
   public void visit(Literal e) throws XQueryException {}

   public void visit(FunctionCall fc) throws XQueryException {
      // A value of -1 marks a user-defined function; any other value identifies a built-in.
      int biFuncId = fc.getBuiltInFunction();
    
      if (biFuncId != -1) {
         // Built-in function: some propagate the database source status of their arguments.

         boolean containsDatabaseSource = false;
         // Checks whether any argument is flagged, stopping at the first one; a null argument list
         // leaves the value false.
         ExpressionList args = fc.getArguments();
         if (args != null) {
            for (ExpressionIterator itor = args.iterator();
                  itor.hasNext();) {
               Expression singleExpr = itor.next();
               if (singleExpr.isDatabaseSource())
               {
                  containsDatabaseSource = true;
                  break;
               }
            }
         }

         switch (biFuncId) {
         case 50090:
            // For this built-in the flag comes from the call's own collection check, whatever the
            // arguments are.
            fc.setDatabaseSource(fc.isDatabaseCollection());
            break;

         // these propagate the database source status of their arguments
         case 50105:
         case 50114:
         case 50126:
         case 50152:
         case 50156:
         case 50160:
         case 50173:
         case 50185:
         case 50190:
            fc.setDatabaseSource(containsDatabaseSource);
            break;
         // With arguments this built-in follows the any-argument rule; with none, the flag is
         // derived from its return type instead.
         case 50161:
            if (args == null) {
               // Without arguments, the status is derived from the call's return XQType.
               containsDatabaseSource = fc.getXQType().forSomeR(new XQType.BooleanFunction() {
                     public boolean f(XQType type) {
                        if (type.isEmpty()) {
                           return false;
                        }
                        XQType root = type.isDocument() ? type : ((XQSingleType) type).getRootType();
                        if (root instanceof XQDocumentType) {
                           XQType componentType = ((XQDocumentType) root).getContentSequence();
                           if (componentType != null) {
                              XQSchemaType schemaType = componentType.getSchemaType();
                              if (schemaType != null) {
                                 return schemaType.isRowType();
                              }
                           }
                        }
                        return false;
                     }
                  });
            }
            fc.setDatabaseSource(containsDatabaseSource);
            break;
         // Built-ins not listed keep whatever flag the call already had.
         default:
            // all other built-in functions leave the database source status unchanged
            break; // no-op
         }
      } else {
         // user-defined function
         FunctionDecl[] decls = fc.getFunctionDeclarations();
         // Only the first declaration is consulted, so the array must hold at least one element.
         FunctionDecl decl = decls[0];

         if (decl != null) {
            // A recursive call met again while its own body is being walked returns at once,
            // leaving that call's flag as the pre-step set it, which is false inside a body walk.
            if (recursiveDecls.contains(decl)) { // avoid infinite recursions
               return;
            }
            
            // Only declarations marked recursive are tracked; non-recursive ones are re-walked at
            // each nested call site.
            if (decl.isRecursive()) {
               recursiveDecls.add(decl);
            }
            try {
               ExpressionList parameters = decl.getParameters();
               ExpressionList arguments = fc.getArguments();
               // Pairs parameters with arguments in order, driven by the parameter list, so the
               // argument list must be at least as long. Setting the flag on the parameter, its
               // name and its variable declaration lets VarName visits inside the body read the
               // argument's status.
               if (parameters != null && arguments != null) {
                  ExpressionIterator paramItor = parameters.iterator();
                  ExpressionIterator argItor = arguments.iterator();
                  while (paramItor.hasNext()) {
                     Param param = (Param) paramItor.next();
                     Expression arg = argItor.next();
                     param.setDatabaseSource(arg.isDatabaseSource());
                     VarName var = param.getName();
                     var.setDatabaseSource(arg.isDatabaseSource());
                     VarDecl varDecl = var.getVariableDeclaration();

                     if (varDecl != null) {
                        varDecl.setDatabaseSource(arg.isDatabaseSource());
                     }
                  }
               }

               // Captured because this inside the anonymous functor would refer to the functor,
               // not the analyzer.
               final StaticXufSourceAnalyzer analyzer = this;
               AllExpressionVisitor visitor = new AllExpressionVisitor();
               visitor.setPrePostFunction(new AllExpressionVisitor.Functor() {
                     // Clears flags left by an earlier walk of the same body, made for a different
                     // call site with different argument flags.
                     public void fPre(Expression exp) throws XQueryException {
                        exp.setDatabaseSource(false);
                     }

                     public void fPost(Expression exp) throws XQueryException {
                        // Runs after the node's children, so the analyzer sees their fresh flags.
                        exp.accept(analyzer);
                     }
                  });
               
               Expression body = decl.getBody();
               if (body != null) {
                  body.accept(visitor);
                  // The call takes the body's flag; a null body leaves the call's flag unchanged.
                  fc.setDatabaseSource(body.isDatabaseSource());
               }
            } finally {
               // Runs even when the body walk throws, for example with SA0083, so a failed
               // analysis never leaves the declaration blocked for later calls.
               if (decl.isRecursive()) {
                  recursiveDecls.remove(decl);
               }
            }
         }
      }
   }

   public void visit(ContextItemExpr e) throws XQueryException {}

   public void visit(VarName v) throws XQueryException {
      // A reference takes its declaration's flag; an unresolved reference keeps its current flag.
      VarDecl varDecl = v.getVariableDeclaration();
      if (varDecl != null) {
         v.setDatabaseSource(varDecl.isDatabaseSource());
      }
   }

   public void visit(IfExpr e) throws XQueryException {
      Expression thenexpr = e.getThenExpression();
      Expression elsexpr = e.getElseExpression();
      // Only the two branches count: a flagged condition with unflagged branches gives false.
      e.setDatabaseSource(thenexpr.isDatabaseSource()||
                          elsexpr.isDatabaseSource());
   }

   public void visit(CaseClause e) throws XQueryException {}

   /**
    * True when the default return expression or any case clause is flagged. The case list is only
    * read when the default is not flagged, and then it must not be null.
    */
   public void visit(TypeswitchExpr e) throws XQueryException {
      Expression dft = e.getDefaultReturnExpression();
      ExpressionList cases = e.getCaseClauses();
      boolean isDbSrc = dft.isDatabaseSource();      
      if (! isDbSrc) {
         for (ExpressionIterator itor = cases.iterator(); itor.hasNext();) {
            Expression singleExpr = itor.next();
            if (singleExpr.isDatabaseSource()) {
               isDbSrc = true;
               break;
            }
         }
      }
      e.setDatabaseSource(isDbSrc);
   }

   public void visit(OrderSpec e) throws XQueryException {}

   public void visit(OrderByClause e) throws XQueryException {}

   public void visit(FLWORExpr e) throws XQueryException {
      // Only the return expression decides; flags on the for, let, where and order clauses are
      // ignored.
      e.setDatabaseSource(e.getReturnExpression().isDatabaseSource());
   }

   public void visit(QuantifiedExpr e) throws XQueryException {}

   public void visit(Attribute e) throws XQueryException {}

   public void visit(AttributeValue e) throws XQueryException {}

   public void visit(AttrCharContent e) throws XQueryException {}

   public void visit(DirCommentConstructor e) throws XQueryException {}

   public void visit(DirPIConstructor e) throws XQueryException {}

   public void visit(CompDocConstructor ce) throws XQueryException {}

   public void visit(CompElemConstructor ce) throws XQueryException {}

   public void visit(CompAttrConstructor ce) throws XQueryException {}

   public void visit(CompTextConstructor ce) throws XQueryException {}

   public void visit(CompPIConstructor ce) throws XQueryException {}

   public void visit(CompCommentConstructor ce) throws XQueryException {}

   public void visit(QName v) throws XQueryException {}

   public void visit(CompNCName e) throws XQueryException {}

   public void visit(DirElemConstructor ce) throws XQueryException {}

   public void visit(ElementCharContent ce) throws XQueryException {}
   
   public void visit(Prolog p) throws XQueryException {}

   public void visit(VersionDecl vd) throws XQueryException {}

   public void visit(NamespaceDecl nd) throws XQueryException {}

   public void visit(BoundarySpaceDecl i) throws XQueryException {}

   public void visit(DefaultNamespaceDecl nd) throws XQueryException {}

   public void visit(DefaultCollationDecl nd) throws XQueryException {}

   public void visit(BaseURIDecl nd) throws XQueryException {}

   public void visit(SchemaImport si) throws XQueryException {}

   public void visit(ModuleImport mi) throws XQueryException {}

   public void visit(VarDecl vd) throws XQueryException {
      // A declaration without an initializing expression keeps its current flag, which for
      // parameter variables is the one set at the call site.
      Expression initExpr = vd.getExpression();
      // declarations of type 2307 keep their database source status
      if (initExpr != null && vd.getType() != VarDecl.TRANSFORM) {
         vd.setDatabaseSource(initExpr.isDatabaseSource());
      }
   }

   public void visit(FunctionDecl decl) throws XQueryException {}

   public void visit(Param param) throws XQueryException {}

   public void visit(ModuleDecl moduleDecl) throws XQueryException {}

   public void visit(MainModule mainModule) throws XQueryException {}

   public void visit(LibraryModule libModule) throws XQueryException {}

   public void visit(AttributeTest attrTest) throws XQueryException {}

   public void visit(ElementTest elemTest) throws XQueryException {}

   public void visit(AtomicType atomicType) throws XQueryException {}

   public void visit(AnyItemType node) throws XQueryException {}

   public void visit(DocumentTest elemTest) throws XQueryException {}

   public void visit(PITest pi) throws XQueryException {}

   public void visit(CommentTest c) throws XQueryException {}

   public void visit(TextTest t) throws XQueryException {}

   public void visit(AnyKindTest n) throws XQueryException {}

   public void visit(NameTest n) throws XQueryException {}

   public void visit(ExpressionList el) throws XQueryException {}

   public void visit(Pragma p) throws XQueryException {}

   public void visit(ConstructionDecl d) throws XQueryException {}

   public void visit(EmptyOrderDecl d) throws XQueryException {}

   public void visit(CopyNamespacesDecl d) throws XQueryException {}

   public void visit(OptionDecl o) throws XQueryException {}

   public void visit(OrderingModeDecl d) throws XQueryException {}

   public void visit(RevalidationDecl d) throws XQueryException {}

   /**
    * Raising the error throws, so the rest of the analysis stops at the first flagged update
    * target.
    */
   public void visit(DeleteExpr e) throws XQueryException {
      Expression target = e.getTargetExpression();
      if (target.isDatabaseSource()) {
         raiseError("SA0083", target);
      }
   }

   /**
    * Same rule as delete: an insert into a flagged target fails with SA0083.
    */
   public void visit(InsertExpr e) throws XQueryException {
      Expression target = e.getTargetExpression();
      if (target.isDatabaseSource()) {
         raiseError("SA0083", target);
      }
   }

   /**
    * Same rule as delete, applied to the node being renamed.
    */
   public void visit(RenameExpr e) throws XQueryException {
      Expression target = e.getTargetExpression();
      if (target.isDatabaseSource()) {
         raiseError("SA0083", target);
      }
   }

   /**
    * Same rule as delete, applied to the node being replaced.
    */
   public void visit(ReplaceExpr e) throws XQueryException {
      Expression target = e.getTargetExpression();
      if (target.isDatabaseSource()) {
         raiseError("SA0083", target);
      }
   }

   /**
    * A transform expression and a window clause leave their flags as they were.
    */
   public void visit(TransformExpr e) throws XQueryException {}

   public void visit(WindowClause clause) throws XQueryException {}
   
   /**
    * Never returns normally; it builds an XQueryException from the code, the XQXMLMessage.Messages
    * bundle, and the expression's line, column and location URI, then throws it.
    */
   public void raiseError(String errorCode, Expression expr) throws XQueryException {
      String locationUri = expr.getLocationUri(staticContext); 
      throw new XQueryException(errorCode,
                                XQXMLMessage.Messages,
                                expr.getLineNumber(),
                                expr.getColumnNumber(),
                                locationUri);
   }
}
