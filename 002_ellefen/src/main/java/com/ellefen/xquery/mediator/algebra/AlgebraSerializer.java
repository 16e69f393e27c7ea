/*
 * Renders a mediator algebra operator tree as indented text for logging and debugging, in one of
 * two forms. getString walks the tree with a private visitor that turns each operator into a node
 * named after its class, carrying a sorted map of short attribute keys for variables, quantifiers,
 * expression, source and flags. getXQueryString walks it with a second visitor that labels nodes
 * with XQuery-like clause text instead. Each public method creates a fresh TreeSerializer, opens
 * it with beginTree, fills it through accept, and closes it with endTree before reading the
 * string. The Algebra log overload keeps the last rendering on the Algebra, so an unchanged plan
 * is logged only by name.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.TreeSerializer;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The AlgebraSerializer.
 * <p>
 * The serializer produces a tree representation of the supplied algebra,
 * either as a list of operators with their attributes or as an XQuery-like text.
 */
public class AlgebraSerializer {

    /**
     * Private because the class is used only through its static methods; all rendering state lives
     * in the per-call visitor and TreeSerializer.
     */
    private AlgebraSerializer() {
        // The constructor is never invoked.
    }

    /**
     * Logs a string representation of the supplied algebra with the name serializeName if logging is enabled 
     */
    public static void log(XOperator algebra, String serializeName) throws com.ellefen.xquery.util.XQueryException {
        // The logger is looked up on each call. isLoggable is tested before getString, so the tree
        // walk and string building are skipped entirely when logging is off.
        Logger logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;        
        if ( logger.isLoggable() ) {
            logger.log(getString(algebra, serializeName));
        }
    }

    /**
     * Logs a string representation of the supplied algebra with the name serializeName.
     * If the plan did not change since the last call only the name is logged.
     */
    public static void log(com.ellefen.xquery.mediator.algebra.Algebra algebra, String serializeName) throws com.ellefen.xquery.util.XQueryException {
        // Unlike the XOperator overload, this one does not test isLoggable itself. Callers must
        // check first; the assertion below is the only guard and is active only when assertions
        // are enabled.
        Logger logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;        
        // Note : only call the function if logging set, assert if logging not set
        assert(logger.isLoggable());

        // The cached log holds the plan rendered with an empty name, so the comparison ignores
        // serializeName. A plan logged as step A and then, unchanged, as step B matches, and only
        // B's name is printed.
        String log = algebra.getLog();
        String str = getString(algebra.getRoot(), "");
        // A null log means nothing has been cached yet, so the first call for an Algebra always
        // takes the else branch and logs the full plan.
        if (log != null && log.compareTo(str) == 0 ) { 
            // The plan did not change log the name of the "serialize" operation only
            logger.log("\n" + serializeName +"\n");
        } else {
            // The plan changed, log the whole plan again. 
            logger.log(getString(algebra.getRoot(), serializeName));
            // Stores the nameless rendering rather than the named one just logged, so the next
            // comparison matches like with like. On this path the tree is rendered twice, once
            // without and once with the name.
            algebra.setLog(str);
        }        
    }

    /**
     * Return a string representation of the supplied algebra with the name "serializeName".
     * <p>
     * The algebra is visited by an {@link AlgebraStringSerializerVisitor} which uses
     * the {@link TreeSerializer} class to build the tree of strings.
     */
    public static String getString(XOperator algebra, String serializeName) throws com.ellefen.xquery.util.XQueryException {
        // A new visitor and serializer are made for each call, so separate calls share no
        // rendering state.
        AlgebraStringSerializerVisitor v = new AlgebraStringSerializerVisitor();
        v.treeSerializer = new TreeSerializer();
        // beginTree must come before accept, and endTree after it and before getString; every
        // beginNode/endNode pair written by the visitor nests inside this root.
        v.treeSerializer.beginTree(serializeName);
        // accept dispatches to the visit overload for the operator's runtime type, which writes
        // its node and then calls the superclass visit.
        algebra.accept(v);
        v.treeSerializer.endTree();
        return v.treeSerializer.getString();
    }
    
