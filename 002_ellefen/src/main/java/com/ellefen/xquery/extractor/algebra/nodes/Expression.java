/*
 * Base node of the relational algebra tree built from an XQuery query. Each node reports an int
 * kind code and keeps a father link, an optional JdbcType, the XQuery names it came from and the
 * attributes it refers to. Subclasses own their children and set their father links through
 * setThisAsFather or replaceChildInList. Deep copies start at clone(), which creates one map that
 * the whole recursive clone(Map) chain shares. Visitors reach nodes through the two abstract
 * accept methods. The static predicates sort a node by kind code into scalar expression, relation,
 * boolean or one-column query, and GetMapper finds a top query's Mapper.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraTypeVisitor;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.CheckAlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.CheckOperatorVisitor;
import com.ellefen.xquery.extractor.algebra.DumpAlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A composite pattern representing any valuable item in an xquery query.
 */
public abstract class Expression implements Cloneable, SqlProfile.SQLExpression {

  /////////////////////////////////////////////////////////////////////////////
  // Constantes de definition des types d'operateurs d'algebre disponibles
  /////////////////////////////////////////////////////////////////////////////

  static public final int ATTRIBUTE = 1;
  /**
   * Kind codes returned by getExpressionKind for algebra operators. The numbering has gaps, and
   * every value here stays below the function codes that start at 101, so one int switch can tell
   * operators and functions apart.
   */
  static public final int ATTRIBUTE_EXPRESSION = 3;
  static public final int BIN_OP_DIFFERENCE = 5;
  static public final int BIN_OP_INTERSECT = 6;
  static public final int BIN_OP_MERGE = 7;
  static public final int BIN_OP_ARITHMETIC = 9;
  static public final int BIN_OP_BOOLEAN = 10;
  static public final int BIN_OP_COMPARE = 11;
  static public final int BIN_OP_COMPARE_ANY = 12;
  static public final int BIN_OP_OUTERJOIN = 13;
  static public final int DUMMY_TABLE = 14;
  static public final int IF_THEN_ELSE = 15;
  static public final int JOIN = 16;
  static public final int LIT_BOOLEAN = 17;
  static public final int LIT_GENERIC = 18;
  static public final int LIT_NULL = 23;
  static public final int SORT_SPECIFICATION = 27;
  static public final int TABLE = 28;
  static public final int TEMP_TABLE = 29;
  static public final int TUPLE_EXPRESSION = 30;
  static public final int FUN_AGGREGATE = 31;
  static public final int TEMP_TABLE_ATTRIBUTE = 32;
  static public final int RENAME_RELATION = 33;
  static public final int UN_OP_GROUP = 34;
  static public final int UN_OP_PROJECT = 35;
  static public final int UN_OP_AGGREGATE = 36;
  static public final int UN_OP_RESTRICT = 37; //where
  static public final int UN_OP_SORT = 38;
  static public final int RENAME_ITEM = 40;
  static public final int UN_OP_EXISTS = 41;
  static public final int UN_OP_IS_NULL = 42;
  static public final int UN_OP_MINUS = 43;
  static public final int UN_OP_NOT = 44;
  static public final int BIND_MARKER = 45;
  static public final int TABLE_FUNCTION_ATTRIBUTE = 47;
  static public final int TABLE_FUNCTION = 48;
  static public final int UN_OP_DELETE=49;
  static public final int UN_OP_CHANGE=50;
  static public final int EXPRESSION_LIST=51; // a special expession type to wrap a list of operands
  static public final int UTEMP_TABLE=52;
  static public final int UTEMP_TABLE_REF=53;
  static public final int UTEMP_TABLE_ATTRIBUTE=54;
  static public final int SWITCH=55;

