/*
 * Qdb nodes form a tree of query parts, each carrying a FLWOR expression, a qmem expression, SQL
 * algebra and SQL fragments, plus the chosen rewrite, update and caching strategies. The tree is
 * built with addChild and addUpdate, which set the child's parent link; nodes added through
 * addUpdate are flagged as updates and are expected to stay leaves. countQdbList must be run over
 * the root list before getDepthFirstCount or getNrOfDescendants return meaningful values, since
 * only it fills those fields. The dump methods serialize the tree either as nested "qdb" nodes
 * through a TreeSerializer or as indented text lines.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.SerializeExpressionVisitor;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.TreeSerializer;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * QDB tree Nodes
 */
public class Qdb {
  /**
   * getChildren hands out this live list, so callers that add to it directly change the tree
   * without setting the child's _parent or update flag.
   */
  private LinkedList/*<Qdb>*/  _children = new LinkedList/*<Qdb>*/();
  /**
   * Stays null for roots; only addChild or addUpdate on the parent assigns it.
   */
  private Qdb                 _parent = null;
  
  /**
   * Index of a node in a depth first numbering scheme
   */
  private int                 _depthFirstCount = 0;
   /**
    * number of nodes in the subtree under this node
    */
  private int                 _nrOfDescendants = 0;
  /**
   * Dumped under the label "qupd" for update nodes and "qflwr" (tree form) or "qdb :" (text form)
   * otherwise.
   */
  private Expression          _flwor = null; 
  private Expression          _qmem = null;
  private com.ellefen.xquery.extractor.algebra.nodes.Expression _sqlAlgebra = null; 
  /**
   * getSqlFragment reads only element 0; the assertion in getSqlFragments allows more than one
   * element only on update nodes.
   */
  private SqlFragment[]       _sqlFragment = null; 

	/**
	 * Decides if this expression is part of a sort group
	 * @see {@link #setPartOfSortGroup(int)} {@link #partOfSortGroup()}
	 */
	public final static int NOT_PART_OF_SORTGROUP = 0;
	public final static int SORTGROUP_START = 1;
	public final static int PART_OF_SORTGROUP = 2;	
	/**
	 * Starts at 0, which is NOT_PART_OF_SORTGROUP.
	 */
	private int _partOfSortGroup = 0;
  
  //SQL Extractor rewrite algorithms (query case)
  public static final int SQL_MERGE_JOIN            = 0 ;
  public static final int SQL_SORTED_OUTER_UNION    = 1 ;
  public static final int SQL_OUTER_JOIN            = 2; 
  public static final int SQL_NESTED_LOOP           = 3; 
  public static final int SQL_BATCH_UPDATE_CHILD    = 4; 
  
  //update algorithms 
  public static final int SQL_UPDATE_DEFER_TEMPTABLE = 2;
  public static final int SQL_UPDATE_DEFER_GTEMPTABLE= 1;
  public static final int SQL_UPDATE_DEFER_JDBCBATCH = 3;
  public static final int SQL_UPDATE_DIRECT         = 4;
  
  //cache executable statemens
  public static final int SQL_UPDATE_CACHE_NO       = 1;
  public static final int SQL_UPDATE_CACHE_ONE      = 2;
  public static final int SQL_UPDATE_CACHE_MULTIPLE = 3;
  
  /**
   * -1 matches no constant and means no rewrite algorithm has been chosen yet.
   */
  private int                 _rewriteAlgorithm = -1;
  private boolean             _nestedLoop = false;
  /**
   * -1 means none chosen; getUpdateAlgorithmName prints it as "none".
   */
  private int                 _updateAlgorithm = -1; // see constants above        
  private boolean             _isUpdate = false;
  /**
   * Defaults to no caching, so dumps print "no" unless setCacheExecutes was called.
   */
  private int                 _cacheExecutes = SQL_UPDATE_CACHE_NO;


  // Table Actions for the qdb
  private Collection          _tableActions = null;
  
  /**
   * Add a child expression
   * @param expr
   * @throws XQueryException
   */
  public void addChild(Qdb expr) throws XQueryException {
    // Only an assertion guards this; with assertions disabled a child can still be attached under
    // an update node.
    assert !_isUpdate; // updates can not have children 
    expr._parent = this;
    _children.add(expr);
  }
  
  public void addUpdate(Qdb expr) throws XQueryException {
    // The added node must not have children yet; the update flag is set on the added node, not on
    // this one.
    assert (expr._children == null || expr._children.isEmpty()); // leave the update empty
    expr._parent = this;
    expr._isUpdate = true;
    _children.add(expr);
  }
  
