package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.normalize.ExprId;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * Identifies a result node for ordering. Comparison runs execute number, then tree id, then key
 * values, then fixed ids; equals is true exactly when compareTo returns 0.
 */
public class NodeId implements Comparable, Cloneable {

	private int					_treeId;
	private int					_nrOfKeys;
	private int[][]				_keysValuePositions;
	private int[]				_keysValueHashCodes;
	private int[]				_keysOrder;
	private int[]				_keysEmptyOrder;
	private String 				_cachedToString;
	private int[]				_fixedIds;
	private int					_deepestFixedId;
	private	int 				_executeNr; // for cursor support;

	private Object[][]			_keysValues; 	// runtime payload!!

	static private int GET_UNIQUE_NUMBER = -1;
	private static int _uniqueNumber = 0;
	
	public NodeId(ExtractorSession session, ExprId id, List fncalls, List i2n, EventChain chain)
	throws XQueryException {
		int fncnt;
		
		assert session != null;
		assert id != null || (fncalls != null && fncalls.size() > 0);
		assert fncalls.size() == i2n.size();

		/*
		 * The nodeId consists of: the treeId, the hashcodes of the keys,
		 * the values of the keys and the fixedIds.
		 * Any of that can be empty (null).
		 */
		boolean hasExprId = false;
		// Runs before _fixedIds is built, so the cached short string never includes the fixed ids.
		cacheToString(id);
		if (id != null) {
			setExprId(session, id, chain);
			hasExprId = true;
		} 
		if ((fncalls != null) && (fncalls.size() > 0)) {
			// Layout is one pair [fixedId, inter-to-node] per call, plus one trailing slot for
			// id's own fixed id. Example: 3 calls with an id gives 7 slots; without an id it gives
			// 6.
			int fixedIdsSize = (fncnt = fncalls.size()) * 2;
			if (hasExprId) // add an extra one
				fixedIdsSize++;
			_fixedIds = new int[fixedIdsSize];
			// Runs backwards so that at i == size-2 the last call's inter-to-node value
			// (_fixedIds[i2np + 2]) is already filled in.
			for (int i = i2n.size() - 1; i >= 0; i--){
				/* This methods interleaves the id to n numbers
				 * (to preserve grouping ; the inner of a flwor must keep
				 * a distinction between groups even if deeper in a recursion(user), like :
				 * let let let let where where where)
				 */
				int cp = i * 2;
				int i2np = cp + 1;
				ExprId normId = (ExprId) ((FunctionCall) fncalls.get(i)).getNormalizationContext();
				_fixedIds[cp] = normId.getFixedId();

				//set the inter to node
				Integer val = (Integer) i2n.get(i);
				// Calls before the last two keep their value. The second-to-last keeps it only if
				// the last call's stored value exceeds 1; otherwise it gets value+1, which is also
				// written back into the caller's i2n list.
				if ((i < (i2n.size() - 2))
					|| ((i == (i2n.size() - 2)) && (_fixedIds[i2np + 2] > 1))) {
					_fixedIds[i2np] = val.intValue();
				} else {
					_fixedIds[i2np] = val.intValue() + 1; // outmost flwor only.
					//update the for loop also ; we do not have two outmost flwor's ...
					i2n.set(i, new Integer(_fixedIds[i2np]));
				}
			} 
			if (!hasExprId) { // this is last in the dumping.
				setExprId(
					session,
					(ExprId) ((Expression) fncalls.get(fncalls.size() - 1))
						.getNormalizationContext(),
					chain);
				// Without an id the deepest id is the last call's fixed id. Example: 6 slots gives
				// index 4.
				_deepestFixedId = _fixedIds.length - 2;
			} else {
				_deepestFixedId = (fncnt * 2); // there is an id for the real expr
				_fixedIds[_deepestFixedId] = id.getFixedId();
			}
		} else {
			// No calls means id is non-null (asserted), and setExprId already ran for it.
			_fixedIds = new int[1]; // yes one
			_fixedIds[0] = id.getFixedId();
			_deepestFixedId = 0;
		}
	}

