/*
 * Base visitor for the algebra tree in which each visit overload for a specific node type forwards
 * to the overload for a more general type, so every chain ends in visit(Expression), which only
 * asserts the node is non-null. No overload here descends into children. The only traversal is
 * visitExprList, which calls accept(this) on each list element so that the element's own class
 * chooses the overload and a subclass's overrides are reached. A subclass that overrides a general
 * overload, such as visit(UnaryAlgebra), also handles every node type whose chain passes through
 * it, unless that node's more specific overload is overridden as well.
 */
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
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.ExpressionList;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.LitNull;
import com.ellefen.xquery.extractor.algebra.nodes.Literal;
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
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfLTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfRTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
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

import java.util.List;

/**
 * <p/>
 * This is a default visitor for the algebra tree. Each visit method delegates to the visit method of the
 * more general node type, ending in visit(Expression), which does nothing. This class does not visit children;
 * derived visitors override the methods they need to walk down the tree.
 * <p/>
 * Any derived visitor can override the default visitors to enable or disable visiting children nodes.
 */

public abstract class DefaultAlgebraVisitor implements AlgebraVisitor {

    /**
     * Default method for expressions; does nothing.
     *
     * @param e the node
     * @throws XQueryException
     */
    public void visit(Expression e) throws XQueryException {
        // The check runs only when the JVM is started with assertions enabled; otherwise a null
        // node passes through silently and the chain ends without effect.
        assert e != null;
    }

    /**
     * Like every forwarding overload below, the cast picks the target overload at compile time;
     * without it the call would resolve to this same method and recurse until a
     * StackOverflowError.
     */
    public void visit(Attribute al) throws XQueryException {
        visit((Expression) al);
    }

    /**
     * Attribute and AttributeExpression share no intermediate overload, so overriding one of them
     * does not change how the other is visited.
     */
    public void visit(AttributeExpression ae) throws XQueryException {
        visit((Expression) ae);
    }

    public void visit(BindMarker bm) throws XQueryException {
        visit((Expression) bm);
    }

    public void visit(BinaryOperator bo) throws XQueryException {
        visit((Expression) bo);
    }

    public void visit(BinaryAtomicOp bao) throws XQueryException {
        // Binary atomic operators first reach visit(BinaryOperator), so the arithmetic, boolean
        // and comparison nodes below pass through two levels before visit(Expression).
        visit((BinaryOperator) bao);
    }

    public void visit(BinaryAlgebra bi) throws XQueryException {
        // Difference, intersect and merge nodes forward here, so an override of this overload is
        // reached by visits to BinOpDifference, BinOpIntersect and BinOpMerge as well.
        visit((BinaryOperator) bi);
    }

    public void visit(BinOpArithmetic boa) throws XQueryException {
        visit((BinaryAtomicOp) boa);
    }

    public void visit(BinOpBoolean bo) throws XQueryException {
        visit((BinaryAtomicOp) bo);
    }

    public void visit(BinOpCompare boe) throws XQueryException {
        visit((BinaryAtomicOp) boe);
    }

    public void visit(BinOpCompareAny boca) throws XQueryException {
        visit((BinaryAtomicOp) boca);
    }

    public void visit(BinOpDifference bia) throws XQueryException {
        visit((BinaryAlgebra) bia);
    }

    public void visit(BinOpIntersect bii) throws XQueryException {
        visit((BinaryAlgebra) bii);
    }

    public void visit(BinOpMerge bim) throws XQueryException {
        visit((BinaryAlgebra) bim);
    }

    /**
     * The outer join forwards straight to visit(BinaryOperator) and skips visit(BinaryAlgebra), so
     * an override of visit(BinaryAlgebra) does not see outer joins.
     */
    public void visit(BinOpOuterJoin bo) throws XQueryException {
        visit((BinaryOperator) bo);
    }

    public void visit(DummyTable dt) throws XQueryException {
        visit((Expression) dt);
    }

    public void visit(FunAggregate fa) throws XQueryException {
        visit((Expression) fa);
    }

