package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.PassThroughInfo;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * Leaf operator for one function call. Each argument is either a variable name or a constant
 * expression, and the arguments are kept in call order.
 */
public class XFunction extends XLeafOperator
{
  private String name;
  private QName nameAsQName;

  /*
   * Contains strings and expressions.  Strings represent variable names,
   * and expressions represent constant expressions.
   */
  private List arguments;

  /*
   * true if this function can (directly or indirectly) be called from one of its function bodies.
   */
  private boolean isRecursive;

  /*
   * true if this function is external.
   */
  private boolean isExternal;

  /*
   * true if this function is an SQL adapter extension.
   */
  private boolean isSqlAdapterExtension;

  /*
   * true if this function is an SQL UPDATE function
   */
  private boolean isSqlUpdate;

  /*
   * true if this function is a native function.
   */
  private boolean isNative;

  /*
   * true if this function is updating.
   */
  private boolean isUpdating;
  
  /**
   * if bitSet.get(i) then arguments.get(i) is a constant Expression.
   *
   * if !bitSet.get(i) then arguments.get(i) is a variable name String.
   */
  private BitSet bitSet;

  private SourceId sourceId;

  private PassThroughInfo passThroughInfo;

  private ExprInfo exprInfo;
  
  static Class xFunctionClass;

  /**
   * For calls that are not SQL updates. Those calls go through the constructor that takes a SQL
   * source ID.
   */
  XFunction (FunctionCall funcCall, String targetVariable) throws XQueryException
  {
    super (funcCall, targetVariable);
    assert (! funcCall.isSQLUpdate());
  }

  /**
   * A SQL UPDATE call needs the SQL source it writes to. getSourceId only answers for calls built
   * this way.
   */
  XFunction (FunctionCall funcCall, String targetVariable, SourceId sourceId) throws XQueryException
  {
    super (funcCall, targetVariable);
    assert (funcCall.isSQLUpdate());
    assert (sourceId != null);
    assert (sourceId.isSql());
    this.sourceId = sourceId;
  }

  XFunction (FunctionCall funcCall, String targetVariable, PassThroughInfo passThroughInfo) throws XQueryException
  {
    super (funcCall, targetVariable);
    assert (! funcCall.isSQLUpdate());
    assert (passThroughInfo != null);
    // None of these flags may be set for a pass-through call when it reaches this point.
    assert (!isSqlAdapterExtension && !isExternal && !isUpdating && !isSqlUpdate && !isNative);

    this.passThroughInfo = passThroughInfo;
    // The adapter-extension flag comes from the pass-through info. It replaces whatever the field
    // held after the superclass constructor ran.
    this.isSqlAdapterExtension = passThroughInfo.isSqlAdapterExtension();
  }

  public String getName ()
  {
    return name;
  }

  public QName getNameAsQName ()
  {
    return nameAsQName;
  }

  /**
   * Returns a List of arguments of type String and Expression.
   */
  public List getArguments ()
  {
    return arguments;
  }

  /**
   * Returns a list which only contains the arguments
   * which are variables.
   */
  public List getArgumentVariables ()
  {
    // Returns a new list of variable names in argument order. Constant arguments are skipped, and
    // no arguments gives an empty list.
    ArrayList l = new ArrayList ();
    int n = arguments.size ();
    if (n > 0) {
      for (int i = 0; i < n; i++) {
        if (isVariable (i)) {
          l.add (arguments.get (i));
        }
      }
    }
    return l;
  }

  /**
   * Returns the number of arguments for this function call.
   */
  public int nrOfArguments ()
  {
    return arguments.size ();
  }

  /**
   * Returns true if argument i is a constant.
   */
  public boolean isConstant (int i)
  {
    // With no arguments the bit set is never created, so this range check is what keeps an empty
    // call away from it.
    assert (i >= 0 && i < arguments.size ());
    return bitSet.get (i);
  }

  /**
   * Returns true if argument i is a variable.
   */
  public boolean isVariable (int i)
  {
    assert (i >= 0 && i < arguments.size ());
    return ! bitSet.get (i);
  }

  /**
   * Returns true if any called user-defined function can (directly or indirectly)
   * be called by one of its own function bodies.
   */
  public boolean isRecursive ()
  {
    return isRecursive;
  }

  /**
   * Returns true if this is an external function.
   */
  public boolean isExternal ()
  {
    return isExternal;
  }

  public boolean isSqlAdapterExtension()
  {
    return isSqlAdapterExtension;
  }

  public boolean isSqlUpdate()
  {
    return isSqlUpdate;
  }

  public boolean isNative()
  {
    return isNative;
  }

  public boolean isUpdating()
  {
    return isUpdating;
  }

  public boolean isPassThrough()
  {
    return passThroughInfo != null;
  }

  public PassThroughInfo getPassThroughInfo()
  {
    assert (passThroughInfo != null);
    return passThroughInfo;
  }

  /**
   * Returns the declaration of this function.
   */
  public FunctionDecl getFunctionDeclaration()
  {
    // The cast holds because setExpression accepts only function call expressions.
    return ExprUtil.getFunctionDecl ((FunctionCall) getExpression ());
  }

  /**
   * The source ID for an updating operator.
   */
  public SourceId getSourceId()
  {
    // Only valid for SQL update calls, which are the only ones given a source ID.
    assert (isSqlUpdate);
    assert (sourceId != null);
    assert (sourceId.isSql());
    return sourceId;
  }

