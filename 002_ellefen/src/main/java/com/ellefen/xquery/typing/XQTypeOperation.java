/*
 * Holds an ordered list of component item types under one occurrence value, and passes traversals
 * and type predicates on to those items. The forEach family visits only the direct items, while
 * the forEachR family calls each item's own forEachR, so nested operations are walked down to
 * their leaves. prime, prime3 and factor use forEachR to collect the leaves, give each a new
 * occurrence, and return either one type or a union of them. The items_ list is the only state
 * here: clone gives each copy its own list, and setOccurrence leaves an empty operation's
 * occurrence untouched.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * XQTypeOperation is an abstract base class that provides common
 * functionality for type operations over a list of item types, such as
 * XQTypeSequence.
 *
 */
public abstract class XQTypeOperation extends XQType
{
  protected XQTypeOperation (ArrayList items,
			     int occurrence)
  {
    // The list is stored as given rather than copied, so later changes the caller makes to it show
    // up in this type.
    items_ = items;

    // Runs after items_ is assigned, so the empty-list check in setOccurrence sees the real items.
    setOccurrence (occurrence);
    
    assert debugStateCheck (this);
  }

  // The copy gets its own list of items.
  public Object clone ()
  {
    XQTypeOperation copy = (XQTypeOperation)super.clone ();
    // super.clone alone would leave both objects sharing one items_ list; the copy gets a fresh
    // list holding the same item references, so adding an item to one does not change the other.
    copy.items_ = new ArrayList ();
    copy.items_.addAll (getItems ());
    return copy;
  }

  public boolean forEachR (BooleanFunction functor)
  {
    for (Iterator i = getIterator (); i.hasNext (); ) {
      XQType item = (XQType)i.next ();
      // Returns false at the first item whose own recursive traversal fails, skipping the rest; an
      // empty list yields true.
      if (! item.forEachR (functor)) {
	return false;
      }
    }
    return true;
  }

  public void forEachR(final Functor functor) throws XQueryException
  {
    // The functor's stop flag is checked before each item, so a functor can end the walk early by
    // setting it.
    for (Iterator i = getIterator (); i.hasNext () && !functor.stop; ) {
      XQType item = (XQType)i.next ();
      item.forEachR (functor);
    }
  }

  public boolean forSomeR(final BooleanFunction functor)
  {
    for (Iterator i = getIterator (); i.hasNext (); ) {
      XQType item = (XQType)i.next ();
      // Returns true as soon as any item's recursive search succeeds; an empty list yields false.
      if (item.forSomeR(functor)) {
	return true;
      }
    }
    return false;
  }

  /**
   *  returns the item that corresponds to the ith index in the collection
   *
   */
  public XQType getItem (int i)
  {
    return (XQType)items_.get (i);
  }

  // Return a prime clone of this type
  public XQType prime ()
  {
    final ArrayList prime = new ArrayList ();
    XQType.UnaryFunctor addPrime = new XQType.UnaryFunctor () {
	public XQType f(XQType t) {
	  // Each leaf reached by forEachR is cloned with occurrence ONE and passed to
	  // XQTypeUnion.addUnique; the functor returns null because only the collected list matters.
	  t = ((XQType)t.clone ()).setOccurrence (Quantifier.ONE);
	  XQTypeUnion.addUnique (prime, t);
	  return null;
	}
      };
    try {
      forEachR(addPrime);
    }
    catch (XQueryException e) {
      assert false;
    }
    // A single collected leaf is returned directly; two or more are wrapped in a union with
    // occurrence 0.
    if (prime.size () == 1) {
      return (XQType)prime.get (0);
    }
    else {
      return new XQTypeUnion (prime, 0);
    }
  }


  public XQType prime3 ()
  {
    final ArrayList prime = new ArrayList ();
    XQType.UnaryFunctor addPrime = new XQType.UnaryFunctor () {
	public XQType f(XQType ty) {
	  // Unlike prime, the copy comes from copyChangeOccurrence with 0 rather than from clone
	  // followed by setOccurrence(Quantifier.ONE).
	  ty = XQType.copyChangeOccurrence(ty, 0);
	  XQTypeUnion.addUnique (prime, ty);
	  return null;
	}
      };
    try {
      forEachR(addPrime);
    }
    catch (XQueryException e) {
      assert false;
    }
    if (prime.size () == 1) {
      return (XQType)prime.get (0);
    }
    else {
      return new XQTypeUnion (prime, 0);
    }
  }

  public XQType factor ()
  {
    // The quantifier is read before prime is built, because the prime's leaves carry ONE and the
    // overall count would otherwise be lost; the result is the prime type carrying this type's
    // quantifier.
    int occ = quantifier ();
    XQType factor = prime ();
    factor.setOccurrence (occ);
    return factor;
  }


