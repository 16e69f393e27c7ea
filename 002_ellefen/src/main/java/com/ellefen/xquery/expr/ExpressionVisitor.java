/*
 * Declares one visit overload per node type of the expression tree, covering query operators,
 * constructors, prolog declarations, type tests and update expressions. A visitor implements all
 * of them. Nodes call back through accept, as ExpressionSubList, FLWORExpr and FilterExpr do with
 * visitor.visit(this). Java picks the overload at compile time from the argument's static type, so
 * a node reaches the method for its own class rather than a supertype's. Each method may throw
 * XQueryException, which accept passes on to its caller.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * These methods have no bodies, so adding a node type means adding an overload here and supplying
 * it in every implementing visitor.
 */
public interface ExpressionVisitor {

  // Expressions

  public void visit(Expr expr) throws XQueryException;

  public void visit(OrExpr expr) throws XQueryException;

  public void visit(AndExpr expr) throws XQueryException;

  public void visit(InstanceofExpr expr) throws XQueryException;

  public void visit(SequenceType expr) throws XQueryException;

  public void visit(TreatExpr expr) throws XQueryException;

  public void visit(CastableExpr expr) throws XQueryException;

  public void visit(SingleType expr) throws XQueryException;

  public void visit(CastExpr expr) throws XQueryException;

  public void visit(ComparisonExpr expr) throws XQueryException;

  public void visit(RangeExpr expr) throws XQueryException;

  public void visit(AdditiveExpr expr) throws XQueryException;

  public void visit(MultiplicativeExpr expr) throws XQueryException;

  public void visit(UnaryExpr expr) throws XQueryException;

  public void visit(UnionExpr expr) throws XQueryException;

  public void visit(IntersectExceptExpr expr) throws XQueryException;

  public void visit(ValidateExpr expr) throws XQueryException;

  public void visit(SchemaAttributeTest expr) throws XQueryException;

  public void visit(SchemaElementTest expr) throws XQueryException;

  public void visit(PathExpr expr) throws XQueryException;

  public void visit(AxisStep expr) throws XQueryException;

  /**
   * Reached from FilterExpr.accept. The filtered expression is always present, while the predicate
   * list may be absent.
   */
  public void visit(FilterExpr expr) throws XQueryException;

  public void visit(Literal expr) throws XQueryException;

  public void visit(FunctionCall expr) throws XQueryException;

  public void visit(ContextItemExpr expr) throws XQueryException;

  public void visit(VarName expr) throws XQueryException;

  public void visit(IfExpr expr) throws XQueryException;

  public void visit(CaseClause expr) throws XQueryException;

  public void visit(TypeswitchExpr expr) throws XQueryException;

  public void visit(OrderSpec expr) throws XQueryException;

  public void visit(OrderByClause expr) throws XQueryException;

  /**
   * Also called outside accept by FLWORExpr._cloneExpression, on the pre and post visitors of a
   * unique variable name context. The pre call passes null cast to FLWORExpr only to select this
   * overload before any child is cloned. The post call passes the finished copy. Implementations
   * used there must therefore handle a null argument.
   */
  public void visit(FLWORExpr expr) throws XQueryException;

  public void visit(QuantifiedExpr expr) throws XQueryException;

  public void visit(Attribute expr) throws XQueryException;

  public void visit(AttributeValue expr) throws XQueryException;

  public void visit(AttrCharContent expr) throws XQueryException;

  public void visit(DirCommentConstructor expr) throws XQueryException;

  public void visit(DirPIConstructor expr) throws XQueryException;

  public void visit(CompDocConstructor expr) throws XQueryException;

  public void visit(CompElemConstructor expr) throws XQueryException;

  public void visit(CompAttrConstructor expr) throws XQueryException;

  public void visit(CompTextConstructor expr) throws XQueryException;

  public void visit(CompPIConstructor expr) throws XQueryException;

  public void visit(CompCommentConstructor expr) throws XQueryException;

  public void visit(QName expr) throws XQueryException;

  public void visit(CompNCName expr) throws XQueryException;

  public void visit(DirElemConstructor expr) throws XQueryException;

  public void visit(ElementCharContent expr) throws XQueryException;

  public void visit(Prolog expr) throws XQueryException;

  public void visit(VersionDecl expr) throws XQueryException;

  public void visit(NamespaceDecl expr) throws XQueryException;

  public void visit(BoundarySpaceDecl expr) throws XQueryException;

  public void visit(DefaultNamespaceDecl expr) throws XQueryException;

  public void visit(DefaultCollationDecl expr) throws XQueryException;

  public void visit(BaseURIDecl expr) throws XQueryException;

  public void visit(SchemaImport expr) throws XQueryException;

  public void visit(ModuleImport expr) throws XQueryException;

  public void visit(VarDecl expr) throws XQueryException;

  public void visit(FunctionDecl expr) throws XQueryException;

  public void visit(Param expr) throws XQueryException;

  public void visit(ModuleDecl expr) throws XQueryException;

  public void visit(MainModule expr) throws XQueryException;

  public void visit(LibraryModule expr) throws XQueryException;

  public void visit(AttributeTest expr) throws XQueryException;

  public void visit(ElementTest expr) throws XQueryException;

  public void visit(AtomicType expr) throws XQueryException;

  public void visit(AnyItemType expr) throws XQueryException;

  public void visit(DocumentTest expr) throws XQueryException;

  public void visit(PITest expr) throws XQueryException;

  public void visit(CommentTest expr) throws XQueryException;

  public void visit(TextTest expr) throws XQueryException;

  public void visit(AnyKindTest expr) throws XQueryException;

  public void visit(NameTest expr) throws XQueryException;

  /**
   * Also receives ExpressionSubList views, whose accept passes the view itself. Their size and
   * indices then describe only the window, not the whole backing list.
   */
  public void visit(ExpressionList expr) throws XQueryException;

  public void visit(Pragma expr) throws XQueryException;

  public void visit(ConstructionDecl expr) throws XQueryException;

  public void visit(EmptyOrderDecl expr) throws XQueryException;

  public void visit(CopyNamespacesDecl expr) throws XQueryException;

  public void visit(OptionDecl expr) throws XQueryException;

  public void visit(OrderingModeDecl orderingMode) throws XQueryException;
  
  public void visit(RevalidationDecl revalidation) throws XQueryException;
  
  public void visit(InsertExpr expr) throws XQueryException;

  public void visit(DeleteExpr expr) throws XQueryException;
  
  public void visit(RenameExpr expr) throws XQueryException;
  
  public void visit(ReplaceExpr expr) throws XQueryException;
  
  public void visit(TransformExpr expr) throws XQueryException;
  
  public void visit(WindowClause expr) throws XQueryException;
}