    /**
     * Return a string representation of the supplied algebra with the name "serializeName" as a XQuery
     * <p>
     * The algebra is visited by an {@link AlgebraXQuerySerializerVisitor} which uses
     * the {@link TreeSerializer} class to build the tree of strings.
     */
    public static String getXQueryString(XOperator algebra, String serializeName) throws com.ellefen.xquery.util.XQueryException {
        // Same call sequence as getString, but the XQuery visitor labels nodes with clause text
        // such as for, let, where and return instead of operator names with attributes.
        AlgebraXQuerySerializerVisitor v = new AlgebraXQuerySerializerVisitor();
        v.treeSerializer = new TreeSerializer("");
        v.treeSerializer.beginTree(serializeName);
        algebra.accept(v);
        v.treeSerializer.endTree();
        return v.treeSerializer.getString();
    }


    /**
     * Adds ADV and AEV for any operator. Copying into a TreeSet sorts and deduplicates the names,
     * so the text is stable from run to run; declared variables y and x always render as [x, y].
     */
    private static void logVariables(TreeMap attrs, XOperator algebra) {

        TreeSet tvars = new TreeSet(algebra.getAllDeclaredVariables());

        String vars = tvars.toString();

        // ADV - all declared variables
        attrs.put("ADV", vars);
        // AEV - all external variables
        attrs.put("AEV", new TreeSet(algebra.getAllExternalVariables()).toString());

    }

    /*
     * Logs variables of the given algebra as attributes in the log.
     */
    private static void logVariables(TreeMap attrs, XOperator algebra, String svar, String tvar) {

        // SV - source variable
        if (svar != null) {
            // A null source or target is skipped, so an operator without one simply lacks the SV
            // or TV key instead of showing null.
            attrs.put("SV", svar);
        }
        // TV - target variable
        if (tvar != null) {
            attrs.put("TV", tvar);
        }
        // ADV - all declared variables
        // AEV - all external variables
        logVariables(attrs, algebra);
       
    }
    
    /*
     * Logs variables of the given algebra as attributes in the log.
     */
    private static void logVariables(TreeMap attrs, XOperator algebra, Set svars, Set tvars) {

        // SV - source variables
        if (svars != null) {
            // Here the set's own toString is used, so order follows the set's iteration order;
            // XDeclare and XReturn pass TreeSets, which keeps their output sorted.
            attrs.put("SV", svars.toString());
        }
        // TV - target variables
        if (tvars != null) {
            attrs.put("TV", tvars.toString());
        }
        // ADV - all declared variables
        // AEV - all external variables
        logVariables(attrs, algebra);
       
    }

    /**
     * A null expression becomes an empty XQ value. The XQ key is therefore present for every
     * operator that logs an expression, and the String overload's non-null assertion is never hit
     * from this path.
     */
    private static void logExpression(TreeMap attrs, Expression expr) {
        if (expr != null) {
            logExpression(attrs, expr.toString());
        } else {
            logExpression(attrs, "");
        }
    }

    /* 
     * Logs the XQuery expression as an attribute in the log.
     * "XQ" stands for "XQuery".
     */
    private static void logExpression(TreeMap attrs, String exprString) {
        // Both callers pass a non-null string: the Expression overload substitutes an empty string
        // for null, and XSource passes a StringBuffer result.
        assert (exprString != null);
        attrs.put("XQ", exprString);
    }

    /**
     * SRC holds the source id as text; callers null-check getSourceInfo, or for XSource read
     * getSourceId directly, before calling.
     */
    private static void logSource(TreeMap attrs, String source) {
        attrs.put("SRC", source);
    }

    /* 
     * Logs the quantifier as a "QF" attribute in the log.
     */
    private static void logQuantifiers(TreeMap attrs, int q) {
        // QF - quantifier
        attrs.put("QF", quantifierToString(q));
    }

    /* 
     * Logs the quantifiers as "QF" and "TVQ" attributes in the log.
     */
    private static void logQuantifiers(TreeMap attrs, int q, int qtv) {
        // QF - quantifier
        logQuantifiers(attrs, q);
        // TVQ quantifier of the target variable
        attrs.put("TVQ", quantifierToString(qtv));
    }

