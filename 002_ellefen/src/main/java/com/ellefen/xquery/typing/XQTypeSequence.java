/*
 * Represents an ordered sequence of item types with an overall occurrence, and supplies the rules
 * for sequence equality, matching, reduction and concatenation. The static helpers sequence1,
 * sequence2 and sequence3 build the concatenation of two types: a sequence whose occurrence is
 * Quantifier.ONE has its items spliced in, and any other sequence is nested as a single item. The
 * protected sequence overloads choose among these helpers by the class of the other operand.
 * Traversals apply the sequence's own occurrence to what they visit or return, and quantifier
 * folds the items' quantifiers in order before applying that occurrence.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * XQTypeSequence extends the XQTypeOperation class, providing the functionality
 * of XQTypeOperation with SEQUENCE semantics.
 */
public class XQTypeSequence extends XQTypeOperation
{

  protected XQTypeSequence (ArrayList items, int occurrence)
  {
    super (items, occurrence);
    assert debugStateCheck (this);
  }


  // Return true if and only if t is a type sequence whose items
  // match the items of this type sequence, compared with bf.

  public boolean equalsIgnoreOccurrence (XQType t, XQType.BinaryBooleanFunction bf)
  {
    if (t == this) {
      return true;
    }
    if (t instanceof XQTypeSequence) {
      // Items are compared pairwise in order, so (a,b) and (b,a) differ; the size check first
      // ensures jj never runs out before ii.
      ArrayList items = getItems ();
      ArrayList otherItems = ((XQTypeOperation)t).getItems ();
      if (items.size () != otherItems.size ()) {
	return false;
      }
      for (Iterator ii = items.iterator (), jj = otherItems.iterator ();
	   ii.hasNext ();
	   /* */) {
	XQType bt = (XQType)ii.next ();
	XQType ct = (XQType)jj.next ();
	if (bt != ct) {
	  if (bt == null || ct == null) {
	    return false;
	  }
	  // Identical references skip the comparison; other pairs are compared recursively through bf,
	  // ignoring each item's own occurrence.
	  if (! bt.equalsIgnoreOccurrence (ct, bf)) {
	    return false;
	  }
	}
      }
      return true;
    }
    else {
      return false;
    }
  }

  public boolean equalsIgnoreOccurrence (XQType t, boolean strictOption)
  {
    if (t == this) {
      return true;
    }
    // The base comparison must pass first; then items are compared with equals rather than
    // recursively, so strictOption is not passed on to them.
    if (! (super.equalsIgnoreOccurrence (t, strictOption))) {
      return false;
    }
    if (t instanceof XQTypeSequence) {
      ArrayList items = getItems ();
      ArrayList otherItems = ((XQTypeOperation)t).getItems ();
      if (items.size () != otherItems.size ()) {
	return false;
      }
      for (Iterator ii = items.iterator (), jj = otherItems.iterator ();
	   ii.hasNext ();
	   /* */) {
	Object a = ii.next ();
	Object b = jj.next ();
	if (a != b) {
	  if (a == null || b == null) {
	    return false;
	  }
	  if (! a.equals (b)) {
	    return false;
	  }
	}
      }
      return true;
    }
    else {
      return false;
    }
  }

  public String getSequenceType ()
  {
    // Only the empty sequence has a textual sequence type here; every other sequence yields null.
    if (this.isEmpty ()) {
      return "empty-sequence()";
    }
    else {
      return null;
    }
  }


  public void forEachInSequence (Functor f)
    throws XQueryException
  {
    // Unlike forEach, this ignores the functor's stop flag and always visits every direct item.
    for (Iterator i = getIterator (); i.hasNext (); ) {
      f.f((XQType)i.next ());
    }
  }


