package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.Constants;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.TinyTreeModelFactory;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import com.ellefen.xml.schema.BuiltInType;

/**
 * Values bound to the external variables of a legacy expression. Each value is converted to
 * items when it is bound; a variable holds a list of items, keyed by the value key of its name.
 * bindToExecutionContext hands them to the execution context as sequences.
 */
class DDXQBindings {

	private Map bindings = new HashMap();

	private ObjectModelFactory omFactory;

	DDXQBindings() {
	}

	void bindBase64Binary(QName name, byte[] value) throws XQueryException {
		bind(name, StaticToSaxon.convertByteArray(value, XQType.createBuiltInAtomic(BuiltInType.XS_BASE64BINARY)));
	}

	void bindBoolean(QName name, boolean value) throws XQueryException {
		bind(name, StaticToSaxon.convertBoolean(value, null));
	}

	void bindByte(QName name, byte value) throws XQueryException {
		bind(name, StaticToSaxon.convertByte(value, null));
	}

	void bindDecimal(QName name, BigDecimal value) throws XQueryException {
		bind(name, StaticToSaxon.convertBigDecimal(value, null));
	}

	void bindDouble(QName name, double value) throws XQueryException {
		bind(name, StaticToSaxon.convertDouble(value, null));
	}

	void bindFloat(QName name, float value) throws XQueryException {
		bind(name, StaticToSaxon.convertFloat(value, null));
	}

	void bindHexBinary(QName name, byte[] value) throws XQueryException {
		bind(name, StaticToSaxon.convertByteArray(value, XQType.createBuiltInAtomic(BuiltInType.XS_HEXBINARY)));
	}

	void bindInt(QName name, int value) throws XQueryException {
		bind(name, StaticToSaxon.convertInt(value, null));
	}

	void bindLong(QName name, long value) throws XQueryException {
		bind(name, StaticToSaxon.convertLong(value, null));
	}

	void bindString(QName name, String value) throws XQueryException {
		bind(name, StaticToSaxon.convertString(value, null));
	}

	void bindNode(QName name, Node value) throws XQueryException {
		bind(name, StaticToSaxon.convertDOMNode(getOMFactory(), value));
	}

	/**
	 * value is a Java object as getObject returns it; builtInType is the built-in type of an
	 * atomic item, or -2 when the value has no atomic type.
	 */
	void bindItem(QName name, Object value, int builtInType) throws XQueryException {
		bind(name, convert(value, builtInType));
	}

	/**
	 * Binds the variable to an empty sequence, to which addItem and addItemToSequence append.
	 */
	void bindSequence(QName name) {
		bindings.put(name.getValueKey(), new ArrayList());
	}

	void addItemToSequence(QName name, Item item) {
		items(name).add(item);
	}

	void addItem(QName name, Object value, int builtInType) throws XQueryException {
		items(name).add(convert(value, builtInType));
	}

	boolean isBound(QName name) {
		return bindings.get(name.getValueKey()) != null;
	}

	/**
	 * Replaces the external variable values of the execution context with the bound ones. A
	 * declared variable without a value or a default is an error: XQJ0090 for the context item,
	 * XQJ0091 for any other variable.
	 */
	void bindToExecutionContext(ExecutionContext execCtx) throws XQueryException {
		execCtx.clearExternalVariableBindings();
		Iterator it = execCtx.getVariableDeclarations().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String varName = (String) entry.getKey();
			VarDecl decl = (VarDecl) entry.getValue();
			ArrayList items = (ArrayList) bindings.get(varName);
			if (items != null) {
				Item[] array = (Item[]) items.toArray(new Item[items.size()]);
				execCtx.bindExternalVariable(varName, new Sequence(new SequenceExtent(array), false));
			} else if (!decl.isOptional()) {
				QName qName = decl.getOriginalName();
				if (Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix(qName))
					throw Util.createXQueryException("XQJ0090", new Object[] { "" });
				throw Util.createXQueryException("XQJ0091", new Object[] { qName.toString(), "" });
			}
		}
	}

	private void bind(QName name, Item item) {
		ArrayList items = new ArrayList(1);
		items.add(item);
		bindings.put(name.getValueKey(), items);
	}

	/**
	 * The list of a variable bound with bindSequence; a variable not bound yet starts an empty one.
	 */
	private ArrayList items(QName name) {
		ArrayList items = (ArrayList) bindings.get(name.getValueKey());
		if (items == null) {
			items = new ArrayList();
			bindings.put(name.getValueKey(), items);
		}
		return items;
	}

	private Item convert(Object value, int builtInType) throws XQueryException {
		XQType type = builtInType == -2 ? null : XQType.createBuiltInAtomic(builtInType);
		return StaticToSaxon.convertObject(getOMFactory(), value, type);
	}

	/**
	 * Standalone tiny-tree factory for nodes bound to the variables, built on first use.
	 */
	private ObjectModelFactory getOMFactory() {
		if (omFactory == null)
			omFactory = new TinyTreeModelFactory(20, new Controller(TinyTreeModelFactory.MakeConfiguration(false)));
		return omFactory;
	}
}