    /* 
     * Logs the quantifiers as "QF" and "ADVQ" attributes in the log.
     * Used for an XSource.
     */
    private static void logQuantifiers(TreeMap attrs, XSource algebra) throws com.ellefen.xquery.util.XQueryException {
        // QF - quantifier of the query result
        logQuantifiers(attrs, algebra.getQuantifier());
        // ADVQ - all quantifiers  
        attrs.put("ADVQ", getQuantifiers(algebra));
    }

    /* 
     * Logs the quantifiers as "QF" and "ADVQ" attributes in the log.
     * Used for an XDeclare.
     */
    private static void logQuantifiers(TreeMap attrs, XDeclare algebra) throws com.ellefen.xquery.util.XQueryException {
        // QF - quantifier of the query result
        logQuantifiers(attrs, algebra.getQuantifier());
        // ADVQ - all quantifiers  
        attrs.put("ADVQ", getQuantifiers(algebra));
    }

    /**
     * Builds ADVQ for an XSource: one quantifier label per declared variable, in the same sorted
     * order as the ADV attribute, so the two lists line up by position. With declared variables b
     * and a, ADV is [a, b] and ADVQ holds a's label, then b's.
     */
    private static ArrayList getQuantifiers(XSource algebra) throws com.ellefen.xquery.util.XQueryException {

        TreeSet vars = new TreeSet(algebra.getAllDeclaredVariables());
        
        int s = vars.size();

        ArrayList quantifiers = new ArrayList(s);
        Iterator it = vars.iterator();
        while (it.hasNext()) {
            String varName = (String) it.next();
            // The XSource answers the per-variable quantifier itself; the XDeclare version instead
            // reads it from the declared variable's target quantifier.
            int q = algebra.getQuantifierVariable(varName);
            // debugCheck runs only with assertions enabled; with them off, an unexpected code
            // reaches quantifierToString and comes back as an empty label.
            assert (Quantifier.debugCheck(q));
            quantifiers.add(quantifierToString(q));
        }

        return quantifiers;
    }

    /**
     * Same shape and ordering as the XSource version, so ADV and ADVQ also line up for XDeclare.
     * The result of getVariable is used without a null check, so every declared name is expected
     * to resolve to an XDeclare variable.
     */
    private static ArrayList getQuantifiers(XDeclare algebra) throws com.ellefen.xquery.util.XQueryException {

        TreeSet vars = new TreeSet(algebra.getAllDeclaredVariables());
        
        int s = vars.size();

        ArrayList quantifiers = new ArrayList(s);
        Iterator it = vars.iterator();
        while (it.hasNext()) {
            String varName = (String) it.next();
            int q = algebra.getVariable(varName).getQuantifierTargetVariable();
            assert (Quantifier.debugCheck(q));
            quantifiers.add(quantifierToString(q));
        }

        return quantifiers;
    }

    /*
     * Converts the internal quantifier to a string.
     */
    public static String quantifierToString(int q) {
        // Maps the internal codes 0 to 3 to the labels 1, 0-1, 1-N and 0-N used in the QF, TVQ and
        // ADVQ attributes.
        if (q == 0) {
            return "1";
        } else if (q == 1) {
            return "0-1";
        } else if (q == 2) {
            return "1-N";
        } else if (q == 3) {
            return "0-N";
        }

        // Any other code trips the assertion when assertions are enabled; otherwise it yields an
        // empty label, so a bad code shows up as an empty attribute value rather than an
        // exception.
        assert (false);
        return "";
    }

    /**
     * Each visit overload builds a TreeMap of attributes and opens a node named after the operator
     * class. It then calls the superclass visit, so anything emitted during that call nests under
     * the node, and finally closes it. The beginNode and endNode calls must stay paired in every
     * overload, or the nesting of all later nodes shifts.
     */
    private static class AlgebraStringSerializerVisitor extends AlgebraPreOrderVisitor {

        /**
         * Assigned by getString right after construction and used by every visit without a null
         * check, so this visitor works only when driven through that method.
         */
        private TreeSerializer treeSerializer;       