  public void setExpression (final Expression expr) throws XQueryException
  {
    assert (expr != null);
    // 32 is the function call expression kind
    assert (expr.getExpressionKind () == Expression.FUNCTION_CALL);
    // A pass-through operator may only take a call that is itself pass-through.
    assert (passThroughInfo == null || ExprUtil.isPassThrough((FunctionCall) expr));

    super.setExpression (expr);
    FunctionCall func = (FunctionCall)expr;
    nameAsQName = func.getName ();
    assert (nameAsQName.getNamespaceURI () != null);
    // The key combines namespace, local name and arity, so calls that differ only in arity get
    // different names.
    name = getAlgebraName (func);
    calculateArgumentVariables (func);
    // Reset first because setExpression can run again on the same operator. After that, one
    // recursive or external declaration is enough to mark the call.
    isRecursive = false;
    isExternal = false;
    FunctionDecl[] funcDecls = func.getFunctionDeclarations ();
    for (int i = 0; i < funcDecls.length; i++) {
      if (funcDecls[i].isRecursive ()) {
        isRecursive = true;
      }
      if (funcDecls[i].isExternal ()) {
        isExternal = true;
      }
    }
    isSqlAdapterExtension = func.isSQLAdaptorExtension();
    isSqlUpdate = func.isSQLUpdate();
    isNative = func.isNative();
    // Read from the first declaration only, so at least one declaration must exist.
    isUpdating = funcDecls[0].isUpdatingFunction();

    // Pass-through functions use the ExprInfo of their PassThroughInfo;
    // other functions get a new ExprInfo object.
    exprInfo = (passThroughInfo != null) ? passThroughInfo.getExprInfo() : new ExprInfo();
  }

  public void accept (final AlgebraVisitor algVis) throws XQueryException
  {
    algVis.visit (this);
  }

  public int getOperatorKind ()
  {
    return XOperator.XFUNCTION;
  }

  protected String getOperatorName()
  {
    return "XFunction";
  }

  public static String getAlgebraName (final FunctionDecl funcDecl)
  {
    assert (funcDecl != null);
    return getAlgebraName (funcDecl.getName (), funcDecl.nrOfParameters ());
  }

  public static String getAlgebraName (final FunctionCall funcCall)
  {
    assert (funcCall != null);
    return getAlgebraName (funcCall.getName (), funcCall.nrOfArguments ());
  }

  /**
   * A declaration and a call with the same name and arity map to the same key. For example,
   * namespace "urn:a", local part "f" and 2 parameters give "{urn:a}f(2)".
   */
  private static String getAlgebraName (final QName name, final int nrOfParameters)
  {
    assert (name != null);
    return new StringBuffer ()
      .append ('{').append (name.getNamespaceURI ()).append ('}')
      .append (name.getLocalPart ()).append ('(').append (nrOfParameters).append (')')
      .toString ();
  }

  public ExprInfo getExprInfo()
  {
      assert (exprInfo != null);
      return exprInfo;
  }

  public XOperator cloneOperator() throws XQueryException
  {
    String targetVariableName = getTargetVariable();
    FunctionCall func = (FunctionCall) getExpression().cloneExpression();

    // Only SQL updates carry a source ID, so its presence picks the update constructor.
    // Pass-through info is copied below instead.
    XFunction f =
      (sourceId == null) ? new XFunction(func, targetVariableName) : new XFunction(func, targetVariableName, sourceId);

    f.name = name;
    f.nameAsQName = nameAsQName.cloneQName();
    // New list, but the strings and expressions in it are shared with the original.
    f.arguments = new ArrayList(arguments.size());
    f.arguments.addAll(arguments);
    f.isExternal = isExternal;
    f.isNative = isNative;
    f.isSqlAdapterExtension = isSqlAdapterExtension;
    f.isSqlUpdate = isSqlUpdate;
    f.isRecursive = isRecursive;
    // Cloned so that changes to one operator's bits do not reach the other. It may be null when
    // the call had no arguments.
    f.bitSet = (bitSet != null) ? (BitSet) bitSet.clone() : null;
    // Shared with the original, not copied.
    f.passThroughInfo = passThroughInfo;
    cloneCommonProperaties(f);
    cloneCommonProperties(f);
    return f;
  }

  /**
   * Calculates the variables from the FunctionCall.
   */
  private void calculateArgumentVariables (final FunctionCall func)
  {
    assert (func != null);
    if (func.hasArguments ()) {
      ExpressionList args = func.getArguments ();
      arguments = new ArrayList (args.size ());
      bitSet = new BitSet (args.size ());
      ExpressionIterator iter = args.iterator ();
      int i = 0;
      while (iter.hasNext ()) {
        Expression expr = iter.next ();
        // 71 is the variable name expression kind
        assert (expr.getExpressionKind () == Expression.VAR_NAME ||
                ExprUtil.isLiteralOrSequenceOfLiterals(expr));
        if (expr.getExpressionKind () == Expression.VAR_NAME) {
          VarName varName = (VarName) expr;
          // Only the local part of the variable name is kept.
          arguments.add (varName.getName ().getLocalPart ());
        }
        else {
          arguments.add (expr);
          // A set bit marks a constant. Bits left clear mark variable names.
          bitSet.set (i);
        }
        i++;
      }
    }
    else {
      // The shared immutable empty list. Nothing may be added to it.
      arguments = Collections.EMPTY_LIST;
    }
  }

/**
 * Wraps the checked ClassNotFoundException in an unchecked error that keeps it as the cause, so
 * callers need no try block.
 */
static Class classForName(String className) {
try {
return Class.forName(className);
} catch (ClassNotFoundException x) {
throw (NoClassDefFoundError) new NoClassDefFoundError().
initCause(x);
}
}


}
