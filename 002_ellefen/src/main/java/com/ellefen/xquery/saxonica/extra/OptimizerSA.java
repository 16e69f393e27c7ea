/*
 * Adds optimizer rewrites on top of the base Optimizer: streaming copies of paths rooted at doc()
 * or document(), replacing predicates with generated key() lookups or indexed variable filters,
 * inlining small user functions, turning long equality chains in a Choose into a SwitchExpression,
 * and moving expressions into generated global variables. Key conversion starts in
 * convertPathExpressionToKey or tryIndexedFilter and runs through
 * tryToConvertFilterExpressionToKey and convertFilterExpressionToKey. convertToFilterExpression
 * and expandComplexFilter first bring predicates to the outer level of the path and split them.
 * Key and global-variable rewrites register new definitions with the Executable held by the
 * ExpressionVisitor. Each rewrite traces what it did and otherwise returns its input or null.
 */
package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.AtomicSequenceConverter;
import com.ellefen.xquery.saxon.expr.Atomizer;
import com.ellefen.xquery.saxon.expr.AxisExpression;
import com.ellefen.xquery.saxon.expr.BinaryExpression;
import com.ellefen.xquery.saxon.expr.Binding;
import com.ellefen.xquery.saxon.expr.BooleanExpression;
import com.ellefen.xquery.saxon.expr.ComparisonExpression;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionTool;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.FilterExpression;
import com.ellefen.xquery.saxon.expr.ForExpression;
import com.ellefen.xquery.saxon.expr.FunctionCall;
import com.ellefen.xquery.saxon.expr.GeneralComparison;
import com.ellefen.xquery.saxon.expr.GeneralComparison10;
import com.ellefen.xquery.saxon.expr.LazyExpression;
import com.ellefen.xquery.saxon.expr.LetExpression;
import com.ellefen.xquery.saxon.expr.Literal;
import com.ellefen.xquery.saxon.expr.LocalVariableReference;
import com.ellefen.xquery.saxon.expr.Optimizer;
import com.ellefen.xquery.saxon.expr.PathExpression;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.StaticContext;
import com.ellefen.xquery.saxon.expr.TailExpression;
import com.ellefen.xquery.saxon.expr.UserFunctionCall;
import com.ellefen.xquery.saxon.expr.ValueComparison;
import com.ellefen.xquery.saxon.expr.VariableReference;
import com.ellefen.xquery.saxon.expr.VennExpression;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.functions.Doc;
import com.ellefen.xquery.saxon.functions.Document;
import com.ellefen.xquery.saxon.functions.KeyFn;
import com.ellefen.xquery.saxon.functions.SystemFunction;
import com.ellefen.xquery.saxon.instruct.ApplyImports;
import com.ellefen.xquery.saxon.instruct.ApplyTemplates;
import com.ellefen.xquery.saxon.instruct.CallTemplate;
import com.ellefen.xquery.saxon.instruct.Choose;
import com.ellefen.xquery.saxon.instruct.Executable;
import com.ellefen.xquery.saxon.instruct.GlobalVariable;
import com.ellefen.xquery.saxon.instruct.NextMatch;
import com.ellefen.xquery.saxon.instruct.ResultDocument;
import com.ellefen.xquery.saxon.instruct.UserFunction;
import com.ellefen.xquery.saxon.instruct.UserFunctionParameter;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.StructuredQName;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;
import com.ellefen.xquery.saxon.query.GlobalVariableDefinition;
import com.ellefen.xquery.saxon.query.QueryModule;
import com.ellefen.xquery.saxon.sort.ConditionalSorter;
import com.ellefen.xquery.saxon.sort.DocumentSorter;
import com.ellefen.xquery.saxon.sort.StringCollator;
import com.ellefen.xquery.saxon.trans.KeyDefinition;
import com.ellefen.xquery.saxon.trans.KeyDefinitionSet;
import com.ellefen.xquery.saxon.trans.NoDynamicContextException;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.Cardinality;
import com.ellefen.xquery.saxon.value.Closure;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.MemoClosure;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.SequenceType;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.schema.Selection;
import com.ellefen.xquery.saxonica.schema.UnionSelection;
import com.ellefen.xquery.saxonica.sdoc.SelectionParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Optimizer that layers the rewrites below on the base class; it reads the inherited config field,
 * so the Configuration passed to the constructor decides, for example, whether streaming copy is
 * tried.
 */
public class OptimizerSA extends Optimizer {
    public OptimizerSA(Configuration config) {
        super(config);
    }

    /**
     * Chooses the comparison class. With backwardsCompatible set it always returns
     * GeneralComparison10. Otherwise, operator code 6 with both operands expected to yield many
     * items gets GeneralComparisonSA, and every other case gets a plain GeneralComparison.
     * Example: operator 6 with left many and right single falls through to GeneralComparison.
     */
    public BinaryExpression makeGeneralComparison(Expression left,int operator,
    Expression right,boolean backwardsCompatible) {
        if (backwardsCompatible) {
            return new GeneralComparison10(left, operator, right);
        }
        else {
            if (operator == 6) {
                boolean leftMany = Cardinality.expectsMany(left);
                boolean rightMany = Cardinality.expectsMany(right);
                if (leftMany && rightMany) {
                    return new GeneralComparisonSA(left, operator, right);
                }
            }
            return new GeneralComparison(left, operator, right);
        }
    }