        public void visit(XDeclare algebra) throws com.ellefen.xquery.util.XQueryException {
            // A TreeMap keeps the attribute keys sorted, giving a fixed key order for identical
            // plans, which the Algebra log cache compares as strings.
            TreeMap attrs = new TreeMap();

            // XDeclare has no single bound variable, so its TV is the sorted set of declared
            // variable names taken from the variables map's keys.
            logVariables(attrs, algebra, null, new TreeSet(algebra.getVariables().keySet()));
            // Quantifiers are logged only once they are set, so operators that have not been typed
            // yet show no QF. For XDeclare, the per-variable ADVQ list is added as well.
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra);
            }
           
            // SRC appears only for operators tied to a source; getSourceInfo may return null here.
            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XDeclare", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XDJoin algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            // XDJoin is one of the operators that call the two-argument logVariables, so it gets
            // only ADV and AEV, with no SV or TV, and only the result quantifier QF.
            logExpression(attrs, algebra.getExpression());
            logVariables(attrs, algebra);
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XDJoin", attrs);

            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XEvaluate algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logExpression(attrs, algebra.getExpression());
            // Operators that bind a result variable pass it as TV and log both the result
            // quantifier QF and that variable's TVQ.
            logVariables(attrs, algebra, null, algebra.getTargetVariable());
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XEvaluate", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XEvery algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logExpression(attrs, algebra.getExpression());
            logVariables(attrs, algebra, null, algebra.getTargetVariable());
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XEvery", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XFunction algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();
            logExpression(attrs, algebra.getExpression());
            logVariables(attrs, algebra, null, algebra.getTargetVariable());
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            // N carries the function name; although it is put last, the TreeMap sorts it among the
            // other keys.
            attrs.put("N", algebra.getName());
            treeSerializer.beginNode("XFunction", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XIf algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logExpression(attrs, algebra.getExpression());
            logVariables(attrs, algebra, null, algebra.getTargetVariable());
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XIf", attrs);

            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XJoin algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logExpression(attrs, algebra.getExpression());
            logVariables(attrs, algebra);
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XJoin", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XLet algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            // XLet logs both the variable it reads (SV) and the variable it binds (TV).
            logVariables(attrs, algebra, algebra.getSourceVariable(), algebra.getTargetVariable());           
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }
            // TD, SCS and CPY are added only when present or true; an absent key means the flag is
            // off, which keeps the nodes short.
            if (algebra.hasTypeDeclaration()) {
                attrs.put("TD", algebra.getTypeDeclaration().toString());
            }
            if (algebra.isScopeSensitive()) {
                attrs.put("SCS", "true");
            }            
            if (algebra.isCopy()) {
                attrs.put("CPY", "true");
            }

