/*
 * Holds the values bound to a query's external variables and hands them to an ExecutionContext
 * before the query runs. Callers add items, Sources or XQSequences, and each is wrapped in a
 * Variable subclass stored in the inherited bindings map under the QName's value key.
 * bindToExecutionContext walks the context's variable declarations. For each one it has a value
 * for, it lets that Variable check its type, builds the Variable's Sequence and registers it; a
 * missing non-optional declaration raises an error. The static context's binding mode (0
 * immediate, 1 deferred) decides whether values are materialized when added or streamed at bind
 * time, and postExecution clears deferred bindings after a run.
 */
package com.ellefen.xquery3.xqj;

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
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQSequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.transform.Source;
import com.ellefen.xquery.typing.Quantifier;

class DDXQBindings extends ExternalVariableBindings
{
	/**
	 * Supplies the object-model factory used to convert items and the sequence copies made for
	 * unprepared expressions.
	 */
	private DDXQConnection _parentConnection; //can't be NULL
	private DDXQStaticContext _staticContext;
	/**
	 * When set, each Variable looks up its declared type and checks its value as soon as it is
	 * constructed.
	 */
	private ExecutionContext _executionContext; // will be NULL for unprepared (implicitly prepared) expressions
	/**
	 * Holds the original names bound in the last deferred bind. Because postExecution has since
	 * cleared the values, this is used only to add a hint when a required variable is found
	 * unbound on the next run.
	 */
	private HashSet _previousBound= null; //On deferred execution , possible bound/projection variables that were 
	//bound during previous execution;


	protected boolean isImmediate()
	{
		return _staticContext.getBindingMode() == 0;
	}

	protected boolean isDeferred()
	{
		return _staticContext.getBindingMode() == 1;
	}

	protected boolean isPrepared()
	{
		return _executionContext != null;
	}

	DDXQBindings(DDXQStaticContext staticContext, DDXQConnection connection, ExecutionContext executionContext)
	{
		super();
		_staticContext= staticContext;
		_parentConnection= connection;
		_executionContext= executionContext;
	}

	DDXQBindings(DDXQStaticContext staticContext, DDXQConnection connection)
	{
		super();
		_staticContext= staticContext;
		_parentConnection= connection;
		_executionContext= null;
	}

	/**
	 * Only deferred bindings are dropped after a run, so the caller must bind them again before
	 * the next execution; other modes keep their values for reuse.
	 */
	void postExecution()
	{
		if(isDeferred())
			bindings.clear();
	}

	void addItem(QName varName, Item value, XQItemType type) throws XQException
	{
		XQType xqType= DDXQItemType.getXQTypeFromXQItemType(type);
		// A second add under the same name replaces the earlier Variable, because the map is keyed
		// by the value key.
		bindings.put(varName.getValueKey(), new SaxonVariable(varName, value, xqType));
	}

	void addSequence(QName varName, XQSequence sequence) throws XQException
	{
		bindings.put(varName.getValueKey(), new SequenceVariable(varName, sequence));
	}

	void addSource(QName varName, Source source, XQItemType type) throws XQException
	{
		// The assertions hold only when Java assertions are enabled; otherwise a null type or
		// source fails later in conversion or in getSystemId.
		assert varName != null;
		assert source != null;
		assert type != null;
		// A source without a system id is named after the variable, prefixed with '$', so messages
		// can identify it. The JDK StAXSource refuses setSystemId, so it keeps none.
		if(source.getSystemId() == null && !(source instanceof javax.xml.transform.stax.StAXSource))
			source.setSystemId("$".concat(varName.toString()));	
		XQType xqType= DDXQItemType.getXQTypeFromXQItemType(type);
		bindings.put(varName.getValueKey(), new SourceVariable(varName, source, xqType));
	}

	/**
	 * Each add method stores a non-null Variable, so a null lookup means the name was never added
	 * or was cleared by postExecution or close.
	 */
	boolean isBound(QName varName)
	{
		return bindings.get(varName.getValueKey()) != null;
	}