	/**
	 * Positions and sort order come from the unnormalized keys; hash codes come from the
	 * normalized keys at the same index, so both lists must be the same length.
	 */
	private void setExprId(ExtractorSession session, ExprId id, EventChain chain) throws XQueryException {
		_treeId = id.getTreeId();
		java.util.List unNormalizedkeysValues = id.getKeys();
		java.util.List keysValues = ((ExprId) id.getExpression().getNormalizationContext()).getKeys();

		if ((unNormalizedkeysValues != null)
			&& (unNormalizedkeysValues.isEmpty() == false)) {
			_nrOfKeys = unNormalizedkeysValues.size();

			assert _nrOfKeys == keysValues.size();
			
			int max = 0;
			// An XML query id gets one extra trailing key, filled at runtime with a unique number.
			// Its order and empty order stay 0.
			if (id.isXMLQueryId()) {
				max++;
			}
			_keysValueHashCodes = new int[_nrOfKeys + max];
			_keysValuePositions = new int[_nrOfKeys + max][];
			_keysOrder = new int[_nrOfKeys + max];
			_keysEmptyOrder = new int[_nrOfKeys + max];

			for (int i = 0; i < _nrOfKeys; i++) {
				Expression origkey = (Expression) unNormalizedkeysValues.get(i);
				switch (origkey.getExpressionKind()) {
					case Expression.ORDER_SPEC : // order spec
						Expression correspondingResultItem =
							((OrderSpec) origkey).getExpression();
						_keysValuePositions[i] = chain.getVarPositions(
							((VarName) correspondingResultItem).getName().getLocalPart());
						_keysOrder[i] = ((OrderSpec) origkey).getOrder();
						_keysEmptyOrder[i] = ((OrderSpec) origkey).getEmptyOrder();
						break;
					case Expression.VAR_NAME : // variable name
						_keysValuePositions[i] =
							chain.getVarPositions(((VarName) origkey).getName().getLocalPart());
						//if this order is set, it must be a for expression.
						_keysOrder[i] = -1;
						_keysEmptyOrder[i] = -1;
						break;
					default:
						assert false :"Unexpected key "+origkey;
						break;
				}
				
				Expression keysEntry = (Expression) keysValues.get(i); // The actual key in the nodeID
				_keysValueHashCodes[i] = keysEntry.hashCode();

				// Variable keys take the session's empty ordering: 1500 means empty is greatest,
				// 1501 means empty is least.
				if (_keysEmptyOrder[i] == -1) {
					//this covers the for cases ...
					_keysEmptyOrder[i] =
						session.metadata.emptyIsGreatest()
							? 1500
							: 1501;

				}
				// A missing position list gets the marker, so doRuntimeStuff fills in a unique
				// number instead of a cached value.
				if (_keysValuePositions[i] == null) { // for positional var
					_keysValuePositions[i] = new int[]{GET_UNIQUE_NUMBER};
				}				
			}
			if (max == 1) {

				_keysValuePositions[_nrOfKeys] = new int[]{GET_UNIQUE_NUMBER};
				_nrOfKeys++;
			}
		}
		// With no keys this is a zero-length array, so the key loops do nothing.
		_keysValues = allocateBuffers();
	}

	private Object[][] allocateBuffers() {
		Object[][] buffer = new Object[_nrOfKeys][];
		for (int i = 0; i < _nrOfKeys; i++) {
			buffer[i] = new Object[_keysValuePositions[i].length];
		}
		return buffer;
	}
	/**
	 * Shallow clone shares the key metadata but gets fresh value buffers, so runtime values never
	 * land in the template.
	 */
	public Object clone() throws CloneNotSupportedException {
		NodeId retVal = (NodeId) super.clone();
		retVal._keysValues = allocateBuffers(); 
		return retVal;
	}

