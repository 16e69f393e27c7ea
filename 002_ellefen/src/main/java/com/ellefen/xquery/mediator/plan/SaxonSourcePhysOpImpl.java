package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.UncheckedXPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.Closure;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.ObjectValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.SingletonNode;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.LinkedList;
import com.ellefen.xquery.typing.Quantifier;

/**
 * Leaf operator that evaluates a FLWOR through the expression evaluator and turns the resulting
 * item stream into XTuples, with one Sequence per returned variable. It is a ClosableResource so
 * that closing the plan context clears the separator binding.
 */
public class SaxonSourcePhysOpImpl extends PhysicalOperatorImpl implements PlanIteratorProducer, ClosableResource {
    // SEPARATOR MECHANISM
    // ===========================

    // Saxon works only with sequences/streams of Items, so the stream items alone do not
    // show where the value of each variable begins and where it ends.
    // A separator dummy variable is therefore inserted around the values of the variables
    // in the FLWOR "return". Its value is a unique object that cannot occur otherwise.
    // When the FLWOR has an "order by", a single returned variable gets no separator.

    // Dummy value corresponding to the separator dummy variable
    public static final ObjectValue sepValue = new ObjectValue(new Object()) {
        // The separator reports itself as an atomic value of the most general atomic type, so it
        // can be typed wherever it appears in the rewritten return sequence.
        public ItemType getItemType(TypeHierarchy th)
        {
            return BuiltInAtomicType.ANY_ATOMIC;
        }
    };

    /**
     * Per-execution state: the item iterator and an end flag. Keeping these in the context lets
     * execute run again on the same context.
     */
    static class SaxonSourceContext implements PhysicalOperatorContext {
        SequenceIterator si;
        boolean end = false;
    }

    /**
     * Used when this operator is the plan root. It hands out raw items instead of tuples. The
     * type, kind and name of the current item are computed lazily, at most once per item.
     */
    static class SaxonPlanIterator extends DefaultPlanIterator {
        private SequenceIterator si;
        private boolean end = false;
        // true if we already calculate typeAndKind for current item
        // set to false each time we call next()
        private boolean typeAndKind = false;

        // "normal" mode constructor, when creating iterator for the root
        // operator
        SaxonPlanIterator(ExecutionPlanContext planContext) {
            super(planContext);
            assert (planContext.getExecutionPlan().getRoot() instanceof SaxonSourcePhysOpImpl);
            // Takes the iterator from the root context, so execute must already have run on that
            // context.
            si = ((SaxonSourceContext) planContext.getRootContext()).si;
        }

        // "streamed" mode constructor
        SaxonPlanIterator(ExecutionPlanContext planContext,
                SequenceIterator si) {
            super(planContext);
            assert (planContext.getExecutionPlan().getRoot() instanceof StreamingSourcePhysOpImpl);
            this.si = si;
        }

        public void close() throws XQueryException {
            super.close();
        }

        public XQueryStreamReader getAsXQueryStreamReader()
                throws XQueryException {
            return new SaxonToXQueryStreamReader(si);
        }

        public boolean next() throws XQueryException {
            assert si != null;
            // After the end is reached, later calls return false without calling si again.
            if (end)
                return false;
            item = si.next();
            if (item != null) {
                // A new current item makes any cached type and kind information stale.
                typeAndKind = false;
                return true;
            } else {
                end = true;
                return false;
            }
        }

        public int getBuiltInAtomicType() throws XQueryException {
            if (typeAndKind == false) {
                initTypeAndKindForItem();
                typeAndKind = true;
            }
            return super.getBuiltInAtomicType();
        }

        public int getItemKind() throws XQueryException {
            if (typeAndKind == false) {
                initTypeAndKindForItem();
                typeAndKind = true;
            }
            return super.getItemKind();
        }

        public Object getName() throws XQueryException {
            if (typeAndKind == false) {
                initTypeAndKindForItem();
                typeAndKind = true;
            }
            return super.getName();
        }
    }

    private int functionIndex;
    private String[] variables; // In case we have the separator mechanism
    // enabled, these are the name of the
    // variables not counting the separator.
    private String modulePrefix;
    private String moduleURI;
    private boolean isSepAdded; // Whether we have put the separator mechanism
    // activated in the return clause
    private boolean isSepValueBound;
    private VarName sepVar; // null when not needed.
    private String sepVarName;
    private boolean[] isVariableReferencedOnce;
    // Variable names of the external variables.
    private String[] externalNames;

