package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.XQueryException;

/**
 * Binds the whole output of the child as one lazily read sequence. next() yields exactly one value
 * per execution, then null.
 */
class LetSPhysOpImpl extends SPhysicalOperatorImpl 
											implements STypeChecker.STypeChecking
{
	private final SPhysicalOperator child;
	private STypeChecker.SType typeCheck;
	
	public LetSPhysOpImpl (int opId, String labelPhys,	SPhysicalOperator child)
	{
		super (opId, labelPhys, null);
		assert child != null;
		this.child = child;
	}
	
	
	/*
	 * If the local type check is provided, and the child is a PathSPhysOpImpl
	 * without a type check, pass on the TypeCheck instead.
	 */
	public void setTypeCheck(STypeChecker.SType t) {
		// The type check is pushed down to a path child that has none. This operator then keeps no
		// check of its own.
		if ( child instanceof PathSPhysOpImpl ) {
			PathSPhysOpImpl pchild = (PathSPhysOpImpl) child;
			if ( ! pchild.hasTypeCheck() ) {
				pchild.setTypeCheck(t);
				return;
			}
		}
			
		// no type check set here yet:
			
		assert (this.typeCheck == null && t==null)
			|| (this.typeCheck == null && t!=null);
		// The assertion allows a check to be set here only while none is held yet.
		this.typeCheck = t;
	}
	
	public boolean hasTypeCheck() {
		return typeCheck != null;
	}
	
	/*
	 * Passes the FixedResultFalse notification on to a PathSPhysOpImpl child.
	 */
	public void notifyFixedResultFalse (SExecutionContext scontext) {
		if ( child instanceof PathSPhysOpImpl ) {
			PathSPhysOpImpl pchild = (PathSPhysOpImpl) child;
			pchild.notifyFixedResultFalse(scontext);
		}
	}
	
	
	public void execute (SExecutionContext scontext)
	throws XQueryException {
		// The null state makes the next call to next() deliver a fresh sequence.
		child.execute(scontext);

		/* cleanup prev instance */
		scontext.operatorContext[contextIndex] = null;
	}
	

	public boolean applyXmlProjection() {
	  return false;
	}

	public void streamableSourceChanged (SExecutionContext scontext)
	throws XQueryException {
		scontext.operatorContext[contextIndex] = null;
	}
	
	public SValueRepresentation next (SExecutionContext scontext) throws XQueryException {
		if (scontext.operatorContext[contextIndex] == AtEnd) {
			/* no more results */
			return null;
		}

		/* 
		 * Set end */
		scontext.operatorContext[contextIndex] = AtEnd;

		/* create new sequence over the values of the child operator
		 */
		SValueRepresentation v = new LetSSequence(scontext);

		// The child is read only as the returned sequence is iterated. The sequence holds scontext
		// until it is exhausted.
		return v;
	}
	

	public String getOperatorName() {
		return "LetSPhysOpImpl";
	}


	public void log(LoggerContext lc) throws XQueryException {
		addCommonLoggingAttributes(lc);
		if ( typeCheck != null ) {
			lc.attributes.put("typeCheck",typeCheck.toString());
		}
		lc.beginOperator(getOperatorName());

		child.log(lc);
		lc.endOperator();
	}
	
	
	/*
	 * Sequence of all items delivered by the child operator,
	 * checking the quantifier of the type check if one is set.
	 */
	class LetSSequence extends AbstractSSequence
	{
		private SExecutionContext	scontext;
		private boolean	atEnd;
		private SSequence seq;
		private int currentQuantifier;
		
		public LetSSequence (SExecutionContext scontext) { 
			assert scontext != null;
			this.scontext = scontext; 
			this.atEnd = false;
			// Counts items seen as 0, 1 or many, where many is Integer.MAX_VALUE.
			currentQuantifier = 0;
		}

		
		public SItem nextItem() throws XQueryException {
			if (atEnd)	return null;
			
			/*
			 * take the next SSequence (or singleton) from the 
			 * child operator if needed.
			 * If we already have a sequence, pass on its nextItem().
			 */
			SItem item=null;
			while (item==null) {
				if (seq == null) {
					SValueRepresentation items = LetSPhysOpImpl.this.child.next(scontext);
					if ( items == null ) {
						// The final count is checked at the end, so a required item that never
						// arrived (count 0) is reported here.
						if (LetSPhysOpImpl.this.typeCheck != null) 
							LetSPhysOpImpl.this.typeCheck.checkQuantifier(scontext.plan.planExceptionFactory, currentQuantifier);
						
						atEnd = true;  /* set cursor in end state */
						// The context is dropped. The atEnd test above keeps later calls from
						// using it.
						scontext = null; /* we no longer need the context */
						return null;
					}
					
					
					/*
					 * Avoid allocating an SSequence if there is only one value.
					 */
					item = items.trySingleton();
					// A singleton is returned directly, without an iterator.
					if ( item != null ) {
						break;
					}
					seq = items.iterate();
				}
				
				assert seq != null;
				
				item = seq.nextItem();
				// An exhausted or empty sub-sequence is dropped, and the loop pulls the next value
				// from the child.
				if (item == null) seq=null;
				/* loop for next seq from child */
			}
			
			assert item != null;
			// The check runs on every item, so an excess surfaces at the second item rather than
			// at the end.
			if (LetSPhysOpImpl.this.typeCheck != null) {
				// 0 -> 1 -> many
				currentQuantifier = currentQuantifier == 0 ? 1 : Integer.MAX_VALUE;
				
				LetSPhysOpImpl.this.typeCheck.checkQuantifier(scontext.plan.planExceptionFactory, currentQuantifier);
			}
			
			return item;
		}
		
	} // LetSSequence
}
