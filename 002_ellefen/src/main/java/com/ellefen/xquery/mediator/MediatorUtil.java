package com.ellefen.xquery.mediator;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.algebra.ExprUtil;
import com.ellefen.xquery.util.StringUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class containing all the utility/helper methods
 * for the Mediator. It is implemented as a stateless
 * class.
 */
public class MediatorUtil {
  
  /**
   * Compare URI to detect conflict
   * 
   * @param uri1
   * @param uri2
   * @return true if equal or both null, otherwise false
   */
  private static boolean isEqualURI(String uri1, String uri2) {
    // one is null, other is not, so !=
    //both are equal or  null -> equal
    boolean result = true;
    // This is an exact, case-sensitive comparison. Two nulls count as equal, so two modules that
    // both leave a setting undeclared do not conflict.
    if(uri1 != null && uri2 != null) {
      result = (uri1.compareTo(uri2) == 0);
    }
    else if(uri1 != null && uri2 == null || uri1 == null && uri2 != null) {
      result = false;
    }
    return result;
  }

  /**
   * Each is*Conflict check expects two distinct contexts and returns true when their settings
   * differ.
   */
  public static boolean isDefaultFunctionNamespaceConflict(ModuleStaticContext msc1, ModuleStaticContext msc2) {
    assert msc1 != null;
    assert msc2 != null;
    assert msc1 != msc2;

    return !isEqualURI(msc1.getDefaultFunctionNamespace(), msc2.getDefaultFunctionNamespace());
  }

  public static boolean isDefaultElementTypeNamespaceConflict(ModuleStaticContext msc1, ModuleStaticContext msc2) {
    assert msc1 != null;
    assert msc2 != null;
    assert msc1 != msc2;

    return !isEqualURI(msc1.getDefaultElementTypeNamespace(), msc2.getDefaultElementTypeNamespace());
  }

  /**
   * Look in the passed context if the prefix is already binded to an uri different
   * of the passed.
   * 
   * @param msc
   * @param prefix
   * @param uri
   * @return false if prefix is unbinded or binded to the passed uri, true otherwise
   */
  private static boolean isNamespaceConflict(ModuleStaticContext msc, 
                                             String prefix, String uri) {
    assert msc != null;
    assert prefix != null;
    assert uri != null;

    boolean result = false;
    
    Map inscopeBinding = msc.getInScopeNamespaces();
    assert inscopeBinding != null;

    // An unbound prefix is never a conflict; only a binding to a different URI is.
    NamespaceContext.NamespaceDeclaration nd = (NamespaceContext.NamespaceDeclaration) inscopeBinding.get(prefix);
    if(nd != null) {
      String val = nd.uri;
      assert val != null;
      result = ((val.compareTo(uri)) != 0);
    }
    return result;
  }

  /**
   * 
   * @param msc1
   * @param msc2
   * @return true if a prefix binded in msc1 is binded to another uri than the one in msc2
   */
  public static boolean isNamespaceConflict(ModuleStaticContext msc1, 
                                            ModuleStaticContext msc2) {
    assert msc1 != null;
    assert msc2 != null;
    assert msc1 != msc2;

    boolean res = false;
    Map bindings = msc1.getInScopeNamespaces();
    assert bindings != null;
    Iterator iter = bindings.entrySet().iterator();
    // The loop stops at the first conflicting prefix. Checking only the prefixes bound in msc1 is
    // enough, because a prefix bound in just one context cannot conflict.
    while(iter.hasNext() && !res) {
      Map.Entry entry = (Map.Entry) iter.next();
      // entry is a prefix->namespace declaration
      String prefix = (String) entry.getKey();
      NamespaceContext.NamespaceDeclaration nd = (NamespaceContext.NamespaceDeclaration) entry.getValue();
      assert nd != null;
      String uri = nd.uri;
      // Entries with a null prefix are skipped.
      if(prefix != null) {
        res = isNamespaceConflict(msc2, prefix, uri);
      }
    }
    return res;
  }

  public static boolean isBaseUriConflict(ModuleStaticContext msc1, ModuleStaticContext msc2) {
    assert msc1 != null;
    assert msc2 != null;
    assert msc1 != msc2;

    return !isEqualURI(msc1.getBaseURI(), msc2.getBaseURI());
  }