    /**
     * The base optimizer gets the first chance; streaming copy is tried only when it returns null
     * and the configuration reports multi-threading. Otherwise null is returned, meaning no
     * rewrite.
     */
    public Expression optimizeCopy(Expression select)
        throws XPathException {
        Expression result = OptimizerSA.super.optimizeCopy(select);
        if (result != null) {
            return result;
        }
        if (!config.isMultiThreading()) {
            return null;
        }
        else {
            result = optimizeStreamingCopy(select);
            if (result != null) {
                // The StreamingCopy is built from pieces of select, so select's location is copied
                // onto it for diagnostics.
                ExpressionTool.copyLocationInfo(select, result);
                trace("Using streaming copy");
            }
            return result;
        }
    }

    /**
     * Accepts only a PathExpression whose first step is a Doc or Document call and whose items are
     * all elements or all attributes, checked per branch when the rest is a union. It then strips
     * predicates into one combined condition and turns the bare remainder into a Selection. It
     * returns StreamingCopy(start, selection, condition), or null with a traced reason at the
     * first failed check.
     */
    public Expression optimizeStreamingCopy(Expression select)
        throws XPathException {
        if (!(select instanceof PathExpression)) {
            // A DocumentSorter here means the path was wrapped because document order could not be
            // proved, so the trace reports that specific reason.
            if (select instanceof DocumentSorter) {
                trace(
                "Cannot use streaming copy: expression is not provably in document order");
            }
            else {
                trace("Cannot use streaming copy: not a path expression");
            }
            return null;
        }
        else {
            TypeHierarchy th = getConfiguration().getTypeHierarchy();
            PathExpression path = (PathExpression)select;
            Expression start = path.getFirstStep();
            if (!(start instanceof Doc) && !(start instanceof Document)) {
                trace(
                "Cannot use streaming copy: path must start with call on doc() or document()");
                return null;
            }
            else {
                Expression rest = path.getRemainingSteps();
                // The condition starts as literal true, so every predicate can be ANDed on. With
                // no predicates the copy carries just true.
                Expression condition = Literal.makeLiteral(BooleanValue.TRUE);
                if (rest instanceof PathExpression) {
                    // Distributing a union over the leading steps lets each branch be type-checked
                    // and turned into its own Selection.
                    rest = promoteUnion((PathExpression)rest);
                }

                if (rest instanceof VennExpression) {
                    HashSet components = new HashSet();
                    ((VennExpression)rest).gatherComponents(1, components);
                    Iterator iter = components.iterator();

                    while (iter.hasNext()) {
                        Expression component = (Expression)iter.next();
                        ItemType componentType = component.getItemType(th);
                        if (!th.isSubType(componentType, NodeKindTest.ELEMENT) &&
                            !th.isSubType(componentType, NodeKindTest.ATTRIBUTE)) {
                            trace(
                            "Cannot use streaming copy: each component of union must return elements or attributes");
                            return null;
                        }
                    }
                }
                else {
                    // Without a union, the item type of the whole select expression is tested
                    // rather than that of rest.
                    ItemType itemType = select.getItemType(th);
                    if (!th.isSubType(itemType, NodeKindTest.ELEMENT) &&
                        !th.isSubType(itemType, NodeKindTest.ATTRIBUTE)) {
                        trace(
                        "Cannot use streaming copy: must be either all-elements or all-attributes");
                        return null;
                    }
                }

                // Collect the predicates into a single condition, leaving the bare selection path
                while (true) {
                    FilterExpression filterExpression = null;
                    if (rest instanceof FilterExpression) {
                        filterExpression = (FilterExpression)rest;
                    }
                    else if (rest instanceof PathExpression) {
                        // A path whose innermost step carries a predicate is rewritten so the
                        // predicate sits outermost; null here means no non-positional predicate
                        // was found.
                        filterExpression = convertToFilterExpression((PathExpression)rest,
                                                        config.getTypeHierarchy());
                    }

                    if (filterExpression == null) {
                        // makeSelection adds a message to reasons for each part it rejects. Only
                        // the first message is traced, with a generic text when the list is empty.
                        List reasons = new ArrayList();
                        Selection selection = makeSelection(rest, reasons);
                        if (selection == null) {
                            String reason =
                                    "(unspecified reason)";
                            if (!reasons.isEmpty()) {
                                reason = reasons.get(0).toString();
                            }

                            trace(
                            "Cannot use streaming copy: " +
                                    reason);
                            return null;
                        }

                        return new StreamingCopy(start, selection, condition);
                    }

                    Expression filter = filterExpression.getFilter();
                    // A predicate that is not a subtree expression makes the whole streaming copy
                    // fail, not just that predicate.
                    if (!ExpressionTool.isSubtreeExpression(filter)) {
                        trace(
                        "Cannot use streaming copy: filter looks outside subtree");
                        return null;
                    }

                    // Built as BooleanExpression(condition, 10, filter). The condition therefore
                    // grows leftward: after predicates p then q it is ((true op p) op q).
                    condition = new BooleanExpression(condition, 10, filter);
                    rest = filterExpression.getBaseExpression();
                }
            }
        }
    }

