package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.PendingUpdateList;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;
import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.sort.IntSet;
import com.ellefen.xquery.saxon.sort.IntToIntHashMap;
import com.ellefen.xquery.saxon.sort.IntToIntMap;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.validate.InSituValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.saxon.type.Type;

/**
* This class is an implementation of the XQuery Update Pending Update List.
* <p/>
* <p>This object records a list of updates that are registered as a result of evaluating
* an updating expression.</p>
* <p/>
* <p>The actions are grouped by application phase, so that they are applied in the required order.
* As actions are added, conflicting renames, replacements and namespace bindings on the same
* target node are detected.</p>
*/

public class PendingUpdateListImpl implements PendingUpdateList {

    /**
     * Used for its name pool, to derive namespace codes and display names.
     */
    private Configuration config;

    // lists holds the pending updates grouped into lists, one for each phase
    private Collection[] lists = new ArrayList[6];


    // affectedTrees is the set of the root nodes of all trees that
    // are affected by the updates
    private Set affectedTrees = new HashSet();

    // renamedNodes returns the set of all nodes whose names have been modified
    private Set renamedNodes = new HashSet();

    // replacedNodes returns the set of nodes replaced by the replace node operation
    private Set replacedNodes = new HashSet();

    // replacedValueNodes returns the set of nodes replaced by the replace value operation
    private Set replacedValueNodes = new HashSet();

    // replacedAttributes is a list (keyed by target element node) containing the set of
    // attribute names (as integer fingerprints) for which replace operations have already been
    // registered
    private Map replacedAttributes = new HashMap();

    // newNamespaceBindings is a map from affected elements (as NodeInfos) to a map from
    // prefix code (the higher 16 bits of the namespace code) to URI code (the lower 16 bits)
    private Map newNamespaceBindings = new HashMap();


    /**
     * Create an empty Pending Update List.
     *
     * @param config the Saxon configuration
     */

    public PendingUpdateListImpl(Configuration config) {
        this.config = config;
    }

    /**
     * Add an action to the pending update list. Its responsibility is also to apply the
     * constraint that two updating expressions cannot rename or replace the same node,
     * and that namespace bindings must be consistent.
     *
     * @param action the action to add to the PUL
     * @throws XPathException if this action would destroy the PUL's consistency
     */

    public void add(PendingUpdateAction action) throws XPathException {
    	NamePool namePool = config.getNamePool();
    	
        // Phases 1-6 are stored at indexes 0-5, so any other phase throws
        // ArrayIndexOutOfBoundsException. The action is stored before the checks below, so an
        // action that raises a conflict stays in the list.
        int phase = action.getApplyPhase() - 1;
        if (lists[phase] == null) {
            lists[phase] = new ArrayList(4);
        }
        lists[phase].add(action);

        // Now do some checks of update consistency

        if (action instanceof RenameAction) {
            // Set.add returns false for a node already seen, so a second rename of the same node
            // raises XUDY0015.
            if (!renamedNodes.add(action.getTargetNode())) {
                throw conflict("rename", "XUDY0015", action.getTargetNode());
            }
            int newnscode = namePool.getNamespaceCode(((RenameAction)action).getNewNameCode());
            NodeInfo target = action.getTargetNode();
            int kind = target.getNodeKind();
            if (kind == 2) {
                // attribute: the binding applies to the parent element
                target = target.getParent();
            } else if (kind == 7) {
                // processing instruction: no namespace binding
                target = null;
            }
            checkForNamespaceConflict(target, kind, newnscode);
        } else if (action instanceof ReplaceNodeAction) {
            if (!replacedNodes.add(action.getTargetNode())) {
                throw conflict("replace", "XUDY0016", action.getTargetNode());
            }
            // Attributes in the replacement content bind their namespaces on the replaced node's
            // parent, so only an element parent is checked.
            NodeInfo target = action.getTargetNode().getParent(); // parent
            if (target.getNodeKind() == Type.ELEMENT) {
                ReplaceNodeAction rna = (ReplaceNodeAction)action;
                NodeInfo[] repl = rna.getNewContent();
                for (int i = 0; i < repl.length; i++) {
                    if (repl[i].getNodeKind() == Type.ATTRIBUTE) {
                        checkForNamespaceConflict(
                                target, 2, namePool.getNamespaceCode(repl[i].getNameCode()));
                    }
                }
            }


        } else if (action instanceof ReplaceAttributeAction) {
            NodeInfo target = action.getTargetNode(); // parent of the replaced attribute
            // Replacements are tracked per parent by fingerprint. The same attribute name replaced
            // twice on one element raises XUDY0016; the same name on different elements is
            // allowed.
            int fp = ((ReplaceAttributeAction)action).getOldNameCode() & NamePool.FP_MASK;
            IntSet attsDone = (IntSet)replacedAttributes.get(target);
            if (attsDone == null) {
                attsDone = new IntHashSet();
                attsDone.add(fp);
                replacedAttributes.put(target, attsDone);
            } else {
                if (attsDone.contains(fp)) {
                    throw conflict("replace attribute " + Err.wrap(config.getNamePool().getDisplayName(fp), Err.ATTRIBUTE) + " of", "XUDY0016",
                            action.getTargetNode());
                } else {
                    attsDone.add(fp);
                }
            }
        } else if (action instanceof ReplaceValueAction) {
            // A second replace-value of the same node raises XUDY0017.
            if (!replacedValueNodes.add(action.getTargetNode())) {
                throw conflict("replace the value of", "XUDY0017", action.getTargetNode());
            }
        } else if (action instanceof InsertAttributeAction) {
            // An inserted attribute binds its namespace on the target element.
            int newnscode = namePool.getNamespaceCode(((InsertAttributeAction)action).getNewNameCode());
            checkForNamespaceConflict(action.getTargetNode(), 2, newnscode);
        }
    }