	private static int intCompare(int a, int b) {
		return ((a < b) ? -1 : ((a > b) ? 1 : 0));
	}
	
	private static int min(int a, int b) {
		return ((a < b) ? a : b);
	}
	
	/**
	 * Only the keys both sides have are compared. Once a key's hash, order or empty order differ
	 * (tree id > 0), comparison stops at 0 and the fixed ids decide.
	 */
	private static int compareKeysNodeId(NodeId a, NodeId b) {
		int cmp = 0;
		int nrToCompare = min(a._nrOfKeys, b._nrOfKeys);
		boolean costCheck = true;
		for (int i = 0; i < nrToCompare && cmp == 0 && costCheck; i++) {
			if (a._treeId > 0) {
				if (compareExpression(a, b, i) == false ){
					costCheck = false;
					continue; // the origin expression is different
				}
			}
			int nroOfKeyValues = a._keysValuePositions[i].length;
			for (int val = 0; val < nroOfKeyValues && cmp == 0; val++) {
				
				//cmp values only, right kind should it be implied by that the hashcode is the same.
				if (a._keysValues[i][val] == null) {
					if (b._keysValues[i][val] == null) {
						cmp = 0;
					} else {
						cmp = compareNullAndNotNull(a._keysEmptyOrder[i]);
					}
				} else if (b._keysValues[i][val] == null) {
					cmp = compareNullAndNotNull(a._keysEmptyOrder[i]);
					cmp = -cmp;
				} else if (a._keysValues[i][val] instanceof Boolean) {
					boolean af = ((Boolean) a._keysValues[i][val]).booleanValue();
					boolean bf = ((Boolean) b._keysValues[i][val]).booleanValue();
					cmp = (af == bf) ? 0 : ((af == false) ? -1 : 1);
				} else if (a._keysValues[i][val] instanceof byte[]) {
					// ordered as raw bytes.
					byte[] bytesA = (byte[]) a._keysValues[i][val];
					byte[] bytesB = (byte[]) b._keysValues[i][val];
					int nrtoCmp;

					nrtoCmp = (bytesA.length < bytesB.length) ? bytesA.length : bytesB.length;
					for (int byteCnt = 0; byteCnt < nrtoCmp && cmp == 0; byteCnt++) {
						cmp = ((bytesA[byteCnt] < bytesB[byteCnt]) ? -1
							: ((bytesA[byteCnt] > bytesB[byteCnt]) ? 1 : 0));
					}
					if (cmp == 0)
						cmp = intCompare(bytesA.length, bytesB.length);
				} else {
					cmp = ((Comparable) a._keysValues[i][val]).compareTo(b._keysValues[i][val]);
				}
			}
			// Descending (1401) inverts only this key's result.
			if (a._keysOrder[i] == 1401) // descending
				cmp = -cmp;
			//continue to next sortkey
		}
		return ((cmp > 0) ? 1 : ((cmp < 0) ? -1 : 0));
	}
	