	/**
	 * Each Variable's close nulls its own fields, so closed Variables must not be bound again; the
	 * map is emptied afterwards.
	 */
	void close()
	{
		Collection varValues= bindings.values();
		Iterator nextVar= varValues.iterator();
		while(nextVar.hasNext())
		{
			Variable nextValue= (Variable)nextVar.next();
			nextValue.close();
		}
		bindings.clear();
	}

	/**
	 * Rebuilds the context's external bindings from scratch on every call. In deferred mode it
	 * also records which names were bound, for the hint on the next run.
	 */
	void bindToExecutionContext(ExecutionContext executionContext) throws XQueryException, XQException
	{
		assert _executionContext == executionContext || _executionContext==null;//Caller must pass the context these bindings
		//were prepared for, if any. Since static context corresponds to prepare,
		// Bindings corresponds to execute

		HashSet newBindings=null;            //The new name of variables that were bound for next execution
		// But only if doing a deferred bind , otherwise we don't care.
		if (isDeferred())
			newBindings=new HashSet();

		try
		{
			// Clearing first keeps values from a previous execution out of this one when a name
			// has no binding now.
			executionContext.clearExternalVariableBindings();
			Iterator nextBinding= executionContext.getVariableDeclarations().entrySet().iterator();
			while(nextBinding.hasNext())
			{
				Map.Entry nextEntry= (Map.Entry)nextBinding.next();
				String varName= (String)nextEntry.getKey();
				VarDecl varDecl= (VarDecl)nextEntry.getValue();
				Object nextVar= bindings.get(varName);
				if( nextVar != null)
				{
					Variable foo= (Variable)nextVar;
					// bind must come before getSequence: a deferred SequenceVariable with a
					// document type creates its Sequence only inside bind, and getSequence asserts
					// it is non-null.
					foo.bind(executionContext);
					executionContext.bindExternalVariable(varName, foo.getSequence());
					if(isDeferred())
						newBindings.add(varDecl.getOriginalName().toString());
				}
				else if(!varDecl.isOptional())
				{
					QName qname= varDecl.getOriginalName();
					String hintMessage="";			
					// The hint is added only when the same variable was bound on the previous
					// deferred run, which points to a rebind after postExecution cleared it.
					if (isDeferred())
						if(_previousBound!=null && _previousBound.contains(qname.toString()))
							hintMessage=" "+Util.getHint("HINT0002");
						
					// The context item is declared like a variable but gets its own message
					// without a variable name.
					if(Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix(qname))
						throw Util.createXQueryException("XQJ0090", new Object[]{hintMessage});
					throw Util.createXQueryException("XQJ0091", new Object[]{qname.toString(), hintMessage});
				}
			}
		}
		finally
		{
			// Runs even when an error is thrown. In non-deferred mode newBindings is null, so the
			// remembered names are reset.
			_previousBound=newBindings;
		}
	}

	/*
	* @return TRUE if the "childType" is a subtype of the "parentType", otherwise return FALSE
	*/
	protected boolean matchTypeOfItem(XQType parentType, XQType childType)
	{
		// Sanity check
		if(childType==null || parentType==null)
			return false;

		// Empty, document, element, attribute and processing-instruction types match on node kind
		// alone, so any element type accepts any other element type here before XQType.typeMatch
		// is consulted.
		if (childType.isEmpty() && parentType.isEmpty())
			return true;

		if (childType.isDocument() && parentType.isDocument())
			return true;
			
		if (childType.isElement() && parentType.isElement())
			return true;

		if (childType.isAttribute() && parentType.isAttribute())
			return true;
		
		if (childType.isPI() && parentType.isPI())
			return true;
		
		// Other kinds, such as atomic types, fall through to the full type match.
		if(XQType.typeMatch(childType, parentType))
			return true;				

		return false;
	}

	protected ObjectModelFactory getOMFactory()
	{
		return _parentConnection.getOMFactory();
	}

	/**
	 * Base wrapper for one bound value: it keeps the name, the declared type taken from the query,
	 * and the Sequence handed to the execution context.
	 */
	private abstract class Variable
	{
		protected QName _variableName;
		protected XQType _declaredType; // static type of the variable. Filled in at construction only in "prepared" execution mode,
		// otherwise when the variable is bound
		protected Sequence _sequence;