  /**
   *
   * Apply functor to each item, with the item's occurrence
   * multiplied by the occurrence of this sequence.
   *
   */
  public boolean forEachInSequence(BooleanFunction functor)
  {
    int occurrence = getOccurrence();
    for (Iterator i = getIterator (); i.hasNext (); ) {
      XQType type = (XQType)i.next ();
      // Each item is copied with this sequence's occurrence multiplied in and then traversed
      // itself, so nested sequences are flattened down to their members; the loop stops at the
      // first false.
      XQType copy = XQType.copyMultiplyOccurrence(type, occurrence);
      if (! copy.forEachInSequence(functor)) {
	return false;
      }
    }
    return true;
  }



  /**
   *
   * Apply functor to each member of the sequence.
   *
   * The results are combined into a sequence.
   *
   */
  public XQType forEachInSequence(final UnaryFunctor functor)
    throws XQueryException
  {
    XQType memo = (XQType)null;
    int occurrence = getOccurrence();
    // Results are chained left to right with XQType.sequence; null results are dropped and stop_
    // is checked before each item.
    for (Iterator i = getIterator (); i.hasNext () && !functor.stop_; ) {
      XQType item = (XQType)i.next ();
      XQType newItem = item.forEachInSequence(functor);
      if (newItem != null) {
	memo = (memo == null ? newItem : XQType.sequence(memo, newItem));
      }
    }
    // If every item yielded null or there were no items, the result is an empty type; otherwise
    // the combined result's occurrence is multiplied by this sequence's occurrence.
    if (memo == null) {
      return XQType.createEmpty();
    }
    memo.setOccurrence(Quantifier.product(occurrence, memo.getOccurrence()));
    return memo;
  }

  /**
   *
   * Apply functor to each member of the sequence.
   *
   * The results are combined into a sequence.
   *
   */
  public XQType forEachR(final UnaryFunctor functor)
    throws XQueryException
  {
    XQType memo = (XQType)null;
    int occurrence = getOccurrence();
    for (Iterator i = getIterator (); i.hasNext () && !functor.stop_; ) {
      XQType item = (XQType)i.next ();
      // Same accumulation as forEachInSequence(UnaryFunctor), but each item is visited through its
      // recursive forEachR.
      XQType newItem = item.forEachR(functor);
      if (newItem != null) {
	memo = (memo == null ? newItem : XQType.sequence(memo, newItem));
      }
    }
    if (memo == null) {
      return XQType.createEmpty();
    }
    memo.setOccurrence(Quantifier.product(occurrence, memo.getOccurrence()));
    return memo;
  }


  public boolean isSingle ()
  {
    return false;
  }

  public boolean isSingleAtomic()
  {
    return false;
  }

  /**
   * isEmpty returns true if type is (), ie, it has no XQType entries in the
   * items list
   */
  public boolean isEmpty ()
  {
    return (getItems ().size () == 0);
  }

  /**
   * isSequence returns true if the items list is not empty
   */
  public boolean isSequence ()
  {
    return ! isEmpty ();
  }


  /**
   * isTwoOrMore returns true if the occurrence is not nillable and
   * more than one item is not nillable
   */
  public boolean isTwoOrMore ()
  {
    // A nillable occurrence lets the whole sequence be absent, so it cannot guarantee two items.
    if (Quantifier.nillable (getOccurrence ())) {
      return false;
    }
    IsTwoOrMoreFunctor f = new IsTwoOrMoreFunctor ();
    try {
      // forEach honours the functor's stop flag, so counting ends at the second non-nillable item.
      forEach (f);
      return f.isTwoOrMore ();
    }
    catch (XQueryException e) {
      assert false;
      return false;
    }
  }



  public boolean typeMatch2(final XQType type2)
  {
    assert ! type2.isSequence ();

    // The empty sequence matches only a type2 that accepts no item.
    if (isEmpty ()) {
      return type2.isNillable ();
    }

    final int quantifier2 = type2.quantifier();

    // More than one non-nillable item only matches if type2 allows
    // several items.
    return forEachInSequence(
      new BooleanFunction() {
	// count lives in the anonymous object, so it accumulates across the items of this one
	// traversal.
	int count = 0;
	public boolean f(XQType t) {
	  assert ! t.isSequence ();
	  if (! t.isNillable ()) {
	    ++count;
	  }
	  // Once a second non-nillable item is seen, the match fails unless type2's quantifier is 2 or
	  // 3; otherwise each item must match type2 on its own.
	  if ((count > 1) && (quantifier2 != 3 && quantifier2 != 2)) {
	    return false;
	  }
	  return XQType.typeMatch (t, type2);
	}
      });
  }


