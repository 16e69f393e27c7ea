/*
 * Combines a user SQL profile with a default one by asking them in that order and taking the first
 * answer that is not null, where null means the profile has no opinion. Type names, cast and
 * function support, driver classes and temp-table statements are all looked up this way on each
 * call. Option values are resolved once in the constructor and cached in an OptionDecls, after
 * which getOption reads only the cache. The append methods hand SQL generation to whichever
 * profile first answers the matching support question, and the isOverridden checks consult every
 * profile except the last, which is the default.
 */
package com.ellefen.xquery.extractor.sqlprofile;

import com.ellefen.xquery.OptionDecls;
import com.ellefen.xquery.OptionDefs;
import com.ellefen.xquery.config.SqlProfileConfig;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.List;

public class DelagateSqlProfile implements SqlProfile {
	protected final ExtractorSession _session;
    /**
     * Kept apart from the array so isSupportedXQueryFunction can pass a whole FunctionCall to the
     * default profile once the earlier profiles give no answer.
     */
    private final DefaultSqlProfile _defaultSqlProfile;
    /**
     * A sorted array of profile by priority. higher priority come first 
     */
    private final SqlProfile[] _sqlProfiles;

    /**
     * Each option value is found on one of the SqlProfile.
     * The values are resolved once with getOptionValueNotCached while initializing this object.
     */
    private final OptionDecls _optionDecls;

	public DelagateSqlProfile(ExtractorSession session, SqlProfile userSqlProfile, DefaultSqlProfile defaultSqlProfile) throws XQueryException {
		_session = session;
		_defaultSqlProfile = defaultSqlProfile;
        // The user profile is index 0 and the default is always the last index; the loops bounded
        // by length-1 depend on that to leave the default out.
        _sqlProfiles = new SqlProfile[]{userSqlProfile, defaultSqlProfile};
		// Must come after _sqlProfiles is set, because resolution walks the array; until this
		// returns, _optionDecls is null and getOption falls back to the uncached search.
		_optionDecls = getOptionValues();
	}

	/**
	 * @throws XQueryException if an error occurs
     * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#getSQLDataTypeName(int)
	 */
	public String getSQLDataTypeName(int sqlType) throws XQueryException {
		String res = null;
		// The loop ends at the first non-null name, so the default is asked only when the user
		// profile returns null, and the result is null if neither knows sqlType.
		for(int i=0, size=_sqlProfiles.length; i<size && res==null; i++) {
			res = _sqlProfiles[i].getSQLDataTypeName(sqlType);
		}
		return res;
	}

	/**
	 * @throws XQueryException if an error occurs
     * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#getSupportCast(int, int)
	 */
	public Boolean getSupportCast(int xqType, int sqlJDBCType) throws XQueryException {
		Boolean res = null;
		// Tri-state result: TRUE or FALSE from the first profile that decides, or null when no
		// profile decides.
		for(int i=0, size=_sqlProfiles.length; i<size && res==null; i++) {
			res = _sqlProfiles[i].getSupportCast(xqType, sqlJDBCType);
		}
		return res;
	}

    /**
	 * @throws XQueryException if an error occurs
     * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#isSupportedCast(int, int)
	 */
	public boolean isSupportedCast(int xqType, int sqlJDBCType) throws XQueryException {
		// A null answer counts as unsupported.
		return isTrue(getSupportCast(xqType, sqlJDBCType));
	}
	
	/**
	 * @throws XQueryException if an error occurs
     * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#appendSQLCast(com.ellefen.xquery.extractor.sqlprofile.SqlProfile.SQLFragment, com.ellefen.xquery.extractor.sqlprofile.SqlProfile.SQLExpression, int, int)
	 */
	public void appendSQLCast(SQLFragment frag, SQLExpression hierarchSqlExpression, int xqType, int sqlJDBCType) throws XQueryException {
		for(int i=0, size=_sqlProfiles.length; i<size; i++) {
			Boolean supportCast=_sqlProfiles[i].getSupportCast(xqType, sqlJDBCType);
			if (supportCast!=null) {
				// The deciding profile is expected to say TRUE; a FALSE is caught only when
				// assertions are on, and if no profile decides, nothing is appended to frag.
				assert supportCast.booleanValue();
				_sqlProfiles[i].appendSQLCast(frag, hierarchSqlExpression, xqType, sqlJDBCType);
				return;
			}
		}
	}

