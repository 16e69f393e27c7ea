package com.ellefen.xquery.mediator;

import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.extractor.ExtractorDataSource;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.XMLConnection;

public class SqlAdapter {
  /**
   * Keeps the status of the sql adapter connection.
   */
  private boolean isConnected;
  
  private String uid;
  private String password;
  
  /**
   * Set initially to null, created by connect().
   */
  private XMLConnection connection = null;
  
  /**
   * SQL adapter configuration associated with this sql adapter. This should be same as what is used
   * to create the connection variable above
   */
  private SqlAdapterConfig sqlAdapterConfig = null;

  /**
   * Without a user id or password, both are passed to the data source as null.
   */
  public SqlAdapter(SqlAdapterConfig sqlAdapterCfg) {
    this(sqlAdapterCfg, null, null);
  }

  public SqlAdapter(SqlAdapterConfig sqlAdapterCfg, String uid, String password) {
    assert sqlAdapterCfg != null;

    this.isConnected = false;
    this.uid = uid;
    this.password = password;
    sqlAdapterConfig = sqlAdapterCfg;
  }

  /**
   * Establishes the connection with the sql adapter.
   *  
   * @throws XQueryException
   */
  public void connect() throws XQueryException {
    // Must not be called while connected. A new ExtractorDataSource is built from the
    // configuration on each call, so calling connect after close opens a fresh connection.
    assert !isConnected;
    ExtractorDataSource src = new ExtractorDataSource(sqlAdapterConfig);
    connection = src.getConnection(uid, password);
    isConnected = true;
  }

  /**
   * Closes the connection with the sql adapter.
   * 
   * @throws XQueryException
   */
  public void close() throws XQueryException {
    // Valid only after connect. After close, getConnection must not be called until connect runs
    // again.
    assert isConnected;
    connection.close();
    isConnected = false;
  }
  
  public XMLConnection getConnection() {
    assert isConnected;
    return connection;
  }

  /**
   * 
   * @return the name of the sql adapter configuration
   */
  public String getName() {
    assert sqlAdapterConfig != null;
    return sqlAdapterConfig.getName();
  }

  /**
   * 
   * @return  the SqlAdapterConfig object used to create this sql adapter object
   */
  public SqlAdapterConfig getSqlAdapterConfig() {
    assert sqlAdapterConfig != null;
    return sqlAdapterConfig;
  }

}