	/**
	 * Finds the first fixed id (even positions) both sides share, then compares the pairs from
	 * there: fixed id first, then inter-to-node. The leaf decides when all compared pairs tie.
	 */
	private static int compareFixedIds(NodeId a, NodeId b){
		assert a._treeId == b._treeId;
		int CommonNrA = -1;
		int CommonNrB = -1;
		int cmp = 0;
		// first find out if 2 expression share one or more common fixedIds.
		if ((a._fixedIds.length > 1) && (b._fixedIds.length > 1)) {
			for (int i = 0, max = a._fixedIds.length; i < max && CommonNrA == -1; i = i + 2) {
				for (int i2 = 0, max2 = b._fixedIds.length; i2 < max2
					&& CommonNrB == -1; i2 = i2 + 2) {
					int aFixedId = intCompare(a._fixedIds[i], b._fixedIds[i2]);
					if (aFixedId == 0) {
						CommonNrA = i / 2;
						CommonNrB = i2 / 2;
					}
				}
			}
			if (CommonNrA > -1) {
				//now the common fixed id is found, start comparing from it
				int max1 = (a._fixedIds.length / 2) - CommonNrA;
				int max2 = (b._fixedIds.length / 2) - CommonNrB;
				int maxTst = min(max1, max2);
				for (int i = 0, max = maxTst; i < max && cmp == 0; i++) {
					// while this values are the same, keep comparing
					int aFixedId, bFixedId;
					int fixA = CommonNrA + i;
					aFixedId = 2 * fixA;
					int fixB = CommonNrB + i;
					bFixedId = 2 * fixB;
					aFixedId = intCompare(a._fixedIds[aFixedId], b._fixedIds[bFixedId]);
					if (aFixedId == 0) { // now compare the inter to node ids
						aFixedId = 2 * fixA + 1;
						bFixedId++;
						aFixedId = intCompare(a._fixedIds[aFixedId], b._fixedIds[bFixedId]);
					}
					cmp = aFixedId;
				}
			}
		}
		if (cmp == 0) { //just cmp this leaf.
			cmp = intCompare(a._fixedIds[a._deepestFixedId], b._fixedIds[b._deepestFixedId]);			
		}			
		return cmp;
	}

	/**
	 * Execute numbers are compared only when both tree ids are positive. Fixed ids are reached
	 * only when tree ids are equal, matching compareFixedIds' assert.
	 */
	private static int compareNodeId(NodeId a, NodeId b) {
		int aTreeId = a._treeId;
		int bTreeId = b._treeId;

		//protect against results from joins:
		int cmp = ((aTreeId > 0) && (bTreeId > 0))?
				intCompare(a._executeNr,b._executeNr):0;
		if (cmp == 0){
			cmp = intCompare(aTreeId,bTreeId);
			if (cmp == 0) {
				cmp = compareKeysNodeId(a,b);
			}
		}
		if (cmp == 0) {
			cmp = compareFixedIds(a,b);
		}
		return cmp;
	}

	/**
	 * Key values are comparable only when hash code, empty order and order all match.
	 */
	private static boolean compareExpression(NodeId a, NodeId b, int keyId) {
		return ( (a._keysValueHashCodes[keyId] == b._keysValueHashCodes[keyId]) &&
				(a._keysEmptyOrder[keyId] == b._keysEmptyOrder[keyId]) && 
				(a._keysOrder[keyId] == b._keysOrder[keyId])
				);
	}
	
	/**
	 * Gives the sign of null versus non-null. 1500 puts null after, 1501 and -1 put it first, and
	 * any other value (e.g. the extra key's 0) puts it after.
	 */
	private static int compareNullAndNotNull(int emptyOptionsSetting) {
		switch (emptyOptionsSetting) {
			case 1500 : // empty greatest
				return 1;
			case 1501 : // empty least
				return -1;
			case -1 : // a for expression
				return -1;
			default :
				return 1;
		}
	}
	
	public boolean equals(Object obj) {
		return (compareTo(obj)==0);
	}

	public int hashCode() {
		// equal ids always share the tree id
		return _treeId;
	}
	
