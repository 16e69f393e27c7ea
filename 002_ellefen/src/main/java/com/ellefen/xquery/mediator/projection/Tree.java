/*
 * Holds the root steps of one projection, named by projectionId, and applies whole-tree operations
 * by looping over those roots and delegating to Step. visit passes the tree and an optional stack
 * to each root's Step.visit, and clearing listeners, resetting node tests and the descendant check
 * are built on that walk. Cloning deep-copies every root subtree and carries over nrOfSteps. merge
 * appends the other tree's roots by reference, so both trees then share those Step objects.
 */
package com.ellefen.xquery.mediator.projection;

import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.TreeSerializer;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;

public final class Tree
{
	/**
	 * The shared empty array is never written, because adding roots always copies into a new
	 * array.
	 */
	Tree(String projectionId)
	{
		this(projectionId, Step.EMPTY_ARRAY);
	}
	Tree(String projectionId, Step step)
	{
		this(projectionId, new Step[]{ step });
		// The check follows this(...) because that call must come first, so the step is stored
		// before it is asserted.
		assert step != null;
	}

	Tree(String projectionId, Step[] firstSteps)
	{
		assert projectionId != null;
		assert firstSteps != null;
		this.projectionId = projectionId;
		this.firstSteps = firstSteps;
	}
	public Tree cloneTree()
	{
		return cloneTree(false);
	}
	public Tree cloneTree(boolean cloneState)
	{
		// Only firstSteps and nrOfSteps are carried over; xmlReader and everythingProjected keep
		// their defaults in the clone.
		final Tree newTree = new Tree(projectionId);
		newTree.firstSteps = new Step[firstSteps.length];

		for (int ii = 0; ii < firstSteps.length; ii++)
		{
			newTree.firstSteps[ii] = firstSteps[ii].cloneStep(cloneState);
		}

		newTree.nrOfSteps = this.nrOfSteps;

		return newTree;
	}
	public void clearAllListeners()
	{
		// ClearAllListenersFunctor never throws, so the catch cannot be reached.
		try
		{
			visit(null, new ClearAllListenersFunctor());
		}
		catch (XQueryException e)
		{
			// cannot happen
			assert false;
		}
	}
	public void visit(UnsynchronizedStack stack, Step.VisitFunctor vf) throws XQueryException
	{
		// No stack is created here; callers that need parent information pass one, as
		// Step.getParent does.
		for (int ii = 0; ii < firstSteps.length; ii++)
		{
			firstSteps[ii].visit(this, stack, vf);
		}
	}
	public boolean isEverythingProjected()
	{
		return ProjectionCompiler.isEverythingProjected(this);
	}
	// package scoped
	boolean hasDescendantAxis() throws XQueryException
	{
		for (int ii = 0; ii < firstSteps.length; ii++)
		{
			// Stops at the first root whose subtree has a descendant or descendant-or-self step.
			if (firstSteps[ii].hasDescendantAxis()) return true;
		}
		return false;
	}

	public void merge(Tree other)
	{
		assert other != null;
		// Root steps are appended by reference, not cloned.
		addFirstSteps(other.firstSteps);
	}
	public void reset() throws XQueryException
	{
		for (int ii = 0; ii < firstSteps.length; ii++)
		{
			// Every step in every root subtree has its node test reset.
			firstSteps[ii].visit(this, null, new Step.VisitFunctor()
			{
				public void visit(Tree tree, UnsynchronizedStack stack, Step step) throws XQueryException
				{
					step.nodeTest.reset();
				}
			});
		}
	}
	// package scoped
	Step addFirstStep(Step newStep)
	{
		assert newStep != null;
		final Step[] firstSteps = this.firstSteps;
		this.firstSteps = new Step[firstSteps.length + 1];
		System.arraycopy(firstSteps, 0, this.firstSteps, 0, firstSteps.length);
		this.firstSteps[firstSteps.length] = newStep;
		return newStep;
	}

	// package scoped
	void addFirstSteps(Step[] newSteps)
	{
		assert newSteps != null;
		if (newSteps.length == 0) return;
		final Step[] firstSteps = this.firstSteps;
		this.firstSteps = new Step[firstSteps.length + newSteps.length];
		System.arraycopy(firstSteps, 0, this.firstSteps, 0, firstSteps.length);
		System.arraycopy(newSteps, 0, this.firstSteps, firstSteps.length, newSteps.length);
	}

	public Step[] getFirstSteps()
	{
		// Returns the live array; a later add or remove replaces it, so a held reference no longer
		// reflects the tree.
		return firstSteps;
	}
	// package scoped
	Step removeFirstStep(Step step)
	{
		assert step != null;
		// Identity match, first occurrence only; returns null if the step is not a root.
		for (int ii = 0; ii < firstSteps.length; ii++)
		{
			if (firstSteps[ii] == step)
			{
				final Step[] oldFirstSteps = firstSteps;
				firstSteps = new Step[oldFirstSteps.length - 1];
				System.arraycopy(oldFirstSteps, 0, this.firstSteps, 0, ii);
				System.arraycopy(oldFirstSteps, ii + 1, this.firstSteps, ii, this.firstSteps.length - ii);
				return step;
			}
		}
		return null;
	}
	public String logToString(String info)
	{
		// A null info gives no prefix; otherwise a space follows it, so info x yields the title x
		// Projected tree for the id.
		if (info == null) info = "";
		else info = info + ' ';
		final HashMap attrs = new HashMap();
		final TreeSerializer out = new TreeSerializer();
		out.beginTree(info + "Projected tree for " + projectionId);
		{
			out.beginNode("First steps", attrs);
			{
				for (int ii = 0; ii < firstSteps.length; ii++)
				{
					// All roots share one attrs map, which Step.log clears after each beginNode.
					firstSteps[ii].log(out, attrs);
				}
			}
			out.endNode();
		}
		out.endTree();
		return out.getString();
	}
	public void log(Logger logger, String info)
	{
		logger.log(logToString(info));
	}
	public void logToTreeSerializer(TreeSerializer out)
	{
		assert out != null;
		final HashMap attrs = new HashMap();
		// Writes only the step nodes, without the title and First steps wrapper that logToString
		// adds.
		for (int ii = 0; ii < firstSteps.length; ii++)
		{
			firstSteps[ii].log(out, attrs);
		}
	}

	public String toString()
	{
		final StringBuffer buf = new StringBuffer();
		buf.append("Tree[");
		buf.append(projectionId);
		buf.append("]");
		return buf.toString();
	}

	public static Tree cloneStepsAsSubtree(Step[] steps, String projectionId, boolean cloneState)
	{
		assert steps != null;
		final Step[] cloneSteps = new Step[steps.length];
		for (int ii = 0; ii < steps.length; ii++)
		{
			cloneSteps[ii] = steps[ii].cloneStep(cloneState);
		}
		// nrOfSteps stays 0 in the returned tree.
		return new Tree(projectionId, cloneSteps);
	}

	//-----------------------------------------------------------------------

	final String projectionId;

	/**
	 * Non-null by constructor assertion; replaced rather than edited when roots are added or
	 * removed.
	 */
	Step[] firstSteps;

	/**
	 * Copied by cloneTree and not changed by adding, removing or merging steps.
	 */
	int nrOfSteps;

	ProjectingXMLReader xmlReader;

	// package scoped
	boolean everythingProjected=false;

	private static class ClearAllListenersFunctor implements Step.VisitFunctor
	{
		public void visit(Tree tree, UnsynchronizedStack stack, Step step) throws XQueryException
		{
			step.clearListeners();
		}
	}

}
