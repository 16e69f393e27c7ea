/*
 * Iterates a sequence as sub-sequences; hasNext must be called before each next.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.util.XQueryException;

public interface SequenceUngrouper {
	boolean hasNext() throws XQueryException;
	Sequence next();
}
