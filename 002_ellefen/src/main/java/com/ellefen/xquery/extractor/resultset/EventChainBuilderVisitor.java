package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.normalize.ExprId;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.extractor.resultset.events.AtomicValueEventObject;
import com.ellefen.xquery.extractor.resultset.events.AttributeEventObject;
import com.ellefen.xquery.extractor.resultset.events.CharactersEventObject;
import com.ellefen.xquery.extractor.resultset.events.CommentEventObject;
import com.ellefen.xquery.extractor.resultset.events.EndElementEventObject;
import com.ellefen.xquery.extractor.resultset.events.EndIfDummyEventObject;
import com.ellefen.xquery.extractor.resultset.events.EventObject;
import com.ellefen.xquery.extractor.resultset.events.EventValue;
import com.ellefen.xquery.extractor.resultset.events.EventValueImpl;
import com.ellefen.xquery.extractor.resultset.events.IfDummyEventObject;
import com.ellefen.xquery.extractor.resultset.events.NamespaceResolver;
import com.ellefen.xquery.extractor.resultset.events.NodeId;
import com.ellefen.xquery.extractor.resultset.events.PIEventObject;
import com.ellefen.xquery.extractor.resultset.events.QdbEndDummyEventObject;
import com.ellefen.xquery.extractor.resultset.events.QdbStartDummyEventObject;
import com.ellefen.xquery.extractor.resultset.events.RTComputedStringVarnameSegment;
import com.ellefen.xquery.extractor.resultset.events.StartElementEventObject;
import com.ellefen.xquery.extractor.resultset.events.XMLTypeEventObject;
import com.ellefen.xquery.extractor.resultset.events.XMLTypeEventObjectUnWrap;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.XQElemuteType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventChainBuilderVisitor extends AllExpressionVisitor implements AllExpressionVisitor.Functor {

	/**
	 * constant that indicates that the rt case at hand is the I2N case
	 * (converting it to string when it is an argument of the function i2n).
	 */
	private final static boolean IS_I2N_SEGMENT = true;

	private EventChain _ec;
	private Map currentNSContext;

	/**
	 * The last event that was added to the eventchain until now.
	 */
	private EventObject _lastEvent;

	/**
	 * Open element start events, innermost on top. The top element receives attributes and
	 * embedded events.
	 */
	private UnsynchronizedStack _startElementEventObjectStack;

	private UnsynchronizedStack _textNodeStack;

	/**
	 * Kept parallel with _i2nUniqueCounterList, one entry per i2n call currently being visited.
	 */
	private ArrayList _i2nExprList = new ArrayList(); // contains Expression
	// instances

	private ArrayList _i2nUniqueCounterList = new ArrayList(); // contains
	// Integer
	// instances

	private int _docnodelevel;

	private ExtractorSession _session;

	public EventChainBuilderVisitor(EventChain ec) {
		_ec = ec;

		// The functor is registered only inside an assert, so the registration happens only when
		// assertions are enabled. fPre and fPost then fail at once if the base traversal ever
		// calls them, instead of these visit methods doing the work.
		assert registerprePostFunctions(); // called in a JVM with -ea option
	}

	private boolean registerprePostFunctions() {
		super.setPrePostFunction(this);
		return true;

	}

	public void fPre(Expression e) {
		assert false; //this method should not be called
	}

	public void fPost(Expression e) {
		assert false; //this method should not be called
	}

	private void appendToChain(EventObject newEventObject) {
		// _lastEvent becomes whatever setNext returns. The text node level recorded is the number
		// of open text constructors at the time of the append.
		_lastEvent = _lastEvent.setNext(newEventObject);
		newEventObject.setTextNodeLevel(_textNodeStack.size());
	}

	private void addNodeIdToEventObject(EventObject eventObject,
			Expression expression) throws XQueryException {
		addNodeIdToEventObject(eventObject, expression, _i2nExprList,
				_i2nUniqueCounterList);
	}

	private void addNodeIdInfoToLastEvent(Expression expression)
			throws XQueryException {
		addNodeIdToEventObject(_lastEvent, expression, _i2nExprList,
				_i2nUniqueCounterList);
	}

	private void possiblyAddNodeIdInfoToLastTextnode(int textNodeLevel)
			throws XQueryException {

		// add node id information (based on the innermost text node) to the
		// last event if
		// - the text node level is positive
		// - the last event is directly embedded xml -> xmltypeEventObject

		if (textNodeLevel > 0
				|| (_lastEvent instanceof XMLTypeEventObject)) {
			addNodeIdToEventObject(_lastEvent, getTopExpression(_textNodeStack));
		}

	}

	private void addQdbStartDummyEventObjects(Expression expression)
			throws XQueryException {

		// if this expression starts one or more qdb's and not yet an
		// eventobject has been created and put on the chain, then
		// create a dummy eventobject
		for (int j = 0; j < _ec.qdbarray.length; j++) {
			// Each qdb gets at most one start dummy on the main chain.
			assert ((expression != _ec.qdbarray[j].getQmem()) || (_ec.qdbStartEventObjects[j] == null)) : "already a qdb-start??";
			if (expression == _ec.qdbarray[j].getQmem()
					&& _ec.qdbStartEventObjects[j] == null) {
				QdbStartDummyEventObject qdbStartEventObject = new QdbStartDummyEventObject(
						j);
				appendToChain(qdbStartEventObject);
				_ec.qdbStartEventObjects[j] = qdbStartEventObject;
			}
		}

		// While an element is open, the qdb start is also recorded in that element's attribute
		// list, so attributes can be grouped by qdb as well.
		if (_startElementEventObjectStack != null
				&& _startElementEventObjectStack.size() != 0) {
			StartElementEventObject currentStartelement = (StartElementEventObject) _startElementEventObjectStack
					.peek();
			for (int k = 0; k < _ec.qdbarray.length; k++) {
				if (expression == _ec.qdbarray[k].getQmem()
						&& _ec.qdbStartEventObjectsInAttrList[k] == null) {
					QdbStartDummyEventObject qdbStartEventObject = new QdbStartDummyEventObject(
							k);
					currentStartelement
							.addToAttributeChain(qdbStartEventObject);
					_ec.qdbStartEventObjectsInAttrList[k] = qdbStartEventObject;
				}
			}
		}

	}

	private void addQdbEndDummyEventObjects(Expression expression) {

		// if this expression ENDS a qdb and not yet an
		// eventobject has been created and put on the chain, then
		// create a dummy eventobject

		// also handle an end qdb eventobject that is in an attribute list

		StartElementEventObject currentStartelement = null;
		if (_startElementEventObjectStack != null
				&& _startElementEventObjectStack.size() > 0) {
			currentStartelement = (StartElementEventObject) _startElementEventObjectStack.peek();
		}

		// End dummies are added from the last qdb index down, while start dummies are added from
		// index 0 up. When one expression opens and closes several qdbs, the ends therefore come
		// out in the reverse order of the starts.
		for (int k = _ec.qdbarray.length - 1; k >= 0; k--) {

			assert ((expression != _ec.qdbarray[k].getQmem()) || (_ec.qdbEndEventObjects[k] == null)) : "already a qdb-end??";

			if (expression == _ec.qdbarray[k].getQmem()
					&& _ec.qdbEndEventObjects[k] == null) {

				// Nothing was emitted since this qdb's start dummy, so the start dummy is taken
				// back off the chain instead of being closed. qdbStartEventObjects[k] is reset and
				// qdbEndEventObjects[k] stays null, so the linking step skips this qdb on the main
				// chain.
				if (_lastEvent == _ec.qdbStartEventObjects[k]) {
					// last event on the chain is also the last qdb-start event
					// so no qdb needs to be added; instead
					// the last event on the chain has to be removed

					// remove the last event from the chain
					_lastEvent = _lastEvent.getPrevious();
					_lastEvent.removeNext();

					// set the qdbstart to null
					_ec.qdbStartEventObjects[k] = null;

					if (currentStartelement != null) {
						// within a start element a qdbEND is added to the
						// attrList too
						QdbEndDummyEventObject qdbEndEO = new QdbEndDummyEventObject(
								k);
						currentStartelement.addToAttributeChain(qdbEndEO);
						_ec.qdbEndEventObjectsInAttrList[k] = qdbEndEO;

					}

				} else {

					QdbEndDummyEventObject qdbEOEvent = new QdbEndDummyEventObject(
							k);
					// The end dummy is linked by hand rather than through appendToChain, so no
					// text node level is set on it.
					_lastEvent.setNext(qdbEOEvent);
					_lastEvent = qdbEOEvent;
					_ec.qdbEndEventObjects[k] = qdbEOEvent;

					if (currentStartelement != null) {
						// handle the attr list case, when the last element in
						// the attrlist is the startqdbeventobject that was
						// created (and has to be removed now from the attrlist)
						EventObject lastAttrInAttrChain = currentStartelement.getLastAttributeInAttrChain();
						// The attribute-list start dummy is still the last attribute, so no
						// attribute arrived inside this qdb. It is removed rather than given a
						// matching end.
						if ((lastAttrInAttrChain != null)
								&& (_ec.qdbStartEventObjectsInAttrList[k] == lastAttrInAttrChain)) {
							currentStartelement
									.removeLastAttributeInAttrChain();
							_ec.qdbStartEventObjectsInAttrList[k] = null;
						} else {
							// if the qdbstart was added to the attrList, a
							// qdbEND will have to be added to the attrList too
							QdbEndDummyEventObject qdbEndEO = new QdbEndDummyEventObject(
									k);
							// mark the 2 eventobjects of the current qdb:
							// the start has a duplicate and the startAttr
							// has a duplicate qdbStart
							_ec.qdbStartEventObjects[k]
									.setDuplicateQdbStart();
							_ec.qdbStartEventObjectsInAttrList[k]
									.setHasDuplicateQdbStart();
							currentStartelement.addToAttributeChain(qdbEndEO);
							_ec.qdbEndEventObjectsInAttrList[k] = qdbEndEO;
						}
					}
				}
			}
		}

	}

	public EventObject buildEventChain(ExtractorSession session, List qdbs)
			throws XQueryException {
		// remember the extractor session
		_session = session;

		// The sentinel head with kind -2 is what gets returned; the first real event is
		// head.getNext().
		EventObject head = new EventObject(EventObject.HEADER_DUMMY_EVENT);
		_lastEvent = head;

		_startElementEventObjectStack = new UnsynchronizedStack();
		_textNodeStack = new UnsynchronizedStack();

		// for each qdb, generate the corresponding eventchain
		for (int i = 0; i < qdbs.size(); i++) {
			((Qdb) qdbs.get(i)).getQmem().accept(this);
		}

		appendToChain(new EventObject(0));

		// make the outputChain a circular chain
		// by linking the end node to itself
		_lastEvent.setNext(_lastEvent);

		// Linking runs only after the whole chain is built, because the end dummies exist only
		// after every qdb has been visited.
		linkQdbStartAndQdbEndEventObjects();
		return head;
	}

	// splitting qmem into pieces

	public void visit(IfExpr n) throws XQueryException {

		addQdbStartDummyEventObjects(n);

		StartElementEventObject currentStartElemEO = null;

		Expression ifexpr = n.getIfExpression();

		IfDummyEventObject ifEO = new IfDummyEventObject(_ec, ifexpr);
		appendToChain(ifEO);
		IfDummyEventObject ifEOAttr = null;

		EndIfDummyEventObject endifEO = null;
		EndIfDummyEventObject endifEOAttr = null;

		if (_startElementEventObjectStack != null
				&& _startElementEventObjectStack.size() > 0) {

			// this if-expression takes place in the attribute-list
			// of the current start-element

			// get the current attr chain
			currentStartElemEO = (StartElementEventObject) _startElementEventObjectStack
					.peek();

			ifEOAttr = new IfDummyEventObject(_ec, ifexpr);
			currentStartElemEO.addToAttributeChain(ifEOAttr);

			endifEOAttr = new EndIfDummyEventObject(ifEOAttr);

		}

		endifEO = new EndIfDummyEventObject(ifEO);

		// create the THEN-list

		EventObject thenChainHeadDummy = new EventObject(0);
		EventObject thenAttrChainHeadDummy = null;
		EventObject elseAttrChainHeadDummy = null;

		// build the 'then' chain of the non-attribute subtree
		_lastEvent = thenChainHeadDummy;
		EventObject saveAttrChainHead = null;
		EventObject saveAttrChainTail = null;

		if (currentStartElemEO != null) {
			// save the current attrchain to restore it later on (only
			// necessary when this is an attributelist)

			saveAttrChainHead = currentStartElemEO.getAttributeChainHead();
			saveAttrChainTail = currentStartElemEO.getAttributeChainTail();

			thenAttrChainHeadDummy = new EventObject(0);
			// create a new attrchain for the subquery
			currentStartElemEO.setAttributeChain(thenAttrChainHeadDummy,
					thenAttrChainHeadDummy);
		}

		n.getThenExpression().accept(this);
		// The same endifEO ends both the then chain and the else chain, so both branches lead to
		// one shared end-if object.
		appendToChain(endifEO);
		if (currentStartElemEO != null) {
			currentStartElemEO.addToAttributeChain(endifEOAttr);
		}
		// the then chain starts after the dummy head
		ifEO.setThenChain(thenChainHeadDummy.getNext());
		if (currentStartElemEO != null) {
			ifEOAttr.setThenChain(thenAttrChainHeadDummy.getNext());
		}

		// create the ELSE-list

		EventObject elseChainHeadDummy = new EventObject(0);

		_lastEvent = elseChainHeadDummy;

		if (currentStartElemEO != null) {
			// create new attrchain
			elseAttrChainHeadDummy = new EventObject(0);
			currentStartElemEO.setAttributeChain(elseAttrChainHeadDummy,
					elseAttrChainHeadDummy);
		}

		n.getElseExpression().accept(this);
		appendToChain(endifEO);
		if (currentStartElemEO != null) {
			currentStartElemEO.addToAttributeChain(endifEOAttr);
		}
		// the else chain starts after the dummy head
		ifEO.setElseChain(elseChainHeadDummy.getNext());
		if (currentStartElemEO != null) {
			ifEOAttr.setElseChain(elseAttrChainHeadDummy.getNext());

		}
		
		// restore the original attr chain, so that the parent
		// attribute can continue its chain

		if (currentStartElemEO != null) {
			// assert we are still in the same startelement

			assert (saveAttrChainTail == ifEOAttr) : "not the same StartElementEvent";

			// reset the old attrchain (to what it was before)
			currentStartElemEO.setAttributeChain(saveAttrChainHead,
					saveAttrChainTail);

			// Neither branch contributed attributes, so the attribute chain is cut back to the
			// event before ifEOAttr.
			if (ifEOAttr.ThenAndElseChainsAreEmpty()) {
				// if after the if/then/else there are no attrs, then remove
				// the ifEventObject from the attributechain

				currentStartElemEO.setAttributeChain(saveAttrChainHead, ifEOAttr
						.getPrevious());

				// help with the gc by removing the one reference to the last
				// attribute

				ifEOAttr.getPrevious().setNext(null);
				ifEOAttr = null;
			}

		}

		// Events that follow the if expression are appended after ifEO, not after the end of
		// either branch.
		_lastEvent = ifEO;

		// if the current if has no events, then
		// just go one step back and remove the if

		if (ifEO.ThenAndElseChainsAreEmpty()) {
			_lastEvent = ifEO.getPrevious();
			_lastEvent.setNext(null);
			ifEO = null; // help with the gc by removing the one reference to
						 // the last eventobject
		}

		addQdbEndDummyEventObjects(n);

	}

	public void visit(Expr n) throws XQueryException {

		addQdbStartDummyEventObjects(n);
		n.getSequence().accept(this);
		addQdbEndDummyEventObjects(n);

	}

	public void visit(CompDocConstructor n) throws XQueryException {

		addQdbStartDummyEventObjects(n);

		// only the outermost document constructor produces document events
		if (_docnodelevel == 0) {
			appendToChain(new EventObject(7));
			addNodeIdInfoToLastEvent(n);
		}
		_docnodelevel++;
		n.getExpression().accept(this);
		_docnodelevel--;
		if (_docnodelevel == 0) {
			appendToChain(new EventObject(8));
		}

		addQdbEndDummyEventObjects(n);

	}

	public void visit(CompTextConstructor n) throws XQueryException {

		addQdbStartDummyEventObjects(n);
		// remember the text constructor while visiting its content
		_textNodeStack.push(n);
		assert n.getExpression() != null : "text constructor with no children";

		n.getExpression().accept(this);
		_textNodeStack.pop();
		addQdbEndDummyEventObjects(n);

	}

	public void visit(Literal e) throws XQueryException {

		// the literal is added to the EventChain as a value

		addQdbStartDummyEventObjects(e);
		addValueToChain( (Expression) e, /* ns context */null);
		addQdbEndDummyEventObjects(e);

	}

	public void visit(CompCommentConstructor n) throws XQueryException {

		addQdbStartDummyEventObjects(n);
		EventValue cv = EventValueImpl.newEventValue(_ec,
				n.getExpression(), /* ns context */null);
		appendToChain(new CommentEventObject(cv));
		addNodeIdInfoToLastEvent(n);
		addQdbEndDummyEventObjects(n);

	}

	public void visit(CompPIConstructor n) throws XQueryException {

		addQdbStartDummyEventObjects(n);
		EventValue targetchars = EventValueImpl.newEventValue(_ec,
				n.getPITarget(), /* ns context */null);
		EventValue datachars = EventValueImpl.newEventValue(_ec,
				n.getCharacters(), /* ns context */null);
		appendToChain(new PIEventObject(targetchars, datachars));
		addNodeIdInfoToLastEvent(n);
		addQdbEndDummyEventObjects(n);

	}

	public void visit(VarName e) throws XQueryException {

		addQdbStartDummyEventObjects(e);

		if (e.getXQType() != null && e.getXQType().isNode()) {
			// a node typed variable -> add an xml type event object
			XMLTypeEventObject re = new XMLTypeEventObject(_ec, e.getName()
						.getLocalPart());

			if (currentNSContext != null) {
				// The default namespace declaration is read from the entry under the null key.
				NamespaceContext.NamespaceDeclaration defaultNsDeclaration = (NamespaceContext.NamespaceDeclaration)currentNSContext.get( null );
				String defaultNsUri = defaultNsDeclaration == null ? null : defaultNsDeclaration.uri;
				// Inside an element whose default namespace is non-empty, the embedded fragment
				// gets an empty default namespace. This is not done when the nearest open element
				// is a column element.
				if (defaultNsUri != null && defaultNsUri.length() != 0) {
					// -> this fragment is embedded in an element that does not
					// have an
					// empty default namespace -> so assure to set default
					// namespace to ""

					if (_startElementEventObjectStack.size() == 0
							|| !((StartElementEventObject) _startElementEventObjectStack
									.peek()).isColumnElement()) {
						re.assureDefaultNamespace("");
					}
				}
			}

			re.isI2nArgument = isI2NArgument(e);

			appendToChain(re);

			// if an embedded event is added -> then this
			// event is a child of the current parent eventobject
			if (_startElementEventObjectStack.size() > 0) {
				((StartElementEventObject) _startElementEventObjectStack.peek()).setEmbeddedEventObject(_lastEvent);
			}

			addNodeIdInfoToLastEvent(e);
		}// if not an XML Type -> treat it like a literal (see above)
		else {

			addValueToChain( (Expression) e, /* ns context */null);
		}
		addQdbEndDummyEventObjects(e);
	}

	public void visit(CompAttrConstructor n) throws XQueryException {

		addQdbStartDummyEventObjects(n);

		// A schema type attribute produces no event. It sets the atomic type on the enclosing
		// start element, which must already be on the stack.
		if (IsSaSchemaTypeAttribute(n) == true) {
			// this compattr sets the atomic type of the enclosing array
			// element
			assert _startElementEventObjectStack.size() > 0;

			StartElementEventObject currentStartElemEO = (StartElementEventObject) _startElementEventObjectStack
					.peek();

			CompElemConstructor currentArrayElem = (CompElemConstructor) n.getAncestor(15);
			assert (currentArrayElem != null) : "compAttr is not a child of an array elem";
			XQType elemType = currentArrayElem.getXQType();
			assert (elemType != null) : "the array elem doesn't have a type";
			assert (elemType instanceof XQElemuteType) : "the array elem is not of secondlevelType elemute";
			currentStartElemEO.setObjectAtomicType(elemType
					.getSchemaType().getBaseBuiltInTypeId());

			currentStartElemEO
					.setNullableBehaviour(1);

		} else {
			AttributeEventObject attrEO = new AttributeEventObject(_ec,
					EventValueImpl.newEventValue(_ec,
							n.getName(),
							/* ns context */n.getNsContext()), EventValueImpl.newEventValue(
							_ec, n.getExpression() /* ns context */,
							null));

			// With no open element, the attribute goes onto the main chain.
			if (_startElementEventObjectStack.size() > 0) {
				StartElementEventObject currentStartElemEO = (StartElementEventObject) _startElementEventObjectStack
						.peek();
				currentStartElemEO.addToAttributeChain(attrEO);
			} else {
				appendToChain(attrEO);
			}

			addNodeIdToEventObject(attrEO, n);
		}
		addQdbEndDummyEventObjects(n);

	}

	public void visit(CompElemConstructor n) throws XQueryException {

		addQdbStartDummyEventObjects(n);
		// remember the namespacecontext of the constructor

		Map previousNSContext = currentNSContext;
		currentNSContext = n.getNsContext();

		StartElementEventObject previousStartElementEO = _startElementEventObjectStack
				.size() == 0 ? null
				: (StartElementEventObject) _startElementEventObjectStack
						.peek();

		// get the namespaceresolver of the previous
		NamespaceResolver nsr = previousStartElementEO == null ? null
				: previousStartElementEO.getNamespaceResolver();

		StartElementEventObject seEOEvent = new StartElementEventObject(n, nsr);
		// The start event is appended before this element is pushed. Its own qdb start dummies,
		// added above, therefore still go into the parent's attribute list.
		appendToChain(seEOEvent);

		addNodeIdInfoToLastEvent(n);
		_startElementEventObjectStack.push(seEOEvent);

		seEOEvent.setQName(EventValueImpl.newEventValue(_ec,
				n.getName(), /* ns context */
				n.getNsContext()));

		// visit children
		if (n.hasExpression()) {
			n.getExpression().accept(this);
		}

		// The attribute chain is checked only after the children are visited, because attributes
		// are collected while the children are visited.
		seEOEvent.checkAttributeChain(_ec);

		// The element is popped before its qdb end dummies are added, so they see the parent
		// element, just as the start dummies did.
		_startElementEventObjectStack.pop();
		currentNSContext = previousNSContext;
		EndElementEventObject eeEO = new EndElementEventObject(seEOEvent);
		appendToChain(eeEO);
		seEOEvent.setCorrespondingEndElementEventObject(eeEO);

		seEOEvent.doStaticValidation();
		addQdbEndDummyEventObjects(n);

	}

	public void visit(FunctionCall e) throws XQueryException {

		addQdbStartDummyEventObjects(e);
		QName fname = e.getName();

		if (e.isBuiltInFunction()) {
			handleBuiltInFunctionCall(e);
		} else if (fname.equalsIgnorePrefix(SqlConstants.QN_I2AV)) {
			addValueToChain( (Expression) e, /* ns context */null);
		} else if (fname.equalsIgnorePrefix(SqlConstants.QN_I2N)) {

			//special case
			//i2n(A)
			I2NFnCallVisitor(e.getArguments());

		} else if (fname.equalsIgnorePrefix(SqlConstants.QN_XMLUNWRAP)) {

			Expression kindarg = e.getArguments().get(1);
			// The second argument must be a Literal holding decimal digits. Anything else fails
			// with a ClassCastException or a NumberFormatException.
			int kind = Integer.valueOf(((Literal) kindarg).getCharacters());

			switch (kind) {

			case 1:
				// unwrap attributes: no children are generated,
				// the event goes to the attribute chain of the parent
				// (or to the eventchain when there is no parent)

				// get the base variable

				Expression attArg = e.getArguments().get(0);
				XMLTypeEventObject attreo = XMLTypeEventObjectUnWrap.createXMLTypeUnWrapEventAttributes(_ec, ((VarName) attArg).getName().getLocalPart());

				if (_session.databaseType == ExtractorSession.ORACLE
						&& _session.databaseMajor == 10) {
					// tell the XMLFBuilder to skip text events that come in
					// for this unwrapEvent
					attreo.setSkipTextEvents();
				}

				if (_startElementEventObjectStack.size() > 0) {

					StartElementEventObject currentStartElemEO = (StartElementEventObject) _startElementEventObjectStack
							.peek();

					currentStartElemEO.addToAttributeChain(attreo);
				} else {
					// append to the eventObject, but pay attention that
					// appendToChain also sets the textlevel (is necessary in
					// this case)
					appendToChain(attreo);
				}

				// the subtree is not visited
				break;

			case 2:
			case 3:
				// just add an XMLTypeEventObject to the chain; kind 3 carries
				// an extra position argument

				boolean nestedDocument = kind == 3;
				int argPosition = -1;
				if (nestedDocument) {
					Expression argEnd = e.getArguments().get(2);
					// Kind 3 needs a third argument, a Literal holding an integer position. Kind 2
					// keeps the position at -1.
					argPosition = Integer.valueOf(
								((Literal) argEnd).getCharacters()).intValue();
				}

				Expression arg = e.getArguments().get(0);
				XMLTypeEventObject reEO = XMLTypeEventObjectUnWrap.createXMLTypeUnWrapEventText(
									_ec, ((VarName) arg).getName().getLocalPart(), nestedDocument, argPosition);

				reEO.isI2nArgument = isI2NArgument(e);
				appendToChain(reEO);
				break;

			case 4:
				// the path case is handled as if it is a literal
				addValueToChain( (Expression) e, /* ns context */
							null);
				break;

			// An unknown unwrap kind adds no event.
			default:
				break;

			}
		} else {
			// A function that is neither built in nor i2av, i2n or xmlunwrap cannot be represented
			// as events.
			throw new XQueryException("EX0012", ExtractorMessage.Messages);
		}

		addQdbEndDummyEventObjects(e);
	}

	private void linkQdbStartAndQdbEndEventObjects() {
		// link all qdbstartEventobjects to
		// their qdbEndEventobjects
		for (int k = 0; k < _ec.qdbarray.length; k++) {

			// it is possible that a start or end queryblock had no
			// representation
			if ((_ec.qdbStartEventObjects[k] != null)
					&& (_ec.qdbEndEventObjects[k] != null)) {
				_ec.qdbStartEventObjects[k]
						.SetCorrespondingQdbEndEventObject(_ec.qdbEndEventObjects[k]);
				_ec.qdbEndEventObjects[k]
						.SetCorrespondingQdbStartEventObject(_ec.qdbStartEventObjects[k]);
			}

			// also treat the start-end dummy eventobjects in the attribute
			// list

			if ((_ec.qdbStartEventObjectsInAttrList[k] != null)
					&& (_ec.qdbEndEventObjectsInAttrList[k] != null)) {
				_ec.qdbStartEventObjectsInAttrList[k]
						.SetCorrespondingQdbEndEventObject(_ec.qdbEndEventObjectsInAttrList[k]);
				_ec.qdbEndEventObjectsInAttrList[k]
						.SetCorrespondingQdbStartEventObject(_ec.qdbStartEventObjectsInAttrList[k]);
			}

		}

	}

	private boolean isTopLevel() {
		// Top level means no element, document constructor or text constructor is open.
		return (_startElementEventObjectStack.size() == 0
				&& _docnodelevel == 0 && _textNodeStack.size() == 0);
	}

	private boolean IsSaSchemaTypeAttribute(CompAttrConstructor n) {

		Expression nameExpression = n.getName();

		if (nameExpression != null
				&& nameExpression.getExpressionKind() == Expression.QNAME) {
			QName qn = (QName) nameExpression;
			return SqlConstants.QN_SCHEMATYPE.equalsIgnorePrefix(qn);
		}

		return false;
	}
	private Expression getTopExpression(UnsynchronizedStack stack) {
		Expression topExpr = null;
				
		if (stack.size() > 0) {
			topExpr = (Expression) stack.peek();
		}
		
		return topExpr;
	}

	/**
	 * A node id is attached when the expression itself has a normalization context, or when the
	 * outermost i2n call (index 0) has one. A null expression counts as having none.
	 */
	private void addNodeIdToEventObject(EventObject eventObject,
			Expression runtime, List i2nExprList, List i2nUniqueCounterList)
			throws XQueryException {

		// a node id is only set when the expression or the outermost i2n
		// expression has a normalization context

		assert (i2nExprList != null && i2nUniqueCounterList != null);
		// The two i2n lists are kept parallel by I2NFnCallVisitor: entry i of the counter list
		// belongs to entry i of the expression list.
		assert (i2nExprList.size() == i2nUniqueCounterList.size());

		ExprId exprId = runtime != null ? (ExprId) runtime
				.getNormalizationContext() : null;
		ExprId listExprId = i2nExprList.size() > 0 ? (ExprId) ((Expression) i2nExprList
				.get(0)).getNormalizationContext()
				: null;

		if (exprId != null || listExprId != null) {
			eventObject.setNodeId(new NodeId(_session, exprId, i2nExprList,
					i2nUniqueCounterList, _ec));
		}
	}

	private void handleBuiltInFunctionCall(FunctionCall e)
			throws XQueryException {
		int kindOfBuiltinFunc = e.getBuiltInFunction();
		// Only these two built-in functions are supported; every other built-in is rejected.
		switch (kindOfBuiltinFunc) {
		case 50042:
		case 50079:

			addValueToChain( (Expression) e, e.getNsContext(
						));
			break;

		default:
			throw new XQueryException("EX0012", ExtractorMessage.Messages);
		}

	}

	private void addValueToChain(Expression e, Map nsContext)
			throws XQueryException {

		EventValue ev = EventValueImpl.newEventValue(_ec, e, nsContext);
		// An i2n argument becomes a computed string segment. At top level a value becomes an
		// atomic value with no node id. Anywhere else it becomes character data.
		if (isI2NArgument(e)) {
			appendToChain(new RTComputedStringVarnameSegment(ev, IS_I2N_SEGMENT));
			addNodeIdToEventObject(_lastEvent, getTopExpression(_textNodeStack)); 

			// if an embedded event is added -> then this
			// event is a child of the current parent eventobject
			if (_startElementEventObjectStack.size() > 0) {
				((StartElementEventObject) _startElementEventObjectStack.peek()).setEmbeddedEventObject(_lastEvent);
			}
		} else if (isTopLevel()) {
			appendToChain(new AtomicValueEventObject(_ec, ev));
		} else {
			appendToChain(new CharactersEventObject(_ec, ev));
			// if an embedded event is added -> then this
			// event is a child of the current parent eventobject
			if (_startElementEventObjectStack.size() > 0) {
				((StartElementEventObject) _startElementEventObjectStack.peek()).setEmbeddedEventObject(_lastEvent);
			} else {
				((CharactersEventObject) _lastEvent).setIsTopLevel(true);
			}
			addNodeIdToEventObject(_lastEvent, getTopExpression(_textNodeStack), _i2nExprList, _i2nUniqueCounterList); 
		}
	}

	private void I2NFnCallVisitor(ExpressionList arguments)
			throws XQueryException {
		// Nested i2n calls stack their entries here. Index 0 is always the outermost call, and
		// each call removes its own entry after its arguments are visited.
		_i2nExprList.add(arguments.getOwningExpression());
		_i2nUniqueCounterList.add(new Integer(0)); // the starting counter for
		// this i2n section, by
		// default 0
		arguments.accept(this);
		_i2nExprList.remove(_i2nExprList.size() - 1);
		_i2nUniqueCounterList.remove(_i2nUniqueCounterList.size() - 1);
	}

	private boolean isI2NArgument(Expression e) throws XQueryException {

		Expression parent = e.getParent();
		if (parent == null) {
			return false;
		}

		// Kinds 16, 29 and 34 are looked through to the next parent. A kind 32 parent is treated
		// as a function call, and the result is true only if it is i2n. Any other parent gives
		// false.
		switch (parent.getExpressionKind()) {
		// possible bypass nodes (between the expression and the i2n function):
		case Expression.COMP_TEXT_CONSTRUCTOR:
		case Expression.EXPR:
		case Expression.IF_EXPR:

			return isI2NArgument(parent);

		case Expression.FUNCTION_CALL:
			QName fQName = ((FunctionCall) parent).getName();
			if (fQName.equalsIgnorePrefix(SqlConstants.QN_I2N)) {
				return true;
			}
			break;
		}

		return false;

	}


}