  /**
   *  @param t additional component that is yet to be added
   */
  protected void addItem (XQType t)
  {
    items_.add (t);
  }


  protected boolean debugStateCheck()
  {
    return super.debugStateCheck () && debugStateCheck (this);
  }

  // Returns TRUE if the state is consistent.
  protected static boolean debugStateCheck (XQTypeOperation op)
  {
    if (! XQType.debugStateCheck (op)) return false;
    // A null list fails, an empty list passes, and a list of several entries passes only if each
    // entry is an XQType.
    if (op.items_ == null) return false;
    if (op.items_.size() == 0) return true; // perhaps should fail
    if (op.items_.size() > 1) {
      for (Iterator i = op.items_.iterator (); i.hasNext (); ) {
	Object o = i.next ();
	if (! (o instanceof XQType)) {
	  return false;
	}
      }
      return true;
    }
    return false;
  }


  public boolean forEach (BooleanFunction functor)
  {
    // Visits only the direct items, without recursion; an empty list yields true.
    for (Iterator i = getIterator (); i.hasNext (); ) {
      XQType item = (XQType)i.next ();
      if (! functor.f(item)) {
	return false;
      }
    }
    return true;
  }

  public boolean forEach2(BooleanFunction functor)
  {
    // Unlike forEach, an empty list yields false, so every is* predicate below reports false for
    // an operation with no items instead of a vacuous true.
    if (items_.size () == 0) {
      return false;
    }
    for (Iterator i = getIterator (); i.hasNext (); ) {
      XQType item = (XQType)i.next ();
      if (! functor.f(item)) {
	return false;
      }
    }
    return true;
  }


  public void forEach (Functor functor) throws XQueryException
  {
    // Non-recursive counterpart of forEachR(Functor); the stop flag is checked before each item in
    // the same way.
    for (Iterator i = getIterator (); i.hasNext () && !functor.stop; ) {
      XQType item = (XQType)i.next ();
      functor.f(item);
    }
  }

  public boolean forSome (BooleanFunction functor)
  {
    for (Iterator i = getIterator (); i.hasNext (); ) {
      XQType item = (XQType)i.next ();
      if (functor.f(item)) {
	return true;
      }
    }
    return false;
  }

  public int getItemCount ()
  {
    return items_.size ();
  }

  public Iterator getIterator ()
  {
    return items_.iterator ();
  }

  public ArrayList getItems ()
  {
    // Returns the live list, so changes made through it alter this type.
    return items_;
  }


  public boolean isAbstract()
  {
    // True only when there is at least one item and each item is abstract; the is* predicates that
    // follow apply the same rule through forEach2.
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isAbstract(); }
      }
      );
  }

  public boolean isAtomic()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isAtomic(); }
      }
      );
  }

  public boolean isAtomicType()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isAtomicType(); }
      }
      );
  }

  public boolean isAttribute()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isAttribute(); }
      }
      );
  }

  public boolean isComment()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isComment(); }
      }
      );
  }

  public boolean isComplex ()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType t) { return t.isComplex (); }
      }
      );
  }

  public boolean isComplexOfMixedContent()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isComplexOfMixedContent (); }
      }
      );
  }

  public boolean isComplexOfSimpleContent()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isComplexOfSimpleContent (); }
      }
      );
  }

  public boolean isComplexType ()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType t) { return t.isComplexType (); }
      }
      );
  }


  public boolean isDocument()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isDocument (); }
      }
      );
  }

  public boolean isElement()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isElement (); }
      }
      );
  }

  public boolean isItem()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isItem (); }
      }
      );
  }

  public boolean isNode()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isNode (); }
      }
      );
  }

  public boolean isNumeric()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isNumeric (); }
      }
      );
  }

  public boolean isPI()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isPI (); }
      }
      );
  }

  public boolean isSimple()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isSimple (); }
      }
      );
  }

  public boolean isSimpleType()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isSimpleType (); }
      }
      );
  }

  public boolean isText()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isText (); }
      }
      );
  }

  public boolean isUntyped()
  {
    return forEach2(
      new BooleanFunction() {
	public boolean f(XQType type) { return type.isUntyped(); }
      }
      );
  }


  public XQType setOccurrence (int occurrence)
  {
    // It's ok to set occurrence on empty types since all quantifiers
    // are equivalent.
    if ((items_ == null) || (items_.size () != 0)) {
      super.setOccurrence (occurrence);
    }
    return this;
  }


  /**
   * Direct component types in order; this is the same list the constructor received and the one
   * getItems hands out.
   */
  private ArrayList items_;

}