    /**
     * Distributes a union in the remaining steps over the first step, working right to left
     * through nested paths first. Example: a/(b|c|d) gathers operands [b, c, d] and becomes ((a/b
     * | a/c) | a/d). Each extra branch gets first.copy() so no expression node is shared between
     * branches. With fewer than two operands the original path is returned.
     */
    private static Expression promoteUnion(PathExpression path) {
        Expression first = path.getFirstStep();
        Expression rest = path.getRemainingSteps();
        if (rest instanceof PathExpression) {
            rest = promoteUnion((PathExpression)rest);
        }

        ArrayList operands = new ArrayList(3);
        gatherUnionOperands(rest, operands);
        if (operands.size() < 2) {
            return path;
        }
        else {
            Expression result = new PathExpression(first, (Expression)operands.get(0));

            for (int i = 1; i < operands.size(); ++i) {
                result = new VennExpression(result, 1,
                                        new PathExpression(first.copy(),
                                                           (Expression)operands.get(i)));
            }

            return result;
        }
    }

    /**
     * Flattens nested Venn expressions with operator 1 into list, left operand before right.
     * Example: (b|c)|d yields [b, c, d]. Any other expression, including a Venn with a different
     * operator, is added as a single leaf.
     */
    private static void gatherUnionOperands(Expression exp, List list) {
        if (exp instanceof VennExpression &&
            ((VennExpression)exp).getOperator() == 1) {
            Expression[] operands = ((VennExpression)exp).getOperands();
            gatherUnionOperands(operands[0], list);
            gatherUnionOperands(operands[1], list);
        }
        else {
            list.add(exp);
        }

    }

    /**
     * Builds a Selection tree matching the union structure, delegating axis and path leaves to
     * SelectionParser.makePathSelection. Both sides of a union are converted even if the left
     * fails, so reasons collects messages from both. A UnionSelection is returned only when both
     * are non-null.
     */
    private static Selection makeSelection(Expression exp, List reasons)
        throws XPathException {
        if (exp instanceof VennExpression &&
            ((VennExpression)exp).getOperator() == 1) {
            Expression[] operands = ((VennExpression)exp).getOperands();
            Selection left = makeSelection(operands[0], reasons);
            Selection right = makeSelection(operands[1], reasons);
            if (left != null && right != null) {
                return new UnionSelection(left, right);
            }
            else {
                return null;
            }
        }
        else if (exp instanceof AxisExpression) {
            return SelectionParser.makePathSelection(exp, reasons);
        }
        else if (exp instanceof PathExpression) {
            return SelectionParser.makePathSelection(exp, reasons);
        }
        else {
            reasons.add("Expression must be a union, path, or axis expression");
            return null;
        }
    }

    /**
     * Picks the lazy value holder by the ref code: 1 gives a Closure and 10000 gives an
     * IndexedValue. Any other code, including 0 or negatives, gives a MemoClosure.
     */
    public Value makeClosure(Expression expression,int ref,
    XPathContext context) throws XPathException {
        if (ref == 1) {
            return new Closure();
        }
        else if (ref == 10000) {
            // Unlike the closure branches, the 10000 case calls expression.iterate(context)
            // immediately and wraps the resulting iterator.
            return new IndexedValue(expression.iterate(context));
        }
        else {
            return new MemoClosure();
        }
    }

    /**
     * Both branches evaluate the expression at once through iterate(context). Code 10000 wraps the
     * items in an IndexedValue, while any other code builds a plain SequenceExtent.
     */
    public ValueRepresentation makeSequenceExtent(Expression expression,int ref,
    XPathContext context) throws XPathException {
        return ref == 10000 ? new IndexedValue(expression.iterate(context)) :
                SequenceExtent.makeSequenceExtent(expression.iterate(context));
    }

    /**
     * Works only on paths that tryToMakeAbsolute can root. The remaining steps must be a
     * predicate, split if it is a BooleanExpression, or a path whose inner predicate
     * convertToFilterExpression can lift out. The absolute path's first step becomes the origin
     * the key() call is made against. Returns null when no conversion applies.
     */
    public Expression convertPathExpressionToKey(PathExpression pathExp,
    ExpressionVisitor visitor) throws XPathException {
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        PathExpression absolute = pathExp.tryToMakeAbsolute(th);
        if (absolute != null) {
            Expression rest = absolute.getRemainingSteps();
            FilterExpression filterExp = null;
            if (rest instanceof FilterExpression) {
                filterExp = (FilterExpression)rest;
                if (filterExp.getFilter() instanceof BooleanExpression) {
                    filterExp = expandComplexFilter(filterExp.getBaseExpression(),
                                             filterExp.getFilter());
                }
            }
            else if (rest instanceof PathExpression) {
                filterExp = convertToFilterExpression((PathExpression)rest, th);
            }

            if (filterExp != null) {
                return convertFilterExpressionToKey(filterExp, visitor, absolute.getFirstStep());
            }
        }

        return null;
    }

