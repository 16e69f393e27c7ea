/*
 * Contract for streaming operators: an operator is started with execute for a context, then next
 * pulls value representations from it, and log writes it into a plan tree. LoggerContext carries
 * one shared attribute map: the caller fills it, beginOperator opens a node with those attributes
 * and empties the map for the next node, and endOperator closes it, so calls must nest in balanced
 * pairs.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.mediator.plan.ExecutionPlanSerializer;
import com.ellefen.xquery.util.TreeSerializer;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;
import java.util.TreeMap;

interface SPhysicalOperator extends SourceListener
{
    final static Object AtEnd = "At end";

    void setContextIndex(int newContextIndex);

    int getContextIndex();

    String getTargetVariable();

    void execute(SExecutionContext context) throws XQueryException;

    SValueRepresentation next(SExecutionContext context) throws XQueryException;

    String getOperatorName();

    void log(LoggerContext loggerContext) throws XQueryException;

    static class LoggerContext
    {
        public final ExecutionPlanSerializer executionPlanSerializer;
        public final TreeSerializer treeSerializer;
        public final Map/*<String, String>*/ attributes;

        public LoggerContext(ExecutionPlanSerializer executionPlanSerializer, Map/*<String, String>*/ attributes)
        {
            assert executionPlanSerializer != null;
            this.executionPlanSerializer = executionPlanSerializer;
            this.treeSerializer = executionPlanSerializer.getTreeSerializer();
            // A null map is replaced by a new sorted map, so attributes is never null.
            this.attributes = attributes == null ? new TreeMap/*<String, String>*/() : attributes;
        }

        public void beginOperator(String operatorName)
        {
            treeSerializer.beginNode(operatorName, attributes);
            attributes.clear();
        }

        public void endOperator()
        {
            treeSerializer.endNode();
        }
    }
}
