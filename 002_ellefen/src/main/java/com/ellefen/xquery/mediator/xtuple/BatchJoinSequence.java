/*
 * Stands for one variable of a batch join without holding a value of its own: each accessor asks
 * the BatchJoinPhysOpImpl operator for the sequence at this variable index and a tuple position in
 * the shared BatchJoinContext. The no-argument accessors use the context's current position, so
 * their result follows wherever that context has moved. getValue(int) instead addresses a tuple
 * directly by its index within the batch.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.plan.BatchJoinPhysOpImpl;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.query.QueryResult;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.ExceptionUtility;
import com.ellefen.xquery.util.XQueryException;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

public class BatchJoinSequence extends Sequence
{
  private BatchJoinPhysOpImpl operator;
  private BatchJoinPhysOpImpl.BatchJoinContext context;
  private int varIndex;
  private int nrXTuplesInBatch;
  private long batchNr;


  public BatchJoinSequence(BatchJoinPhysOpImpl batchJoinPhysOp, BatchJoinPhysOpImpl.BatchJoinContext context, int varIndex, int nrXTuplesInBatch) {
    super(null, false);
    this.operator = batchJoinPhysOp;
    this.context = context;
    this.varIndex = varIndex;
    this.nrXTuplesInBatch = nrXTuplesInBatch;
    // Snapshot of the context's batch number taken at construction; later changes in the context
    // are not reflected here.
    batchNr = context.getBatchNr();
  }


  public long getBatchNr() {
    return batchNr;
  }


  public Value getValue(int index) throws XQueryException {
    // Valid indexes run from 0 to nrXTuplesInBatch - 1, and the bound is checked only when
    // assertions are enabled.
    assert index < nrXTuplesInBatch;
    return operator.getSequence(context, varIndex, index).getValue();
  }


  public int getBjPosition() {
    return context.getPosition();
  }


  /**
   * Nothing to build, because the values live in the operator; isMaterialized reports true for the
   * same reason.
   */
  protected void _materialize() throws XQueryException {
  }


  protected void checkReleased() throws XQueryException {
    operator.getSequence(context, varIndex, context.getPosition()).checkReleased();
  }


  public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
    return operator.getSequence(context, varIndex, context.getPosition()).getSequenceUngrouper();
  }


  public XQueryStreamReader getStreamReader() throws XQueryException {
    return operator.getSequence(context, varIndex, context.getPosition()).getStreamReader();
  }


  public Value getValue() throws XQueryException {
    return operator.getSequence(context, varIndex, context.getPosition()).getValue();
  }


  public boolean isMaterialized() throws XQueryException {
    return true;
  }


  /**
   * Serializes the values of all tuples in the batch back to back, using a fresh Configuration and
   * default output properties; on an XQueryException the stack trace is appended after whatever
   * was already written.
   */
  public String toString() {
    StringWriter sw = new StringWriter();
    try {
      for(int i = 0; i < nrXTuplesInBatch; i++) {
        value = operator.getSequence(context, varIndex, i).getValue();
        QueryResult.serialize(QueryResult.wrap(value.iterate(), new Configuration()), new StreamResult(sw), new Properties());
      }
    }
    catch(XQueryException e) {
      sw.write(ExceptionUtility.getStackTrace(e));
    }
    return sw.toString();
  }

  public int getNrXTuplesInBatch(){
    return nrXTuplesInBatch;
  }

  public boolean stripSequenceForExtVarOptimization() throws XQueryException {
    // The decision is left to the context, keyed by this variable's index.
    return context.stripSequenceForExtVarOptimization(varIndex);
  }

}
