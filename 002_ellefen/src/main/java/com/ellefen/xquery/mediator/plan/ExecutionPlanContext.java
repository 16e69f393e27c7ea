package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.plan.stream.SExecutionContext;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.util.ClosableResourceManager;
import com.ellefen.xquery.util.XQueryException;

/**
 *
 * An ExecutionPlanContext contains state which is necessary to produce
 * an execution of an ExecutionPlan.
 *
 * An ExecutionPlanContext instance differs from PhysicalOperatorContext
 * in there is only 1 of these per ExecutionPlan.
 *
 * If an ExecutionPlan invokes Recursively itself, then the context must be
 * stored somewhere.
 *
 */
public abstract class ExecutionPlanContext extends ClosableResourceManager {

   /**
    * Get the ExecutionPlan associated with this context.
    *
    * @return The ExecutionPlanImpl associated with this context.
    */
   public abstract ExecutionPlanImpl getExecutionPlan();

   /**
    * Get the ExecutionContext associated with this context.
    *
    * @return The ExecutionContext associated with this context.
    */
   public abstract ExecutionContext getExecutionContext();

   /**
    * Copy the variable values at the reference specified into the array.
    *
    * @param values array which will contain the copied values.
    * @param varRefs array of which give the reference of where to store
    *        the variable in the arrays.
    */
   public abstract void copyCurrentVariableValues(ValueRepresentation[] values, int[] varRefs) throws XQueryException;

   /**
    * Copy the variable sequences at the reference specified into the array.
    *
    * @param variables array which will contain the copied sequences
    * @param varRefs array of which give the reference of where to store
    *        the variable in the arrays.
    */
   public abstract void copyCurrentVariables(Sequence[] variables, int[] varRefs);

   /**
    * Get the current Sequence value for the given reference.
    *
    * @param varRef reference of where to get the variable from the array.
    * @return the Sequence value
    */
   public abstract Sequence getCurrentVariable(int            varRef);

   /**
    * Add bindings for XTuple.
    *
    * @param xtuple XTuple to bind to the entries in the binding array.
    * @param varRefs array which gives the reference for each variable
    *        in the XTuple.
    */
   public abstract void addXTupleBindings(XTuple xtuple, int[] varRefs);

   /**
    * Set the current variable to the specified value.
    *
    * @param varRef position to set variable.
    * @param var value to set.
    */
   public abstract void setCurrentVariable(int varRef, Sequence var);

   /**
    * Set the current variables to the specified values.
    *
    * @param varRefs array which gives the position of the variable.
    * @param vars array of variables.
    */
   public abstract void setCurrentVariables(int[] varRefs, Sequence vars[]);

   /**
    * Set the root PhysicalOperatorContext used by this ExecutionPlan.
    *
    * @param poc PhysicalOperatorContext for the root of the plan.
    */
   public abstract void setRootContext(PhysicalOperatorContext poc);

   /**
    * Get the root PhysicalOperatorContext used by this ExecutionPlan.
    *
    * @return PhysicalOperatorContext for the root of the plan.
    */
   public abstract PhysicalOperatorContext getRootContext();

   /**
    * Get the <code>SharedStreamingContext</code> associated with this slot.
    *
    * @param slot the index to use to the array to get the context.
    * @return the <code>SharedStreamingContext</code> at this index,
    *         or null if not set.  
    */
   public abstract SExecutionContext.SharedStreamingContext getSharedStreamingContext(short slot);

   /**
    * Set the <code>SharedStreamingContext</code> associated with this slot.
    *
    * @param slot the index to use within the array.
    * @param ssc the <code>SharedStreamingContext</code> to associate with this slot.
    */
   public abstract void setSharedStreamingContext(short slot, SExecutionContext.SharedStreamingContext ssc);

}