            treeSerializer.beginNode("XLet", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XOuterJoin algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            // XOuterJoin logs no XQ and no SRC, only variables and QF.
            logVariables(attrs, algebra);
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier());
            }

            treeSerializer.beginNode("XOuterJoin", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }
        
        public void visit(XProject algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logVariables(attrs, algebra);
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier());
            }

            // For XProject the scope-sensitive flag comes from its SourceInfo, so SCS can appear
            // only together with SRC.
            if (algebra.getSourceInfo() != null) {
                SourceInfo sinfo = algebra.getSourceInfo();
                logSource(attrs, sinfo.getSourceId().toString());
                if (sinfo.isScopeSensitive()) {
                    attrs.put("SCS", "true");
                }
            }

            treeSerializer.beginNode("XProject", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XRename algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logVariables(attrs, algebra, algebra.getSourceVariable(), algebra.getTargetVariable());
            // PV records the positional variable only when the rename has one.
            if (algebra.hasPositionalVariable()) {
                attrs.put("PV", algebra.getPositionalVariable());
            }
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }
            
            if (algebra.hasTypeDeclaration()) {
                attrs.put("TD", algebra.getTypeDeclaration().toString());
            }
            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }
            if (algebra.isScopeSensitive()) {
                attrs.put("SCS", "true");
            }            

            treeSerializer.beginNode("XRename", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XReturn algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            // The single target variable is wrapped in a one-element TreeSet so TV goes through
            // the Set overload and renders in set form, such as [r].
            Set atvars = new TreeSet();
            atvars.add(algebra.getTargetVariable());

            logVariables(attrs, algebra, null, atvars);
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XReturn", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XSelect algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();
            logExpression(attrs, algebra.getExpression());
            logVariables(attrs, algebra);

            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XSelect", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XSequence algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logVariables(attrs, algebra, null, algebra.getTargetVariable());                
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XSequence", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XSome algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logExpression(attrs, algebra.getExpression());
            logVariables(attrs, algebra, null, algebra.getTargetVariable());
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XSome", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XSort algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logExpression(attrs, algebra.getExpression());
            logVariables(attrs, algebra);

            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XSort", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }       
        
        /**
         * XSource carries the most attributes: XQ prefixed by the main module's variable names,
         * SRC from its own source id, ADV and AEV, quantifiers, PA for pushed algebras, SCAP for
         * capabilities, and SCS.
         */
        public void visit(XSource algebra) throws com.ellefen.xquery.util.XQueryException {
                        
            TreeMap attrs = new TreeMap();

            Object query = null;
            TreeSet extnames = new TreeSet();
            
            // Without a static context no names are collected, and XQ holds just the expression.
            if( algebra.hasStaticContext() ) {
              Iterator astit = algebra.getMainModule().getVariables();
              while( astit.hasNext() ) {
                extnames.add( astit.next().toString());
              }
            }
            StringBuffer sb = new StringBuffer();
            // The sorted names are joined, each followed by a separator, before the expression;
            // variables y and x with expression E give x; y; E.
            for (Iterator it = extnames.iterator(); it.hasNext(); ) {
                sb.append( it.next() );
                sb.append("; ");
            }
            sb.append( algebra.getExpression() );
            logExpression(attrs, sb.toString());
           
            // XSource supplies its source id directly rather than through getSourceInfo, so SRC is
            // always present for it.
            logSource(attrs, algebra.getSourceId().toString());            
            logVariables(attrs, algebra);
            
            if (algebra.quantifierIsSet()) {
                // For a FLWORExpr the per-variable ADVQ list is logged; any other expression gets
                // QF and TVQ, like the other binding operators.
                if( algebra.getExpression() instanceof FLWORExpr ) {
                    logQuantifiers(attrs, algebra);
                } else {
                    logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
                }                
            }
            
            // Pushed algebras are turned into strings and sorted, so PA does not depend on the
            // set's iteration order; two entries p and q give p; q; . PA is omitted when the set
            // is empty.
            Set pushedAlgebras = algebra.collectPushedAlgebras();
            if (pushedAlgebras.size() > 0) {
                Iterator im = pushedAlgebras.iterator();
                TreeSet sorted = new TreeSet();
                while (im.hasNext()) {
                    sorted.add(im.next().toString());
                }
                StringBuffer malgebras = new StringBuffer();
                for (Iterator it = sorted.iterator(); it.hasNext(); ) {
                    malgebras.append( it.next() );
                    malgebras.append("; ");
                }                    
                attrs.put("PA", malgebras.toString());
            }
            
            // Capabilities may be null. Entries with no properties set are skipped, and SCAP is
            // added only if at least one entry remains, each written as source=capabilities; .
            Map capabilities = algebra.getCapabilities();
            if (capabilities != null) {
                StringBuffer asb = new StringBuffer();
                Iterator iter = capabilities.entrySet().iterator();
                while (iter.hasNext()) {
                    java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
                    String source = (String) entry.getKey();
                    XSource.SourceCapabilities item = (XSource.SourceCapabilities) entry.getValue();

                    if (item.hasPropertiesSet()) {
                        asb.append(source);
                        asb.append("=");
                        asb.append(item.toString());
                        asb.append(';');
                    }
                }
                if (asb.length() > 0) {
                    attrs.put("SCAP", asb.toString());
                }
            }
            if (algebra.isScopeSensitive()) {
                attrs.put("SCS", "true");
            }            
                    
            treeSerializer.beginNode("XSource", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XTag algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logExpression(attrs, algebra.getExpression());
            logVariables(attrs, algebra, null, algebra.getTargetVariable());
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XTag", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XTransform algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logVariables(attrs, algebra, null, algebra.getTargetVariable());
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XTransform", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XUngroup algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logVariables(attrs, algebra, algebra.getSourceVariable(), algebra.getTargetVariable());                
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }

            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XUngroup", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XUpdate algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            logExpression(attrs, algebra.getExpression());

            logVariables(attrs, algebra, null, algebra.getTargetVariable());

            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }
            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XUpdate", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        /**
         * XWindow logs only ADV and AEV for its variables, yet still adds TVQ next to QF, plus TD
         * when it has a type declaration.
         */
        public void visit(XWindow algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();

            logVariables(attrs,algebra);                
            if (algebra.quantifierIsSet()) {
                logQuantifiers(attrs, algebra.getQuantifier(), algebra.getQuantifierTargetVariable());
            }           
            if (algebra.getSourceInfo() != null) {
                logSource(attrs, algebra.getSourceInfo().getSourceId().toString());
            }
            if (algebra.hasTypeDeclaration()) {
                attrs.put("TD", algebra.getTypeDeclaration().toString());
            }

            treeSerializer.beginNode("XWindow", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }   
    }

    /**
     * Builds an XQuery-like outline: node labels are clause text, and the attribute maps are empty
     * except for XSource, which keeps SRC, ADV and AEV, and XDeclare, which passes null. Operators
     * without an overload here, such as XOuterJoin and XProject, are handled by the inherited
     * AlgebraPreOrderVisitor method.
     */
    private static class AlgebraXQuerySerializerVisitor extends AlgebraPreOrderVisitor {

        /**
         * Set by getXQueryString before accept and used by every visit without a null check.
         */
        private TreeSerializer treeSerializer;

        public void visit(XDeclare algebra) throws com.ellefen.xquery.util.XQueryException {
            // Declaration texts are joined in the map's value order with no separator to form one
            // node label, and the children nest under it.
            StringBuffer declarations = new StringBuffer();
            for( Iterator it = algebra.getVariables().values().iterator(); it.hasNext(); ) {
                XDeclare.Var var = (XDeclare.Var)it.next();                
                declarations.append( var.getVarDecl().toString() );
            }
            treeSerializer.beginNode(declarations.toString(), null);

            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XDJoin algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();

            // Children are visited before the where node is added, so the clauses produced by the
            // inputs come first and where follows them. A null join expression adds no where node.
            super.visit(algebra);
            if (algebra.getExpression() != null) {
                treeSerializer.beginNode("where " + algebra.getExpression().toString(), attrs);
                treeSerializer.endNode();
            }
        }

        public void visit(XEvaluate algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();
            
            // The expression text becomes the node label, and whatever the superclass visit emits
            // nests beneath it.
            treeSerializer.beginNode(algebra.getExpression().toString(), attrs);        
            
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XEvery algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();

            // Layout: the every node contains the first child, each later child sits in its own
            // comma node, and a satisfies node with the condition follows as a sibling. With
            // bindings b1 and b2 and condition C, the siblings are every(b1), comma(b2), satisfies
            // C.
            int nrofchilds = algebra.size();
            treeSerializer.beginNode("every", attrs);
            for (int i = 0; i < nrofchilds; i++) {
                algebra.getChild(i).accept(this);
                treeSerializer.endNode();
                if ( i != nrofchilds-1) {
                    treeSerializer.beginNode(",", attrs);
                }
                
            }            
            treeSerializer.beginNode("satisfies " + algebra.getExpression().toString(), attrs);
            treeSerializer.endNode();
        }

        public void visit(XFunction algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();
                                    
            treeSerializer.beginNode(algebra.getExpression().toString(), attrs);       
            
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XIf algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();

            // The then and else nodes are both nested inside the if node; the final endNode closes
            // the if node itself.
            treeSerializer.beginNode("if " + algebra.getExpression().toString(),attrs);
            treeSerializer.beginNode("then", attrs);
            algebra.getThenChild().accept(this);
            treeSerializer.endNode();            
            treeSerializer.beginNode("else", attrs);
            algebra.getElseChild().accept(this);
            treeSerializer.endNode();            
            treeSerializer.endNode();
        }

        public void visit(XJoin algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();

            super.visit(algebra);
            if (algebra.getExpression() != null) {
                treeSerializer.beginNode("where " + algebra.getExpression().toString(), attrs);
                treeSerializer.endNode();
            }

        }

        public void visit(XLet algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();
            // The variable name is stored without a dollar sign, so it is added here; the bound
            // expression produced by the children nests under this let head.
            treeSerializer.beginNode("let $" + algebra.getTargetVariable()+" :=", attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XRename algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();
            // A positional variable takes precedence. Otherwise, when isChildOfXQuantify is true,
            // the for keyword is dropped so the binding reads as $x in, which fits under the some
            // and every nodes.
            if( algebra.hasPositionalVariable() ) {
                treeSerializer.beginNode("for $" + algebra.getTargetVariable()+" at $" + algebra.getPositionalVariable() +" in", attrs);
            } else if (algebra.isChildOfXQuantify()) {
                treeSerializer.beginNode("$" + algebra.getTargetVariable()+" in", attrs);
            } else {
                treeSerializer.beginNode("for $" + algebra.getTargetVariable()+" in", attrs);
            }

            super.visit(algebra);
            
            treeSerializer.endNode();
        }

        public void visit(XReturn algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();

            super.visit(algebra);
            
            // Emitted after the children, so return ends the clause list. Unlike the for and let
            // labels, no dollar sign is added to the target variable.
            treeSerializer.beginNode("return " + algebra.getTargetVariable(), attrs);
            treeSerializer.endNode();

        }

        public void visit(XSelect algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();

            super.visit(algebra);
            // As with the joins, the where node follows the clauses produced by the children.
            treeSerializer.beginNode("where " + algebra.getExpression().toString(), attrs);
            treeSerializer.endNode();
        }

        public void visit(XSequence algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();

            // An empty sequence becomes a single () node. Otherwise the ( node holds the first
            // child, each later child sits in a comma node, and a closing ) node follows; three
            // items a, b and c give (a), comma(b), comma(c), ).
            int nrofchilds = algebra.size();
            if( nrofchilds == 0 ) {
                treeSerializer.beginNode("()", attrs);
                treeSerializer.endNode();
            } else {
                treeSerializer.beginNode("(", attrs);
                for (int i = 0; i < nrofchilds; i++) {
                    algebra.getChild(i).accept(this);
                    treeSerializer.endNode();
                    if ( i != nrofchilds-1) {
                        treeSerializer.beginNode(",", attrs);
                    }
                    
                }
                treeSerializer.beginNode(")", attrs);
                treeSerializer.endNode();
            }            
        }

        public void visit(XSome algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();

            int nrofchilds = algebra.size();
            // Same layout as the every case, with the some node holding the first binding.
            treeSerializer.beginNode("some", attrs);
            for (int i = 0; i < nrofchilds; i++) {
                algebra.getChild(i).accept(this);
                treeSerializer.endNode();
                if ( i != nrofchilds-1) {
                    treeSerializer.beginNode(",", attrs);
                }
                
            }            
            treeSerializer.beginNode("satisfies " + algebra.getExpression().toString(), attrs);
            treeSerializer.endNode();
        }

        public void visit(XSort algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();
            
            super.visit(algebra);
            // order by is emitted after the children, so it follows the for and let clauses they
            // produce.
            treeSerializer.beginNode("order by " + algebra.getExpression().toString(), attrs);
            treeSerializer.endNode();
        }       
        
        public void visit(XSource algebra) throws com.ellefen.xquery.util.XQueryException {
                        
            TreeMap attrs = new TreeMap();

            Object query = null;
            TreeSet extnames = new TreeSet();
            
            if( algebra.hasStaticContext() ) {
              Iterator astit = algebra.getStaticContext().getExternalVariables();
              while( astit.hasNext() ) {
                extnames.add( astit.next().toString());
              }
            }
            StringBuffer sb = new StringBuffer();
            for (Iterator it = extnames.iterator(); it.hasNext(); ) {
                sb.append( it.next() );
                sb.append("; ");
            }
            sb.append( algebra.getExpression() );
            // XSource is shown as a node with SRC, ADV and AEV attributes, with its children
            // nested beneath it.
            logSource(attrs, algebra.getSourceId().toString());
            logVariables(attrs, algebra);
            treeSerializer.beginNode("XSource", attrs);            
            
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XTag algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();
            // The expression text labels the node, and the children nest beneath it.
            treeSerializer.beginNode(algebra.getExpression().toString(), attrs);       
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XTransform algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();
            // The copy, modify and return nodes are siblings, each wrapping one child that is
            // visited explicitly instead of through the superclass.
            treeSerializer.beginNode("copy",attrs);
            algebra.getVariablesChild().accept(this);
            treeSerializer.endNode();
            treeSerializer.beginNode("modify",attrs);
            algebra.getModifyChild().accept(this);
            treeSerializer.endNode();
            treeSerializer.beginNode("return",attrs);
            algebra.getReturnChild().accept(this);
            treeSerializer.endNode();
        }

        public void visit(XUngroup algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();
            // The source variable, prefixed with a dollar sign, labels the node, and the children
            // nest beneath it.
            treeSerializer.beginNode("$" + algebra.getSourceVariable(), attrs);
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XUpdate algebra) throws com.ellefen.xquery.util.XQueryException {

            TreeMap attrs = new TreeMap();

            treeSerializer.beginNode(algebra.getExpression().toString(), attrs);            
            
            super.visit(algebra);
            treeSerializer.endNode();
        }

        public void visit(XWindow algebra) throws com.ellefen.xquery.util.XQueryException {
            TreeMap attrs = new TreeMap();
            StringBuffer startsb = new StringBuffer();
            // window type 1 is a sliding window
            if( algebra.getType() == 1 ) {
                startsb.append( "for sliding window");
            } else {
                startsb.append( "for tumbling window");
            }
            // The head is completed with the bound variable, and the windowed input child, visited
            // explicitly, nests under it.
            startsb.append( " $" +algebra.getTargetVariable() + " in");
            treeSerializer.beginNode(startsb.toString(), attrs);
            algebra.getChild().accept(this);
            treeSerializer.endNode();
            startsb = new StringBuffer();
            startsb.append( "start");
            // Each optional start variable is appended only when present, in the order item, at,
            // previous, next; item s and position p give start $s at $p when.
            if( algebra.hasStartItem()) {
                startsb.append( " $"+algebra.getStartItem());
            }
            if( algebra.hasStartItemPosition() ) {
                startsb.append( " at $"+algebra.getStartItemPosition());
            }
            if( algebra.hasStartPreviousItem() ) {
                startsb.append( " previous $"+algebra.getStartPreviousItem());
            }
            if( algebra.hasStartNextItem() ) {
                startsb.append( " next $"+algebra.getStartNextItem());
            }
            startsb.append(" when ");
            treeSerializer.beginNode(startsb.toString(), attrs);
            algebra.getStartConditionChild().accept(this);
            treeSerializer.endNode();
            // The end clause is optional; without an end condition child, only the start clause
            // follows the input node.
            if( algebra.hasEndConditionChild() ) {
                startsb = new StringBuffer();
                startsb.append( "end");
                if( algebra.hasEndItem()) {
                    startsb.append( " $"+algebra.getEndItem());
                }
                if( algebra.hasEndItemPosition() ) {
                    startsb.append( " at $"+algebra.getEndItemPosition());
                }
                if( algebra.hasEndPreviousItem() ) {
                    startsb.append( " previous $"+algebra.getEndPreviousItem());
                }
                if( algebra.hasEndNextItem() ) {
                    startsb.append( " next $"+algebra.getEndNextItem());
                }
                startsb.append(" when ");

                treeSerializer.beginNode(startsb.toString(), attrs);            
                algebra.getEndConditionChild().accept(this);
                treeSerializer.endNode();
            }            
        }   
    }
    
}
