package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.UpdateBatchContext;
import com.ellefen.xquery.mediator.algebra.Algebra;
import com.ellefen.xquery.mediator.algebra.AlgebraSerializer;
import com.ellefen.xquery.mediator.algebra.Counter;
import com.ellefen.xquery.mediator.algebra.ExprUtil;
import com.ellefen.xquery.mediator.algebra.XDeclare;
import com.ellefen.xquery.mediator.algebra.XOperator;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.pull.UnconstructedParent;
import com.ellefen.xquery.saxon.trans.UncheckedXPathException;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.tree.DocumentImpl;
import com.ellefen.xquery.saxon.tree.NodeImpl;
import com.ellefen.xquery.saxon.tree.TreeBuilder;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.saxon.type.Type;

/**
 * Executable form of an algebra tree. generate() builds it once. Each execute() creates a fresh
 * ExecutionPlanContext, so one plan can run many times, with external variables rebound between
 * runs through clearExternalVariableBindings and bindGlobalVariable.
 */
public class ExecutionPlanImpl
	implements ExecutionPlan
{
	//////////////////////////////////
	// FINALS ON STATIC LEVEL
	//////////////////////////////////
	public static final com.ellefen.xquery.mediator.xtuple.Sequence UnboundEmptySequence = new com.ellefen.xquery.mediator.xtuple.Sequence(
			EmptySequence.getInstance(), false);

	/**
	 * Shared by every plan as the value of an optional external variable with no prolog default,
	 * as is UnboundEmptySequence above.
	 */
	public static final com.ellefen.xquery.mediator.xtuple.Sequence UnboundOneSequence = new com.ellefen.xquery.mediator.xtuple.Sequence(
			new Int64Value(1), false);
	
	public static final boolean inherit = true;
 
	//////////////////////////////////
	// MEMBER VARIABLES
	//////////////////////////////////
	private String name;
	
	private int type;
	
	private String locationURI;
	
	// The very top-most operator (root of the Execution tree).
	private PhysicalOperator root;

	// Map with variable names as keys, and Integer objects as values.
	private Map variableToIndexMap;
	
	// Map with variables names as keys and their reference count as values.
	private Map variableReferenceCount;
	
	// Order of the variable names, used by the variable order comparator.
	private List variableOrder;
	
	// Map of [Integer(current offset),Sequence] pairs.
	private Map globalVariablesBindings;
	
	// Set with names on the external variables.
	private Set requiredExternalVariables;
	
	// Set of names of the external variables that have no value yet
	// (a subset of requiredExternalVariables).
	private Set unboundExternalVariables;
	
	// An array with indices of the function parameters.
	// If null, then no parameters.
	private int[] functionParameterIndices;	
	
	/**
	 * Prolog default expressions keyed by the variable's original QName, taken from the prepare
	 * context in generate().
	 */
	private Map allDefaultVariableDeclaration;
	/**
	 * Passed to every new ExecutionPlanContext as its stream-tree count.
	 */
	short nrOfStreamTrees = 0;
	Map streamTreeToOperatorCounter;
	//////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////
	public ExecutionPlanImpl(String name)
	{
		assert(name != null);
		this.name = name;
	}
	
	//////////////////////////////////
	// MODIFIER METHODS
	//////////////////////////////////
	/**
	 * //@see ExecutionPlan#generate()
	 */
	public void generate(PlanPrepareContext planContext,Algebra algebra, boolean finalExecutionPlan)
	throws XQueryException
	{
		assert(planContext != null);
		assert(algebra != null);

		Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlan;
		if (logger.isLoggable()) {
			logger.log(AlgebraSerializer.getString(algebra.getRoot(),"FINAL ALGEBRA"));
		}
				
		type = algebra.getType();
		locationURI = algebra.getLocationURI();
		
		// The cast requires planContext to be a PrepareContextImpl. Any other implementation fails
		// here with a ClassCastException.
		allDefaultVariableDeclaration = ((PrepareContextImpl)planContext).getAllDefaultVariableDeclaration();
		
		// [1] Map Algebra variables to Execution Plan entities.
		CurrentVariablesVisitor currentVariablesVisitor = new CurrentVariablesVisitor();
		XOperator rootOperator = algebra.getRoot();
		// Steps [1] to [3] fill the maps read by getIndexForVariable, isReferencedOnce and the
		// order comparator. They must finish before step [4], which is handed this plan, and
		// before step [6], which looks up parameter indices.
		variableToIndexMap = currentVariablesVisitor.process(rootOperator);

		// [2] Compute reference count.
		VariableReferenceCountVisitor variableReferenceCountVisitor = new VariableReferenceCountVisitor();
		variableReferenceCount = variableReferenceCountVisitor.process(rootOperator, planContext);
		
		// Special case for "functions".
		if ( algebra.getType() != Algebra.TYPE_MAIN ) {
			// For any plan type other than 0 the root must declare exactly one variable. Forcing
			// its count to 2 makes isReferencedOnce return false for it, whatever the visitor
			// counted.
			Set declaredVariables = rootOperator.getAllDeclaredVariables();
			assert( declaredVariables.size() == 1 );
			String varName = (String)declaredVariables.iterator().next();
			variableReferenceCount.put(varName, new Integer(2));
		}
		
		// [3] Compute variable order.
		VariableOrderVisitor variableOrderVisitor = new VariableOrderVisitor();
		variableOrder = variableOrderVisitor.process(rootOperator);
		
		// [4] Create physical equivalent of root algebra operator (and subOperators).
		ExecutionPlanGeneratorVisitor executionPlanGeneratorVisitor = new ExecutionPlanGeneratorVisitor();
		root = executionPlanGeneratorVisitor.generate( planContext, algebra, this, finalExecutionPlan);

		// [5] Bind all global variables.
		prepareForGlobalVariables(rootOperator);
		
		// [6] Generate function parameters (if any).
		generateFunctionParameterIndices(rootOperator);
	}
	
	
	/**
	 * @see ExecutionPlan#executeQuery(ExecutionContext)
	 */
	public PlanIterator executeQuery(ExecutionContext executionContext)
			throws XQueryException
	{
		// [1] Dispatch on the kind of query.
		if(executionContext.isSqlUpdate())
		{
			// SQL update is tested first, so a context flagged both ways runs as an SQL update.
			return executeSqlUpdateQuery(executionContext);
		}
		else if (executionContext.isXufUpdatingBody())
		{
			return executeXufQuery(executionContext);
		}
		else
		{
			return executeFetchQuery(executionContext);
		}
	}
	
	/**
	 * Execute a query that fetches an XDM table.
	 * 
	 * @param executionContext
	 * @return
	 * @throws XQueryException
	 */
	private PlanIterator executeFetchQuery(ExecutionContext executionContext)
	throws XQueryException
	{
		assert(executionContext != null);
		assert(executionContext.isSqlUpdate() == false);
		assert(executionContext.isXufUpdatingBody() == false);
		
		// [1] Use the execution context to initialize parameters as well as context node.
		ExecutionPlanContext executionPlanContext = execute(executionContext);
		executionContext = null; // Don't use the executionContext variable past this point.
		
		// [2] Instantiate the iterator
		//	   If the top-level operator is a PlanIteratorProducer, create the cursor from it.
		//	   Otherwise create a default cursor
		PlanIterator cursor = null;
		if (root instanceof PlanIteratorProducer)
		{
			cursor = ((PlanIteratorProducer)root).getPlanIterator(executionPlanContext);
		}
		else
		{
			cursor = new DefaultPlanIterator(executionPlanContext);
		}
		
		// Nothing is fetched here. Rows are produced only as the caller advances the cursor.
		return cursor;
	}

	
	/**
	 * Execute an updating query (XQuery Update Facility).
	 * 
	 * @param executionContext
	 * @return
	 * @throws XQueryException
	 */
	private PlanIterator executeXufQuery(ExecutionContext executionContext)
	throws XQueryException
	{
		assert(executionContext != null);
		assert(executionContext.isXufUpdatingBody());
		
		// [1] Use the execution context to initialize parameters as well as context node.
		ExecutionPlanContext executionPlanContext = execute(executionContext);
		executionContext = null; // Don't use the executionContext variable past this point.
		
		// [2] Instantiate the iterator
		//	   If the top-level operator is a PlanIteratorProducer, create the cursor from it.
		//	   Otherwise create a default cursor
		PlanIterator cursor = null;
		if (root instanceof PlanIteratorProducer)
		{
			cursor = ((PlanIteratorProducer)root).getPlanIterator(executionPlanContext);
		}
		else
		{
			cursor = new DefaultPlanIterator(executionPlanContext);
		}
		
		// [3] Execute all updates in the pending update list.
		fetchAllForUpdate(cursor);
		
		// fetchAllForUpdate has already drained the cursor, so callers get it exhausted. Only the
		// fetch path returns an unread cursor.
		return cursor;
	}

	
	/**
	 * Execute an updating SQL query.
	 * 
	 * @param executionContext
	 * @return
	 * @throws XQueryException
	 */
	private PlanIterator executeSqlUpdateQuery(ExecutionContext executionContext)
	throws XQueryException
	{
		assert(executionContext != null);
		assert(executionContext.isSqlUpdate());
		
		UpdateBatchContext updateDestinationMap = executionContext.getUpdateBatchContext();
		assert(updateDestinationMap != null);

		// [1] Allow the update batch context know that an execution process is starting.
		startExecutionUpdates(updateDestinationMap);

		
		// Every update batch is told execution is starting before any plan step runs. From here on
		// any Throwable, including an Error or a failure inside executeDeferredUpdates, cancels
		// every batch. Deferred updates are sent only after the cursor is fully drained, so the
		// returned cursor is already exhausted.
		PlanIterator cursor = null;
		try
		{
			// [2] Use the execution context to initialize parameters as well as context node.
			ExecutionPlanContext executionPlanContext = execute(executionContext);
			executionContext = null; // Don't use the executionContext variable past this point.
			
			// [3] Instantiate the iterator
			//	   If the top-level operator is a PlanIteratorProducer, create the cursor from it.
			//	   Otherwise create a default cursor
			if (root instanceof PlanIteratorProducer)
			{
				cursor = ((PlanIteratorProducer)root).getPlanIterator(executionPlanContext);
			}
			else
			{
				cursor = new DefaultPlanIterator(executionPlanContext);
			}

			// [4] Execute all updates in the pending update list.
			fetchAllForUpdate(cursor);
			
			// [5] Send all updates to the database.
			executeDeferredUpdates(updateDestinationMap);
		}
		catch(Throwable th)
		{
			// Cancel the pending updates of every update destination.
			try
			{
				cancelExecutionUpdates(updateDestinationMap);
			}
			catch(Throwable airBag)
			{
				// exception as result is less interesting than the original exception.
			}
			
			// Throwables that are not XQueryExceptions, Errors included, are wrapped so callers
			// see a single exception type.
			if(th instanceof XQueryException)
			{
				throw (XQueryException)th;
			}
			else
			{
				throw new XQueryException(th);
			}
		}

		return cursor;
	}
	

	/**
	 * Applies all entries of the pending update list.
	 */
	public void updApplyUpdates(ExecutionPlanContext ec, PUL updatesEntries)
	throws XQueryException
	{
		Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlan;
		FastStringBuffer strBuf = null;
		// The log buffer exists only while logging is on, and it receives only the header.
		if (logger.isLoggable()) {
			strBuf = new FastStringBuffer(128);
			strBuf.append("APPLYING UPDATES\r\n");
		}
		if((updatesEntries != null) && (!updatesEntries.isEmpty()))
		{
			Iterator updatesRequest = updatesEntries.iterator();
			
			while(updatesRequest.hasNext())
			{
				PULEntry updateRequest = (PULEntry)updatesRequest.next();
				
				// Entries are applied one by one in the list's iteration order. A thrown error
				// stops the loop with the earlier entries already applied.
				switch(updateRequest.primitive)
				{												
					case UpdatePrimitive.INSERT_BEFORE: // insert before
					case UpdatePrimitive.INSERT_AFTER: // insert after
					{
						// The target must be neither a document node (9) nor an attribute (2).
						if (!checkNodeKindNegative(updateRequest.targetId.getNodeKind(), new int[]{9,2}))
							throw MediatorMessage.createException("XUTY0006",updateRequest.location);						
						
						updInsertBeforeOrAfter(construct(updateRequest.targetId), item2MutableNodeInfo(updateRequest.content),updateRequest.primitive == UpdatePrimitive.INSERT_BEFORE);
						break;
					}
					case UpdatePrimitive.INSERT_INTO:
					case UpdatePrimitive.INSERT_INTO_AS_LAST: // insert into
					{
						// Primitives 2 and 4 both insert without appending. Only primitive 3
						// appends as last.
						updInsertInto(construct(updateRequest.targetId), item2MutableNodeInfo(updateRequest.content),false);
						break;
					}
					case UpdatePrimitive.INSERT_INTO_AS_FIRST: // insert into as last
					{			
						updInsertInto(construct(updateRequest.targetId), item2MutableNodeInfo(updateRequest.content),true);
						break;
					}
					case UpdatePrimitive.INSERT_ATTRIBUTES: // insert attributes
					{
		                // Every attribute is checked for XUDY0024 before any is inserted, so a
		                // conflict leaves the target unchanged.
		                for(int i=0;i<updateRequest.content.length;i++)
		                {
		                    NodeInfo attr = (NodeInfo)updateRequest.content[i];
		                    String namespacePrefix = attr.getPrefix();
		                    String namespaceURI = attr.getURI();
		                    UpdatePhysOpImpl.checkXUDY0024(updateRequest.targetId, namespacePrefix, namespaceURI, ec);
		                }
						updInsertAttributes(construct(updateRequest.targetId), item2MutableNodeInfo(updateRequest.content));
						break;
					}
					case UpdatePrimitive.DELETE: // delete node
					{
						updDelete(ec, construct(updateRequest.targetId));
						break;
					}
					case UpdatePrimitive.REPLACE_NODE: // replace node
					{
						updReplaceNode(ec, construct(updateRequest.targetId), item2MutableNodeInfo(updateRequest.content));
						break;
					}
					
					case UpdatePrimitive.REPLACE_VALUE: // replace value
					{
						// Replace value and replace element content each take a single
						// StringValue. Rename takes a single QNameValue.
						assert updateRequest.content.length == 1;
						updReplaceValue(construct(updateRequest.targetId), (StringValue) updateRequest.content[0]);
						break;
					}
					case UpdatePrimitive.REPLACE_ELEMENT_CONTENT: // replace element content
					{
						assert updateRequest.content.length == 1; 
						updReplaceElementContent(construct(updateRequest.targetId), (StringValue) updateRequest.content[0]);
						break;
					}
					case UpdatePrimitive.RENAME: // rename
					{	
						assert updateRequest.content.length == 1;
						updRename(construct(updateRequest.targetId), (QNameValue) updateRequest.content[0]);
						break;
					}
				}
			}
		}	
		if (logger.isLoggable()) {
			logger.log(strBuf.toString());
		}
	}

	
	public void updDelete(ExecutionPlanContext ec, MutableNodeInfo delNode) 
		throws XQueryException
	{
		assert(ec != null);
		assert(delNode != null);
	
  		// The parent is read before delete(), which detaches the node, so the parent's namespace
  		// declarations can still be copied onto the removed subtree.
  		NodeInfo parent = delNode.getParent(); 
		delNode.delete();
				
		// When an element node that has been deleted is attached to another
		// parent element node, the namespace declarations of the old parent
		// need to be copied to the node tree.
	    if (parent != null) {
			int namespaces[] = parent.getDeclaredNamespaces(null);
	
			if (namespaces != null)
			{
			    for (int i=0; i<namespaces.length; i++) 
			    {							        
			        int nsCode = namespaces[i];
			        if ((nsCode & 0xffff) != 0) // Not default NS.
			            delNode.addNamespace(nsCode, true);
			    }
			}		    
	    }
	    
		// The detached node is placed under a new imaginary document so it keeps a root. The
		// returned document is not kept here.
		wrap(ec.getExecutionContext().getExpressionEvaluator().getConfiguration(), delNode);
	}
	
	//	INSERT_BEFORE or INSERT_AFTER
	public void updInsertBeforeOrAfter ( MutableNodeInfo node, NodeInfo[] content, boolean bolBefore )
	{
		node.insertSiblings(content, bolBefore, true);
	}

	// INSERT_INTO
	public void updInsertInto ( MutableNodeInfo node, NodeInfo[] content, boolean bolAppend )
	{	    
	    assert content instanceof NodeImpl[]; 
	    // This tests the array's runtime type, not its elements. Arrays from item2MutableNodeInfo
	    // are already NodeImpl[] and pass through. Other arrays are copied into one, and an
	    // element that is not a NodeImpl makes arraycopy throw ArrayStoreException.
	    if (!(content instanceof NodeImpl[])){
	        NodeImpl[] nodes = new NodeImpl[content.length];
	        System.arraycopy(content, 0, nodes, 0, content.length);
	        content = nodes;
	    }
	    
		node.insertChildren(content, bolAppend, true);
	}

	// PUT_ATTRIBUTES
	public void updInsertAttributes (MutableNodeInfo node, NodeInfo[] attributes)
	  throws XQueryException
	{
		// Attributes are checked and added one at a time. When a later attribute clashes with a
		// name already present, including one added earlier in this loop, XUDY002101 is thrown
		// with the earlier ones already on the node.
		for ( int i = 0; i < attributes.length; i++ )
		{
		    int nameCode = attributes[i].getNameCode(); 
		    if ( node.getAttributeValue(nameCode)!=null){
		        throw MediatorMessage.createException("XUDY002101", 
		                attributes[i].getLocalPart());
		    }
		    
		    // If the namespace is not declared then add it (allocated: a computed name may have no code yet).
            int namespaceCode = attributes[i].getNamePool().allocateNamespaceCode(nameCode);    
			if (isNamespaceDeclared(namespaceCode, node) == false)
			{
	            node.addNamespace(namespaceCode, true);    
			}

		    // 631 is the type code of xdt:untypedAtomic.
		    node.putAttribute( nameCode, 
		            631, 
		            attributes[i].getStringValueCS(), 0);
		}
	}
	
	// RENAME_NODE
	public void updRename ( MutableNodeInfo node, QNameValue qname )
	  throws XQueryException
	{		
		// Allocating the name first yields a name code from which the namespace code is read. A
		// result of -1 means the prefix and URI pair has no namespace code yet, so one is
		// allocated and read again.
		int nameCode = node.getNamePool().allocate(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalName());
		int namespaceCode = node.getNamePool().getNamespaceCode(nameCode);
		
	    // Check if the namespace is declared.
		if (namespaceCode == -1)
		{
		    // Namespace not declared so add it to the namepool & get
		    // it's namespace code.
		    node.getNamePool().allocateNamespaceCode(nameCode);
		    namespaceCode = node.getNamePool().getNamespaceCode(nameCode);		    
		}

		// Add the namespace to the node only if it's not the default namespace
		// (prefix & namespace is not empty). 
		if ( (namespaceCode & 0xffff) != 0 )
		{
            // An attribute's binding goes on its owning element, and an element's binding goes on
            // itself. The binding is added before rename is called.
            MutableNodeInfo parent = node;
            
            // If the node is an attribute then get it's parent (element)
            if (parent.getNodeKind() == Type.ATTRIBUTE) 
            {
                parent = (MutableNodeInfo)parent.getParent();
            }
            
		    if (parent != null)
		    {		        
    	        // If the namespace is already declared by an ancestor
    	        // then don't add the namespace to the node.
    	    	if (isNamespaceDeclaredByAncestor(namespaceCode, parent) == false) 
    	    	    parent.addNamespace(namespaceCode, true);
		    } 
		}
	    
		node.rename(nameCode);
	}
	
	// REPLACE_ELEMENT_CONTENT
	public void updReplaceElementContent (MutableNodeInfo node, StringValue content) 
	{
	    // A null content leaves the node unchanged.
	    if ( content != null )
	    {
	    	node.replaceStringValue(content.getStringValueCS());
	    }
	}
	
	public void updReplaceValue(MutableNodeInfo targetId, StringValue value)
	throws XQueryException
	{
		// [1] Verify that target of replacement is either an attribute, text, 
		//     comment or processing-instruction
		assert(targetId.getNodeKind() == Type.ATTRIBUTE || targetId.getNodeKind() == Type.TEXT || targetId.getNodeKind() == Type.COMMENT || targetId.getNodeKind() == Type.PROCESSING_INSTRUCTION);
		targetId.replaceStringValue(value.getStringValueCS());
	}
	
	private NodeInfo getDuplicateAttribute(NodeInfo[] list){
	    assert (list != null);
	    assert (list.length> 1);
	    NodeInfo duplicateAtt=null;
	    int targetFingerp1;
	    int targetFingerp2;
	    	    
	    // Compares every ordered pair with i != j and stops at the first hit, returning the
	    // earlier item of the pair. Example: fingerprints 5, 7, 5 give list[0]. Needs at least two
	    // entries, all of them attributes.
	    for (int i=0;i<list.length && duplicateAtt==null;i++){
	        for (int j=0;j<list.length && duplicateAtt==null ;j++){
		        assert (list[i].getNodeKind() == Type.ATTRIBUTE);
        
	            if (i!=j){
	                targetFingerp1 = list[i].getFingerprint();
	                targetFingerp2 = list[j].getFingerprint();
	                
	                if ( targetFingerp1 == targetFingerp2){
	                        duplicateAtt=list[i];
	                }        	                
	            }
	        }
	    }
	    
	    return duplicateAtt;
	}
	
	private NodeInfo getDuplicateAttribute(NodeInfo parentTarget,NodeInfo targetAtt,NodeInfo[] list){
	    assert (parentTarget != null);
	    assert (parentTarget.getNodeKind() == Type.ELEMENT);
	    assert (targetAtt != null);
	    assert (targetAtt.getNodeKind() == Type.ATTRIBUTE);
	    assert (targetAtt.getParent() == parentTarget);
	    assert (list != null);
	    assert (list.length> 0);
	    NodeInfo duplicateAtt=null;
	    int targetFingerp=0;
	    
	    // An attribute with the target's own name is ignored, because the target is the one being
	    // replaced.
	    for (int j=0;j<list.length && duplicateAtt==null;j++){
	        assert (list[j].getNodeKind() == Type.ATTRIBUTE);
	        if ((targetFingerp=list[j].getFingerprint())!=targetAtt.getFingerprint()){
	            if (parentTarget.getAttributeValue( targetFingerp)!=null){
	                    duplicateAtt=list[j];
	            }        	                
	        }
	    }
	    
	    return duplicateAtt;
	}

	public void updReplaceNode(ExecutionPlanContext ec, MutableNodeInfo targetId, NodeInfo[] content) 
	throws XQueryException
	{
		assert(ec != null);
		assert(targetId != null);
		assert(content != null);

		// [1] If the content is empty, it should be treated as Delete.
		if (content.length == 0)
		{
			updDelete(ec, targetId);
			return;
		}
		
		// If the target is an attribute then validate to make 
		// sure that the new attribute doesn't already exist in the element.
		if (targetId.getNodeKind() == Type.ATTRIBUTE) 
		{
		    // Check the new attributes among themselves when there is more than one.
	        if (content.length > 1){		            
	            // Fingerprints are compared, so two attributes with the same expanded name clash
	            // whatever their prefixes.
	            NodeInfo attribute=getDuplicateAttribute(content);
	            if (attribute!=null){
	                throw MediatorMessage.createException("XUDY002101", 
	                        attribute.getLocalPart());
	            }
		    }   
	        // The attribute being replaced is skipped by fingerprint, so a replacement may reuse
	        // its name. Any other name already on the parent element throws XUDY002101.
	        NodeInfo attribute=getDuplicateAttribute(targetId.getParent(),targetId,content);
            if (attribute!=null){
                throw MediatorMessage.createException("XUDY002101", 
                    attribute.getLocalPart());
            }		        
		}
		
		// Add the namespaces of the new content to the parent of the target.
		for (int i=0; i<content.length; i++)
		{
		    NodeInfo replacement = content[i];
		    
		    // Only attribute and processing-instruction replacements have their namespace added,
		    // and only when its low 16 bits are non-zero. The binding goes on the target's parent,
		    // which must exist.
		    if (replacement.getNodeKind() == Type.ATTRIBUTE || replacement.getNodeKind() == Type.PROCESSING_INSTRUCTION){
		        int nameCode = replacement.getNameCode();
		        
		        //The target namespace code && prefix      
		        int targetNamespaceCode = targetId.getParent().getNamePool().allocateNamespaceCode(nameCode);		            
		                        
               	if ((targetNamespaceCode & 0xffff) != 0){
		            MutableNodeInfo parent = (MutableNodeInfo)targetId.getParent();						                
		            parent.addNamespace(targetNamespaceCode, true);		            	
            	}		            		            
		    }
		}
		
		// [2] Replace the node represented by targetId with the new content.
		targetId.replace(content, true);
	}
	
	//////////////////////////////////////////////////////////////////////////
	// UTILS - UPDATE SPECIFIC						  						//
	/////////////////////////////////////////////////////////////////////////
    
	/**
	 * Checks if the nodeKind is of the declare kinds.
	 * @param nodeKind
	 * @param kindsToCheck
	 * @return
	 */
	public boolean checkNodeKind(int nodeKind,int[] kindsToCheck){
	    int i=0;
	    boolean isPresent=false;
	    
	    // An empty kindsToCheck gives false.
	    while(i<(kindsToCheck.length) && (!isPresent)){
	        if (nodeKind==kindsToCheck[i]) isPresent=true;
	        i++;
	    }
	    
	    return isPresent;
	}

	/**
	 * Checks if the nodeKind is not of the declare kinds.
	 * @param nodeKind
	 * @param kindsToCheck
	 * @return
	 */
	public boolean checkNodeKindNegative(int nodeKind,int[] kindsToCheck){
	    int i=0;
	    boolean isPresent=true;
	    
	    // True when nodeKind matches none of the kinds, and an empty array gives true. Example:
	    // kind 1 against {9,2} is true.
	    while(i<(kindsToCheck.length) && (isPresent)){
	        if (nodeKind==kindsToCheck[i]) isPresent=false;
	        i++;
	    }
	    
	    return isPresent;
	}	
	
	
	public boolean isNamespaceDeclared(int namespaceCode,NodeInfo node){
	    assert (node != null);
	    boolean isDeclared=false;
	    int[] namespaces;
	    int i;
	    
		// Only declarations made directly on node are searched. A binding inherited from an
		// ancestor is not found.
		if (namespaceCode != 0) {
			namespaces = node.getDeclaredNamespaces(null);
			i = 0;

			while (i < namespaces.length && !isDeclared) {
				if (namespaces[i] == namespaceCode)
					isDeclared = true;
				i++;
			}
		}
		else
			isDeclared = true; // if null then it's automatically declared.
					
	    return isDeclared;
	}

	/**
	 * True when node itself has a declaration for the same prefix whose low 16 bits are zero. A
	 * namespaceCode of 0 gives false, unlike isNamespaceDeclared.
	 */
	public boolean isNamespaceUndeclared(int namespaceCode,NodeInfo node){
	    assert (node != null);
	    boolean isDeclared=false;
	    int[] namespaces;
	    int i;
	    
		if (namespaceCode != 0) {
			namespaces = node.getDeclaredNamespaces(null);
			i = 0;

			while (i < namespaces.length && !isDeclared) {
			    
				if ( ( (namespaces[i] & 0xffff) == 0) // Default namespace already declared and we are trying to replace.
				  && ( NamePool.getPrefixIndex(namespaces[i]) == NamePool.getPrefixIndex(namespaceCode) ) )
					isDeclared = true;
				i++;
			}
		}
					
	    return isDeclared;
	}
	
	public boolean isNamespaceDeclaredByAncestor(int namespaceCode,NodeInfo node){
	    assert (node != null);
	    boolean isDeclared=false;
	    NodeInfo parent;
	    
		if (namespaceCode != 0) {		    
		    // The search starts at node's parent, not at node itself, and climbs only through
		    // elements (kind 1). It ends true at the first element declaring the code. It ends
		    // false at the first element that rebinds the prefix to the default namespace, so a
		    // binding above that point is not seen.
		    parent = node.getParent();
	
		    while (parent != null && !isDeclared && 
					parent.getNodeKind() == Type.ELEMENT) {
				
				if (isNamespaceDeclared(namespaceCode, parent))
					isDeclared = true;
				else if(isNamespaceUndeclared(namespaceCode, parent))	
					break;
				
				parent = parent.getParent();
			}
		}
		else
			isDeclared = true; // if null then it's automatically declared.
					
	    return isDeclared;
	}
	
	/**
	 * Converts an array of Item to an array of MutableNodeInfo
	 * 
	 * @param l array of Item
	 * @return array of MutableNodeInfo
	 */
	public static MutableNodeInfo[] item2MutableNodeInfo(Item[] l) 
	throws XPathException
	{
		// The result is a NodeImpl[], so updInsertInto can use it without copying. Every item must
		// be a node, and unconstructed nodes are built by construct.
		NodeImpl[] result = new NodeImpl[l.length];
		
		for (int i=0; i<l.length; i++)
			result[i] = (NodeImpl) construct((NodeInfo)l[i]);

		return result;
	}

	/**
	 * Converts a list of AtomicValue to a single TEXT node, where the string
	 * representation of the input list is concatenated with a single space
	 * between them.
	 * <p>
	 * Example input list:
	 * <pre>
	 *		1 2 3
	 *	will result in:
	 *		text{concat(string(1)," ",string(2)," ",string(3))}
	 * </pre>
	 * 
	 * @param l list of AtomicValue
	 * @return NodeInfo of type Text 
	 */
	public static NodeInfo atomic2Text(Configuration config,ArrayList l) 
	throws XQueryException
	{
		FastStringBuffer sb = new FastStringBuffer(16);
	    Iterator it = l.iterator();
    	
        while(it.hasNext()) {
            sb.append(((AtomicValue)it.next()).getStringValue());
        	if (it.hasNext())
            	sb.append(" ");
        }
    	
		return atomic2Text(config, sb.toString());
 	}
	
	/**
	 * <pre>
	 * Converts a string to a single TEXT node
	 * </pre>
	 * 
	 * @param txt the text content
	 * @return NodeInfo of type Text 
	 */
	public static NodeInfo atomic2Text(Configuration config,String txt) 
	throws XQueryException
	{
		PipelineConfiguration pipe = config.makePipelineConfiguration();
		TreeBuilder b = new TreeBuilder();
		b.setPipelineConfiguration(pipe);
		b.open();
		b.startDocument(0);
		b.characters(txt,0,0);
		b.endDocument();
		b.close();

		// The document only hosts the text node. It is marked imaginary and its text child is
		// returned.
		DocumentImpl txtDoc = (DocumentImpl) b.getCurrentRoot();
		txtDoc.setImaginary(true);
		return txtDoc.getFirstChild();
	}
	
	/**
	 * 
	 * @param config
	 * @param item AtomicItem or NodeInfo
	 * @return NodeInfo of type Text or the NodeInfo within item
	 * @throws XQueryException
	 */
	public static NodeInfo item2NodeInfo(Configuration config, Item item) 
	throws XQueryException
	{
		// [1] If an atomic item, convert into a Text node.
		if (item instanceof AtomicValue)
		{
			PipelineConfiguration pipe = config.makePipelineConfiguration();
			TreeBuilder b = new TreeBuilder();
			b.setPipelineConfiguration(pipe);
			b.open();
			b.startDocument(0);
			b.characters(item.getStringValueCS(),0,0);
			b.endDocument();
			b.close();

			DocumentImpl txtDoc = (DocumentImpl) b.getCurrentRoot();
			return txtDoc.getFirstChild();
		}
		// [2] Otherwise return the node.
		else
		{
			return (NodeInfo) item;
		}
	}

	
	/**
	 * Copies a sequence
	 */
	public static Sequence copy(
			Configuration config, 
			Sequence inSeq)
	throws XQueryException
	{
		// Simply forward (getting items to copy and returning Sequence for iteration)
		Value result = copy(config, inSeq.getValue());
		return new Sequence(result,false);
	}

	
	/**
	 * Copies a sequence
	 */
	public static Value copy(Configuration config,Value inValue) 
		throws XQueryException
	{
	    PipelineConfiguration pipe = config.makePipelineConfiguration();
	    TreeBuilder b = new TreeBuilder();
	    b.setPipelineConfiguration(pipe);
	 	    
		// Walk thru all items of the list.
		int i = 0;
		// The array is sized by getLength(), and i counts only the items written. The builder is
		// opened and closed for each item, so every node becomes the root of its own tree and
		// getCurrentRoot returns that copy.
		Item[] outItems = new Item[inValue.getLength()];
		SequenceIterator seqIter = inValue.iterate();
		for(Item inItem = seqIter.next();inItem!=null;inItem=seqIter.next()) {
		    b.open();
			
			// Check if the item is an unconstructed item.
			if (inItem instanceof UnconstructedParent) {
			    // 2 copies all namespaces.
			    ((NodeInfo)((UnconstructedParent)inItem).iterateAxis((byte) 12).next()).copy( b, 
			            2, true, 0);
			    NodeInfo outItem = b.getCurrentRoot();
			    outItems[i++] = outItem;
			}
			
			// Check if the item is an atomic value.
			else if ( inItem instanceof AtomicValue ) { 
				// Atomic values are copied keeping their own type label.
				outItems[i++] = ((AtomicValue) inItem).copyAsSubType( 
						((AtomicValue) inItem).getTypeLabel());
			} else { 
			    // Copy all children and descendants of the node
			    ((NodeInfo)inItem).copy(b,2, true, 0);
			    NodeInfo outItem = b.getCurrentRoot();
			    outItems[i++] = outItem ;
			}
			
			b.close();
		}
		
		return new SequenceExtent(outItems);
	}
	
	
	/**
	 * Copies a single NodeInfo into a new tree.
	 * Nodes other than documents are copied below a dummy element,
	 * so that attribute nodes can be created as well.
	 */
	public static MutableNodeInfo copy(Configuration config,NodeInfo inNode) 
		throws XQueryException
	{
		// Check if the item is an unconstructed item, if yes then we need
		// to construct it so the copy(...) method works
		if (inNode instanceof UnconstructedParent) {
			inNode = (NodeInfo)((UnconstructedParent)inNode).iterateAxis((byte) 12).next();
		}
		
	    PipelineConfiguration pipe = config.makePipelineConfiguration();
	    TreeBuilder b = new TreeBuilder();
	    b.setPipelineConfiguration(pipe);	    

	    b.open();
		// If result tree is not a document then we need a dummy
		// document so that we can create an attribute node.  
		if (inNode.getNodeKind() != Type.DOCUMENT)
		{
		    b.startDocument(0);		
			NamePool np = inNode.getNamePool();
			int nsCode = np.allocateNamespaceCode("","");
			// The dummy element uses the empty namespace from the input's name pool.
			b.startElement(np.allocate("",(short)nsCode,"dummy"), -1, 0, 0);
			if (inNode.getNodeKind() != Type.ATTRIBUTE)
				b.startContent();
		}
		
	    // 2 copies all namespaces.
	    inNode.copy(b,2, true, 0);
		
		// Attributes belong to the start tag and must be emitted before startContent, so for an
		// attribute the dummy element's content is started only after the copy.
		if (inNode.getNodeKind() == Type.ATTRIBUTE)
			b.startContent();
		
		// If result tree is not a document then close the dummy
		// element and document.
		if (inNode.getNodeKind() != Type.DOCUMENT)
		{
			b.endElement();
			b.endDocument();			
		}
		
	    b.close();
	    // A copied document is returned as built. Any other node is read back from under the dummy
	    // element, and that dummy document is marked imaginary.
	    int nodeKind = inNode.getNodeKind();
	    DocumentImpl doc = (DocumentImpl)b.getCurrentRoot();
	    
	    switch (nodeKind) {
	    	case 2: // attribute
	    	    doc.setImaginary(true); 
	    	    return (MutableNodeInfo)doc.getFirstChild().iterateAxis((byte) 2).next();
	    	case 9: // document
	    	    return doc;
	    	default:
	    	    doc.setImaginary(true); 
	    	    return (MutableNodeInfo)doc.getFirstChild().iterateAxis((byte) 3).next();
	    }
			    	
	}
	
	/**
	 * @param config
	 * @param inNode
	 * @return
	 * @throws XQueryException
	 */
	public static DocumentImpl wrap(Configuration config,NodeInfo inNode) 
		throws XQueryException
	{		   
	    PipelineConfiguration pipe = config.makePipelineConfiguration();
	    TreeBuilder b = new TreeBuilder();
	    b.setPipelineConfiguration(pipe);
	    b.open();
		
		// If an attribute node is being converted to a document
		// then we need to add a dummy element to the document tree before adding 
		// the attribute node tree.
		b.startDocument(0);
		// A document cannot hold an attribute directly, so an attribute goes into an empty dummy
		// element. The dummy's name comes from the default name pool, not from inNode's pool.
		if (inNode.getNodeKind() == Type.ATTRIBUTE) {
			NamePool np = NamePool.getDefaultNamePool();
			int nsCode = np.allocateNamespaceCode("","");
			b.startElement(np.allocate("",(short)nsCode,"dummy"), -1, 0, 0);
			b.startContent();
			b.endElement();
		}
		b.endDocument();		
	    b.close();
	    DocumentImpl newDoc = (DocumentImpl) b.getCurrentRoot();
	    newDoc.setImaginary(true);
    	NodeImpl rootEl = newDoc;
    	if (inNode.getNodeKind() == Type.ATTRIBUTE)
    		rootEl = (NodeImpl)newDoc.getFirstChild();
    	// inNode becomes the only child of the new document, or of the dummy element for an
    	// attribute.
    	rootEl.insertChildren(new NodeInfo[]{inNode}, true, false);
	    return newDoc;
	}
	
	static public MutableNodeInfo construct(NodeInfo node)
	throws XPathException
	{
		// An unconstructed node is materialised by reading it along the self axis. The unchecked
		// wrapper thrown there is unwrapped into its XPathException. Any other node must already
		// be mutable, otherwise a RuntimeException is thrown.
		if(node instanceof UnconstructedParent)
		{
		    try {
		        // This will get the real MutableNodeInfo (12 is the self axis)
		        return (MutableNodeInfo)((UnconstructedParent)node).iterateAxis((byte) 12).next();
		    }
		    catch(UncheckedXPathException e) {
		    	throw e.getXPathException();
		    }
		}
		else if (! (node instanceof MutableNodeInfo))
		{
			throw new RuntimeException(XQXMLMessage.Messages.getMessage("XQ0000"));
		}
		
		return (MutableNodeInfo)node;
	}
	
	/**
	 * <pre>
	 * Execute this plan, by creating the appropriate plan context, plan cursors etc.
	 * This method is called by executeQuery(executionContext), (and a few others).
	 * </pre>
	 */
	public ExecutionPlanContext execute(ExecutionContext executionContext)
	throws XQueryException
	{
		return execute(executionContext, null, null);
	}
	
	
	/**
	 * Execute this plan, by creating the appropriate plan context, plan cursors etc.
	 * This method is called by execute(executionContext), as well as when sub-queries
	 * are executed on-the-fly.
	 * 
	 * @param executionContext the execution context of the query
	 * @param currentVariableArray: values of the variables to set, in the order of affectedIndices
	 * @param affectedIndices: indices of the variables to set, or null
	 * @return
	 */
	public ExecutionPlanContext execute(
			ExecutionContext executionContext, 
			Sequence[] currentVariableArray, 
			int[] affectedIndices )
	throws XQueryException
	{
		// [1] Recreate plan context so that we can reuse the plan.
		int variablesCount = variableToIndexMap.size();
		// A fresh context per call lets one plan run many times. After it, fragment parameters are
		// set first, then optional external variables get their defaults, then the stored global
		// bindings are copied in. Defaults must come before the global step, which throws if a
		// required external variable is still unbound. A global whose index is also in
		// affectedIndices ends up holding the global value.
		ExecutionPlanContext planContext = new ExecutionPlanContextImpl(
				executionContext, this, variablesCount, nrOfStreamTrees);
		
		// [2] Lets set the values of "parameters" passed when executing fragment queries
		if(affectedIndices != null)
		{
			// When indices are given, currentVariableArray must be non-null and of the same
			// length.
			assert(currentVariableArray.length == affectedIndices.length);
			
			for(int i = 0; i < affectedIndices.length; i++)
			{
				planContext.setCurrentVariable(affectedIndices[i], currentVariableArray[i]);
			}
		}
		
		// [x] Bind any possible default variable declaration.
		bindDefaultVariableDeclarations(planContext);
		
		// [3] Bind external variables bindings to their variables bindings
		bindGlobalVariables( planContext );

		// [4] Open the root iterator first.		
		try
		{
			// If opening the root fails, the context is closed so iterators opened so far are
			// released, and the same exception is rethrown.
			planContext.setRootContext(root.execute(planContext,null));
		}
		catch (XQueryException e)
		{
			// Close the plan context so that all iterators which have
			// already been generated are closed.
			planContext.close();
			
			throw e;
		}
		
		return planContext;
	}
	

	/**
	 * Get the next tuple generated by this plan.
	 * @param planContext
	 * @return
	 * @throws XQueryException
	 */
	public XTuple next(ExecutionPlanContext planContext)
	throws XQueryException
	{
		assert(planContext.getExecutionPlan() == this);
		
		// Each call pulls one tuple from the root, using the root context stored by execute.
		return root.next(planContext,planContext.getRootContext());
	}

	
	/**
	 * Get the correct indices of the variables.
	 */
	public int[] getIndicesOfVariables(String[] variables)
	{
		// Unknown names yield -1 entries, which callers must check.
		int[] indices = new int[variables.length];
		for(int i = 0; i < indices.length; i++)
		{
			indices[i] = getIndexForVariable(variables[i]);
		}
		
		return indices;
	}
	
	//////////////////////////////////
	// ACCESSOR METHODS
	//////////////////////////////////
	/**
	 * Get the correct indices (an array) of variable(s).
	 */
	public int[] getIndicesOfVariables(Collection variables)
	{
		int[] indices = new int[variables.size()];
		int i = 0;
		Iterator iter = variables.iterator();
		while(iter.hasNext())
		{
			indices[i++] = getIndexForVariable((String)iter.next());
		}
		
		return indices;
	}
	
	/**
	 * @see ExecutionPlan#getLocationURI()
	 */
	public String getLocationURI()
	{
		return locationURI;
	}

	/**
	 * @see ExecutionPlan#getName()
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @see ExecutionPlan#getType()
	 */
	public int getType()
	{
		return type;
	}
	
	
	/**
	 * @see ExecutionPlan#getFunctionParameterIndices()
	 */
	public int[] getFunctionParameterIndices()
	{
		return functionParameterIndices;
	}

	
	public void close()
	throws XQueryException
	{
		assert(false);
	}
	
	//////////////////////////////////
	// UTILITY METHODS USED ALL ACROSS EXECUTION PLAN
	//////////////////////////////////
	/**
	 * Retrieves the index of a variable.
	 * 
	 * Returns -1 if variable not found, must be considered when calling it.
	 * @param variableName
	 * @return
	 */
	public int getIndexForVariable(String variableName)
	{
		Integer index = (Integer) variableToIndexMap.get(variableName);
		if ( index==null ){
			return -1;
		}
		else{
			return index.intValue();			
		}		
	}

	
	/**
	 * Check if a variable is referenced once.
	 * @param variableName name of the variable to be checked.
	 * @return true if referenced once, otherwise false.
	 */
	public boolean isReferencedOnce(String variableName)
	{
		Integer refcount = (Integer)variableReferenceCount.get(variableName);
		return isReferencedOnce(refcount);
	}
	
	/**
	 * Check if a reference count exists or equals one in value then it
	 * is only referenced once.
	 * 
	 * @param refcount
	 * @return
	 */
	public static boolean isReferencedOnce(Integer refcount) {
		// A variable with no recorded count is treated as referenced once.
		if ( refcount == null ) 
			return true;
		else
			return ((refcount.intValue() == 1));
	}
	
	/**
	 * Get the comparator of the variables.
	 * 
	 * @return Comparator object
	 */
	Comparator getVariableOrderComparator()
	{
		return comp;
	}

	Comparator comp = new Comparator()
	{
		public int compare(Object arg0, Object arg1)
		{
			String lhsName = getName(arg0);
			String rhsName = getName(arg1);
			
			// Orders by position in variableOrder. Example: with order [a, b, c], compare("c",
			// "a") is 2 - 0 = 2, so c sorts after a. A name not in the list has index -1 and sorts
			// before every known one. VarName arguments compare by local part only.
			return variableOrder.indexOf(lhsName) - variableOrder.indexOf(rhsName);
		}
		
		private String getName(Object o)
		{
			if(o instanceof String)
			{
				return (String) o;
			}
			else
			{
				assert(o instanceof VarName);
				return ((VarName) o).getName().getLocalPart();
			}
		}
	};
	
	//////////////////////////////////
	// INTROSPECTION METHODS
	//////////////////////////////////
	/**
	 * Get the root the ExecutionPlan, the very top-most operator
	 * 
	 * @return
	 */
	PhysicalOperator getRoot()
	{
		return root;
	}
	
	/**
	 * Get the variable for a variableIndex parameter.
	 * 
	 * @param variableIndex
	 * @return
	 */
	String getVariable(int variableIndex)
	{
		// Walk through all variable->index pairs.
		Iterator variableToIndexPairIter = variableToIndexMap.keySet().iterator();
		// Reverse lookup by linear scan. Returns null when no variable has that index.
		while(variableToIndexPairIter.hasNext())
		{
			String variable = (String) variableToIndexPairIter.next();
			if(((Integer)variableToIndexMap.get(variable)).intValue() == variableIndex)
			{
				return variable;
			}
		}
		return null;
	}

	/**
	 * @return
	 */
	protected Map getVariableToIndexMap()
	{
		return variableToIndexMap;
	}
	
	/**
	 * @return
	 */
	protected Map getVariableReferenceCount() {
		return variableReferenceCount;
	}
	
	/**
	 * @return
	 */
	protected List getVariableOrder()
	{
		return variableOrder;
	}
	
	public int getNrOfStreamingPlans(int key) {
		// Keys are Integer stream-tree numbers. An unknown key fails the assertion, or throws
		// NullPointerException when assertions are off.
		assert(streamTreeToOperatorCounter.containsKey(new Integer(key)));
		return ((Counter)streamTreeToOperatorCounter.get(new Integer(key))).counter;
	}

	String getVariableMapToString() {
		Map variableToIndexMap = getVariableToIndexMap();
		Iterator it = variableToIndexMap.keySet().iterator();
		StringBuffer buff = new StringBuffer();
		
		buff.append("[");
		
		while (it.hasNext()) {
			Object obj = it.next();
			buff.append("[");				
			buff.append((String)obj);
			buff.append(",");
			Integer val = (Integer)variableToIndexMap.get(obj);
			buff.append(val.toString());
			buff.append("]");				
		}
		
		buff.append("]");
		String retstr = buff.toString();
		
		return retstr;
	}

	String getVariableReferenceCountToString() {
		Map variableReferenceCount = getVariableReferenceCount();
		Iterator it = variableReferenceCount.keySet().iterator();
		StringBuffer buff = new StringBuffer();
		buff.append("[");
		while (it.hasNext()) {
			Object obj = it.next();
			buff.append("[");				
			buff.append((String)obj);
			buff.append(",");
			Integer val = (Integer)variableReferenceCount.get(obj);
			buff.append(val.toString());				
			buff.append("]");
		}
		buff.append("]");
		String retstr = buff.toString();
		
		return retstr;
	}

	String getVariableOrderToString() {
		List variableOrder = getVariableOrder();
		Iterator it = variableOrder.iterator();
		StringBuffer buff = new StringBuffer();
		buff.append("[");
		while (it.hasNext()) {
			String obj = (String) it.next();
			buff.append(obj);
			buff.append(", ");
		}
		// Drops the trailing separator, so "[a, b, " becomes "[a, b". An empty list stays "[]".
		if (buff.length() > "[".length()) {
			buff.setLength(buff.length()-", ".length());
		}
		buff.append("]");
		String retstr = buff.toString();
		
		return retstr;
	}

	
	//////////////////////////////////
	// Bind External Variables methods
	//////////////////////////////////
	
	/**
	 * Prepare for global variables.
	 * Initialize global variables (if any).
	 */
	public void prepareForGlobalVariables(XOperator rootOperator)
	{
		assert(rootOperator != null);
		
		// Find XDeclare operator
		XDeclare declareOperator = XDeclare.findXDeclare(rootOperator);
		if(declareOperator == null)
		{
			// No global variables, early exit :-)
			return;
		}
		
		// [2] Find the global variables.
		Iterator declaredVariables = declareOperator.getAllDeclaredVariables().iterator();
		while(declaredVariables.hasNext())
		{
			String variableName = (String) declaredVariables.next();
			
			// Check if variable is a global one
			XDeclare.Var declaredVariableDetails = declareOperator.getVariable(variableName);
			if(declaredVariableDetails.isProlog() == false)
			{
				// Not a global variable, skip.
				continue;
			}
			
			// Create map over global variables if it does not already exist.
			if(globalVariablesBindings == null)
			{
				globalVariablesBindings = new HashMap();
			}
			
			// Also note if the global variable is required.
			if(declaredVariableDetails.isExternal())
			{
				if(requiredExternalVariables == null)
				{
					requiredExternalVariables = new HashSet();
				}
				
				requiredExternalVariables.add(variableName);
			}
		}
		
		// Special care of external variables
		// Create a set of currently unbound external variables.
		if(requiredExternalVariables != null)
		{
			// Every external variable starts unbound. bindGlobalVariable removes names as values
			// arrive.
			unboundExternalVariables = new HashSet(requiredExternalVariables);
		}
	}
	
	
	/**
	 * Bind a global variable with a Sequence.
	 * Must be called after prepareForGlobalVariables() has been called. 
	 * @param variableName name of the global variable to set.
	 * @param valueSequence the Sequence value.
	 */
	public void bindGlobalVariable(String variableName, Sequence valueSequence)
	{
		assert(variableName != null);
		assert(valueSequence != null);
		
		// A name with no index is ignored, so binding a variable the plan does not use has no
		// effect.
		int varIndex = getIndexForVariable(variableName);
		
		// NO Global Var. declare, return 
		if (varIndex==-1) return;
		
		assert(globalVariablesBindings != null);
		
		// Set the value of the global variable.
		globalVariablesBindings.put(new Integer(varIndex), valueSequence);
		
		// Update set of global variables that does not have a value yet.
		if(unboundExternalVariables != null)
		{
			unboundExternalVariables.remove(variableName);
		}
	}
	
	
	/**
	 * Clears the bindings of all external variables for a new execution of the plan.
	 */
	public void clearExternalVariableBindings()
	{
		if(requiredExternalVariables == null)
		{
			return;
		}

		Iterator vars = requiredExternalVariables.iterator();
		while(vars.hasNext())
		{
			Object varName = vars.next();
			
			Integer varIndex = (Integer) variableToIndexMap.get(varName);
			assert(varIndex != null);

			// Keys are kept with a null value rather than removed. bindGlobalVariables throws
			// while any of them stays unbound, so a null is never copied into a plan context.
			globalVariablesBindings.put(varIndex, null);
		}
		
		// Add to unbound variables.
		unboundExternalVariables.addAll(requiredExternalVariables);
	}
	
	
	/**
	 * Bind the values (Value) of the global variables.
	 * This method is called when we know the value for each global variable.
	 * The intent is to bind globals across multiple runs of the same execution plan.
	 * @param planContext the execution plan context that is used when running the plan.
	 *
	 */
	private void bindGlobalVariables(ExecutionPlanContext planContext)
			throws XQueryException
	{
		if(globalVariablesBindings == null)
		{
			// Early exit, no global bindings to apply.
			return;
		}
		
		assert(planContext != null);
		
		// [1] If not all variables that expects external values has been set, pick the first.
		if(unboundExternalVariables != null && unboundExternalVariables.isEmpty() == false)
		{
			// Only the first unbound name in set iteration order is reported. It is matched to a
			// declaration by local part. A context-item declaration gives ME0013 with its
			// position, any other declaration gives ME0014 with its name, and no match gives a
			// plain XQueryException.
			String externalVariableLocalName = (String) unboundExternalVariables.iterator().next();
			
			Map varDecls = planContext.getExecutionContext().getVariableDeclarations();
			Iterator varDeclIter = varDecls.values().iterator();	
			while(varDeclIter.hasNext())
			{
				VarDecl varDecl = (VarDecl) varDeclIter.next();
				
				String varDeclName = varDecl.getName().getLocalPart();
				if(externalVariableLocalName.equals(varDeclName))
				{
					// check if variable declaration is context item.
					if(varDecl.getOriginalName().getLocalPart().equals("ellefen-context-item"))
					{
						throw MediatorMessage.createException("ME0013", varDecl.getLineNumber(),
								varDecl.getColumnNumber(), locationURI);
					}
					
					// Binding not set.
					throw MediatorMessage.createException(
							"ME0014",
							new Object[]{varDecl.getOriginalName().toString()});
				}
			}
			
			throw new XQueryException();
		}
			
			
			
		Iterator bindingIter = globalVariablesBindings.entrySet().iterator();
		while(bindingIter.hasNext())
		{
			// Get the binding of the current variable.
			Map.Entry bindingPair = (Map.Entry)bindingIter.next();
			
			// extract from internal structure of this object
			Integer varIndex = (Integer) bindingPair.getKey();
			Sequence varValue = (Sequence) bindingPair.getValue();
			
			planContext.setCurrentVariable(varIndex, varValue);
		}
	}
	
	

	//////////////////////////////////
	// Bind external variable methods
	//////////////////////////////////
	/**
	 * Binds the optional unbound external variables to their default values.
	 * 
	 * @param planContext
	 * @throws XQueryException
	 */
	private void bindDefaultVariableDeclarations(ExecutionPlanContext planContext)
			throws XQueryException 
	{
		if(globalVariablesBindings == null)
			// Early exit, no global bindings to apply.
			return;
		if((unboundExternalVariables == null) || unboundExternalVariables.isEmpty() == true)
			return;
		
		// Only optional declarations are bound here. Required ones stay unbound and are reported
		// by bindGlobalVariables.
		List unBound = getAllOptionalVarDecl(planContext);
		Iterator it = unBound.iterator();
		Sequence valueSequence = null;
		while(it.hasNext()) {
			
			VarDecl varDecl = (VarDecl)it.next();
			assert(varDecl.isOptional());
			
		    QName varName = varDecl.getOriginalName();
		    // The binding name is the QName's value key, not its local part.
		    String varExtName = (String)varName.getValueKey();
			
			// 79 is the expression kind of a literal.
			Expression exp = (Expression) allDefaultVariableDeclaration.get(varName); 
			
			// The default is looked up by the original QName. Only a literal, fn:true() or
			// fn:false() is expected, and the final else branch assumes fn:false().
			assert(exp == null || exp.getExpressionKind() == Expression.LITERAL || 
					   ExprUtil.isFnTrue(exp)  || ExprUtil.isFnFalse(exp) );
			
			if(exp == null) {	
				// NO default value declared in prolog 
				
				int quantifier = varDecl.getXQType().quantifier();
				
				// Without a prolog default, quantifiers 0 and 2 get the shared one-item
				// placeholder, and every other quantifier gets the shared empty sequence.
				if (quantifier == 0 || quantifier == 2) {
					valueSequence = ExecutionPlanImpl.UnboundOneSequence;
				} else {
					valueSequence = ExecutionPlanImpl.UnboundEmptySequence;
				}
				planContext.getExecutionContext().bindExternalVariable(
					varExtName, valueSequence);
			} else if (exp.getExpressionKind() == Expression.LITERAL ){
				
				Value v = Value.asValue( StaticToSaxon.convertLiteral((Literal) exp) );
				valueSequence = new Sequence(v,false);				
				planContext.getExecutionContext().bindExternalVariable(
					varExtName, valueSequence);
				
			} else if (ExprUtil.isFnTrue(exp)) {
				Value v = Value.asValue(
						StaticToSaxon.convertBoolean(true, null));
				valueSequence = new Sequence(v,false);				
				planContext.getExecutionContext().bindExternalVariable(
								varExtName, valueSequence); 				
				
			} else {
				Value v = Value.asValue(
						StaticToSaxon.convertBoolean(false, null));					
				valueSequence = new Sequence(v,false);				
				planContext.getExecutionContext().bindExternalVariable(
									varExtName, valueSequence);				
			}
			
		}

	}
	
    
	private VarDecl getVarDecl(String varName,ExecutionPlanContext planContext){
	    assert(varName != null);
	    assert(planContext != null);
	    boolean varFound=false;
	    VarDecl varDecl=null;
	    String varDeclName;
	    
	    //get context
	    ExecutionContext context=planContext.getExecutionContext();	
	    //get Variable Declarations map
		Map varDecls=context.getVariableDeclarations();
		//Looks if the variable name has a match
		Iterator varDeclIter=varDecls.values().iterator();	
		
		// Matches by local part and takes the first hit. Every unbound name is expected to have a
		// declaration.
		while(varDeclIter.hasNext() && !varFound){
		    varDecl=(VarDecl)varDeclIter.next();
			varDeclName=varDecl.getName().getLocalPart();
			if(varName.equals(varDeclName)){
			    varFound=true;
			}
	    }
		//This part should never happened. If so, then unBoundVar != to varDecls variables.
		assert( varFound );
		assert( varDecl != null);
		
	    return varDecl;
	}
	
	
	private List getAllOptionalVarDecl(ExecutionPlanContext planContext){
		assert(unboundExternalVariables != null && unboundExternalVariables.isEmpty() == false);

		List varList = new ArrayList();
        VarDecl varDecl = null;
        
		Iterator it = unboundExternalVariables.iterator();
    	while(it.hasNext()) {
			String s =(String) it.next();
			
			varDecl = getVarDecl(s,planContext);
			if(varDecl.isOptional()) {
				// It IS an OPTIONAL variable declaration
				varList.add(varDecl);  
			} 
			
		}
    	//return a list of the optional var declarations.
    	return varList;
	}
	
	
	//////////////////////////////////
	// Function parameters methods
	//////////////////////////////////
	/**
	 * Computes the indices of the function parameters (if any).
	 * 
	 * Called by generate() after the regular execution plan has been generated.
	 * 
	 * @param algebraRoot
	 */
	private void generateFunctionParameterIndices(XOperator algebraRoot)
	{
		assert(algebraRoot != null);

		// [1] Find the variable declaration operator.
		XDeclare declareOperator = XDeclare.findXDeclare(algebraRoot);
		if(declareOperator == null)
		{
			// early exit.
			return;
		}

		// [2] Find the function parameters.
		List functionVariables = null; // init after first access.
		Iterator variableNames = declareOperator.getVariables().keySet().iterator();
		while(variableNames.hasNext())
		{
			String variableName = (String) variableNames.next();
			XDeclare.Var variable = declareOperator.getVariable(variableName);
			if(variable.getVarDecl().isParam())
			{
				// Initialise list
				if(functionVariables == null)
				{
					functionVariables = new LinkedList();
				}
				
				functionVariables.add(variableName);
			}
		}
		
		// [3] There are function parameters,
		//	   update the list of function parameter indices.
		if(functionVariables != null)
		{
			// Indices follow the order in which the declared-variable map yields names. The array
			// stays null when there are no parameters.
			functionParameterIndices = new int[functionVariables.size()];
			int i = 0;
			Iterator varNameIter = functionVariables.iterator();
			while(varNameIter.hasNext())
			{
				String varName = (String) varNameIter.next();
				int index = getIndexForVariable(varName);
				assert(index != -1);
				functionParameterIndices[i++] = index;
			}
		}
	}
	
	
	//////////////////////////////////
	// Update Methods
	//////////////////////////////////
	/**
	 * Completely fetch each "row" of a cursor for update effects to be implemented.
	 */
	private void fetchAllForUpdate(PlanIterator iterator)
	throws XQueryException
	{
		assert(iterator != null);

		// The rows are discarded. Draining the cursor is what makes the plan's update operators
		// run.
		while(iterator.next())
		{
			// purely fetch each "row" of the resulting PlanIterator.
		}
	}
	
	
	/**
	 * Signal to all pending updates that execution will start.
	 * @param updateBatchContext
	 */
	private void startExecutionUpdates(UpdateBatchContext updateBatchContext) 
	throws XQueryException
	{
		assert(updateBatchContext != null);
		
		Iterator sqlUpdateSource = updateBatchContext.getAllSqlUpdateSource().iterator();
		while (sqlUpdateSource.hasNext()) {
			String updateSrcName = (String) sqlUpdateSource.next();
			
			updateBatchContext.getXMLUpdateBatch(updateSrcName).startExecution();
		}
	}


	/**
	 * Cancel all pending updates.
	 * (Called when an unexpected error occurs in the plan).
	 * @param updateBatchContext
	 * @throws XQueryException
	 */
	private void cancelExecutionUpdates(UpdateBatchContext updateBatchContext) 
	throws XQueryException
	{
		assert(updateBatchContext != null);
		
		Iterator sqlUpdateSource = updateBatchContext.getAllSqlUpdateSource().iterator();
		while (sqlUpdateSource.hasNext()) {
			String updateSrcName = (String) sqlUpdateSource.next();
			
			updateBatchContext.getXMLUpdateBatch(updateSrcName).cancelExecution();
		}
	}

	/**
	 * Perform all pending SQL updates.
	 * 
	 * @param updateBatchContext
	 * @throws XQueryException
	 */
	private void executeDeferredUpdates(UpdateBatchContext updateBatchContext)
	throws XQueryException
	{
		assert(updateBatchContext != null);

		Iterator sqlUpdateSource = updateBatchContext.getAllSqlUpdateSource().iterator();
		while (sqlUpdateSource.hasNext()) {
			String updateSrcName = (String) sqlUpdateSource.next();

			updateBatchContext.getXMLUpdateBatch(updateSrcName).executeDeferredUpdates();
		}
	}
	
	//////////////////////////////////
	// DebuggingMethods
	//////////////////////////////////
	/**
	 * Log this execution plan with the given message.
	 */
	private void logThis(String message)
	{
		ExecutionPlanSerializer.Log(this,message);
	}

}
