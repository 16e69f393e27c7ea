/*
 * Resolves the source name behind each kind of algebra source reference, using the metadata given
 * to the constructor. Collection names and SQL table function names must each match exactly one
 * metadata entry; otherwise an XQueryException is thrown. Table type and row type names go through
 * dedicated metadata lookups, with no count check. Document and directory names are returned as
 * given.
 */
package com.ellefen.xquery.mediator;

import com.ellefen.xquery.mediator.algebra.SourceIdentifier;
import com.ellefen.xquery.mediator.metadata.MediatorMetaData;
import com.ellefen.xquery.metadata.CollectionMetaData;
import com.ellefen.xquery.metadata.FunctionMetaData;
import com.ellefen.xquery.metadata.XQueryMetaData;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.Iterator;

public class MediatorSourceIdentifier implements SourceIdentifier {

  private XQueryMetaData metadata = null;

  public MediatorSourceIdentifier(XQueryMetaData metadata) {
    this.metadata = metadata;
  }
  
  public String getSourceNameCollection(String algebraSourceTypeName) throws XQueryException {
    assert algebraSourceTypeName != null;
    Collection cteCol = metadata.getCollectionMetaData(algebraSourceTypeName);
    // A missing or empty result gives ME0018, whose arguments are the name and the hint from
    // MediatorMetaData.getHint.
    if(cteCol == null || cteCol.size() == 0) {
      throw new XQueryException("ME0018", MediatorMessage.Messages, new Object[]{algebraSourceTypeName, MediatorMetaData.getHint(algebraSourceTypeName)});
    }
    // An ambiguous name with several matching collections gives ME0019, so the iterator below is
    // reached only with exactly one element.
    if(cteCol.size() > 1) {
      throw new XQueryException("ME0019", MediatorMessage.Messages, algebraSourceTypeName);
    }
    Iterator iter = cteCol.iterator();
    CollectionMetaData coll = (CollectionMetaData) iter.next();
    return coll.getSourceName();
  }

  public String getSourceNameSqlTableFunction(String sqlTableFnName) throws XQueryException {
    assert sqlTableFnName != null;
    Collection fctCTE = metadata.getFunctionMetaData(sqlTableFnName);
    // Same rule as for collections: no match gives ME0049 and more than one match gives ME0050.
    if(fctCTE == null || fctCTE.size() == 0) {
      throw new XQueryException("ME0049", MediatorMessage.Messages, sqlTableFnName);
    }
    if(fctCTE.size() > 1) {
      throw new XQueryException("ME0050", MediatorMessage.Messages, sqlTableFnName);
    }
    Iterator iter = fctCTE.iterator();
    FunctionMetaData fct = (FunctionMetaData) iter.next();
    return fct.getSourceName();
  }
  
  /**
   * A document needs no lookup because its name is already its source name.
   */
  public String getSourceNameDocument(String algebraDocument) {
    assert algebraDocument != null;
    return algebraDocument;
  }

  public String getSourceNameTableType(String algebraTableTypeName) throws XQueryException {
    assert algebraTableTypeName != null;
    // The single entry returned by the type-name lookup supplies the source name directly, with no
    // ambiguity check here.
    CollectionMetaData colCTE = metadata.getCollectionByTypeName(algebraTableTypeName);
    return colCTE.getSourceName();
  }

  public String getSourceNameRowType(String algebraRowTypeName) throws XQueryException {
    assert algebraRowTypeName != null;
    CollectionMetaData colCTE = metadata.getCollectionByRowTypeName(algebraRowTypeName);
    return colCTE.getSourceName();
  }

  public String getSourceNameDirectory(String algebraDirectory) {
    assert algebraDirectory != null;
     return algebraDirectory;
  }

}
