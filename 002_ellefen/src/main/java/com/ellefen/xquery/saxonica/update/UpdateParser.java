package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.CardinalityChecker;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ItemChecker;
import com.ellefen.xquery.saxon.expr.LetExpression;
import com.ellefen.xquery.saxon.expr.LocalVariableReference;
import com.ellefen.xquery.saxon.expr.RoleLocator;
import com.ellefen.xquery.saxon.instruct.Block;
import com.ellefen.xquery.saxon.instruct.CopyOf;
import com.ellefen.xquery.saxon.om.StructuredQName;
import com.ellefen.xquery.saxon.pattern.AnyNodeTest;
import com.ellefen.xquery.saxon.query.QueryModule;
import com.ellefen.xquery.saxon.query.QueryParser;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.SequenceType;

import java.util.ArrayList;
import java.util.List;
import com.ellefen.xquery.saxon.expr.Token;

/**
 * This class parses an extended syntax in which XQuery expressions are supplemented by
 * XQuery Update syntax.
 */

public class UpdateParser extends QueryParser {

    boolean foundRevalidationDeclaration = false;
    int revalidationMode = 4;   // skip

    /**
    * Parse a RevalidationDeclaration
    */

    protected void parseRevalidationDeclaration() throws XPathException {
        // Only one revalidation declaration is permitted per module.
        if (foundRevalidationDeclaration) {
            grumble("declare revalidation appears more than once", "XUST0003");
        }
        foundRevalidationDeclaration = true;
        nextToken();
        expect(201);    // name
        int mode;
        // Mode codes: strict is 1, lax is 2 and skip is 4. An unrecognised name is reported and
        // then treated as skip.
        if ("strict".equals(t.currentTokenValue)) {
            mode = 1;
        } else if ("lax".equals(t.currentTokenValue)) {
            mode = 2;
        } else if ("skip".equals(t.currentTokenValue)) {
            mode = 4;
        } else {
            grumble("revalidation mode must be 'strict', 'lax', or 'skip'");
            mode = 4;
        }
        ((QueryModule)env).setRevalidationMode(mode);
        // Moves past the mode name.
        nextToken();
    }

    /**
    * Parse an updating function declaration
    */

    protected void parseUpdatingFunctionDeclaration() throws XPathException {
        parseFunctionDeclaration(true);
    }

    /**
     * Parse ExprSingle
     * @return the resulting subexpression
     * @throws XPathException if a static error is encountered
     */

     protected Expression parseExprSingle() throws XPathException {
         // The update keywords are recognised here. Every other token falls back to the ordinary
         // XQuery grammar.
         switch (t.currentToken) {
             case Token.INSERT_NODE:   // insert
                return parseInsertExpression();
             case Token.DELETE_NODE:   // delete
                return parseDeleteExpression();
             case Token.REPLACE_NODE:   // replace node
                return parseReplaceNodeExpression();
             case Token.REPLACE_VALUE:   // replace value of node
                return parseReplaceValueExpression();
             case Token.RENAME_NODE:   // rename
                return parseRenameExpression();
             case Token.COPY:  // copy
                return parseTransformExpression();
             default:
                return super.parseExprSingle();
         }
     }

    /**
     * Parse a TransformExpr
     *
     *  "copy" "$" VarName ":=" ExprSingle
     *  ("," "$" VarName ":=" ExprSingle)* "modify" ExprSingle "return" ExprSingle
     *
     * @return the resulting subexpression
     * @throws XPathException if a static error is encountered
     */

    private Expression parseTransformExpression() throws XPathException {
        // This is the offset of the first "copy" token. It becomes the location of the whole
        // expression.
        int offset = t.currentTokenStartOffset;

        List clauses = new ArrayList(4);
        // Each call consumes one "copy" keyword and all comma-separated bindings after it.
        while (t.currentToken == Token.COPY) {
            parseCopyClause(clauses);
        }
        int off = t.currentTokenStartOffset;
        expect(60);     // modify
        t.setState(0);
        nextToken();
        Expression modifyOp = parseExprSingle();
        modifyOp = makeTracer(off, modifyOp, 2014, null);
        off = t.currentTokenStartOffset;
        expect(25);     // return
        t.setState(0);
        nextToken();
        Expression returnOp = parseExprSingle();
        returnOp = makeTracer(off, returnOp, 2014, null);
        // Captures the revalidation mode that is in effect when this transform is parsed.
        int revalidationMode = ((QueryModule)env).getRevalidationMode();
        final CopyModifyExpression qm = new CopyModifyExpression(modifyOp, returnOp, revalidationMode);
        Expression exp = qm;

        // Clauses are wrapped from last to first, so the first clause ends up outermost. For "copy
        // $a := X, $b := Y", the result is let $a := X return (let $b := Y return qm), and the
        // bindings list holds [$b, $a].
        List bindings = new ArrayList(clauses.size());
        for (int i=clauses.size()-1; i>=0; i--) {
            LetExpression let = ((CopyClause)clauses.get(i)).binding;
            bindings.add(new LocalVariableReference(let));
            let.setAction(exp);
            exp = let;

        }
        // The copy-modify expression receives references to every copy variable.
        qm.setCopyBindings(Block.makeBlock(bindings));
        
        // Undeclared only after modify and return are parsed, so the variables stay in scope for
        // both. There is one undeclare per clause.
        for (int i=clauses.size()-1; i>=0; i--) {
            undeclareRangeVariable();
        }

        setLocation(exp, offset);
        return exp;
    }