    /* (non-Javadoc)
     * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#getJdbcDriverClasses()
     */
    public List getJdbcDriverClasses() {
        List res=null;
        // Returns the first non-null list, or null when both profiles return null.
        for(int i=0, size=_sqlProfiles.length; i<size; i++) {
            res=_sqlProfiles[i].getJdbcDriverClasses();
            if (res!=null)
                return res;
        }
        return res;
    }

    private OptionDecls getOptionValues() throws XQueryException {
        // Options that resolve to null in every profile are never set, so getOption later returns
        // null for them.
        OptionDecls os=new OptionDecls(SqlProfileConfig.optionDefs);
        for (Iterator it=SqlProfileConfig.optionDefs.getAllNumber(); it.hasNext(); ) {
            int number = ((Integer)it.next()).intValue();
            Object val=getOptionValueNotCached(number);
            if (val!=null) {
            	OptionDefs.OptionDef od=SqlProfileConfig.optionDefs.getOptionByNumber(number);
            	assert (od!=null);
                // Each resolved value is wrapped in an OptionDecl carrying the type and name from
                // its definition.
                os.set(number, new OptionDecl(od.type, new QName("ellefen", od.name, "http://www.datadirect.com/xquery"), "", val));
            }
        }
        return os;
    }


    /**
     * @param opt an SqlProfile option number
     * @return the value of the given option.
     * The value is searched in the sqlprofiles in decreasing order or priority, return first non null value. 
     * @throws XQueryException if an error occurs
     */
    private Object getOptionValueNotCached(int opt) throws XQueryException {
    	Object val=null;
        // Stops at the first profile with a non-null value, so a user value hides the default one.
        for(int i=0, size=_sqlProfiles.length; i<size && val==null; i++) {
        	val=_sqlProfiles[i].getOption(opt);
        }
        // Example: if no profile has a value for 1011, the result is whatever 1009 resolves to,
        // which is null when 1009 is also unset; 1009, 1008 and 1001 have no fallback of their
        // own, so the recursion is one level deep.
        if (val==null) {
        	// some options without a value fall back to a related option
        	if (opt==1011)
        		return getOptionValueNotCached(1009);
        	if (opt==1012)
        		return getOptionValueNotCached(1008);
        	if (opt==1003 || opt==1004)
        		return getOptionValueNotCached(1001);
        }
        return val;
    }

    /* (non-Javadoc)
     * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#getOption(int)
     */
    public Object getOption(int opt) throws XQueryException {
    	// Only true during construction, before the cache is assigned.
    	if (_optionDecls==null) 
    		return getOptionValueNotCached(opt);
    	OptionDecl od=_optionDecls.getOptionDecl(opt);
    	// A missing declaration means no profile gave that option a value.
    	if (od!=null)
    		return od.getTypedValue();
    	return null;
    	
    }


    /**
		 * @param opt SqlProfile option number
		 * @return the 'supported' value of the given boolean option.
		 * @throws XQueryException if an error occurs
		 */
		private Boolean getBooleanOption(int opt) throws XQueryException {
			Object val=getOption(opt);
			// The cast fails with ClassCastException for a non-Boolean value when assertions are
			// off.
			assert (val==null || val instanceof Boolean) : "Non-boolean option asked "+opt;
			return (Boolean) val;
		}
		
		/* (non-Javadoc)
		 * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#getBoolean(int)
		 */
		public boolean getBoolean(int opt) throws XQueryException {
			Boolean b=getBooleanOption(opt);
			assert(b!=null) : "Option should have a value "+opt;
			// With assertions disabled, an option that has no value reads as false.
			if (b==null) return false;
			return b.booleanValue();
		}
		
    public int getIntOption(int opt) throws XQueryException {
        Integer val=(Integer) getOption(opt);
        // -1 marks an int option with no value in any profile; a non-Integer value throws
        // ClassCastException.
        if (val==null)
        	return -1;
        return val.intValue();
    }


    public String getStringOption(int opt) throws XQueryException {
        // Returns null when no profile set the option.
        return (String) getOption(opt);
    }

	/* (non-Javadoc)
	 * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#isSupportedSQLExpression(int, int)
	 */
	public boolean isSupportedSQLExpression(int sf, int nbParam) throws XQueryException {
        // Null, meaning no profile decided, counts as unsupported.
        return isTrue(getSupportSQLExpression(sf, nbParam));
	}
	