  /**
   * Get a list of child expressions
   * @return LinkedList of Qdb __expressions
   */
  public LinkedList/*<Qdb>*/  getChildren(){
    return _children;
  }
  
  
  public Expression getFlwor() {
    return _flwor;
  }


  public Qdb getParent() {
  	return _parent;
  }
  
  
	public Expression getQmem() {
	    return _qmem;
	}


  public void setFlwor(Expression expression) {
    _flwor = expression;
  }

  public void setQmem(Expression expression) {
    _qmem = expression;
  }

	
	
	/**
	 * Use the property SORTGROUP_START, PART_OF_SORTGROUP or NOT_PART_OF_SORTGROUP
	 * @param group
	 */
	public void setPartOfSortGroup(int group) {
		// With assertions disabled any int is stored unchecked.
		assert group == NOT_PART_OF_SORTGROUP || group == SORTGROUP_START || group == PART_OF_SORTGROUP;
		_partOfSortGroup = group;  		
	}


	/**
	 * @return SORTGROUP_START, PART_OF_SORTGROUP or NOT_PART_OF_SORTGROUP
	 */
	public int partOfSortGroup() {
		return _partOfSortGroup;  		
	}

  public void setRewriteAlgorithm(int algorithm) {
  	// The update constants are not accepted here; they belong to setUpdateAlgorithm.
  	assert algorithm == SQL_MERGE_JOIN || algorithm == SQL_NESTED_LOOP || algorithm == SQL_OUTER_JOIN || algorithm == SQL_SORTED_OUTER_UNION || algorithm == SQL_BATCH_UPDATE_CHILD;
    _rewriteAlgorithm = algorithm;
  }
  public int getRewriteAlgorithm(){
    return _rewriteAlgorithm;
  }
	public void setNestedLoop(boolean nestedLoop) {
    _nestedLoop = nestedLoop;
	}
	public boolean isNestedLoop(){
	  return _nestedLoop;
	}

  public void setUpdateAlgorithm(int algorithm) {
  	// Valid only on nodes added through addUpdate; with assertions off the value is stored
  	// regardless.
  	assert isUpdate();
  	assert algorithm == SQL_UPDATE_DEFER_GTEMPTABLE
  	    || algorithm == SQL_UPDATE_DEFER_TEMPTABLE
  	    || algorithm == SQL_UPDATE_DEFER_JDBCBATCH
  	    || algorithm == SQL_UPDATE_DIRECT;
    _updateAlgorithm = algorithm;	  	
  }
  public int getUpdateAlgorithm(){
    return _updateAlgorithm;
  }
  public Collection getTableActions(){
  	return _tableActions;
  }
	public void setTableActions(Collection tableActions) {
  	_tableActions = tableActions;
	}
	public boolean isUpdate(){
	  return _isUpdate;
	}
	public void setCacheExecutes(int cacheExecutes){
  	// Same rule as setUpdateAlgorithm: only update nodes should carry a caching mode.
  	assert isUpdate();
  	assert cacheExecutes == SQL_UPDATE_CACHE_NO
  	    || cacheExecutes == SQL_UPDATE_CACHE_ONE
  	    || cacheExecutes == SQL_UPDATE_CACHE_MULTIPLE;
	  _cacheExecutes = cacheExecutes;
	}
	public int getCacheExecutes(){
	  return _cacheExecutes;
	}

	public void setSQLAlgebra(com.ellefen.xquery.extractor.algebra.nodes.Expression algebra){
        _sqlAlgebra = algebra;
	}
	public com.ellefen.xquery.extractor.algebra.nodes.Expression getSQLAlgebra(){
        return _sqlAlgebra;
	}

	public SqlFragment getSqlFragment() {
	  // A zero-length array would make this throw ArrayIndexOutOfBoundsException rather than
	  // return null.
	  return (_sqlFragment == null) ? null : _sqlFragment[0];
	}
	public SqlFragment[] getSqlFragments() {
    assert _sqlFragment == null || _sqlFragment.length == 1 || _isUpdate;
	  return _sqlFragment;
	}
	
	public void setSqlFragment(SqlFragment[] fragment) {
	  _sqlFragment = fragment;
	}

  /**
   * Get the index of a node in a depth-first numbering scheme
   */
  public int getDepthFirstCount() {
    return _depthFirstCount;
  }
  
