/*
 * Declares one visit overload for each kind of physical operator in an execution plan, so an
 * implementation such as the plan serializer handles every operator kind in its own method.
 * Overloads are chosen by parameter type, so adding a new operator class means adding an overload
 * here and implementing it in every visitor. Each method may throw XQueryException, and the
 * exception leaves the traversal at the point where it is raised.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.util.XQueryException;

/** Visitor over the physical operators of an execution plan. */
public interface ExecutionPlanVisitor {

    /**
     * Overload for the base operator class; the serializer writes it as a generic node with no
     * children.
     */
    void visit (PhysicalOperatorImpl physicalOperatorImpl) throws XQueryException;
    void visit (ApplyUpdatesPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (BatchJoinPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (BatchSourcePhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (CachePhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (EvaluateExpressionPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (EveryQuantifiedExpressionPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (FunctionPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (IfPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (JoinLetEvaluateExpressionPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (JoinSaxonSourcePhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (JoinLetTagPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (JoinPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (LeftOuterJoinPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (LetEvaluateExpressionPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (LetPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (LetReturnPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (PositionPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (ProductPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (ProjectPhysOpImpl physicalOperatorImpl) throws XQueryException;
    /**
     * Built-in function operators have their own overload; the serializer labels their nodes with
     * the operator's own name.
     */
    void visit (BuiltInFunctionPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (PutExecPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (RenamePhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (ReturnPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (SaxonSourcePhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (SelectPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (SequencePhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (SomeQuantifiedExpressionPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (SortPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (SourcePhysOpImpl physicalOperatorImpl) throws XQueryException;
    /**
     * Streaming sources have their own overload; the serializer passes the visitor back to the
     * operator so it can add to its own node.
     */
    void visit (StreamingSourcePhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (TagPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (TransformPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (UngroupPhysOpImpl physicalOperatorImpl) throws XQueryException;
    void visit (UpdatePhysOpImpl physicalOperatorImpl) throws XQueryException;
    /**
     * Window operators have their own overload, where start and end conditions may be subtrees or
     * fixed results.
     */
    void visit (WindowPhysOpImpl physicalOperatorImpl) throws XQueryException;
}
