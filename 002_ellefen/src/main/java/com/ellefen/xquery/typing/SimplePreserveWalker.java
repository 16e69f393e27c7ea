/*
 * Builds result types for a step applied to a simple preserve or untyped node, without consulting
 * a schema tree. resolve first checks the step against the node kind. It then builds the result
 * from the step's node test through createResult, carrying over the input's root type, and finally
 * sets an occurrence chosen from the step's axis. Elements are produced as simple preserve types
 * declared with the schema's any type, and attributes as untyped attributes.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.ElementDeclaration;
import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.KindTest;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.QName;

class SimplePreserveWalker extends PreserveTreeWalker {
    public SimplePreserveWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    // factory methods
    public XQElemuteType createAttribute (QName qname) {
        return XQType.createAttributeUntyped (qname);
    }

    /**
     * Overrides the base version, which builds a text-content element, so element results stay
     * simple preserve types.
     */
    public XQElemuteType createElement (QName qname) {
        // use any Type
        ElementDeclaration name = XQType.createElementDecl (qname, SchemaManager.anyTypeType);
        return new XQSimplePreserveType (name);
    }

    /**
     * Chooses the result type from the step's node test. A name test yields an attribute on the
     * attribute axis and an element otherwise. A kind test yields a type chosen by its node kind
     * code.
     */
    public XQType createResult (XQNodeType rootType) {
        XQType type = null;
        Expression nodeTest = step_.getNodeTest();

        if (nodeTest instanceof NameTest) {
            QName q = ((NameTest) nodeTest).getName();

            // attribute axis
            if (step_.getAxis() == AxisStep.ATTRIBUTE) {
                type = createAttribute (q).setRootType (rootType);
            } else {
                type = createElement (q).setRootType (rootType);
            }
        } else if (nodeTest instanceof KindTest) {
            byte nodeKind = ((KindTest) nodeTest).getNodeKind();

            switch (nodeKind) {
              case 0: // node ()
                // Kind 0, the node() test, yields either any element or text, both carrying the
                // root type.
                type = XQType.union (
                                     createElement (new QName("*")).setRootType (rootType),
                                     XQType.createText().setRootType (rootType));
                break;

              case 5:
                // Codes 5 and 6 are cast to AttributeTest and ElementTest to read the name they
                // test for.
                type = createAttribute (((AttributeTest)nodeTest).getAttributeName()).setRootType (rootType);
                break;

              case 2:
              case 3:
              case 4:
                // Codes 2, 3 and 4 are passed straight to createUntyped, so the result keeps that
                // kind with no further structure.
                type = XQType.createUntyped (nodeKind).setRootType (rootType);
                break;

              case 6:
                type = createElement (((ElementTest)nodeTest).getElementName()).setRootType (rootType);
                break;

              case 1:
                // Code 1 and unknown codes assert. With assertions off they leave type null.
                assert (false);
                break;

              default:
                assert (false);
                break;
            }
        }

        return type;
    }

    public XQType resolve (XQNodeType xqType) {
        // A step whose test cannot match this node kind short-circuits to no match before any type
        // is built.
        if (!matchNodeTestUntyped (step_, xqType.getNodeKind())) {
            return pathResolver_.noMatch();
        }

        XQNodeType rootType = null;
        // we need rootType information from the (possibly) preserve node
        // to fill into the *result* node - which may *only* be preserve or untyped

        if (xqType.getTreeNode() != null) {
            // noTypeAnnotation types do *not* have a treeNode! rootType *must* be null in this case.
            rootType = xqType.getRootType();
        }

        // rootType is null for inputs without a tree node and otherwise comes from the input, so
        // the result records the root it came from.
        XQType resultType = createResult (rootType);

        // Every axis other than those handled below keeps ZERO_OR_MORE.
        int quantifier = Quantifier.ZERO_OR_MORE;

        // self axis
        if (step_.getAxis() == AxisStep.PARENT) {
            // A parent step is at most one per input item. For example, an input typed ONE gives
            // product(ONE, ZERO_OR_ONE), which is ZERO_OR_ONE.
            quantifier = Quantifier.product (xqType.getOccurrence(), Quantifier.ZERO_OR_ONE);
        } else if (step_.getAxis() == AxisStep.ATTRIBUTE &&
            (step_.getNodeTest() instanceof NameTest)) {
            QName qname = ((NameTest)step_.getNodeTest()).getName();

            // A wildcard in either the local part or the namespace can match many attributes, so
            // it stays ZERO_OR_MORE. A fully named attribute is at most one per element.
            if ("*".equals (qname.getLocalPart()) || "*".equals (qname.getNamespaceURI())) {
                // wildcard
                quantifier = Quantifier.ZERO_OR_MORE;
            } else {
                quantifier = Quantifier.product (xqType.getOccurrence(), Quantifier.ZERO_OR_ONE);
            }
        }

        // The occurrence is set on the newly built result, after createResult has attached the
        // root type.
        resultType.setOccurrence (quantifier);

        return resultType;
    }
}