  /**
   * Used on the root
   * Counts the number of qdb nodes in a list of (root) qdb nodes
   * @param rootQdbNodesList list of roots of qdb nodes
   */
  public static int countQdbList(List rootQdbNodesList) {
    // Numbering continues across roots: with roots of 3 and 2 nodes, the first subtree gets 1..3,
    // the second 4..5, and 5 is returned, which equals the total node count. A null list returns
    // 0.
    int result = 0;
    
    if (rootQdbNodesList != null)
    	for(int i = 0, n=rootQdbNodesList.size(); i < n; i++){
    		result = ((Qdb)rootQdbNodesList.get(i)).setDepthFirstCount(result);
    	}
      
    return result;
  }
  
  /**
   * Assign a unique consecutive number
   * to this node and it descendants
   * @param currentCount
   */
  private int setDepthFirstCount(int currentCount) {
    // Each node takes the next number before its children (preorder). Example: a node with two
    // leaf children, called with 0, takes 1, the leaves take 2 and 3, and 3 is returned.
    int result = currentCount + 1;
    _depthFirstCount = result;
    
    if (_children != null){
    	for(int i = 0, n = _children.size(); i < n; i++){
    		result = ((Qdb)_children.get(i)).setDepthFirstCount(result);
    	}
    }
    
    // The last number used in the subtree minus this node's own number; in the example above 3 - 1
    // = 2 descendants, and a leaf gets 0.
    _nrOfDescendants = result - _depthFirstCount;
    
    return result;
  }
  
  
  /**
   * Counts the number of descendants of this node (does not
   * include this node).
   * If there are no descendants, then the result is 0
   */
  public int getNrOfDescendants() {
    return _nrOfDescendants;
  }

  private FastStringBuffer qmemToString(FastStringBuffer result, Expression qmem) throws XQueryException{
    // Extends the plain serializer so that each visited constructor, function call or variable
    // whose normalization context is set is prefixed by that ExprId inside an XQuery comment
    // "(:...:)" before its normal output.
    class QmemSerializer extends SerializeExpressionVisitor {
      void printExprId(ExprId eid) {
        if (eid != null) {
          b.append( "(:" ); //$NON-NLS-1$
          b.append(eid.toString());
          b.append(":)"); //$NON-NLS-1$
        }        
      }
      public void visit(FunctionCall functionCall) throws XQueryException{
        // Function calls and variable references often carry no context, so they are checked
        // before printing; the constructor overrides rely on printExprId's own null check.
        if (functionCall.getNormalizationContext() != null)
          printExprId((ExprId)functionCall.getNormalizationContext());
        super.visit(functionCall);
      }
      public void visit(CompElemConstructor expr) throws XQueryException {
        printExprId((ExprId)expr.getNormalizationContext());
        super.visit(expr);
      }
      public void visit(CompAttrConstructor expr) throws XQueryException {
        printExprId((ExprId)expr.getNormalizationContext());
        super.visit(expr);
      }
      public void visit(CompTextConstructor expr) throws XQueryException {
        printExprId((ExprId)expr.getNormalizationContext());
        super.visit(expr);
      }
      public void visit(CompPIConstructor expr) throws XQueryException {
        printExprId((ExprId)expr.getNormalizationContext());
        super.visit(expr);
      }
      public void visit(CompCommentConstructor expr) throws XQueryException {
        printExprId((ExprId)expr.getNormalizationContext());
        super.visit(expr);
      }
      public void visit(CompDocConstructor expr) throws XQueryException {
        printExprId((ExprId)expr.getNormalizationContext());
        super.visit(expr);
      }
      public void visit(VarName varName) throws XQueryException {
        if (varName.getNormalizationContext() != null)
          printExprId((ExprId)varName.getNormalizationContext());
        super.visit(varName);
      }
    }
    
    QmemSerializer qmemVisitor = new QmemSerializer();
    
    // Output is appended to the caller's buffer, which is also returned, so text dumps can write
    // into one shared buffer.
    return qmemVisitor.toString(qmem, false, false, defaultPrettyPrinting, result);  
  }
  
