/*
 * Builds one XMLUpdateNode for each SQL update source of a query and registers it with the
 * UpdateBatchContext under that source id. With a single algebra, a pre-order visitor walks the
 * root operator tree. It builds a tree of XMLUpdateInfo records, with statement leaves joined by
 * choice or sequence nodes, shaped like the if, join and sequence operators above the matching
 * sources. That tree is then converted bottom-up into nodes from the source's XMLUpdateBatch. With
 * several algebras the operator tree is skipped, and each SourcePhysOpImpl mapped under that
 * source id becomes a node, with several of them wrapped in one sequence. The mapping from XSource
 * to SourcePhysOpImpl is read during generation and removed from the context afterwards.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.UpdateBatchContext;
import com.ellefen.xquery.mediator.algebra.AlgebraPreOrderVisitor;
import com.ellefen.xquery.mediator.algebra.AlgebraPrepareContext;
import com.ellefen.xquery.mediator.algebra.SourceId;
import com.ellefen.xquery.mediator.algebra.XDJoin;
import com.ellefen.xquery.mediator.algebra.XIf;
import com.ellefen.xquery.mediator.algebra.XJoin;
import com.ellefen.xquery.mediator.algebra.XOperator;
import com.ellefen.xquery.mediator.algebra.XSequence;
import com.ellefen.xquery.mediator.algebra.XSource;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.XMLUpdateBatch;
import com.ellefen.xquery.xdbc.XMLUpdateNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Generates XMLUpdateNode from SourcePhysOpImpl in an XQuery select / update
 */
public class UpdateBatchGenerator {

    //
    // PUBLIC
    //

    public static void generate(AlgebraPrepareContext apc) throws XQueryException
    {
        assert apc != null;
        assert apc.isSqlUpdate();
        assert apc.getUpdateBatchContext() != null;

        UpdateBatchContext ubc = apc.getUpdateBatchContext();

        Set allSqlUpdateSource = ubc.getAllSqlUpdateSource();
        assert allSqlUpdateSource != null;
        assert allSqlUpdateSource.isEmpty() == false;

        Map sourceMapping = ubc.getSourceMapping();
        assert sourceMapping != null;
        assert sourceMapping.isEmpty() == false;

        // The algebra count picks the strategy: with one algebra the operator tree shapes the
        // result, while with more than one each source id gets a flat grouping of its mapped
        // statements.
        if (apc.getNrOfAlgebras() == 1) {
            // simple case, only process root algebra
            generate(apc.getAlgebra((String) apc.getAlgebras().next()).getRoot(), allSqlUpdateSource, sourceMapping, ubc);
        } else {
            // complicated case, process the sources one by one
            generate(allSqlUpdateSource, sourceMapping, ubc);
        }
        // Done only after every node is built, since both branches look up SourcePhysOpImpl values
        // in the mapping obtained above.
        ubc.removeSourceMapping();
    }

    //
    // PRIVATE
    //


    /**
     * Equivalent XMLUpdateNodes are added to the specified UpdateBatchContext, one for each source in sources.
     */
    private static void generate(XOperator algebra, Set sources, Map sourcesMapping, UpdateBatchContext ubc) throws XQueryException
    {
        assert algebra != null;
        assert sources != null;
        assert sources.isEmpty() == false;
        assert sourcesMapping != null;
        assert sourcesMapping.isEmpty() == false;

        // One visitor serves every source: getAllXMLUpdateNode resets its per-walk fields on each
        // call, so the same root operator is walked once per source id.
        GetAllXMLUpdateNodeVisitor visitor = new GetAllXMLUpdateNodeVisitor();
        Iterator sourcesIt = sources.iterator();

        while (sourcesIt.hasNext()) {
            String source = (String) sourcesIt.next();
            assert source != null;

            XMLUpdateBatch uBatch = ubc.getXMLUpdateBatch(source);
            assert uBatch != null;

            XMLUpdateNode uNode = visitor.getAllXMLUpdateNode(uBatch, source, algebra, sourcesMapping);
            assert uNode != null;
            // Each source id gets exactly one node, built from the same algebra but filtered to
            // that id.
            ubc.addXMLUpdateNode(source, uNode);
        }
    }


