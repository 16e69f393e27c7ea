/*
 * Evaluates a streamed path over the items of a child operator: each child item is read as a
 * stream through a projecting reader built on a projection tree, and the node where this
 * operator's listener fires is returned by next. The call order is prepareForExecution, then
 * execute, then next repeatedly: prepareForExecution rewrites the listeners on the tree, execute
 * creates or reuses the PathContext, and next drives the stream. With foreign listeners allowed,
 * the PathContext is also kept in shared.headerBodyContext under the plan id, so a
 * ForeignPathListener firing on another plan's stream can queue nodes that next returns first. An
 * optional type check counts results as 0, 1 or many.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.plan.PlanPrepareContext;
import com.ellefen.xquery.mediator.projection.NamespacePolicy;
import com.ellefen.xquery.mediator.projection.ProjectionFactory;
import com.ellefen.xquery.mediator.projection.Step;
import com.ellefen.xquery.mediator.projection.StepListenerContext;
import com.ellefen.xquery.mediator.projection.Tree;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

class PathSPhysOpImpl extends SPhysicalOperatorImpl implements STypeChecker.STypeChecking {

	/**
	 * Returned by matchAttributes when more than one attribute matched; it is used directly as the
	 * "many" quantifier value.
	 */
	private static final int NO_MATCH = Integer.MAX_VALUE;

	private final short planId;
	private final SExecutionContext.PlanExceptionFactory planExceptionFactory;

	private final SPhysicalOperator child;

	private STypeChecker.SType typeCheck;

	private Tree tree;
	/**
	 * When null at construction, prepareForExecution uses the first steps of the whole tree; it is
	 * set to null again once preparation is done.
	 */
	private Step[] firstSteps;

	private final PathListener stepListener = new PathListener();

	/**
	 * Set by prepareForExecution when a first step of the optimized tree has listeners and a self
	 * axis; next then projects the current event so the start node itself can match.
	 */
	private boolean matchesSelf;

	/**
	 * Enables sharing the PathContext through headerBodyContext and turning other plans' listeners
	 * into foreign listeners instead of dropping them.
	 */
	private final boolean allowForeignListeners;

	/**
	 * Non-null only when the leaf step has an attribute axis; the listener then sits on the parent
	 * element step and attributes are taken from its start event.
	 */
	private final com.ellefen.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher attrMatcher;

	public PathSPhysOpImpl(PlanPrepareContext ctx, 
									SExecutionContext.PlanExceptionFactory planExceptionFactory,
														int operatorId, String type, String description,
														SPhysicalOperator child, Tree tree, Step[] firstSteps, Step[] steps,
														boolean allowForeignListeners) throws XQueryException
	{
		super(operatorId, type, description);
		// Cached because it indexes shared.headerBodyContext in several places, including the
		// inner listeners.
		planId = getPlanId(); 

		assert planExceptionFactory != null;
		this.planExceptionFactory = planExceptionFactory;
		assert child != null;
		this.child = child;
		assert tree != null;
		this.tree = tree;
		this.firstSteps = firstSteps;
		this.allowForeignListeners = allowForeignListeners;
		assert steps != null;
		// steps[0] is treated as the leaf; for an attribute step the listener moves to the parent,
		// since attributes are read at the element's start event.
		Step leaf = steps[0];
		if (leaf.hasAttributeAxis()) {
			Step attrStep = leaf;
			leaf = leaf.getParent(tree);
			assert leaf != null;
			this.attrMatcher = new com.ellefen.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher(ctx, attrStep, XQType.itemStar, MappedExpressionLocation.NoLocation); 
		} else {
			this.attrMatcher = null;
		}
		leaf.addListener(stepListener);
	}

	public void setTypeCheck(STypeChecker.SType typeCheck) {
		// A type check may be set at most once; passing null is accepted only while none is set.
		assert this.typeCheck == null && typeCheck == null ||
				this.typeCheck == null && typeCheck != null;
		this.typeCheck = typeCheck;
	}

	public boolean hasTypeCheck() {
		return this.typeCheck != null;
	}

	/**
	 * Assumes the shared PathContext already exists; it stops foreign matching and discards
	 * foreign nodes that were queued but not yet returned.
	 */
	public void notifyFixedResultFalse(SExecutionContext ctx) {
		if (this.allowForeignListeners) {
			PathContext pc = (PathContext) ctx.shared.headerBodyContext[this.planId];
			assert pc != null;
			pc.foreignEnabled = false;
			if (pc.foreignNodeQueue != null) {
				pc.foreignNodeQueue.clearQueue();
			}
		}
	}

	public void prepareForExecution(boolean adhocQuery, SExecutionPlan plan) throws XQueryException {
		/*
		 * Our step and its ancestor steps carry listeners. Retain just our
		 * listener on our step, replace the listeners of other plans by their
		 * foreign form and register those with the plan. Listeners without a
		 * foreign form, duplicates per plan and other listeners of our own
		 * plan are dropped.
		 * 
		 * Optionally, configure the tree to project all descendant nodes
		 * of our step.
		 */
		if(firstSteps==null) {
			this.tree = this.tree.cloneTree(true);
			this.firstSteps = tree.getFirstSteps();
		} else {
			/*
			 * Clone the given first steps as a subtree and make them self nodes.
			 */
			this.tree = Tree.cloneStepsAsSubtree(firstSteps,queryForLogging,true);
			// The loop below relies on the subtree having one first step per given step.
			assert tree.getFirstSteps().length == firstSteps.length;
			this.firstSteps = tree.getFirstSteps();
			for(int i=0;i < firstSteps.length;i++)
				firstSteps[i].makeSelfNode();
		}

		// The assert after the visit depends on the tree still carrying the listener added in the
		// constructor.
		PrepareFunctor pf = new PrepareFunctor(plan);
		UnsynchronizedStack stack = new UnsynchronizedStack();
		for (int i = 0; i < firstSteps.length; ++i) {
			Step fs = firstSteps[i];
			fs.visit(tree, stack, pf);
		}
		assert pf.stepWithMyListener != null;
		// For ad hoc queries the whole subtree under the matched step is projected, so results
		// keep all their descendants.
		if (adhocQuery) {
			pf.stepWithMyListener.projectAllDescendantNodes();
		}
		ProjectionFactory.optimize(tree);
		firstSteps = null;

		// Recomputed from the optimized tree, because optimize may have changed which first steps
		// carry listeners.
		this.matchesSelf = false;
		Step[] pfs = tree.getFirstSteps();
		for (int i = 0; i < pfs.length; ++i) {
			if (pfs[i].hasListeners(true) && pfs[i].hasSelfAxis()) {
				this.matchesSelf= true;
				break;
			}
		}
	}

	public void execute(SExecutionContext ctx) throws XQueryException {
		PathContext pc = (PathContext) ctx.operatorContext[contextIndex];
		// With foreign listeners the context may already have been created by
		// ForeignPathListener.nextForeignResult; adopt it. When this operator is not the plan
		// root, needNamecodeInterning makes next and the attribute matchers intern namecodes.
		if (allowForeignListeners && pc == null) {
			ctx.operatorContext[contextIndex] = pc = (PathContext) ctx.shared.headerBodyContext[planId];
			if(ctx.plan.root!=this) {
				ctx.shared.materializingContext.needNamecodeInterning = true;
			}
		} else if (!allowForeignListeners && pc != null) {
			// Without foreign listeners the cardinality count restarts on each execution; with
			// them, only resetForeign restarts it.
			pc.currentQuantifier = 0;
		}
		if (pc == null) {
			ctx.operatorContext[contextIndex] = pc = new PathContext(ctx.shared, this.tree);
			if(ctx.plan.root!=this) {
				ctx.shared.materializingContext.needNamecodeInterning = true;
			}			
			if (allowForeignListeners) {
				// Publish the context so foreign listeners of other plans can reach it by plan id.
				ctx.shared.headerBodyContext[planId] = pc;
			}
		} else {
			// reset clears the end flag, depth, child sequence, node queue and reader, but not
			// currentQuantifier or the foreign queue.
			pc.reset();
		}
		if (this.attrMatcher != null) {
			// Attribute matching materializes nodes, so a materializer must exist before the child
			// starts producing items.
			ctx.shared.materializingContext.ensureMaterializer();
		}
		child.execute(ctx);
	}
	
	public boolean applyXmlProjection() {
		return true;
	}
	
	public void streamableSourceChanged(SExecutionContext ctx) throws XQueryException {
		// Called between sources so the tree's state and the attribute matcher's per-source state
		// do not leak into the next source.
		this.tree.reset();
		if (this.attrMatcher != null) {
			this.attrMatcher.resetForNextSource();
		}
	}

	public SValueRepresentation next(SExecutionContext ctx) throws XQueryException {

		assert ctx != null;
		PathContext pc = (PathContext) ctx.operatorContext[contextIndex];
		assert pc != null;

		// Stays set until execute calls reset.
		if (pc.atEnd) {
			return null;
		}

		// endDepth is the depth of the previous result. If the reader still sits on that result's
		// opening event, step past it, then read until the depth falls back to endDepth, skipping
		// the result's subtree. Matches nested inside that subtree are queued by
		// PathListener.match while skipping, because flaggedListener is null at this point.
		if (pc.currentDepth == pc.endDepth && XQueryStreamReader.LevelModifier[pc.currentEvent] > 0) {
			assert pc.sitem.xsr != null;
			pc.sitem.xsr.next();
		}
		while (pc.currentDepth > pc.endDepth) {
			assert pc.sitem.xsr != null;
			pc.sitem.xsr.next();
		}

		// Foreign matching stays off until PathProjectingXQueryStreamReader.next returns to
		// endDepth.
		pc.nsPolicy.preserveProjectedNodes = true;
		pc.foreignEnabled = false;

		// Nodes queued by foreign listeners are returned before any local result.
		if (pc.foreignNodeQueue != null && pc.foreignNodeQueue.hasItems) {
			Item item = pc.foreignNodeQueue.popAsItem();
			// When the last foreign node is popped while its reader is partially materialized,
			// materialization ends and a replay reader resumes from the recorded node number and
			// event type.
			if(!pc.foreignNodeQueue.hasItems) {
				SXQueryStreamReader xsr2 = pc.foreignXsr;
				pc.foreignXsr = null;
				if (xsr2 != null && xsr2.isPartiallyMaterialized()) {
					int pos = xsr2.getCurrentMaterializedEventAsNodeNumber();
					int ev2 = xsr2.getEventType();
					xsr2.endMaterialization(true);
					return new SItem(new PartialMaterializationReplaySXQueryStreamReader(ctx.shared.materializingContext, item, pos, ev2, xsr2));
				}
			}
			if(ctx.shared.materializingContext.needNamecodeInterning)
				return new SItem(ctx.shared.materializingContext.createSaxonToSXQueryStreamReader(item));
			else 
				return new SItem(item);
		} 

		SItem sitem = null;

		// Holds nested matches queued during skipping, or the extra attributes queued by
		// matchAttributesAndReturnFirst.
		if (pc.nodeQueue != null && pc.nodeQueue.hasItems) {
			Item item = pc.nodeQueue.popAsItem();
			if(ctx.shared.materializingContext.needNamecodeInterning)
				sitem = new SItem(ctx.shared.materializingContext.createSaxonToSXQueryStreamReader(item));
			else
				sitem = new SItem(item);
		}
		else {
			// currentQuantifier leaves 0 only when a type check is set, so typeCheck is non-null
			// whenever atMostOne is reached here.
			if (allowForeignListeners && pc.currentQuantifier == 1 &&
					typeCheck.atMostOne()) {
				// One result has already been found and at most one is allowed:
				// don't look for more.
			}
			else {
				pc.sitem.clear();
				boolean listening = false;
				try {
					// Each pass either keeps reading the current child item's stream (depth not 0)
					// or fetches the next child item and starts reading it.
					while (true) {
						if (pc.currentDepth != 0) {
							if (!listening) {
								// Marking our listener in flaggedListener makes PathListener.match set flaggedListenerMatched on
								// a match rather than materialize and enqueue the node.
								pc.flaggedListener = stepListener;
								pc.flaggedListenerMatched = false;
								listening = true;
								pc.sitem.xsr = pc.projectingReader;
								if (matchesSelf && XQueryStreamReader.LevelModifier[pc.currentEvent] != 0) {
									pc.projectingReader.projectCurrentEvent();
								}
							}
							// Read until end of stream (event 0), a match, or the depth returns to
							// 0.
							while (pc.currentEvent != 0 && !pc.flaggedListenerMatched && pc.currentDepth > 0) {
								pc.sitem.xsr.next();
							}
							if (pc.flaggedListenerMatched) {
								if (this.attrMatcher == null) {
									// Recording the match depth lets the next call skip this
									// node's subtree.
									pc.endDepth = pc.currentDepth;
								} else {
									// start element, unless its attributes already came through the foreign queue
									if (pc.currentEvent == 1 && (pc.foreignNodeId == null || pc.foreignNodeId.compareTo(pc.sitem.xsr.getNodeId()) != 0)) {
										pc.sitem.item = matchAttributesAndReturnFirst(pc, pc.sitem.xsr,pc.nodeQueue);
									}
									// No attribute matched: resume listening on the same stream.
									if (pc.sitem.item == null) {
										listening = false;
										continue;
									}
									// The result is the attribute item, not the stream.
									pc.sitem.xsr = null;
								}
								sitem = pc.sitem;
								break;
							} 
							pc.sitem.xsr = null;
						}
						// A null from the child ends the loop, which leads to the end of the
						// result.
						if (pc.childSequence == null) {
							SValueRepresentation val = child.next(ctx);
							if (val == null) {
								break;
							}
							pc.childSequence = val.iterate();
						}
						SItem ci = pc.childSequence.nextItem();
						if (ci == null) {
							pc.childSequence = null;
							continue;
						} 
						assert (ci.item == null) ^ (ci.xsr == null);
						SXQueryStreamReader sr = ci.xsr;
						if (sr == null) {
							assert ci.item != null;
							// Materialized child items are wrapped so they can be read as a stream
							// too.
							sr = ctx.shared.materializingContext.createSaxonToSXQueryStreamReader(ci.item);
						}
						assert sr != null;
						int e = sr.getEventType();
						// Events with a negative level modifier are skipped so the projecting
						// reader starts on an event that does not close a level.
						while (XQueryStreamReader.LevelModifier[e] < 0) {
							e = sr.next();
						}
						pc.nsPolicy.preserveNonProjectedNodes = true;
						pc.nsPolicy.preserveProjectedNodes = true;
						pc.flaggedListener = stepListener;
						pc.flaggedListenerMatched = false;
						listening = true;
						pc.sitem.xsr = pc.projectingReader;
						pc.projectingReader.reset(sr);
						// The quantifier is kept across child items, so cardinality is checked
						// over the whole result sequence.
					}
				}
				finally {
					// flaggedListener must not outlive this call, otherwise later matches would still be
					// flagged through flaggedListenerMatched instead of being queued.
					pc.flaggedListener = null;
				}
			}
		}
		if (sitem!=null) {
			if (typeCheck != null) {
				// Counting 0 → 1 → MAX_VALUE: the first result gives 1, any further result gives
				// MAX_VALUE, so a second result fails an at-most-one check.
				pc.currentQuantifier = pc.currentQuantifier==0?1:Integer.MAX_VALUE; 
				typeCheck.checkQuantifier(ctx.plan.planExceptionFactory, pc.currentQuantifier);
			}
			return sitem;
		} 
		// At the end the final count is checked again, so an empty result fails a check that
		// requires at least one item.
		if (typeCheck != null) {
			typeCheck.checkQuantifier(ctx.plan.planExceptionFactory, pc.currentQuantifier);
		}
		pc.atEnd = true;
		return null;
	}


	/**
	 * Returns the first matching attribute node and queues the others; returns null when none
	 * matched, so next keeps scanning.
	 */
	private Item matchAttributesAndReturnFirst(PathContext pc,XQueryStreamReader xsrAtStartOfElement, SaxonItemMatchQueue queue) throws XQueryException {
		assert xsrAtStartOfElement != null;
		assert queue != null;
		NodeInfo ni;
		ValueRepresentation resultObject = this.attrMatcher.match(xsrAtStartOfElement,pc.shared.materializingContext.namePool);
		/*
		 * The first node is returned, the others are enqueued. Namecode
		 * interning, when needed, is done before enqueuing, so the queued
		 * nodes need no further processing when popping.
		 */
		if(resultObject instanceof NodeInfo) {
			ni = (NodeInfo) resultObject;
		} else if (resultObject instanceof EmptySequence) {
			return null;
		} else {
			SequenceIterator attributeIterator = Value.asIterator(resultObject);
			ni = (NodeInfo) attributeIterator.next();
			if(ni==null) {
				return null;
			}
			NodeInfo nextNode;
			while ((nextNode = (NodeInfo) attributeIterator.next())!=null) {
				if(pc.shared.materializingContext.needNamecodeInterning)
					pc.shared.materializingContext.processNamecodeInterning(nextNode);
				queue.push(nextNode);
			}
		}
		assert ni != null;
		if(pc.shared.materializingContext.needNamecodeInterning)
			pc.shared.materializingContext.processNamecodeInterning(ni);
		return ni;
	}

	/**
	 * Queues every matching attribute and returns 0 for none, 1 for one, or NO_MATCH for several,
	 * ready to use as a quantifier.
	 */
	private int matchAttributes(PathContext pc,XQueryStreamReader xsrAtStartOfElement, SaxonItemMatchQueue queue) throws XQueryException {
		assert xsrAtStartOfElement != null;
		assert queue != null;
		int r = 0; 
		NodeInfo ni;
		ValueRepresentation resultObject = this.attrMatcher.match(xsrAtStartOfElement,pc.shared.materializingContext.namePool);
		if(resultObject instanceof NodeInfo) {
			ni = (NodeInfo) resultObject;
			queue.push(ni);
			r = 1;
		} else if (resultObject instanceof EmptySequence) {
			return r;
		} else {
			SequenceIterator attributeIterator = Value.asIterator(resultObject);
			ni = (NodeInfo) attributeIterator.next();
			if(ni==null) {
				return r;
			}
			queue.push(ni);
			r = 1;
			NodeInfo nextNode;
			while ((nextNode = (NodeInfo) attributeIterator.next())!=null) {
				if(pc.shared.materializingContext.needNamecodeInterning)
					pc.shared.materializingContext.processNamecodeInterning(nextNode);
				queue.push(nextNode);
				// Any second node makes the result NO_MATCH, whatever the total count.
				r = NO_MATCH;
			}
		}
		assert ni != null;
		if(pc.shared.materializingContext.needNamecodeInterning)
			pc.shared.materializingContext.processNamecodeInterning(ni);
		return r; 
	}

	public String getOperatorName() {
		return "PathSPhysOpImpl";
	}

	public void log(SPhysicalOperator.LoggerContext ctx) throws XQueryException {
		addCommonLoggingAttributes(ctx);
		if (this.typeCheck != null) {
			ctx.attributes.put("typeCheck", typeCheck.toString());
		}
		ctx.beginOperator(getOperatorName());
		ctx.treeSerializer.beginNode("Projection tree", ctx.attributes);
		this.tree.logToTreeSerializer(ctx.treeSerializer);
		ctx.treeSerializer.endNode();
		child.log(ctx);
		ctx.endOperator();
	}

	public String toString() {
		return super.toString() + (queryForLogging!=null ? ("[" + queryForLogging + "]") : "");
	}

	/**
	 * A reader whose next re-enables foreign matching once reading is back at endDepth, that is,
	 * after the previous result's subtree has been left.
	 */
	private class PathProjectingXQueryStreamReader extends ProjectingXQueryStreamReader {

		final PathContext context;

		public PathProjectingXQueryStreamReader(PathContext context, Tree tree, StepListenerContext ctx) throws XQueryException {
			super(context.shared.materializingContext, tree, ctx);
			this.context = context;
		}

		public int next() throws XQueryException {
			int event = super.next();
			if (context.endDepth == context.currentDepth) {
				context.foreignEnabled = true;
			}
			return event;
		}

		/**
		 * Closing does nothing; the reader is reset for each child item instead.
		 */
		public void close() throws XQueryException {
		}

		public boolean isStreamingSubview() {
			return true;
		}

		public String toString() {
			return "Stream for " + PathSPhysOpImpl.this.queryForLogging + (delegate!=null ? ("[" + delegate + "]") : "");
		}

	}

	/**
	 * Per-execution state of this operator; with foreign listeners one instance is shared with the
	 * foreign listener through headerBodyContext.
	 */
	final class PathContext extends StepListenerContext {

		final SExecutionContext.SharedStreamingContext shared;
		boolean atEnd;
		SSequence childSequence;
		final ProjectingXQueryStreamReader projectingReader;
		public int endDepth;
		SaxonItemMatchQueue nodeQueue;
		final SItem sitem;
		int currentQuantifier;
		boolean  foreignEnabled;
		SaxonItemMatchQueue foreignNodeQueue;
		SXQueryStreamReader foreignXsr;
		Comparable foreignNodeId;

		public PathContext(SExecutionContext.SharedStreamingContext shared, Tree tree) throws XQueryException {
			super(new NamespacePolicy());
			assert shared != null;
			this.shared = shared;
			// Created up front only for attribute matching; otherwise PathListener.match creates
			// it when the first nested match is queued.
			this.nodeQueue = (attrMatcher == null ? null : new SaxonItemMatchQueue());
			this.sitem = new SItem();
			this.projectingReader = new PathProjectingXQueryStreamReader(this, tree, this);
			this.projectingReader.setCloseDelegatingReader(false);
			this.foreignNodeQueue = (attrMatcher == null ? null : new SaxonItemMatchQueue());
			this.currentQuantifier = 0;
			reset();
		}

		public void reset() throws XQueryException { 
			this.atEnd = false;
			// MAX_VALUE means no result yet, so the skip loops at the start of next do nothing.
			this.endDepth = Integer.MAX_VALUE;
			this.childSequence = null;
			if (this.nodeQueue != null) {
				this.nodeQueue.clearQueue();
			}
			this.projectingReader.reset(null);
		}

		/**
		 * Called at each new foreign result: restarts the count, re-enables foreign matching and
		 * forgets the last foreign node.
		 */
		public void resetForeign() {
			this.currentQuantifier = 0;
			this.foreignEnabled = true;
			if (this.foreignNodeQueue != null) {
				this.foreignNodeQueue.clearQueue();
			}
			this.foreignXsr = null;
			this.foreignNodeId = null;
		}

		public String toString() {
			return "Context for " + PathSPhysOpImpl.this.toString();
		}
	}


	/**
	 * Fires while another plan's projecting reader runs; match receives that plan's context and
	 * looks up this plan's context by planId.
	 */
	private class ForeignPathListener extends PathListener implements SPhysicalOperatorImpl.SForeignStepListener {

		public SPhysicalOperatorImpl.SForeignStepListener asForeignStepListener() {
			return this;
		}

		public void nextForeignResult(SExecutionContext ctx) throws XQueryException {
			PathContext pc = (PathContext) ctx.shared.headerBodyContext[planId];
			if (pc == null) {
				// Created here if the foreign plan runs before this operator's execute; execute
				// then adopts it.
				ctx.shared.headerBodyContext[planId] = pc = new PathContext(ctx.shared, tree);
			}
			pc.resetForeign();
		}

		public void match(StepListenerContext ctx) throws XQueryException {
			assert ctx instanceof PathContext;
			PathContext fgbc = (PathContext) ctx;
			PathContext pc = (PathContext) fgbc.shared.headerBodyContext[planId];
			assert pc != null;
			// Ignore matches while the reader is correcting its depth.
			if (fgbc.projectingReader.isDepthCorrecting()) {
				return;
			}
			// While foreign matching is off, a match only counts toward cardinality, and only when
			// no attribute matching is used.
			if (!pc.foreignEnabled) {
				if (typeCheck != null && attrMatcher==null) {
					pc.currentQuantifier = pc.currentQuantifier==0?1:Integer.MAX_VALUE; 
					typeCheck.checkQuantifier(planExceptionFactory, pc.currentQuantifier);
				}
				return;
			}
			if (attrMatcher != null) {

				// Only start elements are matched, and each element only once.
				XQueryStreamReader sr = fgbc.projectingReader;
				Comparable key = sr.getNodeId();
				assert key != null;
				// Only start element events match, and the same element is not matched twice in a
				// row.
				if (ctx.currentEvent != 1 || 
					((pc.foreignNodeId != null) && (key.compareTo(pc.foreignNodeId) == 0))) {
					return;
				}

				// Remembered so that next does not return this element's attributes a second time.
				pc.foreignNodeId = key;

				int rc = matchAttributes(pc,sr,pc.foreignNodeQueue);

				if (rc==0) {
					return;
				}

				if (typeCheck != null) {
					pc.currentQuantifier = pc.currentQuantifier==0?rc:Integer.MAX_VALUE; 
					typeCheck.checkQuantifier(planExceptionFactory, pc.currentQuantifier);
				}

			}
			else {
				// The matched node is materialized from the foreign stream, or the node already
				// being materialized is reused, and queued for next.
				pc.foreignXsr = fgbc.projectingReader.getProjectedStream();
				/* Results already materialized? */
				Item item= pc.foreignXsr.isMaterializing() ? 
						pc.foreignXsr.getCurrentMaterializedEventAsItem() : 
						pc.foreignXsr.startMaterialization(true, null);
				assert item != null;
				if (pc.foreignNodeQueue == null) {
					pc.foreignNodeQueue = new SaxonItemMatchQueue();
				}
				pc.foreignNodeQueue.push(item);
				if (typeCheck != null) {
					pc.currentQuantifier = pc.currentQuantifier==0?1:Integer.MAX_VALUE; 
					typeCheck.checkQuantifier(planExceptionFactory, pc.currentQuantifier);
				}
			}
		}

		public String toString() {
			return "Foreign listener for "+PathSPhysOpImpl.this.toString();
		}
	}

	/**
	 * Two modes: while flagged by next it only records the match; otherwise it materializes and
	 * queues matches nested below endDepth.
	 */
	private class PathListener implements SPhysicalOperatorImpl.SStepListener {

		private ForeignPathListener foreignStepListener = null;

		public final short getOperatorId() {
			return PathSPhysOpImpl.this.getOperatorId();
		}

		public final short getPlanId() {
			return PathSPhysOpImpl.this.planId;
		}

		public SPhysicalOperatorImpl.SForeignStepListener asForeignStepListener() {
			// Returning null makes PrepareFunctor drop this listener from steps when it is seen by
			// other plans.
			if (!allowForeignListeners) {
				return null;
			}
			if (this.foreignStepListener == null) {
				this.foreignStepListener = new ForeignPathListener();
			}
			return this.foreignStepListener;
		}

		public void match(StepListenerContext ctx) throws XQueryException {
			assert ctx != null;
			if (ctx.flaggedListener ==this) {
				ctx.flaggedListenerMatched = true;
				// Turning this off lets next control how the matched node is projected.
				ctx.nsPolicy.preserveProjectedNodes = false;
			} else {
				PathContext pc = (PathContext) ctx;
				// Only matches deeper than the last result are queued; others are ignored.
				if (pc.currentDepth > pc.endDepth) {
					assert PathSPhysOpImpl.this.attrMatcher==null;
					Item item = pc.sitem.xsr.startMaterialization(true, null);
					assert item != null;
					if (pc.nodeQueue == null) {
						pc.nodeQueue = new SaxonItemMatchQueue();
					}
					pc.nodeQueue.push(item);
				}
			}
		}

		public String toString() {
			return "Listener for "+PathSPhysOpImpl.this.toString();
		}
	}

	/**
	 * For each visited step, keeps this operator's listener, drops other listeners of the same
	 * plan, and for other plans either drops them or replaces the first one per plan with its
	 * foreign form registered on the parent plan.
	 */
	private class PrepareFunctor implements Step.VisitFunctor {

		SExecutionPlan parentPlan;

		Step stepWithMyListener = null;

		final SPhysicalOperatorImpl.SStepListener myListener = stepListener;

		final short myPlanId = this.myListener.getPlanId();

		final short myOperatorId = this.myListener.getOperatorId();

		PrepareFunctor(SExecutionPlan parentPlan) {
			this.parentPlan = parentPlan;
		}

		public void visit(Tree tree, UnsynchronizedStack stack, Step step) {
			Set fids = null;
			for (ListIterator iterator = step.iterateListeners(); iterator.hasNext();) {
				SPhysicalOperatorImpl.SStepListener lsnr = (SPhysicalOperatorImpl.SStepListener) iterator.next();
				short planId = lsnr.getPlanId();
				if (planId == this.myPlanId) {
					if (lsnr.getOperatorId() == this.myOperatorId) {
						// Our own listener: remember its step.
						this.stepWithMyListener = step;
					} 
					else {
						// Another operator of our plan. Drop it.
						iterator.remove();
					}
				}
				else if (!allowForeignListeners) {
					iterator.remove();
				}
				else {
					if(fids==null)
						fids = new HashSet();
					Short sfid = new Short(planId);
					if(fids.contains(sfid)) {
						// another listener with the same plan. Drop this one. 
						iterator.remove();
					}
					else {
						fids.add(sfid);
						SPhysicalOperatorImpl.SForeignStepListener fsl = lsnr.asForeignStepListener();
						if (fsl == null) {
							iterator.remove();
						} 
						else {
							// Replacing in place keeps the listener order; registration lets the
							// parent plan call nextForeignResult.
							iterator.set(fsl);
							assert parentPlan != null;
							parentPlan.addForeignListener(fsl);
						}
					}
				}
			}
		}
	}
}