  public String toString ()
  {
    // Non-empty sequences print as the items joined by commas inside parentheses, followed by the
    // quantifier string, for example "(a,b)" plus the suffix.
    if (getItemCount () == 0) {
      return "empty-sequence()";
    }
    else {
      StringBuffer buffer = new StringBuffer ();
      buffer.append("(");
      Iterator i = this.getIterator ();
      while (i.hasNext ()) {
	buffer.append (((XQType)i.next ()).toString ());
	if (i.hasNext ()) {
	  buffer.append (",");
	}
      }
      buffer.append(")");
      buffer.append (Quantifier.toString (getOccurrence ()));
      return buffer.toString ();
    }
  }



  public XQType reduce()
  {
    if (getItemCount () > 1) {

      XQType lastType = null;
      ArrayList newItems = new ArrayList ();

      for (Iterator i = getIterator (); i.hasNext (); ) {

        XQType item = (XQType)i.next ();
	// Each item is reduced first; a result equal to the previous kept item, ignoring occurrence,
	// is merged into it by combining the two occurrences with Quantifier.sequence, and lastType is
	// updated in place.
	XQType newType = item.reduce ();

	if (lastType != null && lastType.equalsIgnoreOccurrence (newType)) {
	  lastType.setOccurrence (Quantifier.sequence (lastType.getOccurrence (), newType.getOccurrence ()));
	}
	else {
	  assert ! newType.isEmpty ();
	  // Empty reduced items are dropped, so they neither appear in the result nor separate two
	  // neighbours that could merge.
	  if (! newType.isEmpty ()) {
	    newItems.add (newType);
	    lastType = newType;
	  }
	}
      }

      // The rebuilt list keeps this sequence's occurrence.
      return XQType.createSequenceUnchecked (newItems, getOccurrence ());
    }

    assert getItemCount () == 0;
    return this;
  }


  // Whether two equal types with the given occurrences may be
  // merged into one type.


  private static boolean [][] combineAllowed =
  {
    { false, false, false,	true },
    { false, false,	 true,	true },
    { false,  true,	 true,	true },
    { true,	 true,	 true,	true }
  };


  /**
   * If either argument is a none type, a clone of it is the result. Otherwise two types that are
   * equal ignoring occurrence become one type with their occurrences combined by
   * Quantifier.sequence, when combineAllowed permits it, and all other pairs become a two-item
   * sequence with occurrence 0.
   */
  static XQType sequence1 (XQType first, XQType second)
  {
    if (first.isNone ()) {
      return (XQType)first.clone ();
    }
    if (second.isNone ()) {
      return (XQType)second.clone ();
    }

    assert ! (first instanceof XQTypeSequence);
    assert ! (second instanceof XQTypeSequence);

    boolean doCombine = false;
    if (first.equalsIgnoreOccurrence (second)) {
      // The table is indexed by first's occurrence as the row and second's as the column.
      doCombine = combineAllowed[first.getOccurrence()][second.getOccurrence()];
    }

    if (! doCombine) {
      ArrayList newItems = new ArrayList ();
      newItems.add (first);
      newItems.add (second);
      return new XQTypeSequence (newItems, 0);
    }

    XQType seqType = (XQType)first.clone ();
    seqType.setOccurrence (Quantifier.sequence (first.getOccurrence (), second.getOccurrence ()));
    return seqType;
  }