    /**
     * Equivalent XMLUpdateNodes are added to the specified UpdateBatchContext, one for each source in sources.
     */
    private static void generate(Set sources, Map sourcesMapping, UpdateBatchContext ubc) throws XQueryException
    {
        assert sources != null;
        assert sources.isEmpty() == false;
        assert sourcesMapping != null;
        assert sourcesMapping.isEmpty() == false;

        Iterator sourcesIt = sources.iterator();

        while (sourcesIt.hasNext()) {
            String source = (String) sourcesIt.next();
            assert source != null;

            XMLUpdateBatch uBatch = ubc.getXMLUpdateBatch(source);
            assert uBatch != null;

            // Only the mapping is consulted here; no operator tree is involved.
            XMLUpdateNode uNode = getAllXMLUpdateNode(source, uBatch, sourcesMapping);
            assert uNode != null;
            ubc.addXMLUpdateNode(source, uNode);
        }
    }


    /**
     * Builds the uNode for the specified source from every mapped SQL source with that source id,
     * combined into a sequence when there is more than one.
     */
    private static XMLUpdateNode getAllXMLUpdateNode(String source, XMLUpdateBatch uBatch, Map sourcesMapping) throws XQueryException
    {
        assert source != null;
        assert uBatch != null;
        assert sourcesMapping != null;
        assert sourcesMapping.isEmpty() == false;

        ArrayList uNodes = new ArrayList();
        Set set = sourcesMapping.entrySet();
        Iterator it = set.iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            assert entry != null;
            XSource key = (XSource) entry.getKey();
            assert key != null;

            // The id comparison alone decides which entries belong to this source; isSql is not
            // tested on this path, unlike in the visitor.
            if (key.getSourceId().getSourceId().compareTo(source) == 0) {
                SourcePhysOpImpl value = (SourcePhysOpImpl) entry.getValue();
                // The quantifier passed is the literal 3, the same value used for the combining
                // sequence below.
                XMLUpdateNode uNode = value.getXMLUpdateNode(uBatch, 3);
                assert uNode != null;
                uNodes.add(uNode);
            }
        }
        assert uNodes.isEmpty() == false;

