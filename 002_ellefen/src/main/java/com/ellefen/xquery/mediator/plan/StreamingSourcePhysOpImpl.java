/*
 * A physical operator that hands a FLWOR expression to a streaming SExecutionPlan, which is built
 * once in the constructor; execute, next, prepareForExecution, log and the explain and logging
 * getters all forward to that plan. next wraps each Sequence array the plan yields in one XTuple,
 * and a null array means the input is exhausted. getPlanIterator instead returns an inner iterator
 * that flattens those arrays into one stream reader per Sequence, using the same plan and the
 * context's root SExecutionContext. Throwables raised inside the plan are turned into
 * XQueryExceptions by one shared static factory.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.algebra.StreamInfo;
import com.ellefen.xquery.mediator.plan.stream.SExecutionContext;
import com.ellefen.xquery.mediator.plan.stream.SExecutionPlan;
import com.ellefen.xquery.mediator.plan.stream.SExecutionPlanGenerator;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.stream.AppendXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReaderProducer;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.ArrayIterator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Map;

public class StreamingSourcePhysOpImpl extends PhysicalOperatorImpl implements PlanIteratorProducer {

	public static final String NativePrefix = "ellefen-stream";
	public static final String NativeUri = "ddtekjava:com.ellefen.xquery.mediator.plan.StreamingSourcePhysOpImpl";
	/**
	 * Wraps a non-XQuery cause and sets an XQuery error code only when one is given, so a null
	 * code keeps the default that XQueryException sets.
	 */
	private static class StreamingException extends XQueryException {

		public StreamingException(Throwable cause, String ecode) {
			super(cause);
			if (ecode != null) {
				setXQueryErrorCode(ecode);
			}
		}
	}
	/**
	 * An XQueryException is returned unchanged. A RuntimeException that has a cause is unwrapped
	 * recursively, so a RuntimeException around an XQueryException yields that inner exception.
	 * Anything else, including a RuntimeException with no cause, is wrapped in a
	 * StreamingException.
	 */
	private static class StreamingExceptionFactory implements SExecutionContext.PlanExceptionFactory {
		public XQueryException createException(Throwable t) {
			return createException(t, null);
		}
		public XQueryException createException(Throwable t, String ecode) {
			if (t instanceof XQueryException)
				return (XQueryException) t;

			if (t instanceof RuntimeException && t.getCause() != null)
				return createException(t.getCause(), ecode);

			return new StreamingException(t, ecode);
		}
		/**
		 * Builds a bare XQueryException with no cause and no error code.
		 */
		public XQueryException createIntenalError() {
			return new XQueryException();
		}
	}

    /**
     * The factory has no state, so one instance is shared by every operator and passed to each
     * generated plan.
     */
    static final SExecutionContext.PlanExceptionFactory DefaultXQueryExceptionFactory = new StreamingExceptionFactory();
    /**
     * Its state is the root SExecutionContext, an iterator over what is left of a multi-sequence
     * result, and atEnd, which makes later calls do nothing once the plan is exhausted or closed.
     */
    private class StreamingPlanIterator extends DefaultPlanIterator implements SubXQueryStreamReaderProducer{
        private SExecutionContext scontext;
        private Iterator          currentTuple;
        private boolean           atEnd;

        public StreamingPlanIterator(ExecutionPlanContext context) {
            super(context);
            scontext = (SExecutionContext)context.getRootContext();
            atEnd = false;
        }

        /**
         * Closing twice does nothing. The finally block clears scontext and sets atEnd even if
         * scontext.close throws, but super.close runs only when that close succeeds.
         */
        public void close() throws XQueryException {
            if (atEnd)
                return;
            try {
                if (scontext != null)
                    scontext.close();
            } finally {
                scontext = null;
                atEnd = true;
            }
            super.close();
        }


		/**
		 * Passes this iterator to the reader as the producer of its sub-readers.
		 */
		public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException {
			return new AppendXQueryStreamReader( this );
		}

		/**
		 * Clears the inherited item and xqsr, then takes the next Sequence from the pending array,
		 * or asks the plan for a new array once that is used up. For example, plan results [a,b]
		 * and then [c] give three true calls on a, b and c; the fourth gets null, closes and
		 * returns false.
		 */
		public boolean next() throws XQueryException {
            if (atEnd)
                return false;

            item = null;
            xqsr = null;
            if (currentTuple == null || !currentTuple.hasNext()) {
                currentTuple = null;
                Sequence[] sequences = splan.next(scontext);

                if (sequences == null) {
                    close();
                    return false;
                }

                assert sequences.length >= 1;
                // A one-element array skips the iterator and leaves currentTuple null, so the next
                // call goes straight back to the plan.
                if (sequences.length == 1) {
                    xqsr = sequences[0].getStreamReader();
                }
                else {
                    currentTuple = new ArrayIterator(sequences);
                    assert currentTuple.hasNext();
                    xqsr = ((Sequence)currentTuple.next()).getStreamReader();
                }
            }
            else {
                xqsr = ((Sequence)currentTuple.next()).getStreamReader();
            }
            // descend into nested streams (event kind 13)
            int kind = xqsr.next();
			// Descending repeats because a nested stream can itself open with another nested
			// stream. The reader left in xqsr is the innermost one, and its first event has
			// already been read.
			while( kind == 13) {
				xqsr = xqsr.getStream();
				kind = xqsr.next();
			}
			initTypeAndKindForXQueryStreamReader(xqsr);
            return true;
        }

		/**
		 * Walks the plan's results the same way next does, but returns the raw reader of each
		 * Sequence without touching item or xqsr and without descending into nested streams. It
		 * closes and returns null at the end, and it shares currentTuple with next, so mixing the
		 * two calls advances one common position.
		 */
		public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException
		{
			if (currentTuple == null || !currentTuple.hasNext()) {
                currentTuple = null;
                Sequence[] sequences = splan.next(scontext);

                if (sequences == null) {
                    close();
                    return null;
                }

                assert sequences.length >= 1;
                if (sequences.length == 1) {
                    return sequences[0].getStreamReader();
                }
                else {
                    currentTuple = new ArrayIterator(sequences);
                    assert currentTuple.hasNext();
                    return (( Sequence ) currentTuple.next()).getStreamReader();
                }
            }
			return (( Sequence ) currentTuple.next()).getStreamReader();
		}

    }

    /**
     * Filled only when the prepare context asks for explain output; otherwise it stays null.
     */
    private String[] externalNames;
    private final SExecutionPlan splan;


	public StreamingSourcePhysOpImpl(
        int quantifier, 
        FLWORExpr flwor,
        ExecutionPlanImpl plan, 
        StaticContext staticContext,
        ModuleStaticContext modStaticContext,
        PlanPrepareContext prepareContext,
        StreamInfo streamInfo,
        short streamTreeId,
        short streamFileId,
        StreamingSourcePhysOpImpl prev,
        boolean isTopStmt
    ) throws XQueryException {
		super();
        this.quantifier = quantifier;
        // Passes the previous operator's plan, or null when there is none, plus the shared
        // exception factory.
        splan = SExecutionPlanGenerator.generate(
											 flwor,
											 plan,
											 modStaticContext,
											 prepareContext,
											 streamInfo,
                                             streamTreeId,
											 streamFileId,
											 prev == null ? null : prev.splan,
											 isTopStmt,
											 DefaultXQueryExceptionFactory
		);
        // The variable count comes from the generated plan rather than from the FLWOR expression
        // itself.
        nrVariables = splan.getVariablesSize();
        if (prepareContext.isExplain()) {
            // Reads exactly nrOfExternalVariables declarations from the iterator and keeps only
            // each name's local part.
            int nrOfVars = staticContext.nrOfExternalVariables();
            externalNames = new String[nrOfVars];
            Iterator iter = staticContext.getExternalVariables();
            for (int i = 0; i < nrOfVars; i++) {
                VarDecl varDecl = (VarDecl) iter.next();
                assert varDecl.isExternal();
                externalNames[i] = varDecl.getName().getLocalPart();
            }
        } else {
            externalNames = null;
        }
	}

	public void prepareForExecution(ExecutionContext context) throws XQueryException {
		splan.prepareForExecution();
	}

	public short getStreamTreeId() {
		return splan.getStreamTreeId();
	}

	public void log(ExecutionPlanSerializer serializer, Map varIdMap) throws XQueryException {
        splan.log(serializer, varIdMap);
    }

    public void accept(ExecutionPlanVisitor executionplanvisitor)
        throws XQueryException
    {
        executionplanvisitor.visit(this);
    }

    /**
     * poctx must be the SExecutionContext type the plan uses; any other context type fails the
     * cast.
     */
    public PhysicalOperatorContext execute(ExecutionPlanContext context, PhysicalOperatorContext poctx) throws XQueryException
    {
		return splan.execute( context, (SExecutionContext) poctx);
	}

	public XTuple next(ExecutionPlanContext context, PhysicalOperatorContext poctx) throws XQueryException
    {
        SExecutionContext scontext = (SExecutionContext)poctx;
        Sequence [] sequences = splan.next(scontext);
        if (sequences == null)
            return null;
        return new XTuple(sequences, this);
    }



    String[] getVariables() {
        return splan.getVariables();
    }


    /**
     * Returns null unless the operator was built for explain.
     */
    String [] getExternalVars() {
        return externalNames;
    }


    public String getQueryForLogging() {
        return splan.getQueryForLogging();
    }

	public String getExplain() {
		return splan.getExplain();
	}

	/**
	 * Each call makes a new iterator with its own position over the shared plan.
	 */
	public PlanIterator getPlanIterator(ExecutionPlanContext context) throws XQueryException {
        return new StreamingPlanIterator(context);
    }

    static Class streamingSourcePhysOpImplClass;

    /**
     * Same helper as in Stack: a missing class becomes a NoClassDefFoundError with the original
     * exception as its cause.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
}
