package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.URIResolverImpl;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.SequenceUngrouper;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.tree.DocumentImpl;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.util.ZipFileWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import com.ellefen.xquery.saxon.type.Type;

public class ApplyUpdatesPhysOpImpl extends PhysicalOperatorImpl
{
    private PhysicalOperator child_;
    
    public ApplyUpdatesPhysOpImpl(PhysicalOperator child)
    {
        this(child, null);
    }
    
    public ApplyUpdatesPhysOpImpl(PhysicalOperator child, HashSet usedVariables)
    {
        super(1, 1);
        child_ = child;
    }
    
    public PhysicalOperator getChild()
    {
        return child_;
    }
    
    public void accept(ExecutionPlanVisitor visitor)
    throws XQueryException
    {
    	visitor.visit(this);
    }
    
    public PhysicalOperatorContext execute(ExecutionPlanContext epc, PhysicalOperatorContext context)
    throws XQueryException 
    {
        // Collect PUL
        PUL pul = new PUL(); 
        // The PUL must be pushed before the child runs, so that updates raised while evaluating
        // the child are gathered into it.
        epc.getExecutionContext().getPULStack().push(pul);
        
        // Execute child and make sure all updates are collected in pul
        PhysicalOperatorContext childContext = child_.execute(epc, null);
        // Every sequence is drained because updates are only recorded as items are produced; a
        // partly read sequence would leave updates uncollected.
        XTuple xTuple = child_.next(epc, childContext);
        while (xTuple != null) {
        	Sequence seq = xTuple.getSequenceAtIndex(0);
			SequenceUngrouper ungrouper = seq.getSequenceUngrouper();
			while (ungrouper.hasNext()) {
				ungrouper.next();
				// Any updates will be collected
			}
			xTuple = child_.next(epc, childContext);
		}
        
		// Get updates collected by the child
        pul = (PUL)epc.getExecutionContext().getPULStack().pop();
        
        // Apply updates
        epc.getExecutionPlan().updApplyUpdates(epc, pul);
		
        // Check XUDY0021
		Set nodesWithUpdatedAttributes = getAllNodesAttributesUpdated(pul);
		if ( ! nodesWithUpdatedAttributes.isEmpty()) {
	    	// An element whose attributes were updated must not end up with two attributes of the same name
	    	checkXUDY0021(nodesWithUpdatedAttributes);
	    }
		
		ExecutionPlanImpl plan = epc.getExecutionPlan();
		// Only the operator that decides for the plan serializes, so nested operators do not write
		// documents more than once.
		if (plan.getType() == 0 && isApplyAutomaticUpdatesNeeded(plan)) {
			// Apply automatic updates
			Set docInfos = epc.getExecutionContext().getAllDocumentInfo();
			if (docInfos != null && ! docInfos.isEmpty()) {
				serialize(epc, docInfos);
	    	}
		}
			        
        // This operator produces no tuples; next always returns null and the incoming context is
        // passed back unchanged.
        return context;
    }
    
    public XTuple next(ExecutionPlanContext epc, PhysicalOperatorContext context)
    throws XQueryException
    {
    	// No next supported for this operator
    	return null;
    }
    
