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
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTableAttribute;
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
 * AlgebraVisitor defines an expression visitor 
 * that implements the visitor pattern.
 * This visitor can follow various strategies (such as top-down, bottom-up, 
 * complete...).
 */
public interface AlgebraVisitor {
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(Attribute t) throws XQueryException;

  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(AttributeExpression t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(BindMarker t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(BinOpArithmetic t) throws XQueryException;

  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(BinOpBoolean t) throws XQueryException;

  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(BinOpCompare t) throws XQueryException;

  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(BinOpCompareAny t) throws XQueryException;

  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(BinOpDifference t) throws XQueryException;
 
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(BinOpIntersect t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(BinOpOuterJoin t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(BinOpMerge t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(DummyTable t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpExists t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(FunAggregate t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(IfThenElse t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(Switch t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(Join t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(LitBoolean t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(LitGeneric t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(LitNull t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(ExpressionList t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(RenameItem t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(RenameRelation t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(SortSpecification t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(TupleExpression t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(Table t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(TempTable t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(TempTableAttribute t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UTempTable t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UTempTableRef t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UTempTableAttribute t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(TableFunction t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(TableFunctionAttribute t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpAggregate t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpGroup t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpIsNull t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpMinus t) throws XQueryException;

  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpNot t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpProject t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpDelete t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpChange t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpRestrict t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(UnOpSort t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(JdbcEscape t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param t Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfCast t) throws XQueryException;
  
  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfAbs f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfCeiling f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfConcat f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfContains f) throws XQueryException;


  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfCurrentDate f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfCurrentDateTime f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfCurrentTime f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfExtractPartFromDate f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfEndsWith f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfFloor f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfLowerCase f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfReplace f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfRound f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfStartsWith f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfStringLength f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfSubString f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfTranslate f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfUpperCase f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(DfDecimal f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(DfRTrim f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(DfLTrim f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfSubstringBefore f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfSubstringAfter f) throws XQueryException;
  
  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(DfSqlGenericFunction f) throws XQueryException;

  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(DfXMLQuery f) throws XQueryException;
  
  /**
   * visit an Expression
   * @param f Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfDateTime f) throws XQueryException;
  
  /**
   * visit an Expression
   * @param xfCompare Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfCompare xfCompare) throws XQueryException;

  /**
   * visit an Expression
   * @param rowNum Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XfRowNum rowNum) throws XQueryException;
    
  /**
   * visit an Expression
   * @param xmlQueryTable Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XMLQueryTable xmlQueryTable) throws XQueryException;
  
  /**
   * visit an Expression
   * @param xmlQueryTableAttribute Expression
   * @exception XQueryException if an error occured
   */
  public void visit(XMLQueryTableAttribute xmlQueryTableAttribute) throws XQueryException;
}