  /////////////////////////////////////////////////////////////////////////////
  // Constantes de definition des fonctions disponibles
  /////////////////////////////////////////////////////////////////////////////
  static public final int XF_CAST = 101;
  /**
   * Kind codes for function nodes. Some of them, such as XF_CAST, XF_ROWNUM, DF_XMLQUERY and
   * XMLQUERYTABLE, are also tested one by one in the static predicates below.
   */
  static public final int XF_CURRENT_DATE_TIME = 102;
  static public final int XF_CONTAINS = 106;
  static public final int XF_ENDS_WITH = 107;
  static public final int XF_STARTS_WITH = 108;
  static public final int XF_ABS = 109;
  static public final int XF_CEILING = 110;
  static public final int XF_FLOOR = 111;
  static public final int XF_ROUND = 116;
  static public final int XF_STRING_LENGTH = 117;
  static public final int XF_CONCAT = 119;
  static public final int XF_LOWER_CASE   = 120;
  static public final int XF_SUB_STRING   = 121;
  static public final int XF_UPPER_CASE  = 122;
  static public final int JDBC_ESCAPE = 123;
  static public final int XF_CURRENT_DATE = 124;
  static public final int XF_CURRENT_TIME = 125;
  static public final int XF_EXTRACT_PART_FROM_DATE = 127;
  static public final int XF_SUBSTRING_BEFORE = 129;
  static public final int XF_SUBSTRING_AFTER = 130;
  static public final int DF_DECIMAL = 131;
  static public final int DF_SQL_GENERIC_FUNCTION=132;
  static public final int XF_DATETIME=133;
  static public final int XF_COMPARE=134;
  static public final int XF_ROWNUM=135;
  static public final int DF_RTRIM=136;
  static public final int DF_LTRIM=137;
  static public final int XF_REPLACE=138;
  static public final int XF_TRANSLATE=139;
  static public final int DF_XMLQUERY=140;
  static public final int XMLQUERYTABLE = 141;
  static public final int XMLQUERYTABLE_ATTRIBUTE = 142;


  /////////////////////////////////////////////////////////////////////////////
  // Attributs de la classe
  /////////////////////////////////////////////////////////////////////////////

  protected JdbcType  _type;
  /**
   * Parent node, or null at the root of the tree; getRoot climbs these links until it reaches
   * null.
   */
  protected Expression _father;
  protected QName _originalQName;
  protected int _originalQNamePart; //useful we we have 2 column with same qname
  /**
   * XQuery name of the identifier this node maps, with its part number kept separately in _idPart.
   */
  protected QName _originalIdQName;
  protected int _idPart;
  protected String _originalSortGroup;
  /**
   * XQuery expression this algebra node was built from, if one was recorded.
   */
  private com.ellefen.xquery.expr.Expression _xExpression;
  /**
   * Holds AttributeExpression elements, since getReferredTableInstances casts each element to that
   * type; null means the set was never given.
   */
  protected Set _referredAttributes;


  /////////////////////////////////////////////////////////////////////////////
  // Accesseurs et mutateurs de l'arbre
  /////////////////////////////////////////////////////////////////////////////

  public final Expression getFather() {
    return _father;
  }

  public final Expression getRoot() {
    // Walks up father links, so a detached node is its own root; a cycle in the father links would
    // make this loop forever.
    Expression root = this;

    while (root.getFather() != null) {
      root = root.getFather();
    }
    return root;
  }

  public final void setFather(Expression expr) {
    _father = expr;
  }

  /**
   * Only sets the children's back-pointer to this node; the list itself is neither copied nor
   * checked, and a null list is ignored.
   */
  protected final void setThisAsFather(List subExprs) {
    if (subExprs != null) {
      int ndx;
      int len;

      for (ndx = 0, len = subExprs.size(); ndx < len; ndx++) {
        ((Expression) subExprs.get(ndx))._father = this;
      }
    }
  }

  // Accesseurs et mutateurs du type de l'expression (JdbcType)

  public JdbcType getJdbcType() {
    return _type;
  }

  /**
   * Needs a JdbcType to have been set; when getJdbcType returns null this throws
   * NullPointerException.
   */
  public int getJdbcTypeCode() {
    return getJdbcType().getCode();
  }

  /**
   * Has the same precondition as getJdbcTypeCode: a type must be set before the call.
   */
  public  boolean isNullable() {
    return getJdbcType().getNullable();
  }
  
  public final void setJdbcType(JdbcType type) {
    // With assertions on, a non-null type may only be given to nodes that AlgebraTypeVisitor does
    // not list as typeless; clearing to null is always allowed.
    assert (type == null || !AlgebraTypeVisitor.expressionWithoutType(this));
    _type = type;
  }

  public final QName getOriginalQName() {
    return _originalQName;
  }

  public final void setOriginalQName(QName s) {
    _originalQName = s;
  }
  public final void setOriginalQName(QName s, int part) {
    _originalQName = s;
    _originalQNamePart = part;
  }
  public final QName getOriginalIdQName() {
    return _originalIdQName;
  }

  public final void setOriginalIdQName(QName s) {
    _originalIdQName = s;
  }
  public final void setOriginalIdQName(QName s, int part) {
    _originalIdQName = s;
    _idPart =part;
  }

  public final int getOriginalQNamePart() {
    return _originalQNamePart;
  }
  public final int getIdPart() {
    return _idPart;
  }

