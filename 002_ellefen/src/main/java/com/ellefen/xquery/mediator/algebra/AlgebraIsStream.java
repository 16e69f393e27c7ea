package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.Set;

/**
 * A utility that can determine whether a given repeated expression can be evaluated in streaming fashion.
 */
public class AlgebraIsStream {
    /**
     * Returns <code>true</code> if the first for clause of the given expression denoting a repeated expression can
     * be evaluated in streaming fashion, <code>false</code> if not.
     *
     * @param operator               the operator denoting the repeated expression
     * @param allVariablesUsedOnce   a set containing all variable that are used only once
     * @param allDeclaredVariables   a set containing all declared variables
     * @return                       <code>true</code> if the first for clause of the given expression denoting a
     *                               repeated expression can be evaluated in streaming fashion, <code>false</code> if
     *                               not
     * @throws XQueryException       when a dynamic error occured that prevented this method from producing correct
     *                               results
     */
    public static boolean isStream(XOperator operator, Set allVariablesUsedOnce, Set allDeclaredVariables)
        throws XQueryException {
        // The caller must pass non-empty sets, and the operator must refer to at least one
        // declared variable, or no chain could start.
        assert(operator != null);
        assert(allVariablesUsedOnce != null);
        assert(!allVariablesUsedOnce.isEmpty());
        assert(allDeclaredVariables != null);
        assert(!allDeclaredVariables.isEmpty());
        assert(!SetUtility.intersectIsEmpty(allDeclaredVariables, operator.getAllExternalVariables()));
        // A new visitor for each call, so no state from an earlier check carries over.
        return new AlgebraIsStreamVisitor().isStream(operator, allVariablesUsedOnce, allDeclaredVariables);
    }

    /**
     * A visitor to determine if a given repeated expression can be evaluated in streaming fashion.
     *
     * <p><b>Design</b><br>
     * This utility visits each operator in order, and any one that does not qualify us as "streamable" stops us
     * from being "streamable". The rules for this essentially say, "don't do anything that you can't do in
     * streamable fashion".</p>
     */
    private static class AlgebraIsStreamVisitor extends AlgebraPreOrderVisitor {
        /**
         * Variable used for synchronizing with successively applied operators and to determine which variables
         * are allowed to be used in XSelect expressions.
         */
        private String variable;

        /**
         * Variable used to determine which variables are allowed to be used in XSelect expressions. In certain cases,
         * positional variables are allowed (where they would normally not be allowed when streaming).
         */
        private String positionalVariable;

        /**
         * Indicates whether we can evaluate the given operator in streaming fashion.
         */
        private boolean isStream;

        /**
         * Set containing the variables that are used once.
         */
        private Set allVariablesUsedOnce;

        /**
         * Set containing the variables that are declared (by a source).
         */
        private Set allDeclaredVariables;

        /**
         * Traverses the operator tree to determine whether we can evaluate the given operator in streaming fashion.
         *
         * @param operator                  the operator to test
         * @param allVariablesUsedOnce      a set containing the variables that are used once
         * @param allDeclaredVariables      a set containing the variables that are declared (by a source)
         * @return                          <code>true</code> if we can evaluate the given operator in streaming
         *                                  fashion, <code>false</code> if not
         * @throws XQueryException          when a dynamic error occurred that made it impossible for this method to
         *                                  produce the correct results
         */
        private boolean isStream(XOperator operator, Set allVariablesUsedOnce, Set allDeclaredVariables)
            throws XQueryException {
            assert(operator != null);
            // Only the built-in XQuery source or a stream source may own the operator being
            // tested.
            assert(operator.getSourceInfo() == null || operator.getSourceInfo().getSourceId() ==
                   SourceId.SOURCEID_BUILTIN_XQUERY || operator.getSourceInfo().getSourceId().isStream());
            assert(allVariablesUsedOnce != null);
            assert(!allVariablesUsedOnce.isEmpty());
            assert(allDeclaredVariables != null);
            assert(!allDeclaredVariables.isEmpty());
            assert(!SetUtility.intersectIsEmpty(allDeclaredVariables, operator.getAllExternalVariables()));
            // A null tracked variable means the chain has not started yet. The first XEvaluate or
            // XUngroup must then start it from a declared variable.
            variable = null;
            isStream = true;
            this.allVariablesUsedOnce = allVariablesUsedOnce;
            this.allDeclaredVariables = allDeclaredVariables;
            // Once isStream is cleared, no visit in this class sets it back to true.
            operator.accept(this);
            return isStream;
        }

