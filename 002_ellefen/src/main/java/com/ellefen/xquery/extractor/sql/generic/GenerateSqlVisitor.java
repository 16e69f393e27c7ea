/*
 * Declares the SQL generation visitor: one visit overload per algebra node class, each taking a
 * SqlFragment and the node. Java picks the overload at compile time from the static type of the
 * node argument, so calling through a variable of a supertype will not reach a specific overload
 * unless such an overload is declared here. Every method returns void, so any output must go
 * through the SqlFragment argument or the implementer's own state, and any method may throw
 * XQueryException. A non-abstract implementer must supply all of them.
 */
package com.ellefen.xquery.extractor.sql.generic;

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
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.ExpressionList;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.LitNull;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.Switch;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TupleExpression;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTable;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableAttribute;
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
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfLTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfRTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfAbs;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCeiling;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCompare;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfConcat;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfContains;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfExtractPartFromDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfFloor;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfLowerCase;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfReplace;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRound;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStartsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStringLength;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringAfter;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringBefore;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfTranslate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfUpperCase;
import com.ellefen.xquery.util.XQueryException;

/**
 * Adding a node class means adding an overload here and in every concrete implementer. A call with
 * a literal null node is ambiguous across these overloads and does not compile, while a null held
 * in a typed variable resolves by that variable's type.
 */
