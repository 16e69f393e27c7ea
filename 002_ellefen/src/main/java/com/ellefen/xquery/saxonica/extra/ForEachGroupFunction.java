package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.Atomizer;
import com.ellefen.xquery.saxon.expr.ContextMappingFunction;
import com.ellefen.xquery.saxon.expr.ContextMappingIterator;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.functions.SystemFunction;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.sort.GroupByIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;

/**
* This class implements the saxon:for-each-group() function,
* using higher-order functions
*/


public class ForEachGroupFunction extends SystemFunction {

    /**
    * Iterate over the result of the expression
    */

    public SequenceIterator iterate(XPathContext context) throws XPathException {

        // The argument order is fixed: population, key function, action. Arguments 1 and 2 are
        // cast to FirstClassFunction, so any other value fails with ClassCastException.
        SequenceIterator population = argument[0].iterate(context);
        FirstClassFunction keyFunction = (FirstClassFunction)argument[1].evaluateItem(context);
        FirstClassFunction action = (FirstClassFunction)argument[2].evaluateItem(context);
        // Each item's key is the atomized result of calling the key function on it. Keys are
        // compared using the default collation of the caller's context.
        GroupByIterator groupAllItems = new GroupByIterator(
                                            population,
                                            new Atomizer(
                                                    new ContextCall(keyFunction),
                                                    context.getConfiguration()),
                                            context,
                                            context.getDefaultCollation());

        // The population is grouped on the atomized result of $keyFunction, and
        // a mapping iterator executes $action(current-group()) on each group

        ForEachGroupMappingFunction mapper = new ForEachGroupMappingFunction();
        mapper.grouper = groupAllItems;
        mapper.action = action;
        // A minor context carries the group iterator as its current iterator, so the caller's
        // context keeps its own current iterator.
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(groupAllItems);
        return new ContextMappingIterator(mapper, c2);

    }

	/**
	 * The grouper and action are held as fields because map receives only the context.
	 */
	private static class ForEachGroupMappingFunction implements ContextMappingFunction {

        public GroupByIterator grouper;
        public FirstClassFunction action;

	    /**
	    * Map one group to a sequence.
	    * @param context The dynamic context, whose current iterator is the iterator over the groups
	    * @return a SequenceIterator over the result of applying the action to the current group
	    */
    	public SequenceIterator map(XPathContext context)
        throws XPathException {
            // create a SequenceExtent holding the values of current-group()
            SequenceExtent groupValue = new SequenceExtent(grouper.getCurrentGroup());
            // The whole group is passed as one sequence argument, so the action is always called
            // with a single argument.
            Value[] actionArg = new Value[]{groupValue};
            return Value.getIterator(action.invoke(actionArg, context));
    	}
	}

}
