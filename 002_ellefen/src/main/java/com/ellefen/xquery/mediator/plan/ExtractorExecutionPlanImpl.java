/*
 * Runs compiled expressions against one named source connection and exposes the results as a plan
 * iterator. The constructor picks either a plain statement, which executes the stored expressions
 * again on every run, or a prepared statement compiled once. Each executeQuery opens a result set.
 * The iterator walks the events of a result's stream reader, wraps each item in a sub-reader and
 * records its kind, atomic type and name. It builds an object model factory only when an item is
 * converted.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.mediator.conversion.Converter;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.TinyTreeModelFactory;
import com.ellefen.xquery.stream.EmptyXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.PreparedXMLStatement;
import com.ellefen.xquery.xdbc.XMLConnection;
import com.ellefen.xquery.xdbc.XMLResultSet;
import com.ellefen.xquery.xdbc.XMLStatement;

import javax.xml.stream.XMLStreamConstants;

public class ExtractorExecutionPlanImpl implements ExecutionPlan{

	/**
	 * exps[0] must be a MainModule, and its body decides whether runs are updating. The
	 * expressions are kept only in statement mode, because the prepared statement already holds
	 * them.
	 */
	public ExtractorExecutionPlanImpl(MediatorConnection conn, String source, Expression[] exps, boolean useStatement) throws XQueryException {
	  this.source = source;
	  MainModule main = (MainModule)exps[0];
	  this.isUpdating = main.getQueryBody().isUpdating();
	  XMLConnection mediatorConn = conn.getConnectionByName(source);
	  if(useStatement) {
		  this.statement = mediatorConn.createStatement();
		  this.exps = exps;
	  } else {
		  prepStatement = mediatorConn.prepareStatement(exps);		  		  
	  }
	}

	public PlanIterator executeQuery(ExecutionContext executionContext) throws XQueryException {
	  if (isUpdating) {
	    // Updating queries register this source as the connection's transaction adapter before the
	    // statement runs.
	    executionContext.getConnection().setTxnAdapter(source);
	  }
		return new ExtractorPlanIterator(executionContext, ((statement == null) ? prepStatement.executeQuery() : statement.executeQuery(exps)), source);
	}

	public void close() throws XQueryException {
		if (prepStatement != null) prepStatement.close();
		if (statement != null) statement.close();
	}
	
	class ExtractorPlanIterator implements PlanIterator {
		ExtractorPlanIterator(ExecutionContext executionContext, XMLResultSet rs, String source) throws XQueryException{
			this.rs = rs;
			this.source = source;
			objectModelSize = executionContext.getBuilderSize();
		}
		
		/**
		 * The factory and the result set are both closed even if one fails. The first exception is
		 * rethrown afterwards, and the factory reference is cleared either way.
		 */
		public void close() throws XQueryException {
			XQueryException toThrow = null;
			if (omFactory != null) {
			    try {
				omFactory.close();
			    } catch (XQueryException wqe) {
				if (toThrow == null) toThrow = wqe;
			    } finally {
				omFactory = null;
			    }
			}
			try {
			    rs.close();
			} catch (XQueryException wqe) {
			    if (toThrow == null) toThrow = wqe;
			}
			if (toThrow != null) {
			    throw toThrow;
			}
		}

		/**
		 * Takes the next result from the set, or an empty reader when none is left. The reader is
		 * also stored in rsr, so later next() calls continue through it.
		 */
		public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException {
			if(rs.hasNext()) {
				rsr = rs.nextAsXQueryStreamReader();
				return rsr;
			} else{
				return new EmptyXQueryStreamReader();
			}			
		}

		/**
		 * The first call fetches a result reader, and later calls keep advancing that same reader.
		 * The previous sub-reader is closed before each step. A zero from rsr.next() ends the
		 * iteration, and kind, type and name then keep their last values.
		 */
		public boolean next() throws XQueryException {
			if (rs != null) {
			    	if (rsr == null) {
				    	if (rs.hasNext()) rsr = rs.nextAsXQueryStreamReader();
					else return false;
			    	}
				if (xqsr != null) {
					xqsr.close();
					xqsr = null;
				}				
				if (rsr.next() != 0) {
					xqsr = new SubXQueryStreamReader(rsr, true);
					initTypeAndKindForXQueryStreamReader(rsr);
					return true;
				}
			}
			return false;
		}

		/**
		 * Valid only after next() returned true, because the converter reads from the current
		 * sub-reader.
		 */
		public Object getItem(Converter converter) throws XQueryException {
			return converter.convert(getOMFactory(), xqsr);
		}

		public int getBuiltInAtomicType() throws XQueryException {
			return type;
		}

		public int getItemKind() throws XQueryException {
			return kind;
		}

		public Object getName() throws XQueryException{
			return name;
		}
        
		/**
		 * Kind codes: 1 document, 2 comment, 3 text (CHARACTERS or CDATA), 4 processing
		 * instruction, 5 attribute, 6 element, 7 namespace. Type is -1 where the event carries no
		 * atomic type. For a processing instruction the name is its target string rather than a
		 * QName.
		 */
		protected void initTypeAndKindForXQueryStreamReader(XQueryStreamReader xqsr) throws XQueryException {
		    switch (xqsr.getEventType()) {
			case XMLStreamConstants.START_ELEMENT :
				name = new QName(xqsr.getPrefix(), xqsr.getLocalName(), xqsr.getNamespaceURI());
				type = xqsr.getObjectAtomicType();
				kind = 6;
				break;
			case XMLStreamConstants.PROCESSING_INSTRUCTION :
				name = xqsr.getPITarget();
				type = -1;
				kind = 4;
				break;
			case XMLStreamConstants.CDATA :
			case XMLStreamConstants.CHARACTERS :	
				name = null;
				type = -1;
		     		   kind = 3;
		     		   break;
			case XMLStreamConstants.COMMENT :		
				name = null;
				type = -1;
				kind = 2;
				break;
			case XMLStreamConstants.ATTRIBUTE :
				name = new QName(xqsr.getPrefix(), xqsr.getLocalName(), xqsr.getNamespaceURI());
				type = xqsr.getObjectAtomicType();
				kind = 5;
				break;
			case XMLStreamConstants.NAMESPACE :
				name = null;
				type = xqsr.getObjectAtomicType();
				kind = 7;
				break;
			case XMLStreamConstants.START_DOCUMENT :
				name = null;
				type = -1;
				kind = 1;
				break;
			// Other events fail the assertion when assertions are enabled, and otherwise get kind
			// and type -1 and no name.
			default :
				assert(false);
				type = -1;
				kind = -1;
				name = null;
			}
		 }

		/**
		 * Created on the first conversion, sized by the builder size that the context reported
		 * when the iterator was made.
		 */
		private ObjectModelFactory getOMFactory() throws XQueryException {
			if(omFactory == null) {
				omFactory =  new TinyTreeModelFactory(objectModelSize);
			}
			return omFactory;
		}

		private XMLResultSet rs;
		protected XQueryStreamReader rsr, xqsr;
		private String source;
		protected int kind, type;
		protected Object name;
		protected ObjectModelFactory omFactory;
		protected int objectModelSize;
	}

	String source;
	PreparedXMLStatement prepStatement;
	XMLStatement statement;
	Expression[] exps;
	boolean isUpdating;
}
