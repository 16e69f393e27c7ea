package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.ellefen.xquery.saxon.type.Type;

/**
 * One XQuery Update expression (insert, delete, replace, replace value of, rename). The target
 * and the new value are read from the variables at targetIndex and contentIndex of the current
 * tuple; the checks of the XQuery Update Facility are applied, and the resulting update
 * primitives are added to the pending update list on top of the execution context's PUL stack.
 * The operator yields one tuple whose single variable is the empty sequence.
 */
public class UpdatePhysOpImpl extends PhysicalOperatorImpl
{
    static class UpdateContext implements PhysicalOperatorContext
    {
        boolean done;
    }

    private final ExpressionLocation location;
    private final ExpressionLocation targetLocation;
    private final ExpressionLocation contentLocation;
    private final Map namespaceContext;
    private final int targetIndex;
    private final int contentIndex;
    private final int operation;
    private final String targetName;
    private final String contentName;
    private final boolean automaticUpdate;

    /**
     * @param operation the update primitive code (see UpdatePrimitive); 8 (replace value of) is
     *        turned into 9 (replace element content) for an element target
     * @param contentIndex -1 for delete, which has no new value
     * @param namespaceContext prefix to namespace declaration map used to resolve a new name given as a string
     *        (rename only)
     * @param automaticUpdate whether updated documents are recorded for writing back
     */
    UpdatePhysOpImpl(ExpressionLocation location, ExpressionLocation targetLocation, ExpressionLocation contentLocation,
            Map namespaceContext, String targetVariable, int targetIndex, int contentIndex, int operation,
            String targetName, String contentName, boolean automaticUpdate)
    {
        super(1, 1);
        this.location = location;
        this.targetLocation = targetLocation;
        this.contentLocation = contentLocation;
        this.namespaceContext = namespaceContext;
        this.targetIndex = targetIndex;
        this.contentIndex = contentIndex;
        this.operation = operation;
        this.targetName = targetName;
        this.contentName = contentName;
        this.automaticUpdate = automaticUpdate;
    }

    public int getTargetIndex()
    {
        return targetIndex;
    }

    public int getContentIndex()
    {
        return contentIndex;
    }

    public String getTargetName()
    {
        return targetName;
    }

    public String getContentName()
    {
        return contentName;
    }

    public int getOperation()
    {
        return operation;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext, PhysicalOperatorContext context)
            throws XQueryException
    {
        UpdateContext updateContext = (context == null ? new UpdateContext() : (UpdateContext) context);
        updateContext.done = false;
        return updateContext;
    }