		/**
		 * In prepared mode an undeclared name fails here with XQJ0036, when the value is added
		 * rather than when the query is executed.
		 */
		Variable(QName variableName) throws XQException
		{
			_variableName= variableName;
			if (_executionContext!=null)
				_declaredType=getDeclaredTypeForExecutionContext(_executionContext);

		}

		Sequence getSequence()
		{
			assert _sequence != null;
			return _sequence;
		}

		void bind(ExecutionContext ecx) throws XQException
		{
			// Looked up again from the given context, because unprepared expressions have no
			// declared type until they are bound.
			_declaredType=getDeclaredTypeForExecutionContext(ecx);

		}

		private XQType getDeclaredTypeForExecutionContext(ExecutionContext ecx) throws XQException
		{
			// Declarations are keyed by the same value key as the bindings map.
			VarDecl decl= (VarDecl)ecx.getVariableDeclarations().get(_variableName.getValueKey());
			if(decl == null)
			{
				throw Util.createXQException("XQJ0036", new Object[]{_variableName.toString()});
			}
			return decl.getXQType();
		}


		void close()
		{
			_variableName= null;
			_declaredType= null;
			_sequence= null;
		}
	}

	/**
	 * _instanceType is the type the caller supplied with the value, checked against the declared
	 * type.
	 */
	private abstract class ItemVariable extends Variable
	{
		protected XQType _instanceType;

		ItemVariable(QName variableName, XQType instanceType) throws XQException
		{
			super(variableName);
			_instanceType= instanceType;
		}

		void close()
		{
			super.close();
			_instanceType= null;
		}
		/*
		Throws an exception if the declared type of the variable does not accept the actual type of the value
		*/
		protected void matchVariableDeclaration(
			QName variableName, XQType declaredType, XQType actualType) throws XQException
		{
			if(!matchTypeOfItem(declaredType, actualType))
			{
				// The key is turned back into a variable name for the message, alongside both type
				// names.
				throw Util.createXQException("XQJ0089",
					new Object[]{KeyValue2VarName((String)variableName.getValueKey()), declaredType.toString(), actualType.toString()});
			}
		}
	}

	/**
	 * The item's type is checked at construction when prepared, and again at every bind against
	 * the context's declaration.
	 */
	private class SaxonVariable extends ItemVariable
	{
		SaxonVariable(QName variableName, Item value, XQType declaredType) throws XQException
		{
			super(variableName, declaredType);
			// Sanity check the type of the declared type and the supplied value.			
			
				if(isPrepared())
				{
					matchVariableDeclaration(_variableName, _declaredType, _instanceType);
				}
				Value val= Value.asValue(value);
				// The single item is wrapped as a Value so it can be handed over as a Sequence.
				_sequence= new Sequence(val, false);
			
		}

		void bind(ExecutionContext ecx) throws XQException
		{
			super.bind(ecx);
			matchVariableDeclaration(_variableName, _declaredType, _instanceType);

		}
	}

	private class SourceVariable extends ItemVariable
	{
		SourceVariable(QName variableName, Source value, XQType declaredType) throws XQException
		{
			super(variableName, declaredType);
			try
			{
					if(isPrepared())
					{
						matchVariableDeclaration(_variableName, _declaredType, _instanceType);
					}
					// The Source is wrapped unread; only immediate mode reads it in this
					// constructor.
					SourceSequence sourceSequence= new SourceSequence(value, false);
					// Immediate mode reads the Source now. The execution context and projection
					// identifier are attached first only when prepared, so materialization can use
					// them.
					if(isImmediate())
						{	//If we need to cache the item , we can do this immediately 
	                                                //if Saxon variables can do it then Source can
							if (_executionContext!=null)
							{
								sourceSequence.setExecutionContext(_executionContext);
								sourceSequence.setProjectionIdentifier(ProjectionFactory.identifierFor(variableName));
							}
							sourceSequence.materialize();
						}
					_sequence= sourceSequence;

			}
			catch(XQueryException e)
			{
				// Query-engine failures while reading the Source are rethrown as the API's
				// exception type.
				throw Util.createXQException(e, _executionContext);
			}
		}

