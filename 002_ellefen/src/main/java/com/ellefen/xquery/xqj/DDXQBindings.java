/*
 * Holds the external variable values supplied through XQJ and turns them into Sequences bound into
 * an ExecutionContext before a query runs. Values arrive through addItem, addSource and
 * addSequence, keyed by the QName's value key, and each is wrapped in a Variable subclass that
 * looks up its declared type in the query prolog and checks the value against it. When an
 * execution context is known at construction (a prepared expression), checks run at add time;
 * otherwise they run at bind time. The static context's binding mode decides whether sources and
 * sequences are read eagerly (immediate) or at execution (deferred). In deferred mode
 * postExecution clears the bindings, and bindToExecutionContext fails on any required declaration
 * left without a binding.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.Constants;
import com.ellefen.xquery.StAXSource;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.conversion.ExternalVariableBindings;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.projection.ProjectionFactory;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.SourceSequence;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.transform.Source;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;
import com.ellefen.xquery.typing.Quantifier;

class DDXQBindings extends ExternalVariableBindings {

    /**
     * Supplies the object model factory used to convert XQItems, and the sequence copy made for
     * unprepared immediate bindings.
     */
    private DDXQConnection _parentConnection;
    /**
     * Source of the binding mode, which is read again on every isImmediate/isDeferred call rather
     * than cached.
     */
    private DDXQStaticContext _staticContext;
    private ExecutionContext _executionContext;  // execution context of the prepared expression, or null
    private HashSet _previousBound = null;  // holds qnames that have been previously used in bindToExecutionContext



    protected boolean isImmediate() {
        return _staticContext.getBindingMode() == XQConstants.BINDING_MODE_IMMEDIATE;
    }
    protected boolean isDeferred() {
        return _staticContext.getBindingMode() == XQConstants.BINDING_MODE_DEFERRED;
    }
    /**
     * Prepared means an execution context was given at construction, so declared types are known
     * and values can be checked as soon as they are added.
     */
    protected boolean isPrepared() {
        return _executionContext != null;
    }
    
    DDXQBindings (DDXQStaticContext staticContext, DDXQConnection con, ExecutionContext execContext) {
        super();
        this._staticContext = staticContext;
        this._parentConnection = con;
        this._executionContext = execContext;
    }    
    /**
     * Used when no execution context exists yet; declared types then stay unknown until bind is
     * called with one.
     */
    DDXQBindings (DDXQStaticContext staticContext, DDXQConnection con) {
        super();
        this._staticContext = staticContext;
        this._parentConnection = con;
        this._executionContext = null;
    }    

    /**
     * In immediate mode nothing is cleared, so the same bindings are bound again by the next
     * bindToExecutionContext.
     */
    void postExecution() {
        if (isDeferred()) {
            // in deferred mode the bindings are cleared after execution.
            bindings.clear();
        }
    }    
    
    /**
     * The XQJ item type is converted to the internal XQType used for matching; if the
     * SaxonVariable constructor throws on a type mismatch, the put never runs and nothing is
     * stored.
     */
    void addItem(QName name, Item item, XQItemType valueType) throws XQException {
        XQType itemXQType = DDXQItemType.getXQTypeFromXQItemType(valueType);

        bindings.put(name.getValueKey(), new SaxonVariable (name, item, itemXQType));
    }

    void addSequence(QName name, XQSequence sequence) throws XQException {
        // Depending on mode and preparation, the SequenceVariable constructor may read the whole
        // sequence at once, copy it, or keep it for later.
        bindings.put(name.getValueKey(), new SequenceVariable(name, sequence));
    }

    void addSource(QName name, Source source, XQItemType valueType)
        throws XQException {

        assert name != null;
        assert source != null;
        assert valueType != null;

        // A source without a system id gets "$" plus the variable name, e.g. "$x" for variable x.
        // The JDK StAXSource refuses setSystemId, so it keeps none.
        if (source.getSystemId() == null && !(source instanceof javax.xml.transform.stax.StAXSource)) {
            source.setSystemId("$" + name.toString());
        }

        XQType sourceXQType = DDXQItemType.getXQTypeFromXQItemType(valueType);
        bindings.put(name.getValueKey(), new SourceVariable(name, source, sourceXQType));
    }

    /**
     * A name counts as bound only when its value key maps to a non-null entry.
     */
    boolean isBound(QName name) {
        return bindings.get(name.getValueKey()) != null;
    }

    /**
     * Each variable's close drops its references before the map is emptied, so the closed Variable
     * objects are not reachable from here afterwards.
     */
    void close() {
        Iterator it = bindings.values().iterator();
        while (it.hasNext()) {
            Variable var = (Variable) it.next();
            var.close();
        }
        
        bindings.clear();
    }

    /*
     * Retrieves the variable names and types, and their values from this object.
     * The names and types are mapped to a VarDecl in execCtx.
     * The values are mapped to a Sequence instance, 
     * which is bound as external variable in the Execution Context.
     */
    void bindToExecutionContext(ExecutionContext execCtx)
        throws XQueryException, XQException {

        // Tracked only in deferred mode: the names bound in this call, kept so the next call can
        // hint that a now-missing variable was bound before and cleared by postExecution.
        HashSet currentBound;
        
        assert _executionContext == execCtx || _executionContext == null;
                    
        if (isDeferred()) {
            currentBound = new HashSet();
        } else {
            currentBound = null;
        }
        
        try {
            // Cleared first so a value bound in an earlier run cannot remain attached when this
            // object no longer holds it.
            execCtx.clearExternalVariableBindings();
        
            Map allDecls = execCtx.getVariableDeclarations();
            Iterator declsIter = allDecls.entrySet().iterator();
        
            while(declsIter.hasNext()) {
                Map.Entry dEntry = (Map.Entry) declsIter.next();
                String varName = (String) dEntry.getKey();
                VarDecl varDecl = (VarDecl) dEntry.getValue();
        
                // The declaration map's keys are the same value keys used by addItem, addSource
                // and addSequence, so a lookup here finds the binding made under that name.
                Variable binding = (Variable)bindings.get(varName);                         
                
                if (binding != null) {
                    // bind refreshes the declared type from this context and runs the type checks
                    // before the sequence is registered, so a mismatch stops binding with an
                    // exception.
                    binding.bind( execCtx );
                    execCtx.bindExternalVariable( varName, binding.getSequence() );
        
                    if (isDeferred()) {
                        currentBound.add(varDecl.getOriginalName().toString());
                    }                  
                } else if (!varDecl.isOptional()) {
                    // Optional declarations without a binding are skipped; a required one fails.
                    // For example, in deferred mode, run once with $x bound, postExecution clears
                    // it, and a second run without rebinding $x gets XQJ0091 plus HINT0002. The
                    // context item gets its own code, XQJ0090.
                    QName qName = varDecl.getOriginalName();
                    String hint = "";
                    
                    if (isDeferred()) {
                        if (_previousBound != null && _previousBound.contains(qName.toString()))
                            hint = " " + Util.getHint("HINT0002");    
                    }
                        
                    if (Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix( qName ))
                        throw Util.createXQueryException("XQJ0090", new Object[] {hint});
                    else
                        throw Util.createXQueryException("XQJ0091", new Object[] {qName.toString(), hint});
                }        
            } //while (declsIter.hasNext())
        } finally {
            // Runs even when an exception escapes, so only the names bound before the failure are
            // remembered; in immediate mode this becomes null and the HINT0002 check never passes.
            _previousBound = currentBound;
        }        
    }

    /**
     * The node-kind shortcuts ignore anything else about the types: any two types that both report
     * isElement match, for instance, and only other kinds fall through to XQType.typeMatch.
     */
    protected boolean matchTypeOfItem(XQType declaredType, XQType itemType) {
        
        // if either type is null (bad previous identification of item type), return false
        if (itemType == null || declaredType == null) {
            return false;
        }
        
        /*
         * Item and declared type match if both are empty, both are the
         * same kind of node, or the item type matches the declared type.
         */

        if (itemType.isEmpty() && declaredType.isEmpty())
            return true;
        if (itemType.isDocument() && declaredType.isDocument())
            return true;
        if (itemType.isElement() && declaredType.isElement())
            return true;
        if (itemType.isAttribute() && declaredType.isAttribute())
            return true;                        
        if (itemType.isPI() && declaredType.isPI())
            return true;
        if (XQType.typeMatch(itemType, declaredType))
            return true;                        

        return false;

    }

    /**
     * Used by SequenceVariable.materialize to convert each XQItem into an internal item.
     */
    protected ObjectModelFactory getOMFactory () {
        return _parentConnection.getOMFactory();
    }    
    
    /** 
     * Represents a variable that holds an Item. 
     */
    private class SaxonVariable extends ItemVariable {

        /**
         * When prepared, _declaredType was already set by the Variable constructor, so the check
         * runs here and a mismatch aborts construction before the item is wrapped.
         */
        SaxonVariable(QName name, Item item, XQType type) throws XQException {

            super (name, type);
            
            if (isPrepared()) {
                //matchVariableDeclaration will ensure that the bound variable matches
                //its declared type in query prolog.
                matchVariableDeclaration(_variableName, _declaredType, _instanceType);
            }
        
            Value value = Value.asValue(item);
            _sequence = new Sequence(value, false);

        }
    
        /**
         * Re-reads the declared type from the given context before checking, so a binding added
         * without an execution context is still validated at execution.
         */
        void bind( ExecutionContext execCtx ) throws XQException {
        
            super.bind( execCtx );
        
            //match bound variable with variable in query prolog.
            matchVariableDeclaration(_variableName, _declaredType, _instanceType);
        }
        

    }

    /** 
     *  Represents a variable that holds an XML source.
     */
    private class SourceVariable extends ItemVariable {

        /**
         * In immediate mode the source is read at once, with the prepared context and a projection
         * identifier attached first when a context exists; in deferred mode it stays unread until
         * bind. Internal XQueryExceptions are rethrown as XQException.
         */
        SourceVariable(QName name, Source value, XQType instanceType)
            throws XQException {

            super (name, instanceType);
            
            try {
                if (isPrepared()) {
                    matchVariableDeclaration(_variableName, _declaredType, _instanceType);
                }
                
                SourceSequence seq = new SourceSequence(value, false);
                
                if (isImmediate()) {
                    if (_executionContext != null) {
                        seq.setExecutionContext(_executionContext);
                        seq.setProjectionIdentifier( ProjectionFactory.identifierFor(name) );                       
                    }
                    
                    seq.materialize();
                }
                
                _sequence = seq;
                
            } catch (XQueryException xqe) {
                throw Util.createXQException(xqe, _executionContext);
            }
        }
        
        /**
         * The deferred branch attaches the execution context and projection identifier here
         * because the constructor left them unset in that mode.
         */
        void bind(ExecutionContext execContext) throws XQException {
            super.bind(execContext);
            matchVariableDeclaration(_variableName, _declaredType, _instanceType);
        
            if (isDeferred()) {
                //_sequence is a SourceSequence since we assign one in the constructor.
                ((SourceSequence) _sequence).setExecutionContext(execContext);
                ((SourceSequence) _sequence).setProjectionIdentifier( ProjectionFactory.identifierFor(_variableName) );
            }
        }                

    }

    /**
     * Wraps an XQSequence whose items are counted in _count to enforce the declared quantifier. It
     * is either materialized into an in-memory Saxon sequence, or, for deferred bindings declared
     * as documents, streamed item by item as StAXSources.
     */
    private class SequenceVariable extends Variable {
    
        /**
         * Stays -1 until iteration or materialization resets it to zero; finalQuantifierCheck does
         * nothing while it is negative.
         */
        private int _count = -1;
        private XQSequence _xqSequence = null;

        /**
         * hasNext advances the XQSequence and _count, and next advances _position, so _position
         * trails _count by at most one. After construction on a first item, _count is 1 and
         * _position is 0: hasNext returns true without moving, next makes _position 1, and the
         * following hasNext calls _xqSequence.next().
         */
        private class SequenceIterator implements Iterator {
            private boolean _atEnd = false;
            private int _position = 0;
            private StAXSource _current = null;
        
            public SequenceIterator() throws XQException {
                _count = 0;
                // isOnItem covers a sequence already positioned on an item, so that item is not
                // skipped.
                if (_xqSequence.isOnItem() || _xqSequence.next()) {
                    nextInSequence(_xqSequence.getItemType());
                    _current = new StAXSource(_xqSequence.getItemAsStream());
                } else {
                    _atEnd = true;
                    // An empty sequence is checked at once and throws here if the declared
                    // quantifier requires an item.
                    finalQuantifierCheck( _xqSequence );
                }
            }
        
            public boolean hasNext() {
                if (_position < _count) {
                    assert (_count - _position == 1) : "Difference between position and count should not be greater then 1";
                    return true;
                } else if (_atEnd) {
                    return false;
                } else {
                
                try {
                    if (_xqSequence.next()) {
                        nextInSequence(_xqSequence.getItemType());
                        _current = new StAXSource(_xqSequence.getItemAsStream());
                        return true;
                    } else {
                        _atEnd = true;
                        finalQuantifierCheck( _xqSequence );                
                        return false;
                    }
                } catch (XQException xqe) {        
                    // Iterator methods cannot throw checked exceptions, so the XQException is
                    // wrapped and kept as the cause.
                    throw new RuntimeException( xqe.getMessage(), xqe );
                }
            }
            }
        
            public Object next() {
                if (hasNext()) {
                    _position++;
                    return _current;
                } else {
                    throw new NoSuchElementException();
                }
            }
       
            public void remove() {
                throw new UnsupportedOperationException();
            }
        
        }
    
        /**
         * Only the zero-item case is handled here; too many items and items for an empty type are
         * caught in nextInSequence. With no items and a declared quantifier of ONE or ONE_OR_MORE
         * it throws XQJ0088, adding HINT0001 when the sequence reports a positive length although
         * nothing was read here.
         */
        private void finalQuantifierCheck(XQSequence xqSeq) throws XQException
        {
            if (_count > 0) {
                //all is well, even ? and *
            } else if (_count == 0) {
                if (!_declaredType.isEmpty()) {
                    switch (_declaredType.quantifier()) {
                        case Quantifier.ONE:
                        case Quantifier.ONE_OR_MORE:
                            {                                
                                String hint = "";
                                if (xqSeq instanceof DDXQAbstractSequence) {
                                    DDXQAbstractSequence abstractSequence = (DDXQAbstractSequence) xqSeq;
                                    assert abstractSequence.getLength() != -1 : "Length should be known at this point";
                                    if (abstractSequence.getLength() > 0) {
                                        hint = " " + Util.getHint("HINT0001");                                    
                                    }
                                }
                                throw Util.createXQException("XQJ0088", new Object[] {_variableName.toString(), _declaredType.toString(), hint});                                
                            }
                    }
                }
            }
        }
    
    
        /**
         * The type check comes before the count checks, and a null item type never matches, so an
         * unrecognized item type always gives XQJ0085, with the raw XQJ type in the message.
         */
        void nextInSequence(XQItemType itemType) throws XQException {
            _count++;
            DDXQItemType ddItemType = DDXQItemType.createDDXQItemType(itemType);
            XQType xqType = null;
            
            if (ddItemType != null) {
                xqType = ddItemType.getXQType();       
            }
               
            if (!matchTypeOfItem(_declaredType, xqType)) {
                throw Util.createXQException("XQJ0085", new Object[] {_variableName.toString(), _declaredType.toString(), ddItemType != null ? ddItemType.toString() : String.valueOf(itemType)});            
            }
        
            // Checking only when the count reaches exactly 2 is enough, because the exception
            // stops the iteration there. For example, two items against a ZERO_OR_ONE declaration
            // fail on the second.
            if (_count == 2) {
                switch (_declaredType.quantifier()) {
                    case Quantifier.ONE:
                    case Quantifier.ZERO_OR_ONE:
                        throw Util.createXQException("XQJ0086", new Object[] {_variableName.toString(), _declaredType.toString()});                
                }
            
            } else if (_count == 1) {
                //-- check for empty type.
                if (_declaredType.isEmpty()) {
                throw Util.createXQException("XQJ0087", new Object[] {_variableName.toString(), _declaredType.toString()});                
                }
            }
        }
    
        /**
         * Reads every item once, converting each through DDXQDataFactory, and wraps them in a
         * SequenceExtent. A non-null _sequence means this already ran, and then only the
         * quantifier check repeats. The finally block drops _xqSequence, so the XQSequence is
         * never read twice.
         */
        private void materialize() throws XQException {
            try {
                if (_sequence == null) {
                
                    //-- iterate through xqSequence
                    ArrayList al = new ArrayList();
                
                    _count = 0;
                
                    // As in SequenceIterator, a current item is taken before next() moves past it.
                    if (_xqSequence.isOnItem()) {
                        nextInSequence(_xqSequence.getItemType());
                        XQItem item = _xqSequence.getItem();
                        al.add(DDXQDataFactory.createItemFromXQItem(getOMFactory(), item));
                    }
                
                    while (_xqSequence.next()) {
                        nextInSequence(_xqSequence.getItemType());
                        XQItem item = _xqSequence.getItem();                    
                        al.add(DDXQDataFactory.createItemFromXQItem(getOMFactory(), item));
                    }
                
                
                    //-- now create a Saxon representation.
                    com.ellefen.xquery.saxon.om.Item items[] = new com.ellefen.xquery.saxon.om.Item[0];
                    // Passing a zero-length Item array makes toArray return a typed array of the
                    // right size.
                    com.ellefen.xquery.saxon.value.SequenceExtent seqExt = new
                        com.ellefen.xquery.saxon.value.SequenceExtent(
                        (com.ellefen.xquery.saxon.om.Item[]) al.toArray(items));                                        
                
                    _sequence = new Sequence( seqExt, false );
                
                }
            
                finalQuantifierCheck( _xqSequence );        
            } finally {
                //-- free xqSequence after materialization
                _xqSequence = null;
            }
        }        
    
        /**
         * Streaming is used only for deferred, document-typed declarations; every other case
         * materializes, and a second materialize call does not read the sequence again.
         */
        void bind(ExecutionContext execContext) throws XQException {
            super.bind(execContext);
        
            if (isDeferred() && _declaredType.isDocument()) {
                //create SourceSequence on the fly.
            _sequence = new SourceSequence( new SequenceIterator(), false );
            
                if (execContext != null) {
                    ((SourceSequence) _sequence).setExecutionContext( execContext );
                    ((SourceSequence) _sequence).setProjectionIdentifier( ProjectionFactory.identifierFor( _variableName ) );
                }
            } else {        
                materialize();
            }
        }
    
        /**
         * Immediate mode on a prepared expression materializes now, so type and count errors
         * surface when the value is added. Immediate mode without a context replaces the sequence
         * with the connection's createSequence result and leaves reading to bind. Deferred mode
         * keeps the caller's sequence as given.
         */
        SequenceVariable(QName name, XQSequence sequence) throws XQException {
            super(name);
            _xqSequence = sequence;
            
            if (!isDeferred() ) {
                if (isPrepared()) 
                    materialize();
                else {
                    _xqSequence = _parentConnection.createSequence(sequence);                
                }
            }
        }

    }

    /**
     * Base for single-value bindings; it keeps the value's own type so it can be matched against
     * the declared type.
     */
    private abstract class ItemVariable extends Variable {

        protected XQType _instanceType;

        ItemVariable(QName name, XQType instanceType) throws XQException {
            super(name);
            this._instanceType = instanceType;
        }

        void close() {
            super.close();
            _instanceType = null;
        }

        /**
         * The variable name in the XQJ0089 message is rebuilt from the QName's value key rather
         * than taken from toString.
         */
        protected void matchVariableDeclaration(
            QName name,
            XQType declaredType,
            XQType instanceType)
            throws XQException {
            
            if (!matchTypeOfItem(declaredType, instanceType)) {
                throw Util.createXQException("XQJ0089", new Object[] {KeyValue2VarName((String)name.getValueKey()), declaredType.toString(), instanceType.toString()});
            }
        }

    }

    /**
     * Base for all bindings. The declared type comes from the prepared context at construction
     * when one exists, and is refreshed from the given context on each bind.
     */
    private abstract class Variable {
        protected QName _variableName;
        protected XQType _declaredType;
        protected Sequence _sequence;
    
        Variable(QName name) throws XQException {
            this._variableName = name;
            if (_executionContext != null) {
                this._declaredType = getDeclaredTypeForExecutionContext(_executionContext);
            }
        }
    
        /**
         * Subclasses set _sequence in their constructor or in bind, so it must only be called
         * after bind.
         */
        Sequence getSequence() {
            assert _sequence != null;
            return _sequence;
        }
    
        void bind(ExecutionContext execContext) throws XQException {
            this._declaredType = getDeclaredTypeForExecutionContext(execContext);
        }
    
        /**
         * Throws XQJ0036 when the context declares no variable under this key. For example, adding
         * $y to a prepared query that declares only $x fails at add time.
         */
        private XQType getDeclaredTypeForExecutionContext(ExecutionContext execContext) 
            throws XQException {        
        
            Map declMap = execContext.getVariableDeclarations();
            VarDecl varDecl = (VarDecl) declMap.get( _variableName.getValueKey() );
            if (varDecl == null) throw Util.createXQException("XQJ0036", new Object[] {_variableName.toString()});
            return varDecl.getXQType();
        }
    
        void close() {
            this._variableName = null;
            this._declaredType = null;
            this._sequence = null;
        }
    }

}