        /**
         * XDeclare needs stable sized row sets, so we cannot stream it.
         *
         * @param declare                           the <code>XDeclare</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XDeclare declare) throws XQueryException {
            isStream = false;
        }

        /**
         * XDJoin can be streamed if both its left and its right child can be streamed. The right child is only
         * visited if the left child can be streamed.
         *
         * @param join                              the <code>XDJoin</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XDJoin join) throws XQueryException {
            // The left child is visited first because it sets up the tracked variable that the
            // right child must continue from. Stopping when the left child fails also keeps the
            // visits that assert isStream from running after a failure.
            join.getLeftChild().accept(this);
            if (isStream) {
                join.getRightChild().accept(this);
            }
        }

        /**
         * XEvaluate can be evaluated in streaming fashion as long as its external variable equals the existing
         * variable and once this has been established the target variable is the variable that is to be "tracked".
         *
         * @param evaluate                          the <code>XEvaluate</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XEvaluate evaluate) throws XQueryException {
            assert(isStream);
            Set allExternalVariables = evaluate.getAllExternalVariables();
            // Exactly one external variable is expected here, so the first element returned by the
            // iterator is the only one.
            assert(allExternalVariables.size() == 1);
            String externalVariable = (String)allExternalVariables.iterator().next();
            // Only a variable in allVariablesUsedOnce may feed the chain. Any other variable stops
            // streaming.
            if (allVariablesUsedOnce.contains(externalVariable)) {
                // With no variable tracked yet, the chain may start only at a variable declared by
                // a source.
                if (variable == null && allDeclaredVariables.contains(externalVariable)) {
                    variable = evaluate.getTargetVariable();
                } else if (variable != null && variable.compareTo(externalVariable) == 0) {
                    variable = evaluate.getTargetVariable();
                } else {
                    isStream = false;
                }
            } else {
                isStream = false;
            }
        }

        /**
         * XEvery is not expected in a repeated expression that is checked for streaming.
         *
         * @param every                             the <code>XEvery</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XEvery every) throws XQueryException {
            // This visit is only an assert. With assertions disabled it does nothing and leaves
            // isStream unchanged. The same holds for the other visits that only assert false.
            assert(false);
        }

        /**
         * XFunction accesses external modules so we can always assume external actions. We cannot stream this
         * operator therefore.
         *
         * @param function                          the <code>XFunction</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XFunction function) throws XQueryException {
            isStream = false;
        }

        /**
         * XIf is not expected in a repeated expression that is checked for streaming.
         *
         * @param ifOperator                        the <code>XIf</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XIf ifOperator) throws XQueryException {
            assert(false);
        }

        /**
         * XJoin is not supported so we cannot stream it.
         *
         * @param join                              the <code>XJoin</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XJoin join) throws XQueryException {
            isStream = false;
        }

        /**
         * XLet can be evaluated in streaming fashion as long as its external variable equals the existing variable
         * and once this has been established the target variable is the variable that is to be "tracked".
         *
         * @param let                               the <code>XLet</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XLet let) throws XQueryException {
            assert(isStream);
            // The asserts below expect the base visit to leave the tracked variable equal to this
            // let's source variable whenever streaming still holds.
            super.visit(let);
            assert(!isStream || (variable != null));
            assert(!isStream || (let.getSourceVariable().compareTo(variable) == 0));
            // The let's target then becomes the tracked variable for the operators that follow.
            if (isStream) {
                variable = let.getTargetVariable();
            }
        }

        /**
         * XOuterJoin is not expected in a repeated expression that is checked for streaming.
         *
         * @param join                              the <code>XOuterJoin</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XOuterJoin join) throws XQueryException {
            assert(false);
        }

        /**
         * XProject is visited through its children. If the projection is done by the built-in XQuery source, the
         * expression can only be streamed if the projection declares exactly the tracked variable.
         *
         * @param project                           the <code>XProject</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XProject project) throws XQueryException {
            // Unlike the entry check, source info must be present here. It belongs to a stream
            // source or to the built-in XQuery source.
            assert(project.getSourceInfo().getSourceId().isStream() ||
                   project.getSourceInfo().getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY);
            super.visit(project);
            // The restriction applies only to the built-in source; a projection by a stream source
            // keeps the result of its children. For example, with "b" tracked, declared variables
            // {b} keep streaming, but {b, c} or {c} stop it.
            if (isStream && project.getSourceInfo().getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY) {
                // The only declared variable must be the tracked variable.
                isStream = (project.getAllDeclaredVariables().size() == 1 &&
                            project.getAllDeclaredVariables().contains(variable));
            }
        }

        /**
         * XRename can be evaluated in streaming fashion as long as its external variable equals the existing variable
         * and once this has been established the target variable is the variable that is to be "tracked".
         *
         * @param rename                            the <code>XRename</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XRename rename) throws XQueryException {
            assert(isStream);
            super.visit(rename);
            assert(!isStream || (variable != null));
            assert(!isStream || (rename.getSourceVariable().compareTo(variable) == 0));
            // The rename's target replaces the tracked variable. A positional variable is recorded
            // only when the rename has one, so XSelect may also test on position.
            if (isStream) {
                variable = rename.getTargetVariable();
                if (rename.hasPositionalVariable()) {
                    positionalVariable = rename.getPositionalVariable();
                }
            }
        }

        /**
         * XReturn can only be streamed if its target variable is the tracked variable.
         *
         * @param xr                                the <code>XReturn</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XReturn xr) throws XQueryException {
            super.visit(xr);
            // The returned variable must be the one tracked at the end of the chain. compareTo
            // equal to 0 is plain string equality.
            if (isStream && xr.getTargetVariable().compareTo(variable) != 0) {
                isStream = false;
            }
        }

        /**
         * XSelect can be streamed if its expression uses the tracked variable or the tracked positional variable.
         *
         * @param select                            the <code>XSelect</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XSelect select) throws XQueryException {
            super.visit(select);
            if (isStream) {
                // The expression only has to mention the tracked variable or the positional
                // variable; other variables may appear as well. For example, with "b" tracked and
                // "p" positional, {b, x} and {p} pass, but {c} fails.
                Set expressionVariables = select.getExpressionVariables();
                if (expressionVariables.contains(variable)) {
                    isStream = true;
                } else if (positionalVariable != null && expressionVariables.contains(positionalVariable)) {
                    isStream = true;
                } else {
                    isStream = false;
                }
            }
        }

        /**
         * XSequence is not expected in a repeated expression that is checked for streaming.
         *
         * @param sequence                          the <code>XSequence</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XSequence sequence) throws XQueryException {
            assert(false);
        }

        /**
         * XSome is not expected in a repeated expression that is checked for streaming.
         *
         * @param some                              the <code>XSome</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XSome some) throws XQueryException {
            assert(false);
        }

        /**
         * XSort is not expected in a repeated expression that is checked for streaming.
         *
         * @param sort                              the <code>XSort</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XSort sort) throws XQueryException {
            assert(false);
        }

        /**
         * XSource cannot be streamed.
         *
         * @param source                            the <code>XSource</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XSource source) throws XQueryException {
            // A source operator met during the walk always stops streaming.
            isStream = false;
        }

        /**
         * XTag is not expected in a repeated expression that is checked for streaming.
         *
         * @param tag                               the <code>XTag</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XTag tag) throws XQueryException {
            assert(false);
        }

        /**
         * XTransform is not expected in a repeated expression that is checked for streaming.
         *
         * @param transform                         the <code>XTransform</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XTransform transform) throws XQueryException {
            assert(false);
        }

        /**
         * XUngroup can be evaluated in streaming fashion as long as its source variable equals the existing
         * variable and once this has been established the target variable is the variable that is to be "tracked".
         *
         * @param ungroup                               the <code>XUngroup</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XUngroup ungroup) throws XQueryException {
            assert(isStream);
            // The same rule as XEvaluate applies, but it is checked against the ungroup's source
            // variable instead of its external variables.
            String sourceVariable = ungroup.getSourceVariable();
            if (allVariablesUsedOnce.contains(sourceVariable)) {
                if (variable == null && allDeclaredVariables.contains(sourceVariable)) {
                    variable = ungroup.getTargetVariable();
                } else if (variable != null && variable.compareTo(sourceVariable) == 0) {
                    variable = ungroup.getTargetVariable();
                } else {
                    isStream = false;
                }
            } else {
                isStream = false;
            }
        }

        /**
         * XUpdate is not expected in a repeated expression that is checked for streaming.
         *
         * @param update                            the <code>XUpdate</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XUpdate update) throws XQueryException {
            assert(false);
        }
    }
}