    public void visit(IfThenElse ite) throws XQueryException {
        visit((Expression) ite);
    }

    /**
     * IfThenElse and Switch end directly at visit(Expression); their conditions, branches and
     * values are not visited by these defaults.
     */
    public void visit(Switch s) throws XQueryException {
        visit((Expression) s);
    }

    /**
     * A join goes directly to visit(Expression) rather than through the binary operator chain, so
     * overrides of visit(BinaryOperator) do not apply to it.
     */
    public void visit(Join j) throws XQueryException {
        visit((Expression) j);
    }

    /**
     * Boolean, generic and null literals forward here, giving one place to handle all three
     * literal kinds.
     */
    public void visit(Literal l) throws XQueryException {
        visit((Expression) l);
    }

    public void visit(LitBoolean lb) throws XQueryException {
        visit((Literal) lb);
    }

    public void visit(LitGeneric lg) throws XQueryException {
        visit((Literal) lg);
    }

    public void visit(LitNull ln) throws XQueryException {
        visit((Literal) ln);
    }

    /**
     * Item renaming is routed as a unary atomic operation, while RenameRelation below goes through
     * the unary algebra chain.
     */
    public void visit(RenameItem ri) throws XQueryException {
        visit((UnaryAtomicOp) ri);
    }

    public void visit(RenameRelation ri) throws XQueryException {
        visit((UnaryAlgebra) ri);
    }

    public void visit(SortSpecification ss) throws XQueryException {
        visit((Expression) ss);
    }

    public void visit(Table t) throws XQueryException {
        visit((Expression) t);
    }

    public void visit(TempTable tt) throws XQueryException {
        visit((Expression) tt);
    }

    public void visit(TempTableAttribute tta) throws XQueryException {
        visit((Expression) tta);
    }

    /**
     * UTempTable joins the unary algebra chain, but UTempTableRef and UTempTableAttribute go
     * straight to visit(Expression).
     */
    public void visit(UTempTable ut) throws XQueryException {
        visit((UnaryAlgebra) ut);
    }

    public void visit(UTempTableRef utr) throws XQueryException {
        visit((Expression) utr);
    }

    public void visit(UTempTableAttribute utta) throws XQueryException {
        visit((Expression) utta);
    }

    /**
     * Table functions and their attributes, like Table, TempTable and their attribute nodes,
     * forward directly to visit(Expression) with no shared intermediate overload.
     */
    public void visit(TableFunction tf) throws XQueryException {
        visit((Expression) tf);
    }

    public void visit(TableFunctionAttribute tfa) throws XQueryException {
        visit((Expression) tfa);
    }

    public void visit(TupleExpression t) throws XQueryException {
        visit((Expression) t);
    }

    public void visit(UnaryOperator uo) throws XQueryException {
        visit((Expression) uo);
    }

    /**
     * Both unary chains, algebra and atomic, end in visit(UnaryOperator), so an override there is
     * reached by each UnOp, rename and UTempTable overload in this class.
     */
    public void visit(UnaryAlgebra ua) throws XQueryException {
        visit((UnaryOperator) ua);
    }

    public void visit(UnaryAtomicOp uao) throws XQueryException {
        visit((UnaryOperator) uao);
    }

    /**
     * Aggregation is forwarded to visit(UnOpProject), not directly to visit(UnaryAlgebra), so an
     * override of visit(UnOpProject) also runs for aggregate nodes unless visit(UnOpAggregate) is
     * overridden too.
     */
    public void visit(UnOpAggregate ua) throws XQueryException {
        visit((UnOpProject) ua);
    }

    public void visit(UnOpExists upe) throws XQueryException {
        visit((UnaryAtomicOp) upe);
    }

    public void visit(UnOpGroup ug) throws XQueryException {
        visit((UnaryAlgebra) ug);
    }

    public void visit(UnOpIsNull uoin) throws XQueryException {
        visit((UnaryAtomicOp) uoin);
    }

    public void visit(UnOpMinus ui) throws XQueryException {
        visit((UnaryAtomicOp) ui);
    }

