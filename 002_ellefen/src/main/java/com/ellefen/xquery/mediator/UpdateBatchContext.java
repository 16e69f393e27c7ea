package com.ellefen.xquery.mediator;

import com.ellefen.xquery.xdbc.XMLUpdateBatch;
import com.ellefen.xquery.xdbc.XMLUpdateNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Instances of this class contains a collection of XMLUpdateInfo that use as
 * key the source name. See XMLUpdateInfo for more info about it.
 */
public class UpdateBatchContext {
  /**
   * XMLUpdateInfos for all sources. Stored as a LinkedHashMap in order to retain the
   * insertion order for further processing.
   */
  private Map allXMLUpdateInfo;
  
  /**
   * Map between modules and the correspond SQL Source.
   */
  private Map sourceMapping;

  /**
   * Holds the data for one source. The batch is set once when the entry is created, and the node
   * may be set once afterwards.
   */
  private class XMLUpdateInfo {
    /**
     * the XMLUpdateBatch of update statements for a SQL Source
     */
    XMLUpdateBatch xmlUpdateBatch; 
    /**
     * the XMLUpdateNode tree for a SQL Source
     */
    XMLUpdateNode xmlUpdateNode;
    
    private XMLUpdateInfo() {
    }

    private void setXMLUpdateBatch(XMLUpdateBatch batch) {
      assert batch != null;
      assert xmlUpdateBatch == null;

      xmlUpdateBatch = batch;
    }

    private XMLUpdateBatch getXMLUpdateBatch() {
      return xmlUpdateBatch;
    }

    /**
     * Set the xmlUpdateNode for this SQL source.
     * This should only be called if xmlUpdateBatch was set by a previous
     * call to setXMLUpdateBatch
     * 
     * @param xmlUpdateNode
     */
    private void setXMLUpdateNode(XMLUpdateNode xmlUpdateNode) {
      assert xmlUpdateNode != null;
      assert this.xmlUpdateNode == null;
      assert xmlUpdateBatch != null;
      
      this.xmlUpdateNode = xmlUpdateNode;
    }

    private XMLUpdateNode getXMLUpdateNode() {
      return xmlUpdateNode;
    }
  }

  
  public UpdateBatchContext() {
    allXMLUpdateInfo = new LinkedHashMap();
  }

  /**
   * Add the provided XMLUpdateBatch for the given sql source in the
   * XMLUpdateBatch context 
   * 
   * @param source the sql source associated to that XMLUpdateBatch
   * @param batch 
   */
  public void addXMLUpdateBatch(String source, final XMLUpdateBatch batch) {
    assert source != null;
    assert batch != null;
    
    XMLUpdateInfo xmlUpdateInfo = new XMLUpdateInfo();
    xmlUpdateInfo.setXMLUpdateBatch(batch);
    // Each source may be added only once; a second add for the same source trips this assertion.
    Object previous = allXMLUpdateInfo.put(source, xmlUpdateInfo);
    assert previous == null;
  }

  /**
   * Retrieve the XMLUpdateBatch associated to a given SQL Source in the 
   * XMLUpdateBatch context.
   * 
   * @param source
   * @return the update batch associated with that source
   */
  public XMLUpdateBatch getXMLUpdateBatch(String source) {
    assert source != null;
    
    XMLUpdateInfo xmlUpdateInfo = (XMLUpdateInfo) allXMLUpdateInfo.get(source);
    assert xmlUpdateInfo != null;
    
    XMLUpdateBatch xmb = xmlUpdateInfo.getXMLUpdateBatch();
    assert xmb != null;
    
    return xmb;
  }

  /**
   * Retrieve the set of all sources used by the sql sources in the 
   * XMLUpdateBatch context.
   *  
   * @return the set on all sources
   */
  public Set getAllSqlUpdateSource() {
    assert allXMLUpdateInfo != null;
    
    // This is the live key set of the map, in the order sources were added, so sources added later
    // also appear in it.
    Set sources = allXMLUpdateInfo.keySet();
    return sources;
  }
  
  /**
   * Add the provided XMLUpdateNode for the given sql source in the
   * XMLUpdateBatch context. The context must already contain
   * an XMLUpdateBatch for this source.
   * 
   * @param source
   * @param node
   */
  public void addXMLUpdateNode(String source, final XMLUpdateNode node) {
    assert source != null;
    assert node != null;
    // Requires addXMLUpdateBatch for the same source first, and allows at most one node per
    // source.
    assert allXMLUpdateInfo.containsKey(source);
    
    XMLUpdateInfo xmlUpdateInfo = (XMLUpdateInfo) allXMLUpdateInfo.get(source);
    assert xmlUpdateInfo != null;

    xmlUpdateInfo.setXMLUpdateNode(node);
  }
  
  /**
   * Retrieve the XMLUpdateNode associated to a given SQL Source in the 
   * XMLUpdateBatch context.
   * 
   * @param source
   * @return the update node associated with that source
   */
  public XMLUpdateNode getXMLUpdateNode(String source) {
    assert source != null;
    
    XMLUpdateInfo xmlUpdateInfo = (XMLUpdateInfo) allXMLUpdateInfo.get(source);
    assert xmlUpdateInfo != null;
    
    XMLUpdateNode xmn = xmlUpdateInfo.getXMLUpdateNode(); 
    // Fails unless addXMLUpdateNode was called for this source.
    assert xmn != null;
    
    return xmn;
  }

  /**
   * Add the set of sql sources which behaves like the global target of
   * a query decomposition part (ie an xqdm update context item part)
   * into the sourcemapping attribute 
   * 
   * @param mapping
   */
  public void addSourceMapping(final Map mapping) {
    assert mapping != null;
    assert !mapping.isEmpty();
    
    // The first map is kept by reference and later maps are copied into it. This means the
    // caller's first map is modified, and later keys replace earlier ones.
    if(sourceMapping == null) {
      sourceMapping = mapping;
    }
    else {
      sourceMapping.putAll(mapping);
    }
  }
  
  /**
   * 
   * @return the map of source that behave like the unique target
   * of the xdqm update context item query 
   */
  public Map getSourceMapping() {
    // Valid only after addSourceMapping and before removeSourceMapping.
    assert sourceMapping != null;
    assert !sourceMapping.isEmpty();
    
    return sourceMapping;
  }

  /**
   * removes the source mapping.
   */
  public void removeSourceMapping() {
    assert sourceMapping != null;
    
    // After this, the next addSourceMapping again adopts the passed map itself.
    sourceMapping = null;
  }

  public String toString() {
    StringBuffer val = new StringBuffer();
    Collection lsXMLUpdateInfo = allXMLUpdateInfo.values();
    for(Iterator i = lsXMLUpdateInfo.iterator(); i.hasNext(); ) {
      XMLUpdateInfo xmlUpdateInfo = (XMLUpdateInfo) i.next();
      // Batches are appended in the order their sources were added, with no separator. Every entry
      // has a batch because the batch is set when the entry is created.
      val.append(xmlUpdateInfo.xmlUpdateBatch.toString());
    }
    return val.toString();
  }
}