		void bind(ExecutionContext ecx) throws XQException
		{
			super.bind(ecx);
			matchVariableDeclaration(_variableName, _declaredType, _instanceType);
			//In deferred binding mode we setup projection/sorting and pass the sequence on to be xtupled
			//at execution
			if(isDeferred())
			{
				((SourceSequence)this._sequence).setExecutionContext(ecx);
				((SourceSequence)this._sequence).setProjectionIdentifier(ProjectionFactory.identifierFor(_variableName));

			}
		}

	}

	/**
	 * _count is the number of items checked so far and stays -1 until a traversal starts.
	 */
	private class SequenceVariable extends Variable
	{
		private int _count= -1;
		private XQSequence _xqSequence= null;

		SequenceVariable(QName variableName, XQSequence xqSequence) throws XQException
		{
			super(variableName);
			//sequences must remain open until consumed.
			_xqSequence= xqSequence;
			// Deferred mode keeps the caller's open sequence for streaming. Prepared mode reads it
			// now. Unprepared mode copies it through the connection so the values are still
			// available when execution happens later.
			if(!isDeferred())
			{
				if (isPrepared())
					materialize();
				else
				{ //we will need this sequence multiple times when executed later
					_xqSequence= _parentConnection.createSequence(xqSequence);
				}
			}
		}

		void bind(ExecutionContext ecx) throws XQException
		{
			super.bind(ecx);
			// Only deferred variables with a document type are streamed, one StAXSource per item;
			// everything else is read into memory.
			if(isDeferred() && _declaredType.isDocument())
			{
				// bind a "SourceSequence that will reference a SequenceIterator"
				this._sequence= new SourceSequence(new SequenceIterator(), false);
				if(ecx!= null)
				{
					((SourceSequence)this._sequence).setExecutionContext(ecx);
					((SourceSequence)this._sequence).setProjectionIdentifier(ProjectionFactory.identifierFor(_variableName));
				}
			}
			else
				materialize();
		}

		/**
		 * Adapts the XQSequence to an Iterator of StAXSource. Type and cardinality are checked as
		 * each item is reached, and the empty case is checked at the end.
		 */
		private class SequenceIterator implements Iterator
		{
			private boolean _atEnd= false;
			private int _position= 0;
			private StAXSource _current= null;

			public SequenceIterator() throws XQException
			{
				SequenceVariable.this._count= 0;
				// An XQSequence already on an item is used as is; otherwise it is advanced, and if
				// nothing is left the empty-sequence check runs at once.
				if(!_xqSequence.isOnItem() && !_xqSequence.next())
				{
					_atEnd= true;
					SequenceVariable.this.finalQuantifierCheck(_xqSequence);

				}
				else
				{
					SequenceVariable.this.nextInSequence(_xqSequence.getItemType());
					_current= new StAXSource(_xqSequence.getItemAsStream());
				}
			}

			public boolean hasNext()
			{
				// _count is one ahead of _position when an item has been fetched but not yet
				// returned. For example, after the constructor count=1 and position=0, so hasNext
				// returns true without advancing; after next(), position=1 and the following
				// hasNext advances.
				if(_position < SequenceVariable.this._count)
				{
					assert (SequenceVariable.this._count - _position == 1) : "Difference between position and count should not be greater then 1";
					return true;
				}
				if(_atEnd)
				{
					return false;
				}
				try
				{
					if(SequenceVariable.this._xqSequence.next())
					{
						SequenceVariable.this.nextInSequence(_xqSequence.getItemType());
						_current= new StAXSource(_xqSequence.getItemAsStream());
						return true;
					}
					else
					{
						_atEnd= true;
						SequenceVariable.this.finalQuantifierCheck(_xqSequence);
						return false;
					}
				}
				catch(XQException xqException)
				{
					// Iterator methods cannot throw checked exceptions, so type and cardinality
					// errors are wrapped unchecked.
					throw new RuntimeException(xqException.getMessage(), xqException);
				}
			}

