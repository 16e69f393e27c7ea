/*
 * Models an XQuery union type as a flat list of member types that share one outer occurrence
 * quantifier. The static helpers union1, union2 and union3 build a union from two plain types,
 * from a union and a plain type, or from two unions. Each one feeds members through addUnique or
 * addUnique2 and returns a clone of the single item when only one is left. The forEach* methods
 * apply a functor to each member or member pair, join the results with XQType.union and fold the
 * outer occurrence back in. Under the functor's dynamic rules, exceptions are stored in the
 * functor rather than thrown.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/** 
 * Implementation of a union type.  
 */
public class XQTypeUnion
	extends XQTypeOperation
implements Cloneable
{ 

/**
 * Gives "item()" or "node()" plus this union's occurrence when the union equals XQType.item or
 * XQType.node member for member, ignoring occurrence. For any other union it returns null, and
 * toString then falls back to the parenthesised member list.
 */
public String getSequenceType()
{  
	assert XQType.item != null;
	assert XQType.node != null;
	// Only "item()" and "node()" unions have a sequence type form.   
	if (equalsIgnoreOccurrence(XQType.item, false))
		return "item()" + Quantifier.toString(getOccurrence());
	if (equalsIgnoreOccurrence(XQType.node, false))
		return "node()" + Quantifier.toString(getOccurrence());
	
	return null;
}

/**
 * Recurses into each member through its own forEachR. Before that call, the member's occurrence is
 * multiplied by the union's, so a member x under outer occurrence q is visited with product(q, x's
 * occurrence). Non-null results are joined, and the outer occurrence is multiplied in again at the
 * end. An empty union returns this, and the method returns null if every member yields null.
 */
public XQType forEachR(XQType.UnaryFunctor functor)
throws XQueryException
{
	if (isNone()) return this;			// Empty type.  Ignore.
	
	XQType result = null;  
	Iterator itr = getIterator();  
	while (itr.hasNext() && !functor.stop_)
	{  
		try   
		{  
			XQType type = (XQType) itr.next(); 
			type = XQType.copyChangeOccurrence(type, Quantifier.product(getOccurrence(), type.getOccurrence())); 
			XQType x = type.forEachR(functor);
			if (x != null)
				result = result == null ? x : XQType.union(result, x);
		}  
		catch (XQueryException ex)  
		{  
			// Without dynamic rules the first failure aborts the walk. With them, only the first
			// exception is kept in exception_, and the remaining members are still visited.
			if (!functor.dynamicRules_) throw ex;
			functor.exception_ = functor.exception_ == null ? ex : functor.exception_; 
		} 
	} 
	if (result != null) 
		result.setOccurrence(Quantifier.product(getOccurrence(), result.getOccurrence()));  
	return result;  
}  


public void forEachInUnion(XQType.Functor functor)
throws XQueryException
{ 
	forEach(functor); 
} 

public boolean forEachInUnion(XQType.BooleanFunction functor)
{ 
	return forEach(functor); 
} 

/**
 * Unlike forEachR, each member is passed straight to functor.f with its own occurrence, and stop_
 * is checked before each member is taken. For example, members a and b mapped to c and d under
 * occurrence q give union(c, d), whose occurrence is then multiplied by q.
 */
public XQType forEachInUnion(XQType.UnaryFunctor functor)  
throws XQueryException  
{
	if (isNone()) return this;			// Empty type.  Ignore.

	XQType result = null;
	Iterator itr = getIterator();
	while (itr.hasNext())
	{
		try 
		{
			if (functor.stop_) break; 
			XQType type = (XQType) itr.next(); 
			type = functor.f(type);	
			if (type != null)
				result = result == null ? type : XQType.union(result, type);
		}
		catch (XQueryException ex) 
		{
			if (!functor.dynamicRules_)
				throw ex;
		    functor.exception_ = functor.exception_ == null ? ex : functor.exception_;
		}
	}
	if (result != null)  
		result.setOccurrence(Quantifier.product(getOccurrence(), result.getOccurrence())); 
	return result; 
}
	

// Handles the following 2 cases:  (each type may be a XQTypeChoice)
//     1. (type1 + type2) * type3 -> (type1*type3 + type2*type3)
//     2. (type1 + type2) * (type3 + type4)
public XQType forEachInCombination(XQType type, XQType.BinaryFunctor functor)
throws XQueryException   
{ 
	if (isNone()) return this;		// Empty type.  Ignore.
	if (type.isNone()) return type;
  
	XQType result = null;
	// Case 1 calls functor.f(member, type) once per member. Case 2 calls it for every pair drawn
	// from the two unions, so unions of 2 and 3 members give 6 calls.
	if (!type.isUnion()) 	// Case 1
	{
		Iterator itr = getIterator();
		while (itr.hasNext())
		{
			try
			{
				if (functor.stop_) break;
				XQType x = (XQType) itr.next(); 
				x = functor.f(x, type);  
				if (x != null)
					result = result == null ? x : XQType.union(result, x);
			}
			catch (XQueryException ex)
			{
				if (!functor.dynamicRules_) throw ex;
				functor.exception_ = functor.exception_ == null ? ex : functor.exception_; 
			}
		}
		if (result != null) 
			result.setOccurrence(Quantifier.product(getOccurrence(), result.getOccurrence()));
	} 
	else 	// Case 2
	{
		Iterator itr = getIterator();  
		while (itr.hasNext()) 
		{  
			XQType x1 = (XQType) itr.next(); 
			Iterator itr2 = ((XQTypeUnion) type).getIterator();  
			while (itr2.hasNext()) 
			{  
				try  
				{  
					XQType x2 = (XQType) itr2.next();  
					XQType x = functor.f(x1, x2);   
					if (x != null)
						result = result == null ? x : XQType.union(result, x);
				}  
				catch (XQueryException ex)
				{  
					if (!functor.dynamicRules_) throw ex;
					functor.exception_ = functor.exception_ == null ? ex : functor.exception_; 
				}  
			}  
		}   
		if (result != null)
		{
			// Both operands' outer occurrences are multiplied into the joined result, this union's
			// first and then type's.
			int q = Quantifier.product(getOccurrence(), result.getOccurrence());
			q = Quantifier.product(type.getOccurrence(), q);
			result.setOccurrence(q);  
		}
	} 
	return result;  
}  


public boolean forSomeInUnion(XQType.BooleanFunction functor) 
{
	return forSome(functor);
}




/**
 * A union with no members stands for the empty type, and most methods here check for it first and
 * return early.
 */
public boolean isNone()
{
	return getItems().size() == 0;
}

public boolean isSingle()
{
	return forEach2(
		new XQType.BooleanFunction() {
		public boolean f(XQType type) 
		{ 
			return type.isSingle(); 
		}
		}
	);
}

public boolean isSingleAtomic() 
{ 
	return forEach2(
		new XQType.BooleanFunction() {
		public boolean f(XQType type) 
		{ 
			return type.isSingleAtomic(); 
		}
		}
	);
}

public boolean isTwoOrMore() 
{ 
	return forEach2(
		new XQType.BooleanFunction() 
		{
			public boolean f(XQType type) 
			{
				return type.isTwoOrMore();						
			}
		}
	); 
}

/**
 * Only a non-empty union reports itself as a union, so callers such as forEachInCombination treat
 * an empty XQTypeUnion like a non-union.
 */
public boolean isUnion() 
{
	return !isNone();
} 

// Matches the union against type2, which must not be a sequence.
public boolean typeMatch2(final XQType type2)  
{
	assert !type2.isSequence();

	// Ignore empty types!
	if (isNone() || type2.isNone()) return false; 

	// All elements of the union must match.
	return forEach(
		new XQType.BooleanFunction() {
		public boolean f(XQType type) 
		{					
			return XQType.typeMatch(type, type2);
		}
		}
	);
}

/**
 * For example, members a and b that have no sequence-type form print as "(a | b)" followed by the
 * occurrence string.
 */
public String toString()  
{  
	if (isNone()) return "none()"; // Empty node.

	String seqType = getSequenceType();
	if (seqType != null)
		return seqType;
 
	StringBuffer mBuffer = new StringBuffer(); 
	mBuffer.append("(");  
	Iterator itr = getIterator();  
	while (itr.hasNext()) 
	{  
		mBuffer.append(((XQType) itr.next()).toString());  
		if (itr.hasNext()) 
			mBuffer.append(" | ");  
	} 
	mBuffer.append(")");  

	mBuffer.append(Quantifier.toString(getOccurrence())); 
	return mBuffer.toString();  
}  


/**
 * Two unions are equal here when their member counts match and each member of this union equals
 * some member of the other under the functor comparison. Member order does not matter. The check
 * runs in one direction only, so lists {a, a} and {a, b} pass.
 */
public boolean equalsIgnoreOccurrence(XQType type, final XQType.BinaryBooleanFunction functor) 
{
	if (type == this) return true;
	if (!(type instanceof XQTypeUnion)) return false;
	if (getItemCount() != ((XQTypeUnion) type).getItemCount()) return false;

	ArrayList items = getItems();
	ArrayList items2 = ((XQTypeUnion) type).getItems();

	Iterator itr = items.iterator(); 
	while (itr.hasNext()) 
	{   
		XQType x = (XQType) itr.next();   
		Iterator itr2 = items2.iterator(); 
		boolean matched = false;
		while (itr2.hasNext()) 
		{   
			XQType x2 = (XQType) itr2.next(); 
			if (x.equalsIgnoreOccurrence(x2, functor))
			{
				matched = true;
				break;
			}
		}
		if (!matched) return false;
	}
	return true;
}


/**
 * Uses the same member-set comparison, but members are compared with equals(x2, checkSuperType);
 * getSequenceType calls it with false.
 */
public boolean equalsIgnoreOccurrence(XQType type, boolean checkSuperType) 
{
	if (type == this) return true;
	if (!(type instanceof XQTypeUnion)) return false;
	if (getItemCount() != ((XQTypeUnion) type).getItemCount()) return false;

	ArrayList items = getItems();
	ArrayList items2 = ((XQTypeUnion) type).getItems();

	Iterator itr = items.iterator(); 
	while (itr.hasNext()) 
	{   
		XQType x = (XQType) itr.next();   
		Iterator itr2 = items2.iterator(); 
		boolean matched = false;
		while (itr2.hasNext()) 
		{   
			XQType x2 = (XQType) itr2.next(); 
			if (x.equals(x2, checkSuperType))
			{
				matched = true;
				break;
			}
		}
		if (!matched) return false;
	}
	return true;
}



// Reduce nested unions and remove duplicates.  
public XQType reduce()  
{  
	// Each member is reduced and merged through addUnique. If every reduced member ends with the
	// same occurrence, those member quantifiers are reset to ONE and folded into the outer one.
	// For example, members a? and b? under occurrence q become (a | b) with product(q, ?).
	if (getItemCount() > 1) 
	{  
		ArrayList items = new ArrayList(); 
		boolean homogenous = true; 
		int op = -1;
		Iterator itr = getIterator();
		while (itr.hasNext()) 
		{ 
			XQType x = ((XQType) itr.next()).reduce();  
			int q = x.getOccurrence(); 
			// homogenous stays true only while each member's occurrence equals the one before it.
			// op holds the last seen occurrence and is -1 before the first member.
			homogenous = homogenous && (op == -1 || op == q);  
			op = q;
			addUnique(items, x);  
		} 

		int q = getOccurrence();
		if (homogenous)  // Remove all union occurrence qualifiers.
		{ 
			itr = items.iterator(); 
			while (itr.hasNext())
				((XQType) itr.next()).setOccurrence(Quantifier.ONE);
			q = Quantifier.product(q, op);
		}

		return XQType.createUnionUnchecked(items, q); 
	}
	else  
		assert getItemCount() == 0;
		// A union with at most one member is returned as it is.
		return this;
} 


// Add a unique, non-union item to the set. 
static void addUnique(ArrayList items, XQType type)
{
	// Scans the items in order and acts on the first one related to type. An item equal apart from
	// occurrence gets the choice of both quantifiers. For an item at the same XPath location, the
	// more general of the two is kept with the combined quantifier. type is appended only when
	// nothing relates to it.
	final int numItems = items.size();
	for (int i = 0; i < numItems; i++)   
	{   
		XQType k = (XQType) items.get(i); 
		// If the items are equivalient, but with different occurrence quantifiers,
		// we treat type1 to be the same as type2 (when taking unions only),
		// but we use the combined union qualifier.
		if (k.equalsIgnoreOccurrence(type, true))  
		{  
			items.set(i, XQType.copyChangeOccurrence(k, Quantifier.choice(k.quantifier(), type.quantifier()))); 
			return; 
		}  

		// If one type derives from the other (both types match the XPath location),
		// only one of them is kept.
		if (k.equalsXPathLocation(type))  
		{  
			// Here k matches type, so type is the super-type and replaces k. Later items that also
			// match type are then removed, because type now covers them.
			if (XQType.typeMatch(k, type))  // Replace me with super-type.
			{ 
				int q = Quantifier.choice(k.quantifier(), type.quantifier());
				items.set(i, XQType.copyChangeOccurrence(type, q)); 
				int j = i + 1;
				while (j < items.size())
					if (XQType.typeMatch((XQType) items.get(j), type))
					{
						items.remove(j);
					}
						else 
							++j;
				return;
			} 
			else  
			{ 
				// Here type matches k, so k already covers it and only k's quantifier is widened.
				if (XQType.typeMatch(type, k))  // Ignore me.  
				{ 
					int q = Quantifier.choice(k.quantifier(), type.quantifier()); 
					items.set(i, XQType.copyChangeOccurrence(k, q)); 
					return; 
				} 
			}
		}
	}
	// Flattening nested unions here keeps the invariant that debugStateCheck asserts.
	if (type instanceof XQTypeUnion)	// Defense.
	{ 
		Iterator itr = ((XQTypeUnion) type).getIterator();  
		while (itr.hasNext()) 
		{ 
			addUnique(items, (XQType) itr.next()); 
		}  
	} 
	else
		items.add(type); 
}  
 

// Add unique types only from items2 to item1.
static void addAllUnique(ArrayList items1, ArrayList items2)
{
	Iterator itr2 = items2.iterator(); 
	while (itr2.hasNext()) 
	{ 
		XQType x = (XQType) itr2.next(); 
		addUnique(items1, x); 
	}
}

/**
 * Appends every item with its occurrence set to 0 and no duplicate check. union3 uses this for the
 * first operand when the two occurrences differ.
 */
static void addAll2(ArrayList items1, ArrayList items2) 
{ 
	Iterator itr2 = items2.iterator(); 
	while (itr2.hasNext())
	{ 
		XQType x = (XQType) itr2.next();
		items1.add(XQType.copyChangeOccurrence(x, 0)); 
	} 
}

// Add a unique, non-union item to the set. 
static void addUnique2(ArrayList items, XQType type)
{
	// Unlike addUnique, an item equal apart from occurrence is just skipped: quantifiers are not
	// merged and no super-type test is made. Appended items get occurrence 0.
	Iterator itr = items.iterator(); 
	while (itr.hasNext())   
	{  
		XQType k = (XQType) itr.next(); 
		// Duplicates are not added.
		if (k.equalsIgnoreOccurrence(type)) 
			return;   
	}

	if (type instanceof XQTypeUnion)	// Defense.
	{
		Iterator itr2 = ((XQTypeUnion) type).getIterator();  
		while (itr2.hasNext()) 
		{
			addUnique2(items, (XQType) itr2.next()); 
		}
	} 
	else 
	{	
		// Be sure to set the occurrence qualifiers.
		items.add(XQType.copyChangeOccurrence(type, 0));
	}

}

static void addAllUnique2(ArrayList items1, ArrayList items2) 
{ 
	Iterator itr2 = items2.iterator(); 
	while (itr2.hasNext()) 
	{ 
		XQType type = (XQType) itr2.next();
		addUnique2(items1, XQType.copyChangeOccurrence(type, 0)); 
	}
}

// Helper for various combinations of (non-union) type + type implementation. 
static XQType union1(XQType type1, XQType type2)  
{  
	// If one operand is empty, the other is passed through reduceVoid. When both occurrences are
	// equal, both operands are stripped to occurrence 0 and the shared value moves to the result.
	// Otherwise each operand keeps its own and the union gets 0. If addUnique merges them into one
	// item, a clone of it is returned, so a* ∪ a* gives a with * restored.
	assert !(type1 instanceof XQTypeUnion) && !(type2 instanceof XQTypeUnion);

	if (type1.isEmpty()) return reduceVoid(type2);
	if (type2.isEmpty()) return reduceVoid(type1);

	ArrayList items = new ArrayList();  
	int occurrence1 = type1.getOccurrence(); 
	int occurrence2 = type2.getOccurrence(); 

	int occurrence = 0;  
	if (occurrence1 == occurrence2)
	{ 
		occurrence = occurrence1;  
		type1 = XQType.copyChangeOccurrence(type1, 0);
		type2 = XQType.copyChangeOccurrence(type2, 0);
	}   

	items.add(type1);   
	addUnique(items, type2);  
 
	if (items.size() == 1)  
	{   
		XQType type = (XQType) ((XQType) items.get(0)).clone(); 
		if (occurrence1 == occurrence2)
		{
			type.setOccurrence(occurrence);
		}
		return type;
	} 
	
	return new XQTypeUnion(items, occurrence); 
}   


// Helper for various combinations of type implementations and union types, where type is _not_ a union.
static XQType union2(XQTypeUnion t1, XQType t2) 
{ 
	assert !(t2 instanceof XQTypeUnion);

	// An empty t1 yields a clone of t2, and an empty t2 yields t1 adjusted by reduceVoid.
	if (t1.isNone()) return (XQType) t2.clone();  
	if (t2.isEmpty()) return reduceVoid(t1);

	ArrayList items = new ArrayList();  
	int occurrence = 0; 
	int occurrence1 = t1.getOccurrence(); 
	int occurrence2 = t2.getOccurrence(); 

	// With equal occurrences, the shared value moves to the union and t2 is stripped. If t1's
	// occurrence is 0, the union gets 0 and t2 keeps its own. Otherwise the union takes the choice
	// of both, and t2 is stripped.
	if (occurrence1 == occurrence2)
	{
		occurrence = occurrence1;
		t2 = XQType.copyChangeOccurrence(t2, 0);
	}
	else { 
	  if (occurrence1 == 0) 
	  {	 
		occurrence = 0;
	  }
	  else
	  {	
		occurrence = Quantifier.choice(occurrence1, occurrence2);   
		t2 = XQType.copyChangeOccurrence(t2, 0);
	  }
	}

	items.addAll(t1.getItems()); 
	addUnique(items, t2);

	if (items.size() == 1)  
	{   
		XQType type = (XQType) ((XQType) items.get(0)).clone(); 
		type.setOccurrence(occurrence);
		return type;
	} 
 
	return new XQTypeUnion(items, occurrence); 
}   


// Helper for various combinations of union types. 
static XQType union3(XQTypeUnion t1, XQTypeUnion t2)  
{   
	if (t1.isNone()) return (XQType) t2.clone(); 
	if (t2.isNone()) return (XQType) t1.clone(); 

	ArrayList items = new ArrayList();   
	int occurrence = 0; 
	int occurrence1 = t1.getOccurrence(); 
	int occurrence2 = t2.getOccurrence(); 

	// With equal occurrences, t1's members are kept and t2's are merged through addUnique.
	// Otherwise the union takes the choice of both occurrences, and all members are re-added at
	// occurrence 0 through addAll2 and addAllUnique2.
	if (occurrence1 == occurrence2)
	{
		occurrence = occurrence1;  
		items.addAll(t1.getItems()); 
		addAllUnique(items, t2.getItems());
	} 
	else  
	{ 
		occurrence = Quantifier.choice(occurrence1, occurrence2);
		addAll2(items, t1.getItems()); 
		addAllUnique2(items, t2.getItems());   
	} 

	if (items.size() == 1)  
	{   
		XQType type = (XQType) ((XQType) items.get(0)).clone(); 
		type.setOccurrence(occurrence);
		return type;
	}

	return new XQTypeUnion(items, occurrence);
}   


/**
 * The assertion requires that no member is itself a union.
 */
protected XQTypeUnion(ArrayList items, int occurrence)
{
	super(items, occurrence);
	assert debugStateCheck(this);
}

/**
 * Double dispatch: the call goes to other's union overload for an XQTypeUnion argument.
 */
protected XQType union(XQType other) {
	return other.union(this); 
}

protected XQType union(final XQSingleType type2)
{
	return union2(this, type2);
}

protected XQType union(final XQTypeUnion type2)
{  
	return union3(this, type2);
}


/**
 * A sequence is not a union, so it joins through union2 as a single member.
 */
protected XQType union(final XQTypeSequence type2)
{ 
	return union2(this, type2);
}


protected XQType sequence(XQType t1, boolean preserve_type2_number)
{  
	// Delegate to the other type with the operand order flipped.
	return t1.sequence(this, !preserve_type2_number);  
}


/**
 * Folds the members' quantifiers with Quantifier.choice, where -1 means none seen yet, and then
 * multiplies by the outer occurrence. Members with quantifiers q1 and q2 under occurrence o give
 * product(choice(q1, q2), o). An empty union reports ONE.
 */
public int quantifier() 
{
	if (isNone()) return Quantifier.ONE;

 	Iterator itr = getIterator();  
	int q0 = -1;
	while (itr.hasNext()) 
	{  
		XQType type = (XQType) itr.next();  
		q0 = q0 == -1 ? type.quantifier() : Quantifier.choice(q0, type.quantifier());
	}

	return Quantifier.product(q0, getOccurrence());
}


// Returns a copy of the type with its occurrence adjusted for a union with the empty type.
protected static XQType reduceVoid(XQType type)
{
	// Works on a clone, so the argument is left unchanged. The clone's occurrence is set to 1 when
	// the input was ONE or ZERO_OR_ONE, and to 3 for any other occurrence.
	int op = 1;
	switch (type.getOccurrence())
	{
		case Quantifier.ONE:
		case Quantifier.ZERO_OR_ONE: 
			op = 1;
			break;
		default:
			op = 3;
	}

	XQType x = (XQType) type.clone();
	x.setOccurrence(op);
	return x;
}

 
/**
 * Sequence members are walked with forEachInNonSequenceR, and other members go to functor.f.
 * Without dynamic rules, a null result for any member makes the whole call return null. Unlike
 * forEachInUnion, no outer occurrence is multiplied in.
 */
XQType forEachHelper1(final XQType.UnaryFunctor functor) throws XQueryException 
{ 
	XQType result = null;
	Iterator itr = getIterator();
	while (itr.hasNext()) 
	{  
		try
		{

			if (functor.stop_) break; 
			XQType x = (XQType) itr.next();  

			XQType s = x.isSequence() ? x.forEachInNonSequenceR(functor) : functor.f(x);
			if (s != null)  
				result = result == null ? s : XQType.union(result, s);  
			else
				if (!functor.dynamicRules_) 
					return null;
		}
		catch (XQueryException ex)
		{
			if (!functor.dynamicRules_) throw ex;
			functor.exception_ = functor.exception_ == null ? ex : functor.exception_; 
		}
	} 

	return result;
}

 
/**
 * When type is not a union, each member is paired with type. Otherwise every member pair is
 * visited, and a pair goes through forEachInNonSequenceR if either side is a sequence. In the
 * pairwise case, null results are skipped rather than ending the call, and stop_ only ends the
 * inner loop over type's members.
 */
XQType forEachHelper1(final XQType type, final XQType.BinaryFunctor functor) throws XQueryException 
{   
	XQType result = null;

	// Optimize single union types.
	if (!type.isUnion()) 
	{
		Iterator itr = getIterator();
		while (itr.hasNext()) 
		{  
			try
			{

				if (functor.stop_) break; 
				XQType x = (XQType) itr.next();  

				XQType s = x.isSequence() ? x.forEachInNonSequenceR(type, functor) : functor.f(x, type);
				if (s != null)  
					result = result == null ? s : XQType.union(result, s);  
				else
					if (!functor.dynamicRules_) 
						return null;
				
			}
			catch (XQueryException ex)
			{
				if (!functor.dynamicRules_) throw ex;
				functor.exception_ = functor.exception_ == null ? ex : functor.exception_; 
			}
		} 
		return result;
	}

	Iterator itr = getIterator();
	while (itr.hasNext()) 
	{  
		XQType x1 = (XQType) itr.next();  
		Iterator itr2 = ((XQTypeUnion) type).getIterator();
		while (itr2.hasNext()) 
		{  
			try
			{

				if (functor.stop_) break; 
				XQType x2 = (XQType) itr2.next();  

				XQType s;
				if (x1.isSequence() || x2.isSequence())
					s = x1.forEachInNonSequenceR(x2, functor);
				else
					s = functor.f(x1, x2);

				if (s != null)  
					result = result == null ? s : XQType.union(result, s);  
			}
			catch (XQueryException ex)
			{
				if (!functor.dynamicRules_) throw ex;
				functor.exception_ = functor.exception_ == null ? ex : functor.exception_; 
			}
		} 
	} 

	return result;
}


protected boolean debugStateCheck()
{
	return super.debugStateCheck() && debugStateCheck(this); 
}


/**
 * Returns true only if no member is itself an XQTypeUnion. The constructor asserts this, and
 * addUnique and addUnique2 flatten unions to keep it.
 */
protected static boolean debugStateCheck(XQTypeUnion type)
{
	Iterator itr = type.getIterator();  
	while (itr.hasNext())
		if (((XQType) itr.next()) instanceof XQTypeUnion) return false;
	return true;
}
}