	/* (non-Javadoc)
	 * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#getSupportSQLExpression(int, int)
	 */
	public Boolean getSupportSQLExpression(int sf, int nbParam) throws XQueryException {
		Boolean res=null;
        for(int i=0, size=_sqlProfiles.length; i<size && res==null; i++) {
            res=_sqlProfiles[i].getSupportSQLExpression(sf, nbParam);
        }
        return res;
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#isOverriddenSQLExpression(int, int)
	 */
	public boolean isOverriddenSQLExpression(int sf, int nbParam) throws XQueryException {
		Boolean res=null;
        // size is length-1, so with the two profiles only the user profile is asked; overridden
        // means it answers TRUE.
        for(int i=0, size=_sqlProfiles.length-1; i<size && res==null; i++) {
            res=_sqlProfiles[i].getSupportSQLExpression(sf, nbParam);
        }
        return isTrue(res);
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#appendSQLExpression(int, com.ellefen.xquery.extractor.sqlprofile.SqlProfile.SQLFragment, java.util.List)
	 */
	public void appendSQLExpression(int sf, SQLFragment frag, List params) throws XQueryException {
		for(int i=0, size=_sqlProfiles.length; i<size; i++) {
            // The parameter count comes from params, with null counted as 0.
            Boolean res=_sqlProfiles[i].getSupportSQLExpression(sf, getListSize(params));
            if (res!=null) {
            	// An explicit FALSE from an earlier profile raises EX0095 instead of falling
            	// through to the default; if no profile decides, nothing is appended and no error
            	// is raised.
            	if (!res.booleanValue())
            		throw new XQueryException("EX0095", ExtractorMessage.Messages, new Object[] {"sqlExpression", _session.configFile.getSQLProfileUri()});
            	_sqlProfiles[i].appendSQLExpression(sf, frag, params);
            	return;
            }
		}
        
	}
    
    public boolean isSupportedJdbcFunction(int ft, int params) throws XQueryException {
        return isTrue(getSupportJdbcFunction(ft,params));
	}
    
    public Boolean getSupportJdbcFunction(int ft, int params) throws XQueryException {
    	Boolean res=null;
        for(int i=0, size=_sqlProfiles.length; i<size && res==null; i++) {
            res=_sqlProfiles[i].getSupportJdbcFunction(ft, params);
        }
        return res;
    }


	public void appendJdbcFunction(int ft, SQLFragment frag, List params) throws XQueryException {
		for(int i=0, size=_sqlProfiles.length; i<size; i++) {
            Boolean res=_sqlProfiles[i].getSupportJdbcFunction(ft, getListSize(params));
            if (res!=null) {
            	// As with SQL expressions, the first FALSE answer raises EX0080 with the function
            	// name and the profile URI.
            	if (!res.booleanValue())
                    throw new XQueryException("EX0080", ExtractorMessage.Messages, new Object[] {DefaultSqlProfile.GetJdbcFunctionName(ft), _session.configFile.getSQLProfileUri()});
            	_sqlProfiles[i].appendJdbcFunction(ft, frag, params);
            	return;
            }
		}
	}

	public Boolean getSupportXQueryFunction(int ft, int params) throws XQueryException {
    	Boolean res=null;
        for(int i=0, size=_sqlProfiles.length; i<size && res==null; i++) {
            res=_sqlProfiles[i].getSupportXQueryFunction(ft, params);
        }
        return res;
	}


	/* (non-Javadoc)
	 * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#isSupportedXQueryFunction(com.ellefen.xquery.expr.FunctionCall)
	 */
	public boolean isSupportedXQueryFunction(FunctionCall fc) throws XQueryException {
		Boolean res=null;
        for(int i=0, size=_sqlProfiles.length-1; i<size && res==null; i++) {
            // Only profiles before the default are asked, by built-in function number and argument
            // count; their first non-null answer wins.
            res=_sqlProfiles[i].getSupportXQueryFunction(fc.getBuiltInFunction(), getListSize(fc.getArguments()));
        }
        if (res!=null)
        	return isTrue(res);
		// With no earlier answer, the default judges the whole FunctionCall instead of just its
		// number and arity.
		return _defaultSqlProfile.isSupportedXQueryFunction(fc);
	}


	public boolean isOverriddenXQueryFunction(int ft, int params) throws XQueryException {
		Boolean res=null;
        for(int i=0, size=_sqlProfiles.length-1; i<size && res==null; i++) {
            // Excludes the default profile, so a TRUE from the user profile alone makes the
            // function count as overridden.
            res=_sqlProfiles[i].getSupportXQueryFunction(ft, params);
        }
        return isTrue(res);
	}


	/**
	 * @throws XQueryException if an error occurs
     * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#appendXQueryFunction(int, com.ellefen.xquery.extractor.sqlprofile.SqlProfile.SQLFragment, java.util.List)
	 */
	public void appendXQueryFunction(int ft, SQLFragment frag, List params) throws XQueryException {
		for(int i=0, size=_sqlProfiles.length; i<size; i++) {
			Boolean supportsXQueryFunction=_sqlProfiles[i].getSupportXQueryFunction(ft, getListSize(params));
			if (supportsXQueryFunction!=null) {
				// The deciding profile should answer TRUE; if none decides, frag is left
				// unchanged.
				assert supportsXQueryFunction.booleanValue();
				_sqlProfiles[i].appendXQueryFunction(ft, frag, params);
				return;
			}
		}
		
	}

	public boolean isOverriddenXQueryOperator(int op) throws XQueryException {
		Boolean res=null;
        // Asks only the profiles before the default, as in the other isOverridden checks.
        for(int i=0, size=_sqlProfiles.length-1; i<size && res==null; i++) {
            res=_sqlProfiles[i].getSupportXQueryOperator(op);
        }
        return isTrue(res);
	}

	public Boolean getSupportXQueryOperator(int op) throws XQueryException {
    	Boolean res=null;
        for(int i=0, size=_sqlProfiles.length; i<size && res==null; i++) {
            res=_sqlProfiles[i].getSupportXQueryOperator(op);
        }
        return res;
	}
	

	/**
	 * @throws XQueryException if an error occurs
     * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#appendXQueryOperator(int, com.ellefen.xquery.extractor.sqlprofile.SqlProfile.SQLFragment, java.util.List)
	 */
	public void appendXQueryOperator(int op, SQLFragment frag, List params) throws XQueryException  {
		for(int i=0, size=_sqlProfiles.length; i<size; i++) {
			Boolean supportsXQueryOp=_sqlProfiles[i].getSupportXQueryOperator(op);
			if (supportsXQueryOp!=null) {
				// Same rule as appendSQLCast: the first deciding profile generates the operator
				// SQL, and FALSE is caught only by the assertion.
				assert supportsXQueryOp.booleanValue();
				_sqlProfiles[i].appendXQueryOperator(op, frag, params);
				return;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#getGlobalTemptableCreate(java.lang.String)
	 */
	public String[] getGlobalTemptableCreate(String global_temp_table_prefix) {		
		// The first profile returning a non-null statement array wins; null when neither has one.
		for (int i = 0, size = _sqlProfiles.length; i < size; i++) {
			String[] res = _sqlProfiles[i]
					.getGlobalTemptableCreate(global_temp_table_prefix);
			if (res != null)
				return res;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#getGlobalTemptableDrop()
	 */
	public String[] getGlobalTemptableDrop() {
		// Same first-non-null lookup as for the create statements.
		for (int i = 0, size = _sqlProfiles.length; i < size; i++) {
			String[] res = _sqlProfiles[i]
					.getGlobalTemptableDrop();
			if (res != null)
				return res;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xquery.extractor.sqlprofile.SqlProfile#getGlobalTemptableName()
	 */
	public String getGlobalTemptableName() {
		// Null when neither profile names a temp table.
		for (int i = 0, size = _sqlProfiles.length; i < size; i++) {
			String res = _sqlProfiles[i]
					.getGlobalTemptableName();
			if (res != null)
				return res;
		}
		return null;
	}

    /**
     * Overloads for ExpressionList and List both count a null list as 0 parameters.
     */
    private int getListSize(ExpressionList params) {
        return (params==null)? 0 : params.size();
    }

	private int getListSize(List params) {
		return (params==null)? 0 : params.size();
	}

    /**
     * @param b the value to test
     * @return b != null and b 
     */
    private boolean isTrue(Boolean b) {
    	// Maps the tri-state answers to plain booleans, with null giving false.
    	return (b!=null && b.booleanValue());
    }

}