  private FastStringBuffer qdbflworToString(FastStringBuffer result, Expression qdbFlwor) throws XQueryException{
    SerializeExpressionVisitor qdbFlworVisitor = new SerializeExpressionVisitor();
    return qdbFlworVisitor.toString(qdbFlwor, false, false, defaultPrettyPrinting, result);  
  }
  
  
  /**
   * The LinkedHashMap keeps attribute order stable: qmem, then qflwr or qupd, then ua and defer
   * for update nodes. The values are FastStringBuffer objects rather than Strings.
   */
  private void dumpQdb(TreeSerializer serializer) throws XQueryException {
  
	  Map attrs = new LinkedHashMap();
  
		if (getQmem() != null) {
		    attrs.put("qmem", qmemToString(new FastStringBuffer(""), getQmem()));
		}
			    		  
	    if (getFlwor() != null) {
		    attrs.put(isUpdate() ? "qupd" : "qflwr", qdbflworToString(new FastStringBuffer(""), getFlwor()));
	    }
	    
	    if (isUpdate()) {
		   	attrs.put("ua", getUpdateAlgorithmName());
		   	attrs.put("defer", getCacheExecutesName());
	    }
	    
	    // Children are dumped between beginNode and endNode so they nest inside this node's
	    // element.
	    serializer.beginNode("qdb", attrs);
		
	    
		for(int i = 0; i < getChildren().size(); i++) {
			((Qdb) getChildren().get(i)).dumpQdb(serializer);
		}

		serializer.endNode();
	    
  }

  /**
   * Text form: each line starts with the given indent, and every child level adds two spaces.
   */
  private void dumpQdb(FastStringBuffer out, String indent) throws XQueryException{
      
    if (getQmem() != null){
      out.append(indent);
      out.append("qmem:");
      qmemToString(out, getQmem());
      out.append(SqlConstants.EOL);
    }
            
    if (getFlwor() != null){
      out.append(indent);
      out.append(isUpdate() ? "qupd:" : "qdb :");
      qdbflworToString(out, getFlwor());
      out.append(SqlConstants.EOL);
    }
      
    // pretty print the table actions on same line
    if (_tableActions != null && !_tableActions.isEmpty()) {
    	// Update algorithm and caching mode appear here only when table actions are non-empty,
    	// unlike the tree form, which prints them for every update node.
    	out.append(indent);
    	out.append("tables:" + _tableActions);
    	out.append(" ua:"+getUpdateAlgorithmName());
	    out.append(" defer:"+getCacheExecutesName()+SqlConstants.EOL);
    } 
      
  	for(int i = 0; i < getChildren().size(); i++){
      ((Qdb) getChildren().get(i)).dumpQdb(out,  indent+"  ");
    }
      
  }
  
  /**
   * Values outside the known set stay "unknown", after tripping the assertion when assertions are
   * enabled.
   */
  private String getUpdateAlgorithmName() {
    String algorithm = "unknown";
    switch (_updateAlgorithm) {
      case -1:
        algorithm = "none";
        break;
      case SQL_UPDATE_DEFER_GTEMPTABLE:
        algorithm = "gtemp-table";
        break;
      case SQL_UPDATE_DEFER_TEMPTABLE:
        algorithm = "temp-table";
        break;
      case SQL_UPDATE_DEFER_JDBCBATCH:
        algorithm = "jdbc-batch";
        break;
      case SQL_UPDATE_DIRECT:
        algorithm = "direct";
        break;
      default:
        assert false;
      
    }
    return algorithm;
    
  }
  
  /**
   * Unmatched values fall back to "no", after tripping the assertion when assertions are enabled.
   */
  private String getCacheExecutesName() {
    String value = "no";
    switch (_cacheExecutes) {
      case SQL_UPDATE_CACHE_NO:
        value = "no";
        break;
      case SQL_UPDATE_CACHE_ONE:
        value = "one";
        break;
      case SQL_UPDATE_CACHE_MULTIPLE:
        value = "multiple";
        break;
      default:
        assert false;
      
    }
    return value;
    
  }
  
  /**
   * A null list produces no output.
   */
  public static void dumpQdb(List lst, TreeSerializer serializer) throws XQueryException {
	  if (lst != null) {
		  for (int i = 0; i < lst.size(); i++) {
			  ((Qdb)lst.get(i)).dumpQdb(serializer);
		  }
	  }
  }	  
  
  public static String qdbToString(List lst) throws XQueryException {
	  
	  FastStringBuffer res = new FastStringBuffer("");
	  
	  // Unlike the tree-form dump there is no null check, so a null list throws
	  // NullPointerException.
	  for(int i = 0; i < lst.size(); i++) {
		  ((Qdb) lst.get(i)).dumpQdb(res,"");
	  } // for
	  
	  return res.toString();
  }

  /**
   * Errors are swallowed into the returned text, with the exception message appended directly
   * after "toString failed" and no separator.
   */
  public String toString() {
    FastStringBuffer result = new FastStringBuffer("");
    try {
		dumpQdb(result,"");
	} catch (XQueryException e) {
		return "toString failed"+e.getMessage();
	}
    return result.toString();
  }

  // Global or class-wide "static" variables
  private static final boolean defaultPrettyPrinting = true;
}