  public static boolean isDefaultCollationConflict(ModuleStaticContext msc1, ModuleStaticContext msc2) {
    assert msc1 != null;
    assert msc2 != null;
    assert msc1 != msc2;

    return !isEqualURI(msc1.getDefaultCollation(), msc2.getDefaultCollation());
  }

  public static boolean isOrderingModeConflict(ModuleStaticContext msc1, ModuleStaticContext msc2) {
    assert msc1 != null;
    assert msc2 != null;
    assert msc1 != msc2;

    return (msc1.getOrderingMode() != msc2.getOrderingMode());
  }
  
  /**
   * Determine if the uri is part of the update namespace
   * 
   * @param uri
   * @return true if uri starts with the update namespace prefix
   */
  public static boolean isUriUpdated(String uri) {
    boolean result = false;
    if(uri != null) {
      // This is a plain prefix test, so any URI starting with this text counts, and null is never
      // an update URI.
      result = uri.startsWith("ellefen-update:");
    }
    return result;
  }
 
  /**
   * Filter use by mergeNamespaces() in order to put namespace
   * inside the msc1 static context
   *
   */
  private static class StaticContextMergeNamespacesFilter extends StaticContext.FalseFilter {
    /**
     * The filter holds no state, so one shared instance serves every merge.
     */
    private static final StaticContext.Filter Singleton = new StaticContextMergeNamespacesFilter();
    private static StaticContext.Filter getInstance() { return Singleton; }
    /**
     * Only namespace declarations are accepted; every other part of the context is left to the
     * base filter's answer.
     */
    public boolean acceptNamespaces() throws XQueryException {
      return true;
    }
  }
  
  /** 
   * Merge the specified namespaces of msc1 and msc2.
   * 
   * @param msc1 receives the merged namespaces
   * @param msc2 namespaces to merge into msc1
   * 
   * @exception XQueryException raised by StaticContext method
   */
  private static void mergeNamespaces(ModuleStaticContext msc1, ModuleStaticContext msc2) 
  throws XQueryException {
    assert msc1 != null;
    assert msc2 != null;
    assert msc1 != msc2;
    
    msc1.merge(msc2, StaticContextMergeNamespacesFilter.getInstance());
  }

  /** 
   * Merge the specified importedModules entries of msc1 and msc2.
   * 
   * @param msc1 receives the merged namespaces
   * @param msc2 namespaces to merge into msc1
   * 
   * @exception XQueryException raised by StaticContext method
   */
  private static void mergeImportedModules(ModuleStaticContext msc1, ModuleStaticContext msc2) 
  throws XQueryException {
    assert msc1 != null;
    assert msc2 != null;
    assert msc1 != msc2;
    // module URI and location of msc1, compared by string equality
    String msc1ModuleURI = msc1.getModuleURI();
    String msc1LocationURI = msc1.getLocationURI();
    
    // copy the entries of msc2 into msc1
    Iterator iter = msc2.getImportedModuleEntries();   
    while(iter.hasNext()) {
      // iterate on {namespace, string[]}
      Map.Entry entry = (Map.Entry) iter.next();
      // entry is a namespace->modulegroup
      String namespace = (String) entry.getKey();
      assert namespace != null;
      String[] moduleGroup = (String[]) entry.getValue();
      // Element 0 is the module kind and the remaining elements are location URIs. A group that
      // holds only the kind adds no import.
      String kind = moduleGroup[0];
      // skip the kind and loop on the location URI (even if empty)
      for (int i = 1; i < moduleGroup.length; i++) {
        String toImportedLocation = moduleGroup[i];
        assert toImportedLocation != null;
        // skip if the entry is msc1 itself
        if(StringUtility.equals(namespace, msc1ModuleURI)
            && StringUtility.equals(toImportedLocation, msc1LocationURI)) {
          // Without this check msc1 would list an import of its own module.
          continue;
        }
        msc1.addImportedModule(kind, namespace, toImportedLocation);
      }
    }
  }