    public SaxonSourcePhysOpImpl(int quantif, ExpressionEvaluator eval,
            StaticContext moduleContext, ModuleStaticContext flworContext,
            StaticContext parentFlworContext, ExecutionPlanImpl plan,
            FLWORExpr flworExpr, boolean hasOrderBy) throws XQueryException {
        super();
        this.quantifier = quantif;
        modulePrefix = flworContext.getModulePrefix();
        moduleURI = flworContext.getModuleURI();

        // These variables will be set by the modifyReturnClause function
        isSepAdded = false;
        isSepValueBound = false;
        sepVar = null; // null when not needed.
        // Get names of the external variables
        int nrExternalVars = moduleContext.nrOfExternalVariables();
        externalNames = new String[nrExternalVars];
        Iterator iter = moduleContext.getExternalVariables();
        for (int i = 0; i < nrExternalVars; i++) {
            VarDecl varDecl = (VarDecl) iter.next();
            assert (varDecl.isExternal());
            externalNames[i] = varDecl.getName().getLocalPart();
        }
        // This must run before nrVariables and isVariableReferencedOnce are set, because it is
        // what fills in variables.
        modifyReturnClause(eval, flworExpr, hasOrderBy);
        assert ((isSepAdded && (sepVar != null)) || (!isSepAdded && (sepVar == null)));
        nrVariables = variables.length;
        assert (eval != null);
        isVariableReferencedOnce = new boolean[nrVariables];
        for (int i = 0; i < nrVariables; i++)
            isVariableReferencedOnce[i] = plan.isReferencedOnce(variables[i]);

        // The expression is registered only after the return clause has been rewritten, so the
        // registered form already contains the separators.
        functionIndex = eval.addExpressionForSaxonSource(plan, flworExpr,
                moduleContext, flworContext, parentFlworContext, isSepAdded,
                sepVar);
        // Only the local name is kept for binding at execution time. From here on sepVar is null
        // even when isSepAdded is true, so the assertion above holds only during construction.
        if (sepVar != null) {
            sepVarName = sepVar.getName().getLocalPart();
            sepVar = null;
        }
    }

    String[] getExternalVars() {
        return externalNames;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
            PhysicalOperatorContext context) throws XQueryException {
        assert (planContext != null);
        SaxonSourceContext sourceContext = (SaxonSourceContext) context;
        if (sourceContext == null)
            sourceContext = new SaxonSourceContext();

        // The separator is bound as a global variable, with the name written as "{uri}local" when
        // a module URI exists; for example, URI "u" and name "s" give "{u}s". It is bound once
        // until close() clears the flag.
        if (isSepAdded) {
            if (!isSepValueBound) {
                String localName = sepVarName;
                if (moduleURI != null)
                    localName = "{" + moduleURI + "}" + localName;

                planContext.getExecutionContext().getExpressionEvaluator()
                        .bindGlobalVariable(localName, sepValue);
                // Bind only once; close() clears the flag again.
                planContext.addClosableResource(this);
                isSepValueBound = true;
            }
        }

        // Each execute starts a fresh evaluation and clears the end flag, so a context can be
        // executed again.
        sourceContext.si = planContext.getExecutionContext()
                .getExpressionEvaluator()
                .evaluateExpressionToSequenceIterator(functionIndex,
                        planContext);
        sourceContext.end = false;
        return sourceContext;
    }

    public XTuple next(ExecutionPlanContext planContext,
            PhysicalOperatorContext context) throws XQueryException {
        assert (planContext != null);
        assert (context != null);

        SaxonSourceContext sourceContext = (SaxonSourceContext) context;
        if (sourceContext.end)
            return null;

        Sequence[] s = null;
        Item si = null;
        try {
            // In separator mode this call reads the separator that opens the tuple, and
            // getNextValue then reads each variable up to and including its closing separator. For
            // example, a=(1,2) and b=() arrive as S 1 2 S S. This call reads the first S, a reads
            // "1 2 S" and b reads the last "S".
            si = sourceContext.si.next();
        } catch (UncheckedXPathException e) {
            throw e.getXPathException(); // Unwrap Saxon-specific exception from "Checked"
            // XPathException (declared)
        }

        if (si != null) // we still have items in this path
        {
            if (isSepAdded) {
                s = new Sequence[nrVariables];
                for (int i = 0; i < nrVariables; i++)
                    s[i] = getNextValue(i, sourceContext.si);
                return new XTuple(s, this);
            } else // no separator, we have only one value in result
            {
                assert (nrVariables == 1);
                // Without separators, each item is a tuple of its own. A node is wrapped as a
                // SingletonNode, and any other item is used directly as a Value.
                assert (!(si instanceof Closure));
                return new XTuple(new Sequence(
                        si instanceof NodeInfo ? new SingletonNode((NodeInfo) si)
                                : (Value) si, false), this);
            }
        } else // this was the last item in the path
        {
            sourceContext.end = true;
            return null;
        }
    }