			public Object next()
			{
				if(!hasNext())
					throw new NoSuchElementException();
				_position++;
				return _current;
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		}

		/**
		 * Runs once traversal ends. It fails only when no item was seen, the declared type is not
		 * empty-sequence, and the quantifier is ONE or ONE_OR_MORE. A hint is added if the
		 * sequence reports more than zero items.
		 */
		private void finalQuantifierCheck(XQSequence xqSequence) throws XQException
		{
			//throw the neccessary quantifier errors for the declaredType of this variable

			if(_count == 0 && !_declaredType.isEmpty())
			{
				switch(_declaredType.quantifier())
				{
					// quantifiers that require at least one item
					case Quantifier.ONE:
					case Quantifier.ONE_OR_MORE:
						String hint= "";
						if(xqSequence instanceof DDXQAbstractSequence)
						{
							DDXQAbstractSequence abstractSequence= (DDXQAbstractSequence)xqSequence;
							assert abstractSequence.getLength() != -1 : "Length should be known at this point";
							if(abstractSequence.getLength()>0)
							{
								hint= " " + Util.getHint("HINT0001");
							}
						}
						throw Util.createXQException("XQJ0088",
							new Object[]{_variableName.toString(), _declaredType.toString(), hint});
				}
			}
		}

		/**
		 * Counts and checks each item. If the item type cannot be converted, the XQType is null,
		 * matchTypeOfItem returns false, and XQJ0085 is thrown.
		 */
		void nextInSequence(XQItemType instanceType) throws XQException
		{
			_count++;
			
			DDXQItemType ddItemType = DDXQItemType.createDDXQItemType(instanceType);
			XQType instanceXQType=null;
			if (ddItemType !=null) {
				instanceXQType = ddItemType.getXQType();
			}
			if (!matchTypeOfItem(_declaredType,instanceXQType))
				throw Util.createXQException("XQJ0085",
				new Object[]{_variableName.toString(), _declaredType.toString(), ddItemType != null ? ddItemType.toString() : String.valueOf(instanceType)});

			// Check cardinality
			if(_count == 2)
			{
				// Checked only when _count reaches exactly 2, so a sequence that is too long is
				// reported once, on its second item.
				switch(_declaredType.quantifier())
				{
					// quantifiers that allow at most one item
					case Quantifier.ONE:
					case Quantifier.ZERO_OR_ONE:
						throw Util.createXQException("XQJ0086", new Object[]{_variableName.toString(), _declaredType.toString()});
				}
			}
			else if(_count == 1)
			{
				// On the first item, an empty-sequence declaration already fails.
				if(_declaredType.isEmpty())
				{
					throw Util.createXQException("XQJ0087", new Object[]{_variableName.toString(), _declaredType.toString()});
				}
			}
		}

		/**
		 * Copies every remaining item into a SequenceExtent, built only once since _sequence is
		 * kept. The finally block drops the XQSequence reference even if a check fails.
		 */
		private void materialize() throws XQException
		{
			try
			{
				if(_sequence==null)
				{
					ArrayList value= new ArrayList();
					_count= 0;

					// The current item is taken first, because next() would skip past it.
					if(_xqSequence.isOnItem())
					{
						nextInSequence(_xqSequence.getItemType());
						XQItem item= _xqSequence.getItem();
						value.add(DDXQDataFactory.createItemFromXQItem(getOMFactory(), item));
					}

					while(_xqSequence.next())
					{
						nextInSequence(_xqSequence.getItemType());
						XQItem item= _xqSequence.getItem();
						value.add(DDXQDataFactory.createItemFromXQItem(getOMFactory(), item));
					}

					Item[] items= new Item[0];
					SequenceExtent sequenceExtent= new SequenceExtent((Item[])value.toArray(items));
					_sequence= new Sequence(sequenceExtent, false);
				}
				finalQuantifierCheck(_xqSequence);
			}
			finally
			{
				_xqSequence= null;
			}
		}
	}
}