  /**
   * Merge the specified namespaces and imported module of msc1 and msc2.
   * 
   * @param msc1 receives the merged elements
   * @param msc2 elements to merge into msc1
   * 
   * @exception XQueryException raised by StaticContext method
   */
  public static void merge(ModuleStaticContext msc1, ModuleStaticContext msc2) 
  throws XQueryException {
    assert msc1 != null;
    assert msc2 != null;
    assert msc1 != msc2;
    
    // merge namespaces
    mergeNamespaces(msc1, msc2);
    // merge imported-module
    mergeImportedModules(msc1, msc2);
  }
  
  /**
   * Rewrites every external prolog variable that has a default value, in every module, so that a
   * value supplied by the caller takes precedence over the default.
   */
  public static void preNormalizeDefaultVariableDeclarations(PrepareContextImpl pc) 
  throws XQueryException {

    assert pc != null;
    assert pc.getStaticContext() != null;
    assert pc.getAlgebraVarNameGenerator() != null;

    Iterator iModule = pc.getStaticContext().getModules();

    while(iModule.hasNext()) {
      // pre-normalize variable declarations of all module
      preNormalizeDefaultVariableDeclarations((ModuleStaticContext) iModule.next(), pc);
    }
  }
  
  private static void preNormalizeDefaultVariableDeclarations(ModuleStaticContext msc, PrepareContextImpl pc) 
  throws XQueryException {

    assert msc != null;
    assert pc != null;
    assert pc.getAlgebraVarNameGenerator() != null;

    // The declarations are collected into a separate list first because the loop below removes and
    // re-adds variables of the same module.
    List varDecls = getAllPrologVariables(msc); 
    for(Iterator i = varDecls.iterator(); i.hasNext(); ) {
      VarDecl varDecl = (VarDecl) i.next();
      assert varDecl.isExternal(true) && varDecl.getExpression() != null;
      
      QName varName = varDecl.getOriginalName();
      Expression value = varDecl.getExpression();
      // skip special vars
      if(value.getExpressionKind() == Expression.LITERAL
          || ExprUtil.isFnTrue(value) || ExprUtil.isFnFalse(value)) {
        // prune the current decl, it is added back below without expression
        msc.removeVariable(varDecl.getName());
        // keep the name and the original declaration expression as
        // the user default value expression
        pc.addDefaultVariableDeclaration(varName, value);
        // indicate the var is optional
        varDecl.setExpression(null);
        varDecl.setOptional();

        // The declaration is re-added after the change, so the module holds the optional
        // declaration without an expression. The default is then kept only in the prepare context.
        msc.addVariable(varDecl);
      }
      else {
        // For any other default, a new optional external variable with a generated name receives
        // the caller's value, and the original declaration becomes an internal one that reads it.
        String internalVarName = pc.getAlgebraVarNameGenerator().newVarName();

        VarDecl newVarDecl = null;
        if(varDecl.hasTypeDeclaration()) {
          // The type is cloned so the two declarations do not share one type node.
          SequenceType type = (SequenceType) varDecl.getTypeDeclaration().cloneExpression();
          newVarDecl = ExprUtil.createOptionalExternalVarDecl(internalVarName, varName, type);
        }
        else {
          newVarDecl = ExprUtil.createOptionalExternalVarDecl(internalVarName, varName);
        }
        msc.addVariable(newVarDecl);
        QName newVarName = newVarDecl.getName();

        FunctionCall fctExists = ExprUtil.createFunctionCallIsBound(newVarName.getLocalPart());

        VarName vName = new VarName(newVarName);
        vName.setVariableDeclaration(newVarDecl);

        // For example, an external $x with default 5 becomes $x := if (the generated variable is
        // bound) then the generated variable else 5.
        IfExpr ie = new IfExpr(fctExists, vName, value);
        varDecl.setExpression(ie);
        // $x is no longer external, so a caller supplies its value through the generated variable.
        varDecl.setExternal(false);
      }
    }
  }
  
  /**
   * 
   * @param msc
   * @return the list of "external exist" global variables
   */
  private static List getAllPrologVariables(ModuleStaticContext msc) {
    List result = new ArrayList();
    for(Iterator iter = msc.getPrologVariables(); iter.hasNext(); ) {
      VarDecl varDecl = (VarDecl) iter.next();
      // Only external declarations that carry a default expression are returned; externals without
      // a default are left untouched.
      if(varDecl.isExternal(true) && varDecl.getExpression() != null) {
        result.add(varDecl);
      }
    }
    return result;
  }

  
}
