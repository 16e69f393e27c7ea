package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

/**
 * This class provides means to replace
 * all occurrences of a VarName <i>varName</i> with an expression
 * <i>expr</i> in an expression subtree that starts at the top expression <i>topExpr</i>.
 *
 */
public class SubstituteVarNameVisitor extends SubstituteVisitor
{
    private VarName varName;
    private Expression expr;
    private int substCounter = 0; // A counter to remember the number of replacements
    private NormalizeVisitor normalizeVisitor;

    private Expression startAt = null;
    /**
     * True when the variable's declaration has a normalization context, or when the replacement is
     * a non-atomic expression of kind 34. In that case each inserted copy has its non-atomic
     * kind-34 parts marked for renormalization.
     */
    private boolean containsNodeIfExpr;

    // Flag that reports whether all sort groups below
    // one sort spec shall be renamed.
    private boolean sortGroupsToChange = true;

    /**
     * Constructor
     * @param d_varName A VarName expression. All occurrences of d_varName in the
     * expression tree <i>startAt</i> will be replaced with <i>d_expr</i>
     * @param d_expr The replacement expression
     * @param normalizeVisitor A normalizeVisitor object, needed for cloning and type
     *                         calculations.
     */
    public SubstituteVarNameVisitor(
            VarName d_varName,
            Expression d_expr,
            NormalizeVisitor normalizeVisitor)
            throws com.ellefen.xquery.util.XQueryException
    {
        assert(d_varName != null);
        assert(d_expr != null);
        assert(normalizeVisitor != null);
        assert(d_varName.getVariableDeclaration() != null);

        containsNodeIfExpr = false;
        if (d_varName.getVariableDeclaration().getNormalizationContext() != null) {
            containsNodeIfExpr = true;
        }
        else {
            // If d_expr is a non-atomic if expression,
            // we force renormalizing after subsitution
            if ((d_expr.getExpressionKind() == Expression.IF_EXPR) &&
                (!normalizeVisitor.nvu.isAtomic(d_expr))) {
                containsNodeIfExpr = true;
            }
        }

        this.varName = d_varName;
        this.expr = d_expr;
        this.normalizeVisitor = normalizeVisitor;
    }


    /**
     * Does the substitution at none FLWOR-expression
     *
     * @param d_startAt The expression to be searched for VarName occurrences.
     * @return the result of the substitution starting at <code>d_startAt</code>
     * @throws XQueryException
     */
    public Expression substitute(Expression d_startAt)
        throws com.ellefen.xquery.util.XQueryException
    {
        // This form never renames sort groups.
        return substitute(d_startAt, false /*sort groups not to change*/);
    }

    /**
     * Does the substitution a FLWOR-expression
     *
     * @param d_startAt The expression to be searched for VarName occurrences.
     * @param d_sortGroupsToChange Flag determining whether sort groups
     *                              shall be changed below.
     * @return the result of the substitution starting at <code>d_startAt</code>
     * @throws XQueryException
     */
    public Expression substitute(
            Expression d_startAt,
            boolean d_sortGroupsToChange)
        throws com.ellefen.xquery.util.XQueryException
    {
        startAt = d_startAt;
        // Reset on each call. It can be switched off partway through one traversal.
        sortGroupsToChange = d_sortGroupsToChange;
        return super.substitute(startAt);
    }

