package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.plan.stream.SExecutionContext;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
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
public class ExecutionPlanContextImpl extends ExecutionPlanContext {

   /**
    * The ExecutionPlanImpl associated with this context.
    */
   private ExecutionPlanImpl executionPlan;

   /**
    * The ExecutionContext associated with this context.
    */
   private ExecutionContext executionContext;

   /**
    * The variable values associated with this context.
    */
   private Sequence[] currentVariables;

   /**
    * The root PhysicalOperatorContext associated with this context.
    */
   private PhysicalOperatorContext rootContext;

   /**
    * The shared streaming context associated with this context.
    */
   private SExecutionContext.SharedStreamingContext[] sharedStreamingContext;

   /**
    * Constructs an ExecutionPlanContextImpl.
    *
    * @param context Parent ExecutionContext
    * @param plan ExecutionPlanImpl associated with this context
    * @param varSize the number of variables required.
    * @param sharedSlot the number of shared slots fields
    */
   ExecutionPlanContextImpl(ExecutionContext context,
                            ExecutionPlanImpl plan,
                            int               varSize,
                            int               sharedSlot) {

      // The context registers itself with the execution context, which closes it on clear or
      // close. A varSize of 0 gives an empty variable array.
      assert context != null;
      assert plan != null;
      assert varSize >= 0;

      executionContext = context;
      executionPlan = plan;
      currentVariables = new Sequence[varSize];
      rootContext = null;

      //closing done in parent class
      context.addClosableResource(this);

      // With zero shared slots the array stays null. Slot accessors must only be used on contexts
      // created with sharedSlot greater than 0.
      sharedStreamingContext = ((sharedSlot == 0) ? null : new SExecutionContext.SharedStreamingContext[sharedSlot]);

   }

   /**
    * Copy Constructor for ExecutionPlanContextImpl.
    *
    * Creates a new context for the same ExecutionContext and ExecutionPlanImpl,
    * with the same number of variables and shared slots as the original.
    */
   /*package*/ ExecutionPlanContextImpl(ExecutionPlanContextImpl orig) {

      // Gives a fresh context of the same shape with empty variables and slots. Values are not
      // copied; setCurrentVariables(ExecutionPlanContextImpl) does that.
      this(orig.executionContext,
           orig.executionPlan,
           orig.currentVariables.length,
           ((orig.sharedStreamingContext == null) ? 0 : orig.sharedStreamingContext.length));

   }

   /*--------------------------------
    * interface ExecutionPlanContext methods
    --------------------------------*/

   /**
    * @see ExecutionPlanContext#getExecutionPlan
    */
   public ExecutionPlanImpl getExecutionPlan() {

      return executionPlan;
   }

   /**
    * @see ExecutionPlanContext#getExecutionContext
    */
   public ExecutionContext getExecutionContext() {

      return executionContext;
   }

   /**
    * @see ExecutionPlanContext#copyCurrentVariableValues
    */
   public void copyCurrentVariableValues(ValueRepresentation[] values, int[] varRefs) throws XQueryException {

      assert values.length == varRefs.length;

      for (int i = 0;i < values.length;i++) {
         // Each varRefs entry indexes currentVariables. The referenced slot must already hold a
         // sequence.
         values[i] = currentVariables[varRefs[i]].getValue();
      }
   }

   /**
    * @see ExecutionPlanContext#copyCurrentVariables
    */
   public void copyCurrentVariables(Sequence[] variables, int[] varRefs) {

      assert variables.length == varRefs.length;
      for (int i = 0;i < variables.length;i++) {
         variables[i] = currentVariables[varRefs[i]];
      }
   }

   /**
    * @see ExecutionPlanContext#getCurrentVariable
    */
   public Sequence getCurrentVariable(int varRef) {
      return currentVariables[varRef];
   }

   /**
    * @see ExecutionPlanContext#setCurrentVariable
    */
   public void setCurrentVariable(int varRef, Sequence var) {

      currentVariables[varRef] = var;
   }

   /**
    * @see ExecutionPlanContext#setCurrentVariables
    */
   public void setCurrentVariables(int[] varRefs, Sequence vars[]) {

      // Validate input
      assert varRefs.length == vars.length;

      for (int i = 0;i < varRefs.length;i++) {
         assert varRefs[i] >= 0;
         // Unlike addXTupleBindings, negative references are not allowed here.
         currentVariables[varRefs[i]] = vars[i];
      }
   }

   /**
    * Set the Current Variables by copying from the supplied execution plan context.
   */
   public void setCurrentVariables(ExecutionPlanContextImpl epi) {

      assert currentVariables.length == epi.currentVariables.length;

      // A shallow copy: both contexts share the same Sequence references. The sizes must match, as
      // with a copy-constructed twin.
      System.arraycopy(epi.currentVariables, 0, currentVariables, 0, currentVariables.length);
   }

   /**
    * @see ExecutionPlanContext#addXTupleBindings
    */
   public void addXTupleBindings(XTuple xtuple, int[] varRefs) {

      assert xtuple.getOperator().getVariablesSize() == varRefs.length;
      if (xtuple != null) {
         for (int i = 0;i < varRefs.length;i++) {
            // A negative reference means that tuple column is not bound in this plan, so it is
            // skipped.
            if (varRefs[i] >= 0) {
               currentVariables[varRefs[i]] = xtuple.getSequenceAtIndex(i);
            }
         }
      }
   }

   /**
    * @see ExecutionPlanContext#setRootContext
    */
   public void setRootContext(PhysicalOperatorContext poc) {

      rootContext = poc;
   }

   /**
    * @see ExecutionPlanContext#getRootContext
    */
   public PhysicalOperatorContext getRootContext() {

      return rootContext;
   }

   /**
    * @see ExecutionPlanContext#getSharedStreamingContext
    */
   public SExecutionContext.SharedStreamingContext getSharedStreamingContext(short slot) {

      assert slot >= 0 && slot < sharedStreamingContext.length;

      return sharedStreamingContext[slot];
   }

   /**
    * @see ExecutionPlanContext#setSharedStreamingContext
    */
   public void setSharedStreamingContext(short slot, SExecutionContext.SharedStreamingContext context) {

      assert context != null && slot >= 0 && slot < sharedStreamingContext.length;

      sharedStreamingContext[slot] = context;

   }

    /**
     * @see ExecutionPlanContext#close
     */
   public void close() throws XQueryException {

         try {
            // The fields are dropped even if closing registered resources throws. Any later
            // variable or slot access then fails.
            super.close();

         } finally {
            currentVariables = null;
            rootContext = null;
            sharedStreamingContext = null;
         }
   }

}