public interface GenerateSqlVisitor
{
   /**
    * Overloads for classes from com.ellefen.xquery.extractor.algebra.nodes begin here. Declaration
    * order has no effect on which method is called.
    */
   void visit(SqlFragment args, Attribute op) throws XQueryException;
   void visit(SqlFragment args, AttributeExpression op) throws XQueryException;
   void visit(SqlFragment args, BindMarker op) throws XQueryException;
   /**
    * The BinOp-prefixed classes each have their own parameter type, so an implementer can emit
    * different SQL for each without testing the node class at run time.
    */
   void visit(SqlFragment args, BinOpArithmetic op) throws XQueryException;
   void visit(SqlFragment args, BinOpBoolean op) throws XQueryException;
   void visit(SqlFragment args, BinOpCompare op) throws XQueryException;
   void visit(SqlFragment args, BinOpCompareAny op) throws XQueryException;
   void visit(SqlFragment args, BinOpDifference op) throws XQueryException;
   void visit(SqlFragment args, BinOpIntersect op) throws XQueryException;
   void visit(SqlFragment args, BinOpMerge op) throws XQueryException;
   void visit(SqlFragment args, BinOpOuterJoin op) throws XQueryException;
   void visit(SqlFragment args, DummyTable op) throws XQueryException;
   /**
    * UnOpExists sits among other node types, but its place in the list does not matter because
    * resolution is by parameter type alone.
    */
   void visit(SqlFragment args, UnOpExists op) throws XQueryException;
   void visit(SqlFragment args, FunAggregate op) throws XQueryException;
   void visit(SqlFragment args, IfThenElse op) throws XQueryException;
   void visit(SqlFragment args, Join op) throws XQueryException;
   void visit(SqlFragment args, LitBoolean op) throws XQueryException;
   void visit(SqlFragment args, LitGeneric op) throws XQueryException;
   void visit(SqlFragment args, LitNull op) throws XQueryException;
   void visit(SqlFragment args, RenameItem op) throws XQueryException;
   void visit(SqlFragment args, RenameRelation op) throws XQueryException;
   void visit(SqlFragment args, SortSpecification op) throws XQueryException;
   /**
    * TempTable, UTempTable, UTempTableRef and their attribute classes each get a separate method,
    * so handling one in an implementer does not cover the others.
    */
   void visit(SqlFragment args, TempTable op) throws XQueryException;
   void visit(SqlFragment args, TempTableAttribute op) throws XQueryException;
   void visit(SqlFragment args, UTempTable op) throws XQueryException;
   void visit(SqlFragment args, UTempTableRef op) throws XQueryException;
   void visit(SqlFragment args, UTempTableAttribute op) throws XQueryException;
   /**
    * TableFunction and TableFunctionAttribute have separate methods, so an implementer handles the
    * attribute node apart from the table function node.
    */
   void visit(SqlFragment args, TableFunction op) throws XQueryException;
   void visit(SqlFragment args, TableFunctionAttribute op) throws XQueryException;
   void visit(SqlFragment args, TupleExpression op) throws XQueryException;
   void visit(SqlFragment args, Table op) throws XQueryException;
   /**
    * The UnOp-prefixed classes follow, each with its own overload. UnOpExists, declared earlier,
    * belongs to the same name family.
    */
   void visit(SqlFragment args, UnOpAggregate op) throws XQueryException;
   void visit(SqlFragment args, UnOpGroup op) throws XQueryException;
   void visit(SqlFragment args, UnOpIsNull op) throws XQueryException;
   void visit(SqlFragment args, UnOpMinus op) throws XQueryException;
   void visit(SqlFragment args, UnOpNot op) throws XQueryException;
   void visit(SqlFragment args, UnOpProject op) throws XQueryException;
   void visit(SqlFragment args, UnOpDelete op) throws XQueryException;
   void visit(SqlFragment args, UnOpChange op) throws XQueryException;
   void visit(SqlFragment args, UnOpRestrict op) throws XQueryException;
   void visit(SqlFragment args, UnOpSort op) throws XQueryException;
   /**
    * ExpressionList is the last entry in this run from the nodes package before the overloads for
    * the functions subpackage begin.
    */
   void visit(SqlFragment args, ExpressionList op) throws XQueryException;
   /**
    * JdbcEscape is the first overload for a class from
    * com.ellefen.xquery.extractor.algebra.nodes.functions, and the Xf and Df classes below come
    * from the same subpackage.
    */
   void visit(SqlFragment args, JdbcEscape op) throws XQueryException;
   /**
    * The Xf-prefixed function classes start here, though XfSubstringBefore, XfSubstringAfter,
    * XfDateTime, XfCompare and XfRowNum are declared further down, apart from this block.
    */
   void visit(SqlFragment args, XfCast op) throws XQueryException;
   void visit(SqlFragment args, XfAbs op) throws XQueryException;
   void visit(SqlFragment args, XfCeiling op) throws XQueryException;
   void visit(SqlFragment args, XfConcat op) throws XQueryException;
   void visit(SqlFragment args, XfContains op) throws XQueryException;
   void visit(SqlFragment args, XfCurrentDate op) throws XQueryException;
   void visit(SqlFragment args, XfCurrentDateTime op) throws XQueryException;
   void visit(SqlFragment args, XfCurrentTime op) throws XQueryException;
   void visit(SqlFragment args, XfExtractPartFromDate op) throws XQueryException;
   void visit(SqlFragment args, XfEndsWith op) throws XQueryException;
   void visit(SqlFragment args, XfFloor op) throws XQueryException;
   void visit(SqlFragment args, XfLowerCase op) throws XQueryException;
   void visit(SqlFragment args, XfReplace op) throws XQueryException;
   void visit(SqlFragment args, XfRound op) throws XQueryException;
   void visit(SqlFragment args, XfStartsWith op) throws XQueryException;
   void visit(SqlFragment args, XfStringLength op) throws XQueryException;
   void visit(SqlFragment args, XfSubString op) throws XQueryException;
   void visit(SqlFragment args, XfTranslate op) throws XQueryException;
   void visit(SqlFragment args, XfUpperCase op) throws XQueryException;
   /**
    * The Df-prefixed classes from the functions subpackage follow, each with its own method, like
    * the Xf block.
    */
   void visit(SqlFragment args, DfDecimal op) throws XQueryException;
   void visit(SqlFragment args, DfLTrim op) throws XQueryException;
   void visit(SqlFragment args, DfRTrim op) throws XQueryException;
   void visit(SqlFragment args, XfSubstringBefore op) throws XQueryException;
   void visit(SqlFragment args, XfSubstringAfter op) throws XQueryException;
   /**
    * DfSqlGenericFunction has its own overload, separate from the other Df methods, so an
    * implementer must handle it apart from them.
    */
   void visit(SqlFragment args, DfSqlGenericFunction op) throws XQueryException;

   /**
    * These three Xf overloads are declared apart from the main Xf block but are called the same
    * way as the rest.
    */
   void visit(SqlFragment args, XfDateTime op) throws XQueryException;
   void visit(SqlFragment args, XfCompare op) throws XQueryException;
   void visit(SqlFragment args, XfRowNum op) throws XQueryException;

   // Advanced algebra operations
   void visit(SqlFragment args, Switch op) throws XQueryException;
   /**
    * DfXMLQuery comes from the functions subpackage, while XMLQueryTable and Switch come from the
    * nodes package. All three follow the same two-argument form as every other method.
    */
   void visit(SqlFragment args, DfXMLQuery op) throws XQueryException;
   void visit(SqlFragment args, XMLQueryTable op) throws XQueryException;
}