	public int compareTo(Object obj) {
		assert obj instanceof NodeId:"Only supported with instances of NodeId";
		return compareNodeId(this,(NodeId) obj);
	}

	
	/**
	 * Returns a filled copy; this instance stays an unfilled template.
	 */
	public NodeId doRuntimeStuff(EventGenerator ev) throws XQueryException {
		NodeId newInstance;
		try {
			newInstance = (NodeId) clone();
		} catch (CloneNotSupportedException e){
			throw new XQueryException("EX0006",ExtractorMessage.Messages,e);
		}
		// for cursor support.
		newInstance._executeNr = ev.nrOfExcute;
		for (int i=0; i< _nrOfKeys; i++) {
			int nroOfKeyValues = _keysValuePositions[i].length;
			for (int val = 0; val < nroOfKeyValues; val++) {
				if (_keysValuePositions[i][val] == GET_UNIQUE_NUMBER) // marker for a key without a value position
				{
					// A fresh number each time makes this key distinct for every execution.
					newInstance._keysValues[i][val] = new Integer(_uniqueNumber());
				}				
				else
				{
					newInstance._keysValues[i][val] = ev.getFromSingleRowCache(_keysValuePositions[i][val]);
				}
			}
        }
		return newInstance;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public Object[][] getKeysValues() { 
		return _keysValues;
	}

	/**
	 * @return Returns the treeId.
	 */
	public int getTreeId() {
		return _treeId;
	}

	/**
	 * One counter shared by all NodeId instances. It starts at 0 and returns the value before
	 * incrementing.
	 */
	public static int _uniqueNumber() {
		return _uniqueNumber++;
	}

	/**
	 * Format: [treeId,[v,v]D,...,fixedIds]. A "D" marks a descending key.
	 */
	private String dumpValues() {
		StringBuffer retVal = new StringBuffer();
		retVal.append("[");
        retVal.append(_treeId); 

		retVal.append(",");

		for (int i = 0; i < _nrOfKeys; i++) {
			retVal.append("[");

			int nroOfKeyValues = _keysValuePositions[i].length;
			for (int val = 0; val < nroOfKeyValues; val++) {
				retVal.append(_keysValues[i][val]);
				if (val < (nroOfKeyValues - 1))
					retVal.append(",");

			}
			retVal.append("]");
			retVal.append(
				getOrderAsString(_keysOrder[i]));
			if (i < (_nrOfKeys - 1))
				retVal.append(",");

		}
		appendFixedIds(retVal,true);
		retVal.append("]");
		return retVal.toString();
	}

	private void appendFixedIds(StringBuffer retVal,boolean shortDump){
		if (_fixedIds != null) {
				retVal.append((shortDump)?",":" I2N:");
				for (int i = 0; i < _fixedIds.length; i++) {
					// Even slots are printed with a label and odd slots follow after a dot. The
					// final even slot, present only with an expression id, is labelled "f=".
					if ((i % 2)!=0) { // odd positions hold the inter to node ids
						retVal.append("."+_fixedIds[i]);
					}  
					else {		
						if (i > 0)
							retVal.append(",");
						if (i == (_fixedIds.length - 1)) { // the last one 
							retVal.append("f="+_fixedIds[i]);
						} else {
							retVal.append("i2n="+_fixedIds[i]);							
						}
					}
				}
			}		
	}
	
	private String getOrderAsString(int order) {
		String retVal = "";
		switch (order) {
			case -1 : // for
				retVal = "";
				break;
			case 0 : // extra key of an XML query id
			case 1400 : //normal
				retVal = "";
				break;
			case 1401 : //reverse
				retVal = "D";
				break;

			default :
				assert false;
				break;
		} //end switch
		return retVal;
	}

	public String toStringShort(){
		return _cachedToString;
	}
	
	/**
	 * Public, so it can be called again later to refresh the cached text.
	 */
	public void cacheToString(ExprId id){
		StringBuffer retVal = new StringBuffer();
		if (id != null) {
			retVal.append(id.toString());
			retVal.append(" origKeys:");
			java.util.List normalisedKeys = ((ExprId) id.getExpression().getNormalizationContext()).getKeys();
			retVal.append("(");		
			if (normalisedKeys != null && normalisedKeys.size() > 0) {		
				for (int i = 0; i < normalisedKeys.size(); i++) {
					if (i != 0)
						retVal.append(",");
					retVal.append(normalisedKeys.get(i));
				}
			}
			retVal.append(")");		
		}
		appendFixedIds(retVal,false);
		_cachedToString = retVal.toString();
	}
	
	
	public String toString() {
		return dumpValues();
	}
}
