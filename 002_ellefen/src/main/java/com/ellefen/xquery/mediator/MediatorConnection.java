/*
 * Manages a group of SQL adapters, all built from one mediator configuration, as a single
 * connection. The constructor only stores the configuration. connect() validates it, creates and
 * connects one adapter for each non-null adapter configuration, keys each adapter by name, and
 * merges every adapter's metadata into one MediatorMetaData. Most other methods assert the
 * connected state and apply the same call (close, unlock, commit, setAutocommit, isAlive) to each
 * adapter's connection. In manual-commit mode, txn_adapter records the one adapter allowed to take
 * part in a transaction; commit, rollback, setAutoCommit and an auto-commit initQueryExecution
 * clear it.
 */
package com.ellefen.xquery.mediator;

import com.ellefen.xquery.config.MediatorConfig;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.extractor.ExtractorConnection;
import com.ellefen.xquery.extractor.ExtractorLicense;
import com.ellefen.xquery.mediator.metadata.MediatorMetaData;
import com.ellefen.xquery.metadata.XQueryMetaData;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.XMLConnection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class defines the function of a mediator connection.<br>
 * One mediator connection is associated with a mediator configuration.<br>
 * In the mediatorConfig, different sub sqlAdapters information are defined.<br>
 * By calling connect(), a mediator connection can create corresponding sqlAdapters.<br>
 * 
 */

public class MediatorConnection 
{
    private MediatorConfig mediatorConfig;
    /**
     * Maps adapter name to SqlAdapter. It is null before connect() and after close(), which is
     * what the assertion in connect() checks.
     */
    private Map sqlAdapters = null;
    private MediatorMetaData mediatorMetaData = null;
    /**
     * Set only at the end of a successful connect() and cleared by close(). The assertions in most
     * methods rely on it.
     */
    private boolean isConnected = false;
    /**
     * Created in connect(); unlock() writes the password into it, so unlock() needs a prior
     * connect().
     */
    ExtractorLicense license;

    boolean autoCommit = true;
    /**
     * The adapter bound to the current manual-commit transaction, or null when none has been
     * chosen; rollback() rolls back only this one.
     */
    SqlAdapter txn_adapter;

    /**
     * Mediator connection constructor.
     * 
     * It only stores the configuration; sqlAdapter objects are created by connect().
     * @param mediatorConfig
     */
    public MediatorConnection(MediatorConfig mediatorConfig) throws XQueryException
    {
    	this.mediatorConfig = mediatorConfig;
    }

    /**
     * Connect to each extractor connection in mediator connection.
     *
     */
    public void connect() throws XQueryException 
    {
        assert mediatorConfig != null;
        assert sqlAdapters == null;
        assert !isConnected;

        // Validation runs before any adapter is created, so a configuration that fails it leaves
        // no adapters behind.
        mediatorConfig.validate();

        this.mediatorMetaData = new MediatorMetaData();
        sqlAdapters = new HashMap();
        Iterator iter = mediatorConfig.getSqlAdaptersConfig().iterator();
        while (iter.hasNext())
        {
        	SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig)iter.next();
        	if (sqlAdapterConfig != null)
        	{
	            assert sqlAdapterConfig.getMediatorConfig() == mediatorConfig;
	            SqlAdapter sqlAdapter = new SqlAdapter(sqlAdapterConfig);
	            // The map entry is added before connect(), so if connect() throws, the exception
	            // propagates with isConnected still false.
	            sqlAdapters.put(sqlAdapter.getName(), sqlAdapter);
	            sqlAdapter.connect();
            }
        }