    /** Store updated documents in documentInfoSet to the originating
     * 	document location.
     * 
     * 	documentInfoSet must be a non-empty Set containing DocumentInfo objects.
     * 
     * 	The serialization parameters will be taken from the Properties bound
     * 	to the execution context.  If the execution context does NOT bind any
     * 	serialization parameters, a new, empty properties object will be used.
     * 
     * @param epc  is the ExecutionPlanContext for this execution.
     * @param documentInfoSet is the Set of DocumentInfo objects to serialize.
     * @throws XQueryException
     */
    public void serialize(
		    	ExecutionPlanContext epc,
		    	Set documentInfoSet)
    throws XQueryException 
    {
		assert documentInfoSet != null;
		assert ! documentInfoSet.isEmpty();
    	
    	Properties serializationParameters = epc.getExecutionContext().getSerializationParameters();
		if (serializationParameters == null) {
			serializationParameters = new Properties();
		}
		
    	// Lookup table for zip files that are open for writing. The key is the zip file path and
    	// the value is the corresponding zip file writer
    	Map zipFileWriterMap = new HashMap();
    	
    	Iterator iterator = documentInfoSet.iterator();
    	boolean written = false;
    	try {
    	while (iterator.hasNext()) {
			DocumentInfo docInfo = (DocumentInfo)iterator.next();
			
			// Skip documents that are not marked for automatic update
			if (docInfo instanceof DocumentImpl && ! com.ellefen.xquery.mediator.xtuple.DDXQCustomURIResolver.autoUpdatedDocuments.contains(docInfo)) continue;
			
			NodeInfo nodeInfo = docInfo.getRoot();
			String originationURI = docInfo.getSystemId();
			
			if ( ! URIResolverImpl.isZipURI(originationURI)) {
				// Write out non-zip file
				BuiltInFunctionPhysOpImpl.FnPut.putToUrl(epc.getExecutionContext(), nodeInfo, originationURI, serializationParameters);
			}
			else {
				// Write out zip file. Get zip file information from zip URI.
				String zipFilePath  = URIResolverImpl.getZipPath(originationURI);
				String zipEntryName = URIResolverImpl.getZipEntry(originationURI);
				
				// All entries for one zip path share a single writer, so documents from the same
				// archive are written into one file rather than each replacing it.
				if ( ! zipFileWriterMap.containsKey(zipFilePath)) {
					// Open the zip file to put the zip entry in. Add zip file writer to the map for writing
					// subsequent zip entries
					ZipFileWriter zfw = new ZipFileWriter(zipFilePath);
					zipFileWriterMap.put(zipFilePath, zfw);
					BuiltInFunctionPhysOpImpl.FnPut.putToOutputStream(nodeInfo, zfw.writeNextEntry(zipEntryName), serializationParameters);					
				}
				else {
					// Re-use previously created zip file
					ZipFileWriter zfw = (ZipFileWriter)zipFileWriterMap.get(zipFilePath);
					BuiltInFunctionPhysOpImpl.FnPut.putToOutputStream(nodeInfo, zfw.writeNextEntry(zipEntryName), serializationParameters);
				}
			}
		}
		
		written = true;
		} finally {
		// Close the zip file writers; after a failure they are discarded and the archives stay as
		// they were
		iterator = zipFileWriterMap.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Map.Entry mapEntry = (Map.Entry)iterator.next();
    		if (written)
    			((ZipFileWriter)mapEntry.getValue()).close();
    		else
    			((ZipFileWriter)mapEntry.getValue()).discard();
    	}
		}
    }

	/**
	 * Collects the elements whose attributes may have changed; the set removes duplicates so each
	 * element is checked once.
	 */
	private Set getAllNodesAttributesUpdated(PUL pul)
	{
		Set set = new HashSet();
		// A null or empty PUL gives an empty set, which the caller treats as nothing to check.
		if (pul == null || pul.isEmpty())
		    return set;
		Iterator iter = pul.iterator();
		while (iter.hasNext()) {
		    PULEntry e = (PULEntry)iter.next();
		    switch (e.primitive) {
		        // For primitive 5 the target itself is recorded.
		        case UpdatePrimitive.INSERT_ATTRIBUTES:
		            set.add(e.targetId);
		            break;
		        case UpdatePrimitive.REPLACE_NODE:
		        case UpdatePrimitive.RENAME:
		            // For primitives 7 and 10 the parent is recorded, but only when the target is
		            // of node kind 2 and has a parent; a detached target adds nothing.
		            if (e.targetId.getNodeKind() == Type.ATTRIBUTE && e.targetId.getParent() != null)
		                set.add(e.targetId.getParent());
		            // fall through
		        default:
		            break;
		    }
		}
	
		return set;
	}
    
	private void checkXUDY0021(Set nodes)
	throws XQueryException 
	{
		assert nodes != null;
		// Callers must pass a non-empty set whose members are all of node kind 1.
		assert ! nodes.isEmpty();
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			NodeInfo node = (NodeInfo)iter.next();
			assert node != null;
			assert node.getNodeKind() == Type.ELEMENT;
			checkXUDY0021(node);
		}
	}
	
	// Private interface
	//
	// Raises XUDY0021 when two attributes of the element share the same name code.
	private void checkXUDY0021(NodeInfo node) throws XQueryException
	{
		assert node != null;
		assert node.getNodeKind() == Type.ELEMENT;
		
		ArrayList attributes = getAllAttributes(node);
		
		// Fewer than two attributes cannot hold a duplicate, so the pairwise scan is skipped.
		if (attributes.size() > 1) {
			for (int i = 0; i < attributes.size(); i++) {
				for (int j = 0; j < attributes.size(); j++) {
					if (i!=j) {
						// Equal name codes count as the same attribute name; the first duplicate
						// pair found throws, naming that attribute.
						if (((NodeInfo)attributes.get(i)).getNameCode() == ((NodeInfo)attributes.get(j)).getNameCode()) {							throw MediatorMessage.createException("XUDY002101", ((NodeInfo)attributes.get(i)).getDisplayName());
						}
					}
				}
			}
		}
	}
	
    private ArrayList getAllAttributes(NodeInfo element)
    {
    	assert element != null;
    	assert element.getNodeKind() == Type.ELEMENT;
    	
        ArrayList attributes = new ArrayList();    
		AxisIterator it2 = element.iterateAxis((byte) 2);
		// next returns null once the axis is exhausted, and current then yields the node just
		// reached.
		while (it2.next() != null) {
		    attributes.add(it2.current());
		}

    	return attributes;
    }
    
    private boolean isApplyAutomaticUpdatesNeeded(ExecutionPlanImpl plan)
    {
    	assert plan != null;
    	
    	boolean isNeeded = false;
    	// This operator will decide when we're ready to apply automatic updates
        PhysicalOperator op = plan.getRoot();
        // Automatic updates are applied only when this operator is the plan root, or the direct
        // child of a root PutExecPhysOpImpl.
        if (op == this) {
    		isNeeded = true;
        }
        else {
            // Check if root op is a "put" operator
            if (op instanceof PutExecPhysOpImpl) {
            	// If put exec's child is not this op, let her decide when we're ready to apply automatic updates
            	if (((PutExecPhysOpImpl)op).getChild() == this) isNeeded = true;
            }
        }
        return isNeeded;
    }
}
