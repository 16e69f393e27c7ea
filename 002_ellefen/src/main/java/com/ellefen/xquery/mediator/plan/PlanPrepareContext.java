/*
 * Declares what plan preparation reads and records. That includes the connection, static context,
 * expression evaluator and projection repository, named execution plans with per-plan reference
 * counts, and resources to close with the execution context. It also covers SQL-update and
 * updating-function flags, the update batch context, explain settings, the streaming factory,
 * streaming source indices and the set of updating-function variables.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.mediator.UpdateBatchContext;
import com.ellefen.xquery.mediator.projection.ProjectionRepository;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.util.ClosableResource;

import java.util.Properties;
import java.util.Set;

public interface PlanPrepareContext {
    public MediatorConnection getConnection();

    public StaticContext getStaticContext();
    public ExpressionEvaluator getExpressionEvaluator();
    public ProjectionRepository getProjectionRepository();
    /**
     * Plans are stored and looked up by the same string name.
     */
    public void addPlan(String name, ExecutionPlanImpl executionPlan);
    public ExecutionPlanImpl getPlan(String name);
    public void addExecutionContextResource(ClosableResource closableResource);
    public String getXMLStreamingFactory();
    /**
     * Reference counts are keyed by execution plan id and raised by nrReferences per call.
     */
    public void increaseReferenceCount(String executionPlanId, int nrReferences);
    public Integer getReferenceCount(String executionPlanId);
    public boolean isSqlUpdate();
    public boolean isXufUpdatingBody();
    public void setXufUpdatingBody(boolean isUpdating);
    public UpdateBatchContext getUpdateBatchContext();
    public boolean isExplain();
    public Properties getExplainOptions();
    public int nextStreamingAdaptorSourceIx();
    public Set getAllXufVariables();
    public void addAllXufVariables(Set allXufVariables);
	public boolean getAutomaticUpdate();
}