  public final String getOriginalSortGroup() {
    return _originalSortGroup;
  }

  public final void setOriginalSortGroup(String s) {
    _originalSortGroup = s;
  }

  /**
   * Copies the name, id name, their part numbers and the sort group from another node, so a
   * replacement node keeps the same XQuery origin.
   */
  public final void copyQdbInfo(Expression other) {
    setOriginalQName(other.getOriginalQName(), other.getOriginalQNamePart());
    setOriginalIdQName(other.getOriginalIdQName(), other.getIdPart());
    setOriginalSortGroup(other.getOriginalSortGroup());
  }

  public final Set getReferredAttributes() {
    return _referredAttributes;
  }
  public final void setReferredAttributes(Set attrs) {
    _referredAttributes = attrs;
  }

  // instances de table des attributs référencés
  public final Set getReferredTableInstances() {
    // Returns null, not an empty set, when no referred attributes were given. Otherwise it builds
    // a new set of the distinct non-null table instances, so two attributes of the same table
    // instance give one entry.
    Set set = null;
    if(null!=_referredAttributes)
    {
      set = new HashSet();
      Iterator it = _referredAttributes.iterator();
      while(it.hasNext())
      {
        AttributeExpression attr = (AttributeExpression)it.next();
        if(attr.getTableInstance()!=null)
        {
          set.add(attr.getTableInstance());
        }
      }
    }
    return set;
  }

  /**
   * Permet de positionner l'expression XQuery associée à cette expression SQL.
   * @param expr une expression XQuery
   */
  public final void setXExpression(com.ellefen.xquery.expr.Expression expr) {
    _xExpression = expr;
  }