    /**
     * Tries key() conversion first. Failing that, a predicate on a variable reference becomes an
     * IndexedFilterExpression when the variable is a let binding or function parameter and the
     * visitor reports a looping context. Any XPathException during the attempt leaves filterExp
     * unchanged.
     */
    public Expression tryIndexedFilter(FilterExpression filterExp,
    ExpressionVisitor visitor, boolean indexFirstOperand) {
        try {
            Expression keyCall = tryToConvertFilterExpressionToKey(filterExp, visitor);
            if (keyCall != null) {
                return keyCall;
            }
            else if (!(filterExp.getBaseExpression() instanceof VariableReference)) {
                return filterExp;
            }
            else {
                Binding binding = ((VariableReference)filterExp.getBaseExpression()).getBinding();
                if (binding instanceof LetExpression &&
                    visitor.isLoopingSubexpression((LetExpression)binding)) {
                    ((LetExpression)binding).setIndexedVariable();
                    return new IndexedFilterExpression((VariableReference)filterExp.getBaseExpression(),
                                                       (ComparisonExpression)filterExp.getFilter(),
                                                       indexFirstOperand);
                }
                else if (binding instanceof UserFunctionParameter &&
                         visitor.isLoopingSubexpression(null)) {
                    ((UserFunctionParameter)binding).setIndexedVariable(true);
                    return new IndexedFilterExpression((VariableReference)filterExp.getBaseExpression(),
                                                       (ComparisonExpression)filterExp.getFilter(),
                                                       indexFirstOperand);
                }
                else {
                    return filterExp;
                }
            }
        }
        catch (XPathException e) {
            return filterExp;
        }
    }

    /**
     * Walks the base through let-bound variable references, DocumentSorter and LazyExpression
     * wrappers until it reaches a path or something else. An absolute path triggers the key
     * conversion against its first step. A nested FilterExpression is handled by recursing on it,
     * and every other shape yields null.
     */
    private Expression tryToConvertFilterExpressionToKey(FilterExpression filterExp,
    ExpressionVisitor visitor) throws XPathException {
        Expression base = filterExp.getBaseExpression();
        // Look through variable bindings, sorters and lazy wrappers to find the underlying selection
        while (true) {
            if (base instanceof PathExpression) {
                PathExpression absolute = ((PathExpression)base).tryToMakeAbsolute(visitor.getConfiguration().getTypeHierarchy());
                if (absolute == null) {
                    return null;
                }

                return convertFilterExpressionToKey(filterExp, visitor, absolute.getFirstStep());
            }

            if (base instanceof VariableReference) {
                Binding binding = ((VariableReference)base).getBinding();
                if (binding instanceof LetExpression) {
                    base = ((LetExpression)binding).getSequence();
                    continue;
                }

                // A variable bound by anything other than a let, such as a function parameter, has
                // no visible sequence to look through, so no key can be built.
                return null;
            }

            if (base instanceof DocumentSorter) {
                base = ((DocumentSorter)base).getBaseExpression();
                continue;
            }

            if (!(base instanceof LazyExpression)) {
                break;
            }

            base = ((LazyExpression)base).getBaseExpression();
        }

        if (base instanceof FilterExpression) {
            return tryToConvertFilterExpressionToKey((FilterExpression)base, visitor);
        }
        else {
            return null;
        }
    }