    /**
     * Same as next above, but the sequences are appended to the caller's tuple xt under opPlan. At
     * the end it returns null and leaves xt unchanged.
     */
    public XTuple next(ExecutionPlanContext planContext,
            PhysicalOperatorContext context, XTuple xt, PhysicalOperator opPlan)
            throws XQueryException {
        assert (planContext != null);
        assert (context != null);

        SaxonSourceContext sourceContext = (SaxonSourceContext) context;
        if (sourceContext.end)
            return null;

        Sequence[] s = null;
        Item si = null;
        try {
            si = sourceContext.si.next();
        } catch (UncheckedXPathException e) {
            throw e.getXPathException(); // Unwrap Saxon-specific exception from "Checked"
            // XPathException (declared)
        }

        if (si != null) // we still have items in this path
        {
            if (isSepAdded) {
                s = new Sequence[nrVariables];
                for (int i = 0; i < nrVariables; i++)
                    s[i] = getNextValue(i, sourceContext.si);
                xt.addAllSequence(s, opPlan);
                return xt;
            } else // no separator, we have only one value in result
            {
                assert (nrVariables == 1);
                assert (!(si instanceof Closure));
                xt.addSequence(
                        new Sequence(si instanceof NodeInfo ? new SingletonNode(
                                (NodeInfo) si) : (Value) si, false), opPlan);
                return xt;
            }
        } else // this was the last item in the path
        {
            sourceContext.end = true;
            return null;
        }
    }

    public PlanIterator getPlanIterator(ExecutionPlanContext planContext) {
        assert (planContext.getExecutionPlan().getRoot() == this);
        // The root iterator passes items through unchanged, so it is only valid when no separators
        // are in the stream.
        assert (!isSepAdded);

        return new SaxonPlanIterator(planContext);
    }

    String[] getVariables() {
        return variables;
    }

    int getFunctionIndex() {
        return functionIndex;
    }

    String getSource() {
        return "File Adaptor";
    }

    // The following private methods are used to prepare things...

    /**
     * Handle the special case where there is only a single variable returned.
     */
    private void addOnlyOneVariable(ExpressionEvaluator eval,
            FLWORExpr flworExpr, Expression ve, boolean hasOrderBy) {
        XQType varType = ve.getXQTypeOrNone();
        assert (varType != null);
        // The separator mechanism is added unless the quantifier is 0 or
        // we have an "order by".
        isSepAdded = ((varType.quantifier() != Quantifier.ONE) && (!hasOrderBy));
        if (isSepAdded) {
            ensureSepVar(eval);
            LinkedList seq = new LinkedList();
            seq.add(sepVar);
            seq.add(ve);
            seq.add(sepVar);

            flworExpr.setReturnExpression(new Expr(new DefaultExpressionList(
                    seq)));
        }
        variables = new String[1];
        // This cast requires a lone return expression to be a variable reference.
        variables[0] = getVariableName((VarName) ve);
    }