    /**
     * The first call records the update and returns the empty result tuple, later calls null.
     */
    public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext context) throws XQueryException
    {
        UpdateContext updateContext = (UpdateContext) context;
        if (updateContext.done)
            return null;
        updateContext.done = true;
        try
        {
            update(planContext);
        }
        catch (XPathException e)
        {
            throw MediatorMessage.createException(e);
        }
        return new XTuple(Sequence.getEmptySequence(), this);
    }

    private void update(ExecutionPlanContext planContext) throws XQueryException, XPathException
    {
        ExecutionContext executionContext = planContext.getExecutionContext();
        Value targetValue = planContext.getCurrentVariable(targetIndex).getValue();
        List targets = items(targetValue);
        Value contentValue = contentIndex >= 0 ? planContext.getCurrentVariable(contentIndex).getValue() : null;
        Configuration config = executionContext.getExpressionEvaluator().getConfiguration();
        PUL pul = (PUL) executionContext.getPULStack().peek();

        if (operation == UpdatePrimitive.DELETE)
        {
            for (int i = 0; i < targets.size(); i++)
            {
                if (!(targets.get(i) instanceof NodeInfo))
                    throw MediatorMessage.createException("XUTY0007", targetLocation);
            }
            checkTargetIsCopy(executionContext, targetValue);
            for (int i = 0; i < targets.size(); i++)
                add(pul, executionContext, UpdatePrimitive.DELETE, (NodeInfo) targets.get(i), null);
            return;
        }

        if (targets.isEmpty())
            throw MediatorMessage.createException("XUDY0027", targetLocation);
        if (targets.size() > 1 || !(targets.get(0) instanceof NodeInfo))
            throw MediatorMessage.createException(targetError(), targetLocation);
        NodeInfo target = (NodeInfo) targets.get(0);
        int kind = target.getNodeKind();
        checkTargetIsCopy(executionContext, targetValue);

        switch (operation)
        {
            case UpdatePrimitive.INSERT_BEFORE:
            case UpdatePrimitive.INSERT_AFTER:
            case UpdatePrimitive.INSERT_INTO:
            case UpdatePrimitive.INSERT_INTO_AS_FIRST:
            case UpdatePrimitive.INSERT_INTO_AS_LAST:
            {
                boolean into = operation >= UpdatePrimitive.INSERT_INTO;
                if (into ? (kind != 1 && kind != 9) : (kind != 1 && kind != 3 && kind != 7 && kind != 8))
                    throw MediatorMessage.createException(targetError(), targetLocation);
                if (!into && target.getParent() == null)
                    throw MediatorMessage.createException("XUDY0029", targetLocation);
                List attributes = new ArrayList();
                List nodes = new ArrayList();
                content(config, contentValue, attributes, nodes);
                if (!attributes.isEmpty())
                {
                    NodeInfo element = into ? target : target.getParent();
                    if (into && kind == 9)
                        throw MediatorMessage.createException("XUTY0022", contentLocation);
                    if (element.getNodeKind() != Type.ELEMENT)
                        throw MediatorMessage.createException("XUDY0030", contentLocation);
                    add(pul, executionContext, UpdatePrimitive.INSERT_ATTRIBUTES, element, attributes);
                }
                if (!nodes.isEmpty())
                    add(pul, executionContext, operation, target, nodes);
                break;
            }
            case UpdatePrimitive.REPLACE_NODE:
            {
                if (kind == 9)
                    throw MediatorMessage.createException("XUTY0008", targetLocation);
                if (target.getParent() == null)
                    throw MediatorMessage.createException("XUDY0009", targetLocation);
                List attributes = new ArrayList();
                List nodes = new ArrayList();
                content(config, contentValue, attributes, nodes);
                if (kind == 2)
                {
                    if (!nodes.isEmpty())
                        throw MediatorMessage.createException("XUTY0011", contentLocation);
                    add(pul, executionContext, UpdatePrimitive.REPLACE_NODE, target, attributes);
                }
                else
                {
                    if (!attributes.isEmpty())
                        throw MediatorMessage.createException("XUTY0010", contentLocation);
                    add(pul, executionContext, UpdatePrimitive.REPLACE_NODE, target, nodes);
                }
                break;
            }
            case UpdatePrimitive.REPLACE_VALUE:
            {
                if (kind == 9)
                    throw MediatorMessage.createException("XUTY0008", targetLocation);
                StringValue text = new StringValue(stringValue(contentValue));
                add(pul, executionContext, kind == 1 ? UpdatePrimitive.REPLACE_ELEMENT_CONTENT : UpdatePrimitive.REPLACE_VALUE,
                        target, java.util.Collections.singletonList(text));
                break;
            }
            case UpdatePrimitive.RENAME:
            {
                if (kind != 1 && kind != 2 && kind != 7)
                    throw MediatorMessage.createException("XUTY0012", targetLocation);
                QNameValue name = newName(contentValue);
                if (kind == 1 || kind == 2)
                {
                    String prefix = name.getPrefix();
                    String uri = name.getNamespaceURI();
                    if (prefix != null && prefix.length() > 0 && uri != null && uri.length() > 0
                            && !uri.equals(namespaceFor(kind == 1 ? target : target.getParent(), prefix, uri)))
                        throw MediatorMessage.createException("XUDY0023", contentLocation);
                }
                add(pul, executionContext, UpdatePrimitive.RENAME, target, java.util.Collections.singletonList(name));
                break;
            }
            default:
                assert false : "unknown update operation " + operation;
        }
    }

    /** The type error for a target that is not a single node of the kinds the operation allows. */
    private String targetError()
    {
        switch (operation)
        {
            case UpdatePrimitive.INSERT_INTO:
            case UpdatePrimitive.INSERT_INTO_AS_FIRST:
            case UpdatePrimitive.INSERT_INTO_AS_LAST:
                return "XUTY0005";
            case UpdatePrimitive.INSERT_BEFORE:
            case UpdatePrimitive.INSERT_AFTER:
                return "XUTY0006";
            case UpdatePrimitive.RENAME:
                return "XUTY0012";
            default:
                return "XUTY0008";
        }
    }

    /** Inside a transform expression only nodes of the copied trees may be updated. */
    private void checkTargetIsCopy(ExecutionContext executionContext, Value targetValue) throws XQueryException
    {
        if (!executionContext.isValidTargetValue(targetValue))
            throw MediatorMessage.createException("XUDY0014", targetLocation);
    }

    private void add(PUL pul, ExecutionContext executionContext, int primitive, NodeInfo target, List content)
            throws XQueryException
    {
        Item[] items = content == null ? new Item[0] : (Item[]) content.toArray(new Item[content.size()]);
        pul.add(new PULEntry(primitive, target, items, location));
        if (automaticUpdate && executionContext.getAllDocumentInfo() != null && target.getDocumentRoot() != null)
            executionContext.getAllDocumentInfo().add(target.getDocumentRoot());
    }

    /**
     * Splits the insertion or replacement content into copies of its attributes and of its other
     * nodes. Adjacent atomic values become one text node, their string values separated by spaces;
     * a document node contributes copies of its children. XUTY0004 is raised for an attribute that
     * follows another node.
     */
    private void content(Configuration config, Value value, List attributes, List nodes) throws XQueryException, XPathException
    {
        ArrayList atomics = new ArrayList();
        SequenceIterator it = value.iterate();
        for (Item item = it.next(); item != null; item = it.next())
        {
            if (item instanceof AtomicValue)
            {
                atomics.add(item);
                continue;
            }
            if (!atomics.isEmpty())
            {
                nodes.add(ExecutionPlanImpl.atomic2Text(config, atomics));
                atomics = new ArrayList();
            }
            NodeInfo node = (NodeInfo) item;
            if (node.getNodeKind() == Type.ATTRIBUTE)
            {
                if (!nodes.isEmpty())
                    throw MediatorMessage.createException("XUTY0004", contentLocation);
                attributes.add(ExecutionPlanImpl.copy(config, node));
            }
            else if (node.getNodeKind() == Type.DOCUMENT)
            {
                AxisIterator children = node.iterateAxis((byte) 3);
                for (Item child = children.next(); child != null; child = children.next())
                    nodes.add(ExecutionPlanImpl.copy(config, (NodeInfo) child));
            }
            else
                nodes.add(ExecutionPlanImpl.copy(config, node));
        }
        if (!atomics.isEmpty())
            nodes.add(ExecutionPlanImpl.atomic2Text(config, atomics));
    }

    /** The string values of the atomized new value, separated by single spaces. */
    private static String stringValue(Value value) throws XPathException
    {
        StringBuffer buffer = new StringBuffer();
        SequenceIterator it = value.iterate();
        for (Item item = it.next(); item != null; item = it.next())
        {
            if (buffer.length() > 0)
                buffer.append(' ');
            buffer.append(item.getStringValueCS());
        }
        return buffer.toString();
    }

    /**
     * The new name of a rename: a single xs:QName, or a string (or untyped value) parsed as a lexical
     * QName whose prefix is resolved in the namespace context of the expression.
     */
    private QNameValue newName(Value value) throws XQueryException, XPathException
    {
        List items = items(value);
        if (items.size() != 1 || !(items.get(0) instanceof AtomicValue))
            throw MediatorMessage.createException("XPTY0004", contentLocation);
        Item item = (Item) items.get(0);
        if (item instanceof QNameValue)
            return (QNameValue) item;
        String lexical = item.getStringValue().trim();
        int colon = lexical.indexOf(':');
        String prefix = colon < 0 ? "" : lexical.substring(0, colon);
        String local = lexical.substring(colon + 1);
        NamespaceContext.NamespaceDeclaration declaration = namespaceContext == null ? null
                : (NamespaceContext.NamespaceDeclaration) namespaceContext.get(prefix);
        String uri = declaration == null ? null : declaration.uri;
        if (uri == null)
        {
            if (prefix.length() > 0)
                throw MediatorMessage.createException("XQDY0074", contentLocation);
            uri = "";
        }
        return new QNameValue(prefix, uri, local);
    }

    /** The URI bound to prefix on the element, or uri itself when the prefix is not bound there. */
    private static String namespaceFor(NodeInfo element, String prefix, String uri)
    {
        if (element == null || element.getNodeKind() != Type.ELEMENT)
            return uri;
        AxisIterator namespaces = element.iterateAxis((byte) 8);
        for (NodeInfo ns = (NodeInfo) namespaces.next(); ns != null; ns = (NodeInfo) namespaces.next())
        {
            if (prefix.equals(ns.getLocalPart()))
                return ns.getStringValue();
        }
        return uri;
    }

    /**
     * Raises XUDY0024 when inserting an attribute with the namespace binding prefix/uri into the
     * element target conflicts with a namespace binding in scope for the element.
     */
    static void checkXUDY0024(NodeInfo target, String prefix, String uri, ExecutionPlanContext context)
            throws XQueryException
    {
        if (prefix == null || prefix.length() == 0 || uri == null || uri.length() == 0)
            return;
        if (!uri.equals(namespaceFor(target, prefix, uri)))
            throw MediatorMessage.createException("XUDY0024", new Object[] { prefix, uri });
    }

    private static List items(Value value) throws XPathException
    {
        List list = new ArrayList();
        SequenceIterator it = value.iterate();
        for (Item item = it.next(); item != null; item = it.next())
            list.add(item);
        return list;
    }
}