  /**
   * Permet de retrouver l'expression XQuery associée à cette expression SQL.
   * @return une expression XQuery
   */
  public final com.ellefen.xquery.expr.Expression getXExpression() {
    return _xExpression;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Methodes de support dans le mecanisme de clonage d'une Expression
  /////////////////////////////////////////////////////////////////////////////

  public final synchronized Object clone() throws CloneNotSupportedException {

    // One fresh map per top-level clone lets nodes reached twice in the tree map to a single copy;
    // subclasses such as FunAggregate record original-to-clone pairs in it.
    Map oldClones = null;
    Map newClones = new HashMap(10);

    Object clone = clone(newClones);
    newClones.clear();
    newClones = null;
    oldClones = null;
    return clone;
  }

  protected synchronized Object clone(Map clones) throws CloneNotSupportedException {

    // Object.clone makes a shallow copy, so the clone still points at the original's father,
    // children and type. Each subclass must clone its own children with cloneExprList or
    // clone(Expression, Map) and reset father links.
    Expression clone = null;

    assert (clones != null);

    // Asserted before copying, so with assertions on, a tree that fails the check is never
    // duplicated.
    assert CheckAlgebraVisitor.CheckTreeNoXQueryException(this);

    clone = (Expression) super.clone();

    return clone;
  }

  /**
   * Passes the shared map on so a child's clone joins the same recursive pass as its parent.
   */
  protected Object clone(Expression expr, Map clones) throws CloneNotSupportedException {

    assert (clones != null);
    return expr.clone(clones);
  }

  /**
   * Turns CloneNotSupportedException into an XQueryException with code EX0006, so callers only
   * handle the extractor's own exception type.
   */
  public final Expression cloneExpression() throws XQueryException {
    try {
      return (Expression) clone();

    } catch (CloneNotSupportedException e) {
      throw new XQueryException("EX0006", ExtractorMessage.Messages, e.toString());
    }
  }

  /**
   * Continues a clone pass that is already running by using the caller's map instead of starting a
   * new one.
   */
  public final Expression cloneExpression(Map clones) throws XQueryException {
    try {
      return (Expression) clone(clones);

    } catch (CloneNotSupportedException e) {
      throw new XQueryException("EX0006", ExtractorMessage.Messages, e.toString());
    }
  }

  /**
   * Returns null for a null collection; otherwise each element is cloned in order into a new list
   * of the same size. The assertion expects a List even though a Collection is declared.
   */
  protected final List cloneExprList(Collection exprs, Map clones) throws CloneNotSupportedException {

    List clonedList = null;
    Iterator it;

    if (null == exprs) {
      return null;

    } else {
      assert (exprs instanceof List);
      clonedList = AlgebraTools.CreateList(exprs.size());
      for (it = exprs.iterator(); it.hasNext();) {
        Expression expr = (Expression) it.next();
        clonedList.add(expr.clone(clones));
      }
      return clonedList;
    }
  }

  /**
   *
   * @return la chaine de caractères associée à l'expression
   */
  public String getName() {
    // Subclasses with a printable name override this; base nodes return null.
    return null; //default
  }

  /*
   * Met à jour l'instance de l'expression pour l'enfant .
   */
  public  boolean replaceChild(Expression oldChild, Expression newChild){
    // The base version is for nodes with no replaceable children: with assertions on it fails, and
    // otherwise it returns false and changes nothing.
    assert false : "replaceChild not implemented for "+toString();
    assert oldChild!=null && newChild != null;
    return false;
  };

  /**
   * Remplace oldExpr par newExpr dans la liste d'expression.
   * l'attribut .father de newExpr est modifié.
   * @param list
   * @param oldExpr
   * @param newExpr
   * @return true si le remplacement a été effectué
   */
  protected final boolean replaceChildInList(List list, Expression oldExpr, Expression newExpr){
    // Only the first element equal to oldExpr is replaced; later duplicates are left alone. The
    // removed child keeps its father link, and the result is false when the list is null or
    // nothing matched.
    boolean replaced=false;
    if(null!=list){
      int i,nFrom=0;
      int to=list.size();

      for (i = nFrom; i<to; i++) {
        Expression oldChild = (Expression) list.get(i);
        if(oldChild.equals(oldExpr)){
          list.set(i,newExpr);
          newExpr.setFather(this);
          replaced=true;
          break;
        }
      }
    }

    return replaced;
  }

  // Methode d'aide retournant le nom de la classe sans le package

  protected final String getClassName() {

    // For example, "com.ellefen.xquery.extractor.algebra.nodes.ExpressionList" becomes
    // "ExpressionList"; a name with no dot is returned as is.
    String className = getClass().getName();

    if (className.lastIndexOf('.') != -1) {
      className = className.substring(className.lastIndexOf('.') + 1);
    }

    return className;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Methodes abstraites de la classe
  /////////////////////////////////////////////////////////////////////////////

  public abstract int getExpressionKind();

  public abstract void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException;

  public abstract void accept(AlgebraVisitor visitor) throws XQueryException ;

  /////////////////////////////////////////////////////////////////////////////
  // Methodes de l'objet java
  /////////////////////////////////////////////////////////////////////////////

  public String toString() {

    String str = null;

    try {
      // Prints the subtree through DumpAlgebraVisitor; a dump failure comes back as text instead
      // of being thrown, so toString never throws XQueryException.
      str = DumpAlgebraVisitor.dump(this);
    } catch (XQueryException e) {
      str = "XQueryException: " + e;
    }

    return str;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Methodes statiques
  /////////////////////////////////////////////////////////////////////////////

  public static boolean ContainsSubQry(Expression expr) throws XQueryException {
    // Delegates the subtree walk to CheckOperatorVisitor, which decides what counts as a subquery.
    CheckOperatorVisitor visitor = new CheckOperatorVisitor();
    return visitor.containsSubQry(expr);
  }


// ne va pas marcher avec un mapper
  public static boolean IsExpression(Expression oper) {

    // Scalar, value-producing kinds return true. Any other kind is accepted only if the node is an
    // XFunction, so function nodes not listed here still count as expressions.
    switch (oper.getExpressionKind()) {
      case Expression.ATTRIBUTE_EXPRESSION:
      case Expression.BIN_OP_ARITHMETIC:  /* op: + - * / */
      case Expression.BIN_OP_BOOLEAN:
      case Expression.BIN_OP_COMPARE:
      case Expression.IF_THEN_ELSE:
      case Expression.LIT_BOOLEAN:
      case Expression.LIT_GENERIC:
      case Expression.LIT_NULL:
      case Expression.UN_OP_IS_NULL:
      case Expression.UN_OP_MINUS:
      case Expression.UN_OP_NOT:
      case Expression.BIND_MARKER:
      case Expression.TEMP_TABLE_ATTRIBUTE: // to evaluate generator (ie cfor's variable)
      case Expression.FUN_AGGREGATE: // some aggregates args are expression
      case Expression.UN_OP_EXISTS:
      case Expression.XF_CAST:
      case Expression.RENAME_ITEM:
      case Expression.XF_ROWNUM:
      case Expression.DF_XMLQUERY:
      case Expression.EXPRESSION_LIST:
      case Expression.SWITCH:
      case Expression.TABLE_FUNCTION_ATTRIBUTE:
      case Expression.UTEMP_TABLE_ATTRIBUTE:
        return true;

      default:
        if (oper instanceof XFunction) {
          return true;
        }
        return false;
    }
  }

  public static boolean IsRelation(Expression oper) {

    // Relation kinds return true directly; any other kind falls through to IsOneRowSubquery, so
    // UN_OP_AGGREGATE also counts as a relation.
    switch (oper.getExpressionKind()) {
      case Expression.BIN_OP_MERGE:
      case Expression.BIN_OP_OUTERJOIN: //could be merge or join
      case Expression.DUMMY_TABLE:
      case Expression.JOIN:
      case Expression.TABLE:
      case Expression.TEMP_TABLE:
      case Expression.RENAME_RELATION:
      case Expression.UN_OP_PROJECT: //could be relation or expression
      case Expression.UN_OP_RESTRICT:
      case Expression.TABLE_FUNCTION:
      case Expression.UTEMP_TABLE:
      case Expression.UTEMP_TABLE_REF:
      case Expression.XMLQUERYTABLE:
        return true;

      default:
        break;
    }
    return Expression.IsOneRowSubquery(oper);
  }

    public static boolean IsOneRowSubquery(Expression oper)
    {
        // Only UN_OP_AGGREGATE is treated as a subquery returning a single row.
        switch (oper.getExpressionKind()) {
            case Expression.UN_OP_AGGREGATE:
                return true;

            default:
                return false;
        }
    }

  // vrai si l'expression est de type booleen
  public static boolean IsBooleanExpression(Expression oper) {

    switch (oper.getExpressionKind()) {
      case Expression.XF_CAST:
        // A cast counts as boolean only when its target type is boolean and the cast itself yields
        // a boolean expression; either test failing gives false.
        if(((XfCast)oper).getTargetType().isBoolean()) {
          if(((XfCast)oper).castToBooleanExpression()){
            return true;
          }
        }
        return false;
      case Expression.BIN_OP_COMPARE:
      case Expression.BIN_OP_BOOLEAN: // both sides are boolean
      case Expression.BIN_OP_COMPARE_ANY: //one b oolean, one is not
      case Expression.UN_OP_NOT:
      case Expression.UN_OP_IS_NULL: //true while can not return null
      case Expression.UN_OP_EXISTS: //true while can not return null
      case Expression.XF_CONTAINS:
      case Expression.XF_ENDS_WITH:
      case Expression.XF_STARTS_WITH:
        return true;
      default:
        return false;
    }
  }

  public static boolean IsOneColumnQuery(Expression oper)
  {
      UnOpProject proj = null;

      // For a merge the first projection of its branches is checked; aggregate and project nodes
      // are cast to UnOpProject. Any other kind leaves proj null and gives false.
      switch (oper.getExpressionKind()) {
          case Expression.BIN_OP_MERGE:
            proj=((BinOpMerge)oper).getFirstUnOpProject();
            break;
          case Expression.UN_OP_AGGREGATE:
          case Expression.UN_OP_PROJECT:
            proj = (UnOpProject)oper;
          break;
          default:
              break;
      }

      // True only when exactly one item is projected; for example, a projection of two columns
      // gives false.
      if((null!=proj)&&proj.getItemList().size()==1)
      {
          return true;
      }
      else
      {
          return false;
      }
  }

  public static Mapper GetMapper(Expression expr)
  {
    // A sort without its own mapper is looked through to its operand. A sort that has a mapper
    // keeps it, because the switch below then hits default for UN_OP_SORT.
    Mapper mapper = null;

    //surement une top query -- ne doit plus se passer
    if(expr.getExpressionKind()==Expression.UN_OP_SORT)
    {
      mapper = ((UnOpSort)expr).getMapper();
      if(mapper==null)
      {
        expr = ((UnOpSort)expr).getOperand();
      }
    }

    //search mapper
    switch(expr.getExpressionKind())
    {
      // For example, a sort whose mapper is null and whose operand is a UN_OP_PROJECT returns that
      // projection's mapper. Any kind not listed here returns null.
      case Expression.BIN_OP_MERGE :
        mapper = ((BinOpMerge)expr).getMapper();
      break;
      case Expression.UN_OP_PROJECT:
      case Expression.UN_OP_DELETE:
      case Expression.UN_OP_CHANGE:
      case Expression.UTEMP_TABLE:
        mapper = ((UnaryAlgebra)expr).getMapper();
      break;
      default:
        break;
    }

    return mapper;
  }
}