        // Example: two mapped XSources with this id give two nodes wrapped in one sequence, while
        // a single match is returned unchanged.
        if (uNodes.size() > 1) {
            return uBatch.createSequence(uNodes, 3);
        } else {
            return (XMLUpdateNode) uNodes.get(0);
        }
    }


    //
    // PRIVATE CLASSES
    //


    /**
     * Utility visitor to get a XMLUpdateNode through the algebra expression tree.
     */
    private static class GetAllXMLUpdateNodeVisitor extends AlgebraPreOrderVisitor
    {
        private String name; // source id
        private XMLUpdateBatch xmlUpdateBatch;
        /**
         * Result slot of the walk: each visit method expects it to be null on entry and leaves
         * there the info built for its subtree, or null when the subtree holds no matching SQL
         * source.
         */
        private XMLUpdateInfo xmlUpdateInfo;
        /**
         * Maps each XSource to its SourcePhysOpImpl and is read only when a matching source leaf
         * is reached.
         */
        private Map sourcesMapping;


        /**
         * Entry point, called to process an algebra expression.
         */
        public XMLUpdateNode getAllXMLUpdateNode(XMLUpdateBatch xub, String source, XOperator algebra, Map map) throws XQueryException
        {
            assert xub != null;
            assert source != null;
            assert algebra != null;
            assert map != null;
            assert map.isEmpty() == false;


            xmlUpdateBatch = xub;
            name = source;
            sourcesMapping = map;
            // Cleared because every visit asserts an empty slot on entry and the visitor is reused
            // across sources.
            xmlUpdateInfo = null;
            algebra.accept(this);
            // The walked tree must hold at least one SQL source with this id, otherwise no info is
            // produced.
            assert xmlUpdateInfo != null;

            // Conversion to nodes happens only after the whole walk, so the quantifiers that joins
            // set on infos are already in place.
            return addXMLUpdateNode(xmlUpdateInfo);
        }


        //
        // OVERRIDEN METHODS
        //
        public void visit(XDJoin xDJoin) throws XQueryException {
            assert xmlUpdateInfo == null;
            // Left and right children go through the shared two-child visit, which combines
            // results under a join as a sequence.
            visit(xDJoin, xDJoin.getLeftChild(), xDJoin.getRightChild());
        }


        public void visit(XIf xIf) throws XQueryException {
            assert xmlUpdateInfo == null;
            // Then and else become left and right of the shared visit, so results found in both
            // branches become a choice.
            visit(xIf, xIf.getThenChild(), xIf.getElseChild());
        }


        public void visit(XJoin xJoin) throws XQueryException {
            assert xmlUpdateInfo == null;
            visit(xJoin, xJoin.getLeftChild(), xJoin.getRightChild());
        }


        public void visit(XSequence xSequence) throws XQueryException {
            assert xmlUpdateInfo == null;
            int nChildren = xSequence.size();
            ArrayList xmlUpdateInfoList = new ArrayList(nChildren);
            // Each child starts with an empty slot; its result, if any, is collected and the slot
            // is cleared again before the next child.
            for (int i = 0; i < nChildren; i++) {
                XOperator child = xSequence.getChild(i);
                child.accept(this);
                if (xmlUpdateInfo != null) {
                    xmlUpdateInfoList.add(xmlUpdateInfo);
                }
                xmlUpdateInfo = null;
            }

            int nXMLUpdateInfo = xmlUpdateInfoList.size();
            // Example: with three children where only the first and third reach a matching source,
            // two infos are wrapped in one sequence; a single info is passed up as is, and none
            // leaves the slot null.
            if (nXMLUpdateInfo > 1) {
                addXMLUpdateSequenceInfo(xmlUpdateInfoList);
            } else if (nXMLUpdateInfo == 1) {
                xmlUpdateInfo = (XMLUpdateInfo) xmlUpdateInfoList.get(0);
                assert xmlUpdateInfo != null;
            }
        }


        /**
         * If source is SQL and equivalent to name, add an XMLUpdateStatementInfo.
         */
        public void visit(XSource xs) throws XQueryException
        {
            assert xmlUpdateInfo == null;
            SourceId sourceId = xs.getSourceId();
            assert sourceId != null;

            // Non-SQL sources and SQL sources with another id leave the slot null, so they drop
            // out of the parent's result.
            if (sourceId.isSql() && sourceId.getSourceId().compareTo(name) == 0) {
                addXMLUpdateStatementInfo(xs);
            }
        }


        /**
         * Visits the 2 algebras, under parent.
         */
        private void visit(XOperator parent, XOperator left, XOperator right) throws XQueryException
        {
            assert parent != null;
            assert parent.getOperatorKind() == XOperator.XDJOIN ||
                   parent.getOperatorKind() == XOperator.XJOIN ||
                   parent.getOperatorKind() == XOperator.XIF;
            assert left != null;
            assert right != null;

            // operator kind 4 is the if operator
            boolean isIf = parent.getOperatorKind() == XOperator.XIF;
            left.accept(this);
            // The left result is saved and the slot cleared so that the right child starts empty,
            // as its visit asserts.
            XMLUpdateInfo leftInfo = xmlUpdateInfo;

            xmlUpdateInfo = null;
            right.accept(this);
            XMLUpdateInfo rightInfo = xmlUpdateInfo;

            if (leftInfo != null && rightInfo != null) {
                if (isIf) {
                    addXMLUpdateChoiceInfo(leftInfo, rightInfo);
                } else {
                    // Under a join, the right info's quantifier becomes the product of the left
                    // operator's own quantifier, taken from the algebra and not from leftInfo, and
                    // its current value; then both infos become one two-child sequence.
                    rightInfo.setQuantifier(Quantifier.product(left.getQuantifier(), rightInfo.getQuantifier()));
                    addXMLUpdateSequenceInfo(leftInfo, rightInfo);
                }
            } else if (leftInfo != null) {
                // A result found only on the left passes up unchanged under either operator kind;
                // if neither side has a result, the slot stays null.
                xmlUpdateInfo = leftInfo;
            } else if (rightInfo != null) {
                // Under an if, a result found only in the else branch keeps its own quantifier,
                // like one found only in the then branch.
                if (!isIf) {
                    rightInfo.setQuantifier(Quantifier.product(left.getQuantifier(), rightInfo.getQuantifier()));
                }
                xmlUpdateInfo = rightInfo;
            }
        }


        /**
         * Add an XMLUpdateInfo made of 2 children : left and right.
         */
        private void addXMLUpdateChoiceInfo(XMLUpdateInfo left, XMLUpdateInfo right)
        {
            assert left != null;
            assert right != null;
            // The list keeps the left (or then) info first and the right (or else) info second;
            // conversion later hands elements 0 and 1 to createChoice in that order.
            ArrayList children = new ArrayList(2);
            children.add(left);
            children.add(right);
            xmlUpdateInfo = new XMLUpdateChoiceInfo();
            ((XMLUpdateChoiceInfo)(xmlUpdateInfo)).setChildren(children);
        }


        private void addXMLUpdateSequenceInfo(XMLUpdateInfo left, XMLUpdateInfo right)
        {
            assert left != null;
            assert right != null;
            // Same two-element order as the choice, so the left result precedes the right one in
            // the created sequence.
            ArrayList children = new ArrayList(2);
            children.add(left);
            children.add(right);
            xmlUpdateInfo = new XMLUpdateSequenceInfo();
            ((XMLUpdateSequenceInfo)(xmlUpdateInfo)).setChildren(children);
        }


        private void addXMLUpdateSequenceInfo(ArrayList children)
        {
            assert children != null;
            assert children.size() > 1;
            // The caller's list is adopted as is, and it already holds more than one info.
            xmlUpdateInfo = new XMLUpdateSequenceInfo();
            ((XMLUpdateSequenceInfo)(xmlUpdateInfo)).setChildren(children);
        }


        private void addXMLUpdateStatementInfo(XSource xs)
        {
            assert xs != null;
            assert xs.getSourceId().isSql();

            xmlUpdateInfo = new XMLUpdateStatementInfo();

            // The visited XSource object itself is the lookup key, so it must match a key stored
            // in the mapping.
            Object value = sourcesMapping.get(xs);
            assert value != null;
            SourcePhysOpImpl uStatement = (SourcePhysOpImpl) value;
            assert uStatement != null;
            ((XMLUpdateStatementInfo)(xmlUpdateInfo)).setSourcePhysOpImpl(uStatement);
        }


        /**
         * Create an XMLUpdateNode, normally attached to an unique UpdateBatch.
         */
        private XMLUpdateNode addXMLUpdateNode(XMLUpdateInfo info) throws XQueryException
        {
            int quantifier;
            int infoKind;
            XMLUpdateNode uNode = null;

            assert info != null;

            // Conversion is recursive: a leaf asks its SourcePhysOpImpl for a node with the info's
            // quantifier, while choice and sequence first convert their children and then combine
            // them with the same quantifier.
            infoKind = info.getInfoKind();
            // This is 0 unless a join set it through setQuantifier.
            quantifier = info.getQuantifier();

            switch (infoKind) {
                case XMLUpdateInfo.Statement:
                    SourcePhysOpImpl uStatement = ((XMLUpdateStatementInfo)info).getSourcePhysOpImpl();
                    assert uStatement != null;
                    uNode = uStatement.getXMLUpdateNode(xmlUpdateBatch, quantifier);
                break;

                case XMLUpdateInfo.Choice:
                    ArrayList uC = ((XMLUpdateChoiceInfo)info).getChildren();
                    ArrayList choiceChildren = addXMLUpdateNode(uC);
                    // createChoice takes exactly two nodes, matching the two children that a
                    // choice info holds.
                    uNode = xmlUpdateBatch.createChoice((XMLUpdateNode)(choiceChildren.get(0)), (XMLUpdateNode)(choiceChildren.get(1)), quantifier);
                break;

                case XMLUpdateInfo.Sequence:
                    uC = ((XMLUpdateSequenceInfo)info).getChildren();
                    ArrayList sequenceChildren = addXMLUpdateNode(uC);
                    uNode = xmlUpdateBatch.createSequence(sequenceChildren, quantifier);
                break;

                default:
                    assert false;
                break;
            }

            assert uNode != null;
            return uNode;
        }


        /**
         * Call addXMLUpdateNode for each element of XMLUpdateInfo in xmlUpdateInfoList.
         *
         * @return the ArrayList containing equivalent XMLUpdateNode
         */
        private ArrayList addXMLUpdateNode(ArrayList xmlUpdateInfoList) throws XQueryException
        {
            assert xmlUpdateInfoList != null;
            // Callers pass either a choice's two children or a sequence's children, which always
            // number more than one here.
            assert xmlUpdateInfoList.size() > 1;

            // Nodes are added in the same order as the infos, which preserves then-before-else and
            // sequence order.
            ArrayList equivalentNodes = new ArrayList(xmlUpdateInfoList.size());
            Iterator it = xmlUpdateInfoList.iterator();
            while (it.hasNext()) {
                XMLUpdateInfo info = (XMLUpdateInfo) it.next();
                XMLUpdateNode uNode = addXMLUpdateNode(info);
                equivalentNodes.add(uNode);
            }

            assert equivalentNodes != null;
            assert equivalentNodes.size() == xmlUpdateInfoList.size();

            return equivalentNodes;
        }
    }


    /**
     * Info for an if whose two branches both hold matching sources; its two children are set once.
     */
    private static class XMLUpdateChoiceInfo extends XMLUpdateInfo
    {
        private ArrayList children;


        private XMLUpdateChoiceInfo()
        {
            super();
        }


        public void setChildren(ArrayList children1)
        {
            assert children1 != null;
            assert children1.size() == 2;
            // Children can be set only once per instance.
            assert children == null;

            children = children1;
        }


        public ArrayList getChildren()
        {
            return children;
        }


        public int getInfoKind()
        {
            return Choice;
        }
    }


    /**
     * Info for a join or sequence covering several results; its children are set once and must not
     * be empty.
     */
    private static class XMLUpdateSequenceInfo extends XMLUpdateInfo
    {
        private ArrayList children;


        private XMLUpdateSequenceInfo()
        {
            super();
        }


        public void setChildren(ArrayList children1)
        {
            assert children1 != null;
            assert children1.isEmpty() == false;
            assert children == null;

            children = children1;
        }


        public ArrayList getChildren()
        {
            return children;
        }


        public int getInfoKind()
        {
            return Sequence;
        }
    }


    /**
     * Leaf info pairing a matched SQL XSource with its SourcePhysOpImpl.
     */
    private static class XMLUpdateStatementInfo extends XMLUpdateInfo
    {
        private SourcePhysOpImpl sourcePhysOpImpl;


        private XMLUpdateStatementInfo()
        {
            super();
        }


        public int getInfoKind()
        {
            return Statement;
        }


        public void setSourcePhysOpImpl(SourcePhysOpImpl uStatement)
        {
            assert uStatement != null;
            assert sourcePhysOpImpl == null;

            sourcePhysOpImpl = uStatement;
        }


        public SourcePhysOpImpl getSourcePhysOpImpl()
        {
            // Reading before the single call to setSourcePhysOpImpl breaks this precondition.
            assert sourcePhysOpImpl != null;
            return sourcePhysOpImpl;
        }
    }


    /**
     * Common base whose getInfoKind returns one of the three constants below; addXMLUpdateNode
     * switches on that value to choose the conversion.
     */
    private static abstract class XMLUpdateInfo
    {
        public static final int Statement = 1;
        public static final int Choice = 2;
        public static final int Sequence = 3;
        /**
         * Stays 0 unless setQuantifier is called, which in this file happens only to results on
         * the right of a join.
         */
        private int quantifier = 0;


        public void setQuantifier(int quantifier1)
        {
            // The value must pass Quantifier.debugCheck, and this is checked only when assertions
            // are enabled.
            assert Quantifier.debugCheck(quantifier1);
            quantifier = quantifier1;
        }


        public int getQuantifier()
        {
            return quantifier;
        }


        public abstract int getInfoKind();
    }
}