  // precede TRUE: x comes before the sequence
  // precede FALSE: x comes after the sequence
  // precondition: x is not a sequence
  //
  static XQType sequence2 (XQTypeSequence seq, XQType x, boolean precede)
  {
    assert ! (x instanceof XQTypeSequence);

    // An empty seq contributes nothing, so a clone of x is the result; a none x also yields a
    // clone of x.
    if ( seq.isEmpty ()) { return (XQType)x.clone(); }
    if ( x.isNone())	 { return (XQType)x.clone(); }

    ArrayList newItems = new ArrayList ();

    if ( precede == true ) {
      newItems.add ( x	 );
      // A seq with occurrence ONE is spliced in item by item; any other occurrence must be kept on
      // the nested seq, so it is added as one item.
      if ( seq.getOccurrence() == Quantifier.ONE ) {
	newItems.addAll ( seq.getItems() );
      }
      else {
	newItems.add ( seq );
      }
    }
    else {
      if ( seq.getOccurrence() == Quantifier.ONE ) {
	newItems.addAll ( seq.getItems() );
      }
      else {
	newItems.add ( seq );
      }
      newItems.add ( x );
    }

    if (newItems.size() == 1) {
      return (XQType)(((XQType)newItems.get (0)).clone());
    }
    return new XQTypeSequence (newItems, 0);
  }

  static XQType sequence3 (XQTypeSequence first, XQTypeSequence second)
  {
    ArrayList newItems = new ArrayList ();

    // An empty operand contributes nothing, so a clone of the other operand is returned.
    if (first.isEmpty()) { // empty sequence
      return (XQType)second.clone ();
    }

    if (second.isEmpty()) { // empty sequence
      return (XQType)first.clone ();
    }

    // A sequence with occurrence 0 is flattened into its items.
    if ( first.getOccurrence() == Quantifier.ONE ) {
      newItems.addAll ( first.getItems() );
    }
    else {
      newItems.add ( first );
    }

    if ( second.getOccurrence() == Quantifier.ONE ) {
      newItems.addAll ( second.getItems() );
    }
    else {
      newItems.add ( second );
    }

    if (newItems.size() == 1) {
      return (XQType)(((XQType)newItems.get (0)).clone());
    }
    return new XQTypeSequence (newItems, 0);
  }



  protected XQType union (XQType x)
  {
    // Union is handed to x, which sees this sequence as its argument.
    return x.union (this);
  }

  protected XQType sequence (XQType x, boolean precede)
  {
    // Dispatch is handed to x, and precede is flipped because from x's side the positions are
    // swapped.
    return x.sequence (this, ! precede);
  }

  protected XQType sequence (XQSingleType x, boolean precede)
  {
    return sequence2 (this, x, precede);
  }

  protected XQType sequence (XQTypeSequence x, boolean precede)
  {
    // precede true means x comes before this sequence, so x is passed to sequence3 as the first
    // operand.
    if ( precede ) {
      return sequence3 ( x, this );
    }
    else {
      return sequence3 ( this, x );
    }
  }

  protected XQType sequence (XQTypeUnion x, boolean precede)
  {
    return sequence2 (this, x, precede);
  }



  public int quantifier ()
  {
    if (isEmpty ()) {
      // The empty sequence reports ZERO_OR_ONE.
      return Quantifier.ZERO_OR_ONE;
    }
    else {
      int result = -1;
      for (Iterator i = getIterator (); i.hasNext (); ) {
	XQType t = (XQType)i.next ();
	// -1 marks that no item has been seen yet, so the first item's quantifier starts the fold;
	// each later one is combined with Quantifier.sequence, and the total is then multiplied by
	// this sequence's occurrence.
	result = (result == -1) ? t.quantifier () : Quantifier.sequence (result, t.quantifier ());
      }
      return Quantifier.product (result, getOccurrence ());
    }
  }


  /**
   * Counts non-nillable items across calls and sets stop at the second one, so the traversal
   * driving it can end early.
   */
  private static class IsTwoOrMoreFunctor extends XQType.Functor {
    public void f (XQType t) {
      if (! t.isNillable ()) {
	++count;
      }
      if (count > 1) {
	stop = true;
      }
    }
    public boolean isTwoOrMore () {
      return count > 1;
    }
    private int count = 0;
  }


}