    private static class CopyClause {
        public int offset;
        public LetExpression binding;
    }

    private void parseCopyClause(List clauses) throws XPathException {
        boolean first = true;
        do {
            CopyClause clause = new CopyClause();
            if (first) {
                // set the location info for the whole clause to start on the "copy" keyword
                clause.offset = t.currentTokenStartOffset; // location info for this variable declaration
            }
            clauses.add(clause);
            nextToken();   // skip the "copy" or "," token
            if (first) {
                first = false;
            } else {
                // set the location info for subsequent variable declarations to start on the variable name
                clause.offset = t.currentTokenStartOffset; // location info for this variable declaration
            }
            expect(21);     // $
            nextToken();
            expect(201);    // name

            String var = t.currentTokenValue;
            LetExpression let = new LetExpression();
            StructuredQName varName = makeStructuredQName(var, false);
            // Each copy variable is typed as exactly one node.
            let.setRequiredType(SequenceType.SINGLE_NODE);
            let.setVariableQName(varName);
            clause.binding = let;
            nextToken();
            expect(52);     // :=
            nextToken();
            Expression value;
            value = parseExprSingle();
            RoleLocator role = new RoleLocator(10, "copyModify", 0);
            role.setErrorCode("XUTY0013");
            // A non-node value fails with XUTY0013.
            value = new ItemChecker(value, AnyNodeTest.getInstance(), role);
            // the copied value must be exactly one node
            value = CardinalityChecker.makeCardinalityChecker(value, 16384, role);
            // The variable is bound to a copy marked for update, so the modify clause works on the
            // copy rather than on the source node.
            CopyOf copy = new CopyOf(value, true, 4, null, true);
            copy.setCopyForUpdate(true);
            let.setSequence(copy);

            // Declared after its value is parsed. The variable is therefore not visible in its own
            // initializer, but it is visible in later clauses.
            declareRangeVariable(let);

        } while (t.currentToken == Token.COMMA);  // ,
    }


    /**
     * Parse the InsertExpr
     *
     *  "insert" ("node" | "nodes") ExprSingle
     *  ( "as" ( "first" | "last" ) "into" )?
     *  ExprSingle   /    "after"      ExprSingle  /   "before"    ExprSingle
     *  This returns an InsertExpr
     */

    private Expression parseInsertExpression() throws XPathException {
        nextToken();// skip the word "insert"
        Expression source = parseExprSingle();
        // After "as", only "first into" or "last into" may follow. Otherwise the token must be one
        // of the three plain positions.
        int operator = t.currentToken;
        if (operator == 63) {   // as
            nextToken();
            if (t.currentToken == Token.FIRST_INTO || t.currentToken == Token.LAST_INTO) {   // first into, last into
                operator = t.currentToken;
            } else {
                grumble("Expected 'as first into' or 'as last into'");
            }
        } else if (operator == 97 || operator == 98 || operator == 99) {
            // OK
        } else {
            grumble("insert position must be one of: before | after | as first into | as last into | into");
        }
        // Skips the position keyword. This also happens after a reported error.
        nextToken();
        Expression dest = parseExprSingle();
        // The construction mode in effect at parse time is stored with the expression.
        return new InsertExpression(source, dest, operator, ((QueryModule)env).getConstructionMode());
    }

    /**
     * Parse the DeleteExpr
     *
     *  "delete" ("node" | "nodes") ExprSingle
     *
     */

    private Expression parseDeleteExpression() throws XPathException {
        nextToken();// skip the word "delete"
        Expression target = parseExprSingle();
        return new DeleteExpression(target);
    }


    /**
     * Parse the 'replace node' expression
     *
     *  "replace" ("value" "of")? "node"
     *   ExprSingle
     *   "with" ExprSingle
     *
     */
    private Expression parseReplaceNodeExpression() throws XPathException {
        // The "replace" token also covers "node", so one nextToken reaches the target expression.
        nextToken();// skip the word "replace"
        Expression target = parseExprSingle();
        expect(100);    // with
        nextToken();
        Expression replacement = parseExprSingle();
        return new ReplaceNodeExpression(target, replacement, ((QueryModule)env).getConstructionMode());
    }

    /**
     * Parse the 'replace value of node' expression
     *
     *  "replace" ("value" "of")? "node"
     *   ExprSingle
     *   "with" ExprSingle
     *
     */
    private Expression parseReplaceValueExpression() throws XPathException {
        nextToken();// skip the word "replace"
        Expression target = parseExprSingle();
        expect(100);    // with
        nextToken();
        Expression replacement = parseExprSingle();
        return new ReplaceValueExpression(target, replacement);
    }

    /**
     * Parse the 'rename node' expression
     *
     *  "rename" "node"
     *      ExprSingle
     *      "as"
     *      ExprSingle
     *
     */
    private Expression parseRenameExpression() throws XPathException {
        nextToken();// skip the word "rename"
        Expression target = parseExprSingle();
        expect(63);     // as
        nextToken();
        Expression newName = parseExprSingle();
        // The namespace resolver and default element namespace are captured now, from the static
        // context, to resolve the new name.
        return new RenameExpression(target, newName, env.getNamespaceResolver(), env.getDefaultElementNamespace());
    }

}
