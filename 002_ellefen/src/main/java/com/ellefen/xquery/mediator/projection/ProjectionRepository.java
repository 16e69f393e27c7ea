package com.ellefen.xquery.mediator.projection;

import com.ellefen.xquery.util.ArrayIterator;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.ListIterator;

/**
 * Primary data structure to hold projections over all documents.
 */
public final class ProjectionRepository {

  public ProjectionRepository() {
    super();
    // A new repository shares the single empty array instead of allocating one.
    trees = EMPTY_ARRAY;
  }

  public ProjectionRepository(final Tree initialTree) {
    super();
    assert initialTree != null;
    // create an array of one member
    trees = new Tree[] { initialTree };
  }

  /**
   * Adds a tree to this repository.
   * 
   * @param pTree a projection tree
   * @return the tree added
   */
  Tree add(final Tree pTree) {
    // The array is copied on every add. Duplicate identifiers are not rejected, and because get
    // returns the first match, a later duplicate is shadowed.
    assert pTree != null;
    final Tree[] oldTrees = trees;
    trees = new Tree[oldTrees.length + 1];
    System.arraycopy(oldTrees, 0, trees, 0, oldTrees.length);
    trees[oldTrees.length] = pTree;
    return pTree;
  }

  /**
   * Removes a tree associated with the projection tree identifier given.
   * 
   * @param projectionId a projection tree identifier
   * @return the {@code Tree} associated with the identifier, or {@code null}
   *         if {@code projectionId} doesn't have an associated projection tree
   */
  Tree remove(final String projectionId) {
    assert projectionId != null;
    // Only the first tree with a matching identifier is removed.
    for (int i = 0; i < trees.length; i++) {
      final Tree tree = trees[i];
      if (tree.projectionId.equals(projectionId)) {
        final Tree[] oldTrees = trees;
        trees = new Tree[oldTrees.length - 1];
        System.arraycopy(oldTrees, 0, trees, 0, i);
        // Example: removing index 1 of 3 copies element 0, then copies 3-1-1 = 1 element from
        // index 2 to index 1.
        System.arraycopy(oldTrees, i + 1, trees, i, trees.length - i);
        return tree;
      }
    }
    return null;
  }

  /***
   * Whether a projection tree is stored for the identifier or not.
   * 
   * @param projectionId a projection tree identifier
   * @return {@code true} if a projection tree is stored for this identifier
   */
  public boolean hasTree(final String projectionId) {
    assert projectionId != null;
    return get(projectionId) != null;
  }

  /**
   * Returns an existing tree root or {@code null} if none is found.
   * 
   * @param projectionId a projection tree identifier
   * @return the tree stored for the given identifier
   */
  public Tree get(final String projectionId) {
    assert projectionId != null;
    // Linear search in insertion order; the first match wins.
    for (int i = 0; i < trees.length; i++) {
      final Tree tree = trees[i];
      if (tree.projectionId.equals(projectionId))
        return tree;
    }
    return null;
  }

  /**
   * Returns an existing tree root by index.
   * 
   * @param i an index from 0 to the number of projections trees in this repo
   * @return the tree stored at the given index
   * @precond {@code (i >= 0 && i < size())}
   */
  Tree get(final int i) {
    assert i >= 0 && i < trees.length;
    return trees[i];
  }

  ListIterator iterator() {
    return new TreeIter();
  }

  /**
   * Returns whichever projection tree in this repository contains the specified 
   * step.
   * 
   * @param s a step to find a tree for in the repository
   * @return the tree containing <code>s</code>, or {@code null} if no tree
   *         contains it
   * @precond <code>s!=null</code>
   * @throws XQueryException if something goes wrong
   */
  Tree treeOf(final Step s) throws XQueryException {
    assert s != null;
    final TreeOfFunctor treeOfFunctor = new TreeOfFunctor(s);
    // Every tree is walked from each of its first steps until a step identical to s is seen. Steps
    // are compared by identity, not equality.
    for (int i = 0; i < trees.length; i++) {
      final Tree tree = trees[i];
      for (int j = 0; j < tree.firstSteps.length; j++) {
        tree.firstSteps[j].visit(tree, null, treeOfFunctor);
        if (treeOfFunctor.stepFound)
          return tree;
      }
    }
    return null;
  }

  /**
   * The number of trees in this repository.
   * 
   * @return the number of projection trees
   */
  int size() {
    return trees.length;
  }

  boolean isEmpty() {
    return trees.length == 0;
  }

  public void log(final Logger logger, final String msg) {
    assert logger != null;
    if (!logger.isLoggable())
      return;
    for (int i = 0; i < trees.length; i++) {
      trees[i].log(logger, msg);
    }
  }

  private static class TreeOfFunctor implements Step.VisitFunctor {
    public void visit(final Tree tree, final UnsynchronizedStack stack, final Step step)
        throws XQueryException {
      // Steps are compared by reference. Once set, the flag stays true for the functor's lifetime.
      if (!stepFound && step == stepToFind)
        stepFound = true;
    }

    public boolean stepFound = false;

    public TreeOfFunctor(final Step stepToFind) {
      super();
      this.stepToFind = stepToFind;
    }

    private final Step stepToFind;
  }

  private Tree[] trees;

  private long modCount;

  private static final Tree[] EMPTY_ARRAY = new Tree[0];

  /**
   * Edits made through the iterator replace the repository's array, so changes are visible through
   * the repository. The assertions require that nothing else modifies the repository while an
   * iterator is in use.
   */
  private class TreeIter extends ArrayIterator {

    public TreeIter() {
      super(trees);
    }

    protected Object[] addToArray(final Object[] array, final int index, final Object elem) {
      assert array == trees;
      final Tree[] newArray;
      // Growing from empty yields a one-element array.
      if (array.length == 0)
        newArray = trees = new Tree[] { (Tree) elem };
      else {
        final Tree[] grown = new Tree[array.length + 1];
        System.arraycopy(array, 0, grown, 0, index);
        System.arraycopy(array, index, grown, index + 1, array.length - index);
        grown[index] = (Tree) elem;
        newArray = trees = grown;
      }
      return newArray;
    }

    protected Object[] removeFromArray(final Object[] array, final int index) {
      assert array == trees;
      final Tree[] newArray;
      // Removing the last tree falls back to the shared empty array.
      if (array.length == 1) {
        assert index == 0;
        newArray = trees = EMPTY_ARRAY;
      } else {
        final Tree[] shrunk = new Tree[array.length - 1];
        System.arraycopy(array, 0, shrunk, 0, index);
        // Example: removing index 0 of 3 copies 3-0-1 = 2 elements from index 1 down to index 0.
        System.arraycopy(array, index + 1, shrunk, index, array.length - index - 1);
        newArray = trees = shrunk;
      }
      return newArray;
    }

    protected Object[] setInArray(final Object[] array, final int index, final Object elem) {
      assert array == trees;
      // Setting an element keeps the length the same, so the current array is updated in place.
      array[index] = (Tree) elem;
      return array;
    }

  }

}