        // Must run before isConnected is set, because setMetaData() asserts the connection is not
        // yet marked connected.
        setMetaData();
        license = new ExtractorLicense();
        isConnected = true;
    }
    
    public void close() throws XQueryException 
    {
    	SqlAdapter adapter;
        assert isConnected;

        // Keeps only the first failure, so every adapter still gets a close attempt. If two of
        // three adapters fail, all three are tried, the map is cleared, and the first failure is
        // thrown.
        XQueryException xqe = null;
        Iterator iter = sqlAdapters.values().iterator();
        while (iter.hasNext())
        {
            adapter = (SqlAdapter) iter.next();
            assert !adapter.getConnection().isClosed();
            try 
            {
                adapter.close();
            } 
            catch(XQueryException e)
            {
            	xqe = xqe == null? e : xqe;
            }
        }
        
    	sqlAdapters = null;
        isConnected = false;
        if (xqe != null) throw xqe;
    }

    public MediatorConfig getMediatorConfig() {
        assert mediatorConfig != null;
        assert isConnected;
        return this.mediatorConfig;
    }

    public MediatorMetaData getMediatorMetaData() {
        assert mediatorMetaData != null;
        assert isConnected;
        return this.mediatorMetaData;
    }

    public XMLConnection getConnectionByName(String adapterName) {
        assert isConnected;
        assert adapterName != null;
        SqlAdapter sqlAdapter = getSqlAdapter(adapterName);
        return sqlAdapter.getConnection();
    }

    /**
     * "First" follows HashMap iteration order, which need not match the order of adapters in the
     * configuration.
     */
    public String getNameFirstSqlAdapter() {
        assert isConnected;
        Iterator iter = this.sqlAdapters.values().iterator();
        assert iter.hasNext();
        SqlAdapter firstAdapter = (SqlAdapter) iter.next();
        return firstAdapter.getName();
    }

    /**
     * Iterates the live map's values; sqlAdapters is null before connect() and after close().
     */
    public Iterator/*SqlAdapter*/ iterator () {
        return this.sqlAdapters.values().iterator();
    }

    /**
     * Sets the license password and unlocks every adapter connection with it.
     */
    public void unlock(String ddek) {
    	this.license.setPassword(ddek);
    	Iterator iter = sqlAdapters.values().iterator();
        SqlAdapter sqlAdapter;
        while (iter.hasNext()) {
            sqlAdapter = (SqlAdapter) iter.next();
            ((ExtractorConnection)sqlAdapter.getConnection()).unlock(ddek);
        }
    }

    /**
     * @return true only if all SQL data connections are alive
     */
    public boolean isAlive() {
        if (!this.isConnected) return false;
        
        Iterator iter = sqlAdapters.values().iterator();
        while(iter.hasNext()) {
            SqlAdapter sqlAdapter = (SqlAdapter) iter.next();
            if (!((ExtractorConnection)sqlAdapter.getConnection()).isAlive())
                return false;
        }
        
        return true;
    }
    
    /**
     * commits transaction for all connections
     * @throws XQueryException
     */
    public void commit() throws XQueryException {
        assert isConnected;
        // In auto-commit mode there is nothing to commit here, and txn_adapter is left as it is.
        if(autoCommit) {
            return;
        }

        Iterator adapterIterator = sqlAdapters.values().iterator();
        SqlAdapter adapter;
        while(adapterIterator.hasNext()) {
            adapter = (SqlAdapter) adapterIterator.next();
            ((ExtractorConnection)adapter.getConnection()).commit();
        }
        txn_adapter = null;
    }

    /**
     * rolls back the transactional connection and commits all other connections
     * @throws XQueryException
     */
    public void rollback() throws XQueryException {
        assert isConnected;
        if(autoCommit) {
            return;
        }

        Iterator adapterIterator = sqlAdapters.values().iterator();
        SqlAdapter adapter;
        while(adapterIterator.hasNext()) {
            adapter = (SqlAdapter) adapterIterator.next();
            // Identity comparison: only the adapter recorded by setTxnAdapter() is rolled back,
            // and every other connection is committed. With no adapter recorded, all connections
            // are committed.
            if(adapter == this.txn_adapter) {
                ((ExtractorConnection)adapter.getConnection()).rollback();
            }
            else {
                ((ExtractorConnection)adapter.getConnection()).commit();
            }
        }
        
        txn_adapter = null;
    }
    
    /**
     * get auto commit mode
     * @return the auto commit mode
     * @throws XQueryException
     */
    public boolean getAutoCommit() throws XQueryException {
        return this.autoCommit;
    }

    /**
     * set auto commit mode
     * @param ac
     * @throws XQueryException
     */
    public void setAutoCommit(boolean ac) throws XQueryException {
        assert isConnected;
        // The new mode is stored, any transactional binding is dropped, and every adapter
        // connection receives the same value.
        autoCommit = ac;
        txn_adapter = null;

        Iterator adapterIterator = sqlAdapters.values().iterator();
        SqlAdapter adapter;
        while(adapterIterator.hasNext()) {
            adapter = (SqlAdapter) adapterIterator.next();
            ((ExtractorConnection)adapter.getConnection()).setAutocommit(ac);
        }
    }

    /**
     * resets the transactional adapter when in auto commit mode
     */
    public void initQueryExecution() {
        // In manual mode txn_adapter is kept between queries, so one transaction can span several
        // queries until commit(), rollback() or setAutoCommit().
        if(autoCommit) {
            txn_adapter = null;
        }
    }
    
    /**
     * sets named adapter to transactional based connection
     * @param srcName
     * @throws XQueryException
     */
    public void setTxnAdapter(String srcName) throws XQueryException {
        SqlAdapter adapter = getSqlAdapter(srcName);
        // Example: setTxnAdapter("a") binds adapter a. A second call with "a" is accepted, while a
        // call with "b" throws SINGLECONNECTION_IN_TXN until the binding is cleared.
        if(txn_adapter == null) {
            txn_adapter = adapter;
        }
        else {
            if(txn_adapter != adapter) {
                throw new XQueryException(MediatorMessage.SINGLECONNECTION_IN_TXN, MediatorMessage.Messages);
            }
        }
    }
    
    private void setMetaData() throws XQueryException {
        assert !isConnected;

        Iterator iter = sqlAdapters.values().iterator();
        SqlAdapter sqlAdapter;
        while(iter.hasNext()) {
            sqlAdapter = (SqlAdapter)iter.next();
            // Each adapter's metadata is added to the single MediatorMetaData created in
            // connect().
            XQueryMetaData sqlAdapterMetaData = sqlAdapter.getConnection().getXQueryMetaData();
			this.mediatorMetaData.addSourceMetaData(sqlAdapterMetaData);
        }
    }
    
    private SqlAdapter getSqlAdapter(String sqlAdapterName) {
        assert sqlAdapterName != null;
        assert isConnected;

        // Lookup uses the exact name returned by getName() in connect(); the assertion is the only
        // check for an unknown name.
        SqlAdapter sqlAdapter = (SqlAdapter)sqlAdapters.get(sqlAdapterName);
        assert sqlAdapter != null;
        return sqlAdapter;
    }

}