    /**
     * Rewrites base[use = search] into a key() call when use depends on the predicate's focus and
     * search does not. It generates a KeyDefinition indexing base's nodes by use and registers it
     * under a fresh name. Non-indexable predicates are retried on an inner predicate via
     * tryConvertingInnerPredicate. Returns null when any precondition fails.
     */
    private Expression convertFilterExpressionToKey(FilterExpression filterExp,
    ExpressionVisitor visitor,
    Expression origin) throws XPathException {
        // A compound boolean predicate is split first, so the outermost predicate tested below is
        // the last component of the split.
        if (filterExp.getFilter() instanceof BooleanExpression) {
            filterExp = expandComplexFilter(filterExp.getBaseExpression(), filterExp.getFilter());
        }

        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        int indexable = isIndexableFilter(filterExp.getFilter());
        // A non-indexable positional predicate cannot move outside a key lookup, because the
        // lookup would lose the positions; only non-positional ones let an inner predicate be
        // tried.
        if (indexable == 0) {
            if (filterExp.isPositional(th)) {
                return null;
            }

            return tryConvertingInnerPredicate(filterExp, visitor, origin);
        }
        else {
            // isIndexableFilter returns 1 when the key side is the left operand and -1 when it is
            // the right, so any positive value means left.
            boolean keyOnLeft = indexable > 0;
            Expression base = filterExp.getBaseExpression();
            // -1043 is the complement of 1042, so this is true when base has any dependency bit
            // outside 1042. Such a base cannot be indexed, and only an inner predicate may still
            // be converted.
            if ((base.getDependencies() & -1043) != 0) {
                return tryConvertingInnerPredicate(filterExp, visitor, origin);
            }

            ComparisonExpression comparison = (ComparisonExpression)filterExp.getFilter();
            Expression[] operands = comparison.getOperands();
            Expression use = operands[keyOnLeft ? 0 : 1];
            Expression search = operands[keyOnLeft ? 1 : 0];
            // -1027 is the complement of 1026; a key expression with any dependency bit outside
            // 1026 blocks the rewrite entirely.
            if ((use.getDependencies() & -1027) != 0) {
                return null;
            }

            int props = base.getSpecialProperties();
            // Both property bits 4194304 and 8388608 must be set on base, or null is returned. If
            // bit 131072 is missing, base is wrapped in a DocumentSorter before it defines the
            // indexed nodes.
            if ((props & 4194304) != 0 && (props & 8388608) != 0) {
                if ((props & 131072) == 0) {
                    DocumentSorter sorter = new DocumentSorter(base);
                    ExpressionTool.copyLocationInfo(base, sorter);
                    base = sorter;
                }

                PathFinder finder = new PathFinder(base);
                ItemType keyType = use.getItemType(th);
                // A non-atomic key expression is atomized and simplified, then its item type is
                // read again. If the atomized type is an external type the rewrite is abandoned.
                if (!keyType.isAtomicType()) {
                    use = (new Atomizer(use, visitor.getConfiguration())).simplify(visitor);
                    ExpressionTool.copyLocationInfo(filterExp, use);
                    keyType = use.getItemType(th);
                    if (((AtomicType)keyType).isExternalType()) {
                        return null;
                    }
                }

                // When the comparison converts untyped values, the side typed as anyAtomic or
                // untypedAtomic is converted to the other side's specific non-string type, with
                // numeric types widened to double. Example: key untypedAtomic and search
                // xs:integer wraps use in a converter to double. Nothing is converted when both
                // sides are anyAtomic.
                boolean convertUntyped = comparison.convertsUntypedToOther();
                if (convertUntyped) {
                    AtomicType searchType = search.getItemType(th).getAtomizedItemType();
                    if (!keyType.equals(BuiltInAtomicType.ANY_ATOMIC) ||
                        !searchType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                        if ((keyType.equals(BuiltInAtomicType.ANY_ATOMIC) || keyType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                            !searchType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                            !th.isSubType(searchType, BuiltInAtomicType.STRING)) {
                            AtomicType type = searchType;
                            if (th.isSubType(type, BuiltInAtomicType.NUMERIC)) {
                                type = BuiltInAtomicType.DOUBLE;
                            }

                            use = new AtomicSequenceConverter(use, type);
                        }
                        else if ((searchType.equals(BuiltInAtomicType.ANY_ATOMIC) || searchType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                                 !keyType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                                 !th.isSubType(keyType, BuiltInAtomicType.STRING)) {
                            AtomicType type = (AtomicType)keyType;
                            if (th.isSubType(type, BuiltInAtomicType.NUMERIC)) {
                                type = BuiltInAtomicType.DOUBLE;
                            }

                            search = new AtomicSequenceConverter(search, type);
                        }
                    }
                }

                // The key definition must be registered with an Executable, so without one no
                // index can be built.
                Executable executable = visitor.getExecutable();
                if (executable == null) {
                    System.err.println(
                            "Internal problem prevents optimization using an index: please report");
                    return null;
                }
                else {
                    // Register a generated key definition and replace the filter with a key() call
                    String collationName = visitor.getStaticContext().getDefaultCollationName();
                    KeyDefinition keyDef =
                            new KeyDefinition(finder, use, collationName,
                                              visitor.getExecutable().getNamedCollation(collationName));
                    // The index is typed by the primitive type of the key expression, and records
                    // whether untyped values are converted for comparison.
                    keyDef.setIndexedItemType((BuiltInAtomicType)keyType.getPrimitiveItemType());
                    keyDef.setConvertUntypedToOther(convertUntyped);
                    // The local part is "kk" followed by 100 plus the current number of key
                    // definitions. Example: with 3 definitions already registered the name ends in
                    // kk103, so each registration gets a different suffix.
                    StructuredQName keyName =
                            new StructuredQName("saxon",
                                                "http://saxon.sf.net/",
                                                "kk" +
                                                (100 +
                                                 executable.getKeyManager().getNumberOfKeyDefinitions()));
                    // A value comparison such as eq requires strict comparison in the index,
                    // unlike a general comparison.
                    if (filterExp.getFilter() instanceof ValueComparison) {
                        keyDef.setStrictComparison(true);
                    }

                    try {
                        executable.getKeyManager().addKeyDefinition(keyName, keyDef,
                                                               visitor.getConfiguration());
                    }
                    catch (XPathException e) {
                        // A failure to register the generated key is turned into an AssertionError
                        // rather than returned as an XPathException.
                        throw new AssertionError(e);
                    }

                    KeyDefinitionSet keySet = executable.getKeyManager().getKeyDefinitionSet(keyName);
                    ForExpression forExp;
                    Expression result;
                    // When origin's cardinality code is not 16384, the key call is made once per
                    // origin item. A for expression binds each item, taken in document order via a
                    // DocumentSorter if origin lacks property 131072, and calls key() with that
                    // item as the third argument. Otherwise a single key() call uses origin
                    // directly.
                    if (origin.getCardinality() != 16384) {
                        forExp = new ForExpression();
                        forExp.setRequiredType(SequenceType.makeSequenceType(origin.getItemType(th),
                                                                          origin.getCardinality()));
                        // The bound variable's local part is "dd" followed by the for expression's
                        // hash code.
                        forExp.setVariableQName(new StructuredQName("dd",
                                                                 "http://saxon.sf.net/",
                                                                 "dd" +
                                                                 forExp.hashCode()));
                        Expression sequence = origin;
                        if ((origin.getSpecialProperties() & 131072) == 0) {
                            sequence = new DocumentSorter(origin);
                        }

                        forExp.setSequence(sequence);
                        LocalVariableReference reference = new LocalVariableReference(forExp);
                        forExp.setAction(KeyFn.internalKeyCall(keySet,
                                                            keyName.getDisplayName(),
                                                            search, reference));
                        result = forExp;
                    }
                    else {
                        result = KeyFn.internalKeyCall(keySet,
                                                    keyName.getDisplayName(),
                                                    search, origin);
                    }

                    ExpressionTool.copyLocationInfo(filterExp, result);
                    trace("Replaced filter expression with call to key function: ",
                          result);
                    return result;
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * Handles base[inner][outer] when outer is not indexable. base[inner] is converted to a key
     * call and outer is reapplied to the result as a new FilterExpression. Returns null when base
     * is not a filter or the inner conversion fails.
     */
    private Expression tryConvertingInnerPredicate(FilterExpression filterExp,
    ExpressionVisitor visitor,
    Expression origin) throws XPathException {
        Expression base = filterExp.getBaseExpression();
        if (base instanceof FilterExpression) {
            Expression filter = filterExp.getFilter();
            Expression inner = convertFilterExpressionToKey((FilterExpression)base,
                                                         visitor, origin);
            if (inner != null) {
                FilterExpression result = new FilterExpression(inner, filter);
                ExpressionTool.copyLocationInfo(filterExp, result);
                return result;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Lifts a predicate on the last step of a path to the outside. Example: a/b/c[p] collects
     * steps [a, b], finds c[p] and rebuilds (a/(b/c))[p]. Returns null when the last step is not a
     * FilterExpression or its predicate is positional, because lifting would change what
     * position() means.
     */
    public FilterExpression convertToFilterExpression(PathExpression pathExp,
    TypeHierarchy th) throws XPathException {
        Expression first = pathExp.getFirstStep();
        Expression rest = pathExp.getRemainingSteps();
        ArrayList steps = new ArrayList(3);
        steps.add(first);

        while (rest instanceof PathExpression) {
            steps.add(((PathExpression)rest).getFirstStep());
            rest = ((PathExpression)rest).getRemainingSteps();
        }

        if (rest instanceof FilterExpression &&
            !((FilterExpression)rest).isPositional(th)) {
            Expression filter = ((FilterExpression)rest).getFilter();
            Expression base = ((FilterExpression)rest).getBaseExpression();
            boolean baseIsFilter = base instanceof FilterExpression;

            // Rebuilding from the last collected step back to the first keeps the right-nested
            // shape of the original path. Example: steps [a, b] and base c give a/(b/c).
            for (int i = steps.size() - 1; i >= 0; --i) {
                base = new PathExpression((Expression)steps.get(i), base);
            }

            // If the lifted predicate's own base was a filter, the rebuilt path has a predicate on
            // its last step again, so it is lifted recursively. This lets stacked predicates all
            // reach the outer level.
            if (base instanceof PathExpression && baseIsFilter) {
                FilterExpression inner =
                    convertToFilterExpression((PathExpression)base, th);
                if (inner != null) {
                    base = inner;
                }
            }

            // A boolean predicate is split into stacked single predicates instead of being kept
            // whole.
            if (filter instanceof BooleanExpression) {
                return expandComplexFilter(base, filter);
            }
            else {
                FilterExpression result = new FilterExpression(base, filter);
                ExpressionTool.copyLocationInfo(pathExp, result);
                trace(
                "Moved predicate to outer level of path expression: ", result);
                return result;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Stacks one FilterExpression per component returned by BooleanExpression.listAndComponents,
     * in list order. Example: components [p, q] turn base into (base[p])[q]. Each new layer copies
     * the location of the expression it wraps.
     */
    private FilterExpression expandComplexFilter(Expression base,
    Expression filter) {
        ArrayList components = new ArrayList(4);
        BooleanExpression.listAndComponents(filter, components);

        for (int i = 0; i < components.size(); ++i) {
            FilterExpression filterExp = new FilterExpression(base,
                                                       (Expression)components.get(i));
            ExpressionTool.copyLocationInfo(base, filterExp);
            base = filterExp;
        }

        trace(
        "Split composite predicate into multiple predicates: ",
        base);
        return (FilterExpression)base;
    }

    /**
     * Only a ComparisonExpression whose singleton operator code is 44 can be indexed. Anything
     * else returns 0, otherwise the sign from isIndexableComparison.
     */
    public int isIndexableFilter(Expression filter) {
        return filter instanceof ComparisonExpression &&
               ((ComparisonExpression)filter).getSingletonOperator() == 44 ?
               isIndexableComparison((ComparisonExpression)filter) : 0;
    }

    /**
     * Returns 1 when the left operand has a dependency bit in mask 30, the right has none, and the
     * left has no bit 128. The mirror case returns -1 and all other cases return 0. Example: both
     * sides with bits in 30 give 0, since neither side alone can serve as key.
     */
    private static int isIndexableComparison(ComparisonExpression comparison) {
        Expression left = comparison.getOperands()[0];
        Expression right = comparison.getOperands()[1];
        boolean leftDependsOnFocus = (left.getDependencies() & 30) != 0;
        boolean leftDependsOnLocals = (left.getDependencies() & 128) != 0;
        boolean rightDependsOnFocus = (right.getDependencies() & 30) != 0;
        boolean rightDependsOnLocals = (right.getDependencies() & 128) != 0;
        if (leftDependsOnFocus && !rightDependsOnFocus && !leftDependsOnLocals) {
            return 1;
        }
        else if (rightDependsOnFocus && !leftDependsOnFocus && !rightDependsOnLocals) {
            return -1;
        }
        else {
            return 0;
        }
    }

    /**
     * Builds an IndexedValue directly from an iterator the caller has already opened.
     */
    public ValueRepresentation makeIndexedValue(SequenceIterator iterator) throws XPathException {
        return new IndexedValue(iterator);
    }

    /**
     * An IndexedFilterExpression can have the variable replaced by "." only if its base reference
     * can be replaced and its filter does not depend on the binding. All other expressions use the
     * base optimizer's rule.
     */
    public boolean isVariableReplaceableByDot(Expression exp,
    Binding[] binding) {
        if (exp instanceof IndexedFilterExpression) {
            VariableReference base = ((IndexedFilterExpression)exp).getBaseExpression();
            Expression filter = (Expression)((IndexedFilterExpression)exp).getFilter();
            return isVariableReplaceableByDot(base, binding) && !ExpressionTool.dependsOnVariable(filter,
                                                                                           binding);
        }
        else {
            return OptimizerSA.super.isVariableReplaceableByDot(exp, binding);
        }
    }

    /**
     * When the path starts with a variable and the remaining steps have property 131072, the
     * sorter is wrapped in a ConditionalSorter. Its condition is exists() over TailExpression(ref,
     * 2) on a copy of the variable reference. The copy is needed because the original reference
     * stays in the path.
     */
    public Expression makeConditionalDocumentSorter(DocumentSorter sorter,
    PathExpression path) {
        Expression first = path.getFirstStep();
        Expression rest = path.getRemainingSteps();
        int props = rest.getSpecialProperties();
        if (first instanceof VariableReference && (props & 131072) != 0) {
            VariableReference ref = (VariableReference)((VariableReference)first).copy();
            TailExpression tail = new TailExpression(ref, 2);
            FunctionCall exists = SystemFunction.makeSystemFunction("exists", new Expression[] {tail});
            return new ConditionalSorter(exists, sorter);
        }
        else {
            return sorter;
        }
    }

    /**
     * Inlines a call only when the body calls no other functions, cannot reach a result-document
     * or template instruction, has an expression size of 15 or less, and is not a memo function.
     * Otherwise, or if copying or recompiling fails, the original call is returned.
     */
    public Expression tryInlineFunctionCall(UserFunctionCall call,
    ExpressionVisitor visitor, ItemType contextItemType) {
        UserFunction function = call.getFunction();
        ArrayList calledFunctions = new ArrayList(10);
        ExpressionTool.gatherCalledFunctions(function.getBody(), calledFunctions);
        // Only small, non-recursive, non-memo functions without result documents are inlined
        boolean inlineable = calledFunctions.isEmpty() && !maybeCreatesResultDocument(function.getBody()) &&
                     ExpressionTool.expressionSize(function.getBody()) <= 15 &&
                     !function.isMemoFunction();
        if (inlineable) {
            Expression body;
            try {
                // The body is copied so the function's own body is not rewritten; a body that
                // cannot be copied prevents inlining.
                body = function.getBody().copy();
            }
            catch (UnsupportedOperationException e) {
                return call;
            }

            UserFunctionParameter[] params = function.getParameterDefinitions();

            // Wraps the body in one let per parameter, working from last to first so the first
            // parameter's let ends up outermost. Example: params (x, y) give let x := arg0 return
            // let y := arg1 return body. References to each parameter are rebound to its let.
            for (int i = params.length - 1; i >= 0; --i) {
                UserFunctionParameter param = params[i];
                LetExpression let = new LetExpression();
                let.setRequiredType(param.getRequiredType());
                let.setVariableQName(param.getVariableQName());
                let.setSequence(call.getArguments()[i]);
                let.setAction(body);
                ExpressionTool.rebindVariableReferences(body, param, let);
                body = let;
            }

            // The new tree is given the call's container, so it belongs where the call was.
            body.setContainer(call.getContainer());

            try {
                trace("Moved function " +
                      function.getFunctionName().getDisplayName() + " inline: ",
                      body);
                // The inlined tree goes through simplify, typeCheck and optimize in that order, as
                // if freshly parsed. Any XPathException on the way falls back to the call.
                return body.simplify(visitor).typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
            }
            catch (XPathException e) {
                return call;
            }
        }
        else {
            return call;
        }
    }

    /**
     * Depth-first search returning true as soon as the expression or any subexpression is a
     * ResultDocument, CallTemplate, ApplyTemplates, NextMatch or ApplyImports. It returns false
     * only after every child has been checked.
     */
    private static boolean maybeCreatesResultDocument(Expression exp) {
        if (!(exp instanceof ResultDocument) && !(exp instanceof CallTemplate) &&
            !(exp instanceof ApplyTemplates) && !(exp instanceof NextMatch) &&
            !(exp instanceof ApplyImports)) {
            Iterator iter = exp.iterateSubExpressions();

            Expression child;
            do {
                if (!iter.hasNext()) {
                    return false;
                }

                child = (Expression)iter.next();
            } while (!maybeCreatesResultDocument(child));

            return true;
        }
        else {
            return true;
        }
    }

    /**
     * Offers global promotion through a PromotionOffer with action code 15 and the visitor. If
     * promote returns null, the input expression is kept.
     */
    public Expression promoteExpressionsToGlobal(Expression exp,
    ExpressionVisitor visitor) throws XPathException {
        PromotionOffer offer = new PromotionOffer(this);
        offer.action = 15;
        offer.visitor = visitor;
        Expression result = exp.promote(offer);
        return result != null ? result : exp;
    }

    /**
     * Rewrites a Choose with at least 4 conditions into a SwitchExpression. Every non-default
     * branch must test the same expression against an atomic literal of one ordered primitive
     * type, using singleton operator 44. Any branch that breaks this returns the Choose unchanged.
     * Queries generating Java code are never rewritten.
     */
    public Expression trySwitch(Choose choose,StaticContext env) {
        if (env instanceof QueryModule &&
            ((QueryModule)env).getUserQueryContext().isGeneratingJavaCode()) {
            return choose;
        }
        else {
            Expression[] conditions = choose.getConditions();
            Expression[] actions = choose.getActions();
            if (conditions.length < 4) {
                return choose;
            }
            else {
                // Every branch must compare the same expression with an atomic literal of one ordered type
                TypeHierarchy th = getConfiguration().getTypeHierarchy();
                Expression switchOperand = null;
                BuiltInAtomicType type = null;
                XPathContext early = env.makeEarlyEvaluationContext();
                HashMap cases = new HashMap(conditions.length);
                StringCollator collator = env.getCollation(env.getDefaultCollationName());
                // Without a trailing default branch, an unmatched operand gives the empty
                // sequence.
                Expression defaultAction = new Literal(EmptySequence.getInstance());

                for (int i = 0; i < conditions.length; ++i) {
                    Expression condition = conditions[i];
                    // Only the last condition, and only when it is the constant true, becomes the
                    // default. Example: 5 conditions ending in true give 4 cases plus a default.
                    boolean isDefault = i == conditions.length - 1 &&
                                  Literal.isConstantBoolean(condition, true);
                    if (isDefault) {
                        defaultAction = actions[i];
                    }
                    else {
                        if (!(condition instanceof ComparisonExpression)) {
                            return choose;
                        }

                        // General comparisons are rejected even when their operator code is 44, so
                        // only other comparison kinds reach the operator check.
                        if (condition instanceof GeneralComparison) {
                            return choose;
                        }

                        int op = ((ComparisonExpression)condition).getSingletonOperator();
                        if (op != 44) {
                            return choose;
                        }

                        Expression[] operands = ((ComparisonExpression)condition).getOperands();
                        Expression lhs = operands[0];
                        Expression rhs = operands[1];
                        if (!Literal.isAtomic(rhs)) {
                            return choose;
                        }

                        // The first branch fixes the switch operand and its literal's primitive
                        // type, which must be ordered. Later branches must have an equal left
                        // operand and the same primitive type.
                        if (i == 0) {
                            switchOperand = lhs;
                            type = (BuiltInAtomicType)rhs.getItemType(th).getPrimitiveItemType();
                            if (!type.isOrdered()) {
                                return choose;
                            }
                        }
                        else {
                            if (!switchOperand.equals(lhs)) {
                                return choose;
                            }

                            if (!type.equals(rhs.getItemType(th).getPrimitiveItemType())) {
                                return choose;
                            }
                        }

                        try {
                            // Case keys are comparison keys computed with the default collation in
                            // an early evaluation context. A null key, or a key that needs a
                            // dynamic context, abandons the rewrite.
                            Object key = ((AtomicValue)((Literal)rhs).getValue()).getXPathComparable(false,
                                                                                                     collator, early);
                            if (key == null) {
                                return choose;
                            }

                            // For a duplicate key the first branch's action is kept, since a
                            // Choose would take the first true branch.
                            if (cases.get(key) == null) {
                                cases.put(key, actions[i]);
                            }
                        }
                        catch (NoDynamicContextException e) {
                            return choose;
                        }
                    }
                }

                return new SwitchExpression(switchOperand, cases, defaultAction, collator);
            }
        }
    }

    /**
     * Replaces an expression with a reference to a new non-parameter global variable. Its name
     * ends in "gg" plus the definition's hash code, and its required type comes from the
     * expression's item type and cardinality. The definition gets a slot in the executable's
     * global variable map, is compiled, type-checked and initialised, and the returned
     * VariableReference is registered with it.
     */
    public Expression extractGlobalVariables(Expression exp,
    ExpressionVisitor visitor) throws XPathException {
        Executable executable = visitor.getExecutable();
        GlobalVariableDefinition def = new GlobalVariableDefinition();
        def.setIsParameter(false);
        // Location is taken from the expression before any LazyExpression wrapper is removed
        // below.
        def.setSystemId(exp.getSystemId());
        def.setLineNumber(exp.getLineNumber());
        if (exp instanceof LazyExpression) {
            exp = ((LazyExpression)exp).getBaseExpression();
        }

        def.setValueExpression(exp);
        def.setRequiredType(SequenceType.makeSequenceType(exp.getItemType(executable.getConfiguration().getTypeHierarchy()),
                                                         exp.getCardinality()));
        StructuredQName name = new StructuredQName("gg",
                                                 "http://saxon.sf.net/",
                                                 "gg" +
                                                 def.hashCode());
        def.setVariableQName(name);
        // The slot is allocated under the generated name before compile, which receives it
        // together with the executable.
        int slot = executable.getGlobalVariableMap().allocateSlotNumber(name);
        VariableReference ref = new VariableReference();
        def.registerReference(ref);
        GlobalVariable var = def.compile(executable, slot);
        visitor.setExecutable(executable);
        def.typeCheck(visitor);
        var.init(exp, name);
        trace(
        "Extracted global variable: ", exp);
        return ref;
    }

}