    public void visit(UnOpNot uon) throws XQueryException {
        visit((UnaryAtomicOp) uon);
    }

    /**
     * Projection passes on to visit(UnaryAlgebra); it is also the second step of the UnOpAggregate
     * chain, three steps from visit(Expression).
     */
    public void visit(UnOpProject up) throws XQueryException {
        visit((UnaryAlgebra) up);
    }

    public void visit(UnOpDelete ui) throws XQueryException {
        visit((UnaryAlgebra) ui);
    }

    public void visit(UnOpChange ui) throws XQueryException {
        visit((UnaryAlgebra) ui);
    }

    public void visit(UnOpRestrict up) throws XQueryException {
        visit((UnaryAlgebra) up);
    }

    public void visit(UnOpSort up) throws XQueryException {
        visit((UnaryAlgebra) up);
    }

    /**
     * Most function nodes forward here, making this the single override point for function calls
     * in general.
     */
    public void visit(XFunction af) throws XQueryException {
        visit((Expression) af);
    }

    /**
     * JDBC escape nodes are routed like the other functions and share visit(XFunction).
     */
    public void visit(JdbcEscape af) throws XQueryException {
        visit((XFunction) af);
    }

    /**
     * Cast and row-number nodes bypass visit(XFunction) and go straight to visit(Expression), so
     * function-wide handling placed in visit(XFunction) is not reached for them through this
     * chain.
     */
    public void visit(XfCast af) throws XQueryException {
        visit((Expression) af);
    }

    public void visit(XfRowNum af) throws XQueryException {
        visit((Expression) af);
    }

    public void visit(XfAbs af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfCeiling af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfConcat af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfContains af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfCompare af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfCurrentDate af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfCurrentDateTime af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfCurrentTime af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfDateTime af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfExtractPartFromDate af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfEndsWith af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfFloor af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfLowerCase af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfReplace af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfRound af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfStartsWith af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfStringLength af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfSubString af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfUpperCase af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfSubstringBefore af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfTranslate af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(XfSubstringAfter af) throws XQueryException {
        visit((XFunction) af);
    }

    /**
     * DfDecimal, DfLTrim, DfRTrim, DfSqlGenericFunction and DfXMLQuery follow the same route as
     * the Xf nodes, into visit(XFunction).
     */
    public void visit(DfDecimal af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(DfLTrim af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(DfRTrim af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(DfSqlGenericFunction af) throws XQueryException {
        visit((XFunction) af);
    }

    public void visit(DfXMLQuery af) throws XQueryException {
        visit((XFunction) af);
    }

    /**
     * Expression lists, XML query tables and their attributes forward straight to
     * visit(Expression); none of these defaults walks the contained expressions.
     */
    public void visit(ExpressionList af) throws XQueryException {
        visit((Expression) af);
    }

    public void visit(XMLQueryTable af) throws XQueryException {
        visit((Expression) af);
    }

    public void visit(XMLQueryTableAttribute af) throws XQueryException {
        visit((Expression) af);
    }


    /**
     * Walks a list of child expressions by double dispatch: accept(this) hands the current
     * visitor, with its runtime class, to each element, which then calls the overload for its own
     * type.
     */
    protected void visitExprList(Expression parent, List /*<Expression>*/ exprList)
            throws XQueryException {
        // A null list is treated like an empty one: nothing is visited and no exception is raised.
        if (null == exprList) {
            return;
        }

        // Elements must be Expression instances or the cast throws ClassCastException. size() is
        // read on every pass, so elements appended during the walk are also visited, whereas
        // removing the current element shifts the next one into index i and it is not visited.
        for (int i = 0; i < exprList.size(); i++) {
            ((Expression) (exprList.get(i))).accept(this);
        }
    }

    /**
     * Entry point for callers with no parent node; it passes null as the parent and otherwise
     * behaves as the two-argument form, including the null-list check.
     */
    public void visitExprList(List /*<Expression>*/ exprList)
            throws XQueryException {
        visitExprList(null, exprList);
    }

}