    /**
     * Modifies the return clause of the FLWOR expression to add special
     * separator dummy variable and mechanism. Also determine what variables
     * exist in the return clause. A single returned variable gets the
     * separator unless its quantifier is 0 or an "order by" clause exists;
     * several returned variables always get it.
     */
    // Assumes that "return" has not been changed yet (Expr)
    private void modifyReturnClause(ExpressionEvaluator eval,
            FLWORExpr flworExpr, boolean hasOrderBy) {
        // Only the two original return forms are accepted. After the rewrite the return clause is
        // always an Expr containing separators, so this method must run only once per FLWOR.
        assert (flworExpr.getReturnExpression() instanceof Expr || flworExpr
                .getReturnExpression() instanceof VarName);
        Expression returnExpr = flworExpr.getReturnExpression();

        if (returnExpr instanceof VarName) {
            addOnlyOneVariable(eval, flworExpr, returnExpr, hasOrderBy);
        } else {
            ExpressionList el = ((Expr) flworExpr.getReturnExpression())
                    .getSequence();
            if (el.size() == 1) // Handle the case of the return saxon's
            // sequence contains only one expression

            {
                Expression ve = el.get(0);
                addOnlyOneVariable(eval, flworExpr, ve, hasOrderBy);
            } else // the return clause sequence contains more than one
            // expression
            {
                LinkedList seq = new LinkedList();
                // If we have a return with more than one components, there is
                // no way for us to know which one are "optional", "star", etc.
                isSepAdded = true;
                variables = new String[el.size()];
                ExpressionIterator it = el.iterator();
                int index = 0;
                // Each variable in "return" is followed by a separator
                // dummy variable, and the sequence starts with one.
                ensureSepVar(eval);
                seq.add(sepVar);
                while (it.hasNext()) {
                    // Every component of a multi-part return must be a variable reference, or this
                    // cast fails.
                    VarName ve = (VarName) (it.next());
                    variables[index] = getVariableName(ve);
                    seq.add(ve);
                    seq.add(sepVar);
                    index++;
                }
                flworExpr.setReturnExpression(new Expr(
                        new DefaultExpressionList(seq)));

            }
        }
    }

    private Sequence getNextValue(int i, SequenceIterator si)
            throws XQueryException {
        // Whether the plan references the variable only once decides the freeze flag. The flag is
        // passed both to the conversion and to the Sequence.
        boolean freeze = isVariableReferencedOnce[i];

        return new Sequence(ExpressionEvaluator.convertValue(getNextValue(si), freeze), freeze);
    }

    // Returns the value read up to the next separator in the stream.
    private Value getNextValue(SequenceIterator si) throws XQueryException {
        assert (isSepAdded);

        try {
            Item nextItem = si.next();
            // A well-formed stream never ends between an opening separator and its closing one.
            assert (nextItem != null);
            // Check if the nextItem is the (potential) separator
            if (nextItem == sepValue)
                return (EmptySequence.getInstance());

            // Reading two items first handles the empty and singleton cases without allocating an
            // array.
            Item aux = si.next();
            assert (aux != null);
            if (aux == sepValue) // The value is a singleton item
                return Value.asValue(nextItem);
            else // The value is a list of items
            {
                // Collect all the items in a growing array.
                int size = 20;
                // Starts with room for 20 items and doubles whenever full: 20, 40, 80 and so on.
                Item[] tmp = new Item[size];
                tmp[0] = nextItem;
                tmp[1] = aux;
                int index = 2;
                while (true) {
                    aux = si.next();
                    assert (aux != null);
                    // The test is by identity. sepValue is one shared instance wrapping a fresh
                    // Object, so no other item can match it.
                    if (aux != sepValue)
                    {
                        if (index >= size) // resize since needed.
                        {
                            Item[] aux1 = new Item[2 * size];
                            size *= 2;
                            System.arraycopy(tmp, 0, aux1, 0, index);
                            tmp = aux1;
                        }
                        tmp[index++] = aux;
                    } else {
                        // Only the first index slots are filled. Slots after that are unused.
                        return new SequenceExtent(tmp, 0, index);
                    }
                }
            }
        } catch (UncheckedXPathException e) {
            throw e.getXPathException(); // Unwrap Saxon-specific exception from "Checked"
            // XPathException (declared)
        }
    }

    /**
     * One separator variable serves every position in the return sequence. Its name comes from the
     * evaluator, so each operator gets a distinct one.
     */
    private void ensureSepVar(ExpressionEvaluator eval) {
        if (sepVar == null) {
            QName qname = new QName(modulePrefix,
                    eval.newSeparatorName(), moduleURI);
            VarDecl vd = new VarDecl(VarDecl.PROLOG, qname);
            sepVar = vd.createVarName();
        }
    }

    private static String getVariableName(VarName ve) {
        return ve.getName().getLocalPart();
    }

    /**
     * Called when the plan context closes its resources. The next execute then binds the separator
     * again. This method is registered only in separator mode.
     */
    public void close() throws XQueryException {
        assert (isSepAdded);
        isSepValueBound = false;
    }

}
