/*
 * Builds a linked chain of event objects for a set of qdb trees and keeps the tables the chain
 * builder needs to place qdb start and end markers. The constructor flattens the trees depth-first
 * into qdbarray, records each qdb's sort group start, sizes the per-qdb marker arrays to match,
 * then hands itself to EventChainBuilderVisitor and clears qdbarray. Methods that scan qdbarray
 * therefore work only while that builder runs. Variable positions and JDBC types are looked up in
 * the SQL result set, and a Saxon controller and platform are created on first use and then
 * reused.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.Constants;
import com.ellefen.xquery.Platform;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.extractor.resultset.events.EventObject;
import com.ellefen.xquery.extractor.resultset.events.QdbEndDummyEventObject;
import com.ellefen.xquery.extractor.resultset.events.QdbStartDummyEventObject;
import com.ellefen.xquery.extractor.resultset.events.StartElementEventObject;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.util.DefaultErrorListener;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class EventChain {
    /**
     * Head of the chain; it stays null when the constructor gets no roots.
     */
    protected EventObject eventObjectChain = null;
    protected EventObject lastEvent = null;
    /**
     * These four arrays are indexed by a qdb's position in qdbarray, and a null slot means no
     * marker of that kind has been placed yet.
     */
    public QdbStartDummyEventObject[] qdbStartEventObjects = null;
    public QdbStartDummyEventObject[] qdbStartEventObjectsInAttrList = null;
    public QdbEndDummyEventObject[] qdbEndEventObjects = null;
    QdbEndDummyEventObject[] qdbEndEventObjectsInAttrList = null;
    public ArrayList stringOnlyVarList = null;
    public HashSet objectOnlyVarnameList = null;
    public Qdb qdbarray[] = null;
    public int[] sortGroupStart = null;
    public int maxVarPosition = -1;

    private TreeResultSet SQLResultSet = null;

    private Controller controller = null;
    private Platform platform = null;
    
    public EventChain(ExtractorSession extractorSession, List qdbRootList, TreeResultSet extractorSQL)
                    throws XQueryException
    {
        // With no roots, the constructor leaves every table null and builds no chain.
        if (qdbRootList == null || qdbRootList.isEmpty()) {
            return;
        }
       
        this.SQLResultSet = extractorSQL;

        this.stringOnlyVarList = new ArrayList();
        this.objectOnlyVarnameList = new HashSet();

        Qdb lastRootQdb = (Qdb) qdbRootList.get(qdbRootList.size() - 1);
        // The size is the last root's depth-first count plus its descendants, which is the total
        // qdb count when counts are one-based and run across all roots. Example: roots with counts
        // 1 and 4, the second having 2 descendants, give 6 slots.
        this.qdbarray = new Qdb[lastRootQdb == null ? 0 :
                                (lastRootQdb.getDepthFirstCount() + lastRootQdb.getNrOfDescendants())];
        qdbListToArray(qdbRootList, this.qdbarray);
        populateqdbBrothersArray(qdbRootList);
        
        this.qdbStartEventObjects = new QdbStartDummyEventObject[qdbarray.length];
        this.qdbStartEventObjectsInAttrList = new QdbStartDummyEventObject[qdbarray.length];
        this.qdbEndEventObjects = new QdbEndDummyEventObject[qdbarray.length];
        this.qdbEndEventObjectsInAttrList = new QdbEndDummyEventObject[qdbarray.length];
        
        EventChainBuilderVisitor builder = new EventChainBuilderVisitor(this);
        this.eventObjectChain = builder.buildEventChain(extractorSession, qdbRootList);
        
        // log messages.
        Logger log = LogManager.getInstance().comEllefenXqueryExtractorResultset;
        if (log.isLoggable()) {
            log.log("EventChain", "EventChain()", "eventObjectChain:\n" + eventObjectChain);
        }
        
        this.qdbarray = null;
        return;
    }


  public int getQdbNr(Expression qmem) throws XQueryException {
	    Qdb qdb = null;
	    // Qmem objects are compared by identity. The method returns the first matching qdb that
	    // has no start marker yet, or -1 when every match already has one or there is no match.
	    for (int i = 0; i < qdbarray.length; i++) {
	        qdb = qdbarray[i];
	        if (qmem == qdb.getQmem()) {
	            if (qdbStartEventObjects[i] == null) {
	                return i;
	            }
	        }    	
	    }
	    return -1;
  }

  public  EventObject addQdbStartDummyEventObjectsToComputedString(Expression qmem,
                                                           EventObject currentInsertPoint) throws XQueryException 
  {
        // Every qdb sharing this qmem that has no start marker gets one, appended in ascending
        // position order, so several qdbs nest at the same spot. The last appended marker becomes
        // the new insert point.
        for (int i = 0; i < qdbarray.length; i++) {
            Qdb qdb = qdbarray[i];
            if (qmem == qdb.getQmem()) {
                if (qdbStartEventObjects[i] == null) {
                    QdbStartDummyEventObject qdbDummyEventObject = new QdbStartDummyEventObject(i);
                    qdbDummyEventObject.setInRuntimeComputedString();
                    currentInsertPoint.setNext(qdbDummyEventObject);
                    currentInsertPoint = qdbDummyEventObject;
                    qdbStartEventObjects[i] = qdbDummyEventObject;
                }
            }
        }
        return currentInsertPoint;
  }

  public EventObject addQdbEndDummyEventObjectsToComputedString(Expression qmem,
                                                         EventObject currentInsertPoint,
                                                         UnsynchronizedStack pendingStartElementEventObjectStack) {
        QdbEndDummyEventObject qdbEndDummyEventObject = null;

        StartElementEventObject seeo = null;
        // The pending start element, if there is one, is the element whose attribute chain
        // receives end markers below.
        if (pendingStartElementEventObjectStack != null && pendingStartElementEventObjectStack.size() > 0) {
            seeo = (StartElementEventObject) pendingStartElementEventObjectStack.peek();
        } 

        // Descending order closes the qdbs in the reverse of the order their starts were appended.
        for (int i = qdbarray.length - 1; i >= 0; i--) {
            Qdb qdb = qdbarray[i];
            if (qmem == qdb.getQmem()) {
                if (qdbEndEventObjects[i] == null) {
                    // Nothing was emitted after this qdb's start marker, so the start is unlinked
                    // from the main chain and the end marker goes into the pending element's
                    // attribute chain instead.
                    if (currentInsertPoint == qdbStartEventObjects[i]) {
                        currentInsertPoint = currentInsertPoint.getPrevious();                        
                        currentInsertPoint.removeNext();
                        qdbStartEventObjects[i] = null;
                        assert(seeo != null);
                        if (seeo != null) {
                            qdbEndDummyEventObject = new QdbEndDummyEventObject(i); 
                            seeo.addToAttributeChain(qdbEndDummyEventObject);
                            qdbEndEventObjectsInAttrList[i] = qdbEndDummyEventObject;
                        }
                    } else if (qdbStartEventObjects[i].isInRuntimeComputedString()) {
                        // Here the start sits in runtime-computed content, so the end marker is
                        // appended to the main chain, and then the pending element's attribute
                        // chain is balanced below.
                        qdbEndDummyEventObject = new QdbEndDummyEventObject(i);
                        currentInsertPoint.setNext(qdbEndDummyEventObject);
                        currentInsertPoint = qdbEndDummyEventObject;
                        qdbEndEventObjects[i] = qdbEndDummyEventObject;
                        if (seeo != null) {
                            EventObject lastEventObjectInAttributeChain = seeo.getLastAttributeInAttrChain();
                            // If the element's last attribute is this qdb's attribute-list start,
                            // that start is simply removed. Otherwise a second end marker is added
                            // there and both starts are flagged as duplicates.
                            if (lastEventObjectInAttributeChain == null || qdbStartEventObjectsInAttrList[i] != lastEventObjectInAttributeChain) {
                                // The start element is a xml element or in the attribute chain, but does not relate to this qdb.
                                qdbEndDummyEventObject = new QdbEndDummyEventObject(i);
                                qdbStartEventObjects[i].setDuplicateQdbStart();
                                qdbStartEventObjectsInAttrList[i].setHasDuplicateQdbStart();
                                seeo.addToAttributeChain(qdbEndDummyEventObject);
                                qdbEndEventObjectsInAttrList[i] = qdbEndDummyEventObject;
                            } else {
                                seeo.removeLastAttributeInAttrChain();
                                qdbStartEventObjectsInAttrList[i] = null;
                            }
                        }
                    }
                }
            }
        }
        return currentInsertPoint;
  }

    public static boolean DoStringFetch(int jdbcType) {
	// Returns true only for the two type codes listed.
	switch (jdbcType) {
            case 14:
            case 31:
                return true;
	}
	return false;
    }
    
  public int getVarPosition(String varName) throws XQueryException {
    // Callers of this variant expect the variable at exactly one value position; getVarPositions
    // returns all of them.
    int[] positions = getVarPositions(varName);
    assert(positions != null ): "var not found " + varName;
    assert(positions.length == 1);
    return positions[0];
  }
 
  public int[] getVarPositions(String varName) throws XQueryException {
      return SQLResultSet.getValuePos(varName);
  }

  
  
  /**
   * Records for each qdb the index of the qdb that starts its sort group, or -1.
   */
  private void populateqdbBrothersArray(List rootList) {
    if (rootList == null)
      return;
    if (sortGroupStart == null) {
      sortGroupStart = new int[qdbarray.length];
    }
    // Tracks the group start among the siblings of this list only; each recursive call starts
    // again at -1.
    int sortQdb = -1;
    for (int i = 0, rootSize = rootList.size(); i < rootSize; i ++) {
      Qdb currQdb = (Qdb) rootList.get(i);
      // Example with leaf siblings at positions 2, 3 and 4, marked start, part and neither:
      // sortGroupStart becomes 2, 2 and -1. A part-of-group qdb with no start before it gets -1.
      switch (currQdb.partOfSortGroup()) {
          case Qdb.SORTGROUP_START: {
              sortQdb = currQdb.getDepthFirstCount() - 1;
              break;
          }
          case Qdb.PART_OF_SORTGROUP:
              // Do nothing.
              break;
          default:
              sortQdb = -1;
      }
      // Uses depthFirstCount - 1 as the slot, the same one-based layout that qdbarray is sized
      // from.
      sortGroupStart[currQdb.getDepthFirstCount() - 1] = sortQdb;
      populateqdbBrothersArray(currQdb.getChildren());
    }
  }
  
  public JdbcType getVarJdbcType(String varName) throws XQueryException {
      return SQLResultSet.getSqlType(varName);
  }
  
  private int qdbListToArray(List qdbList, Qdb[] qdbarray) {
    int sizeCurrentSubtree = 0;
    int listSize = qdbList.size();
    
    for (int i = 0; i < listSize; i ++) {
      Qdb currQdb = (Qdb) qdbList.get(i);
      // Each root's subtree is placed right after the previous one. Example: a root with two leaf
      // children fills three slots, and the next root starts at index 3.
      sizeCurrentSubtree += qdbTreeToArray(currQdb, qdbarray, sizeCurrentSubtree);
    }
    return sizeCurrentSubtree;
  }
  
  /**
   * Stores the qdb and its descendants depth-first from the given index on
   * and returns the number of entries stored.
   */
  private int qdbTreeToArray(Qdb qdb, Qdb[] qdbarray, int size) {
    int start = size;
    // Places the parent first, then each child subtree in list order, giving depth-first preorder.
    qdbarray[size++] = qdb;
    List children = qdb.getChildren();
    for (Iterator it = children.iterator(); it.hasNext();) {
      Qdb currQdb = (Qdb) it.next();
      size += qdbTreeToArray(currQdb, qdbarray, size);
    }
    return size - start;
  }

  public Controller getSaxonController() {
      // Created once per chain with the default name pool and the shared error listener, then
      // reused.
      if (controller == null) {
          NamePool namePool = NamePool.getDefaultNamePool();
          Configuration config = new Configuration();
          config.setNamePool(namePool);
          config.setErrorListener(DefaultErrorListener.getInstance());
          PipelineConfiguration pipelineConfiguration = new PipelineConfiguration();
          pipelineConfiguration.setConfiguration(config);
          controller = new Controller(config);
      }
      return controller;
  }

  public Platform getPlatform() throws XQueryException {
      if (platform == null) {
          // Building the platform also creates the controller if needed, since it reads the
          // controller's configuration.
          platform = Constants.PlatformFactory.newPlatform(getSaxonController().getConfiguration());
      }
      return platform;
  }
  
  public String toString() {
      // Without a chain, falls back to the default object text.
      if (eventObjectChain != null) {
          return eventObjectChain.toString();
      }
      return super.toString();
  }

}