    /**
     * Replaces an occurrence of <i>$varName</i> with the replacement expression,
     * using a unique clone after the first replacement.
     * @param d_anode The VarName to be checked and replaced.
     */
    public void visit(VarName d_anode)
        throws com.ellefen.xquery.util.XQueryException
    {
        // Matches by equalsExpression, not identity, so every reference to the variable is
        // replaced.
        if (varName.equalsExpression(d_anode)) {
            Expression exprToSubst = expr;
            // The first occurrence receives expr itself. Later ones receive unique clones, so no
            // node appears in the tree twice. With three references, that is the original plus two
            // clones, and the counter ends at 3.
            if (substCounter > 0) {
                exprToSubst = normalizeVisitor.cloneAndMakeUnique(exprToSubst);
            }

            // check whether the namespace of the variable is different from
            // that of the node. If so, the namespace declarations need to be
            // copied.
            if (!normalizeVisitor.nvu.isAtomic(exprToSubst)) {
                Map nsReferenced = normalizeVisitor.nvu.getInheritedNamespaces(d_anode);
                if (nsReferenced != null) {
                    // Now we need to set a copy of the expression with
                    // the namespaces properly registered
                    if (exprToSubst == expr) {
                        // Even the first occurrence is cloned here. Otherwise expr's namespaces
                        // would change for the clones made later.
                        exprToSubst = normalizeVisitor.cloneAndMakeUnique(expr);
                    }

                    normalizeVisitor.nvu.resetNodeIdAndCopyInheritedNs(exprToSubst, nsReferenced);
                }
            }
            // Take flag into consideration whether sort groups below
            // shall be renamed.
            if (sortGroupsToChange) {
                // Rename of sort groups was triggered. Flag wether all further
                // sort groups can be renamed safely.
                if (!renameSortGroups(exprToSubst))
                    sortGroupsToChange = false;
            }

            // Now that we have created our copy remember the substitution
            substCounter++;
            setSubstituteExpression(exprToSubst);
            
            // Tell expr that varName is no longer a reference to it
            d_anode.getVariableDeclaration().removeReference(d_anode);

            // When the start itself is the variable, its parent becomes the start of the reset and
            // the variable becomes the parent.
            Expression startParentOfSubst = d_anode != startAt ? startAt : d_anode.getParent();
            Expression parentOfSubst = d_anode != startAt ? d_anode.getParent() : d_anode;
            normalizeVisitor.nvu.resetTryNormAndXQType(startParentOfSubst, parentOfSubst, d_anode,
                    normalizeVisitor.nvu.getExprType(d_anode), exprToSubst);

            if (containsNodeIfExpr) {
               // Force re-normalization in order to generate node(if())
               class ForceReNormalizeOfIfExpr extends AllExpressionVisitor implements AllExpressionVisitor.Functor {

                   NormalizeVisitor normalizeVisitor;
                   Expression startExpr;

                   public ForceReNormalizeOfIfExpr(NormalizeVisitor normalizeVisitor, Expression startExpr) {
                       this.normalizeVisitor = normalizeVisitor;
                       this.startExpr = startExpr;
                       setPrePostFunction(this);
                   }

                   public void fPre(Expression expr) throws XQueryException {
                       if ((expr.getExpressionKind() == Expression.IF_EXPR) && (!normalizeVisitor.nvu.isAtomic(expr))) {
                           Expression tmp = expr;
                           // Marks up to, but not including, startExpr. The walk also ends at a
                           // null parent.
                           while ((tmp != null) && (tmp != startExpr)) {
                               tmp.setTryNormalization(true);
                               tmp = tmp.getParent();
                           }
                       }
                   }

                   public void fPost(Expression expr) {}

               }
               // Only the inserted copy is scanned, not the rest of the tree.
               exprToSubst.accept(new ForceReNormalizeOfIfExpr(normalizeVisitor, startAt));
            }
            assert(CheckParentsVisitor.checkExpression(exprToSubst));
        }
    }

    public int getSubstCounter() {
        return substCounter;
    }

    /**
     * Setting 0 makes the next match use the original expression. Any positive value forces a
     * clone.
     */
    public void setSubstCounter(int d_substCounter) {
        substCounter = d_substCounter;
    }


    private boolean renameSortGroups(Expression d_exprToScan)
        throws com.ellefen.xquery.util.XQueryException {
        return normalizeVisitor.nvu.renameSortGroups(d_exprToScan);
    }


}