    /**
     * Goes through add, so the put lands in phase 6 after all other updates.
     */
    public void addPutAction(NodeInfo node, String uri) throws XPathException {
        add(new PutAction(node, uri));
    }

    /**
     * Records prefix-to-URI bindings per target node. The same prefix mapped to two URIs on one
     * node raises XUDY0024; repeating the same mapping is accepted. A null target is ignored.
     */
    private void checkForNamespaceConflict(NodeInfo target, int kind, int newnscode) throws XPathException {
        if (target != null) {
            // Elements are always checked; other kinds only when the prefix code is nonzero. For
            // example, code 0x00030007 gives prefix code 3 and URI code 7.
            if (kind == 1 || (newnscode & 0xffff0000) != 0) {
                int prefixcode = newnscode >> 16;
                int uricode = newnscode & 0xffff;
                IntToIntMap bindings = (IntToIntMap)newNamespaceBindings.get(target);
                if (bindings == null) {
                    bindings = new IntToIntHashMap();
                    newNamespaceBindings.put(target, bindings);
                    bindings.put(prefixcode, uricode);
                } else {
                    // -1 is taken to mean the prefix has no binding yet on this node.
                    int olduri = bindings.get(prefixcode);
                    if (olduri == -1) {
                        bindings.put(prefixcode, uricode);
                    } else if (olduri != uricode) {
                        XPathException err = new XPathException(
                                "Two updates create conflicting namespace bindings on the same target node");
                        err.setErrorCode("XUDY0024");
                        err.setIsTypeError(false);
                        throw err;
                    }
                }
            }
        }
    }

    /**
     * Builds the conflict error for the caller to throw. A line number is added only when it is
     * known, that is, not -1.
     */
    private XPathException conflict(String verb, String code, NodeInfo target) {
        int kind = target.getNodeKind();
        String kindStr = NodeKindTest.toString(kind);
        if (kind == 1) kindStr = Err.wrap(target.getDisplayName(), Err.ELEMENT) + " " + kindStr;
        if (kind == 2) kindStr = Err.wrap(target.getDisplayName(), Err.ATTRIBUTE) + " " + kindStr;
        String msg = "Update conflict: two attempts to " + verb + " the same " + kindStr + " node";
        if (target.getLineNumber() != -1) {
            msg += ". Node at line " + target.getLineNumber() + " of " +
                    target.getSystemId();
        }
        return new XPathException(msg, code);
    }

    /**
     * Apply all the pending updates, phase by phase in the order in which they were registered,
     * then clear the key indexes of the affected documents and, if requested, re-validate the
     * affected trees in situ.
     * <p/>
     * If an error occurs, some of the updates might already have been applied.
     *
     * @param context        the dynamic context for the evaluation
     * @param validationMode the validation mode; values 1 and 2 cause the updated trees to be
     *                       re-validated
     * @throws XPathException if any violation occurs
     */

    public synchronized void apply(XPathContext context, int validationMode) throws XPathException {

        // Phases run in ascending order, and actions within a phase run in the order they were
        // added. An error stops the loop, leaving earlier actions applied.
        for (int phase=0; phase<=5; phase++) {
            Collection roles = lists[phase];
            if (roles != null) {
                for (Iterator role = roles.iterator(); role.hasNext(); ) {
                    PendingUpdateAction action = (PendingUpdateAction)role.next();
                    action.apply(context, affectedTrees);
                }
            }
        }

        // clear all indexes in the affected trees

        for (Iterator iter = affectedTrees.iterator(); iter.hasNext();) {
            NodeInfo doc = (NodeInfo)iter.next();
            if (doc instanceof DocumentInfo) {
                context.getController().getKeyManager().clearDocumentIndexes((DocumentInfo)doc);
            }
        }

        // Validation starts only after all updates and index clearing, so each tree is checked in
        // its final state.
        if (validationMode == 1 || validationMode == 2) {
            // we need to re-validate the updated trees in-situ
            for (Iterator iter = affectedTrees.iterator(); iter.hasNext();) {
                MutableNodeInfo doc = (MutableNodeInfo)iter.next();
                InSituValidator validator = new InSituValidator(doc, validationMode);
                validator.validate();
            }
        }

    }

    /**
     * Get the root nodes of all the trees affected by the updates.
     *
     * @return the set of root nodes of the affected trees
     */

    public Set getAffectedTrees() {
        // Returns the live set, so later apply calls add to what callers already hold.
        return affectedTrees;
    }

    /**
     * Get the root nodes of the trees that the pending updates will change. Unlike
     * getAffectedTrees, this is known before the updates are applied.
     *
     * @return the set of root nodes of the target trees
     */

    public Set getTargetTrees() throws XPathException {
        Set roots = new HashSet();
        // Phase 6 holds only fn:put, which changes no tree.
        for (int phase=0; phase<5; phase++) {
            if (lists[phase] != null) {
                for (Iterator iter = lists[phase].iterator(); iter.hasNext();) {
                    PendingUpdateAction action = (PendingUpdateAction)iter.next();
                    if (action instanceof DeleteAction) {
                        SequenceIterator nodes = Value.asIterator(((DeleteAction)action).nodes);
                        for (NodeInfo node; (node = (NodeInfo)nodes.next()) != null;) {
                            roots.add(node.getRoot());
                        }
                    } else {
                        roots.add(action.getTargetNode().getRoot());
                    }
                }
            }
        }
        return roots;
    }


}
