package com.ellefen.xquery;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Maps variable names to their declarations in nested scopes. A name declared in an inner scope
 * hides the same name of the enclosing scopes until that inner scope ends. Names are compared by
 * QName.getValueKey() (namespace URI and local part), taken when the variable is added.
 */
public class VariableContext {
  /**
   * One map per open scope; index 0 is the outermost scope, which is always present.
   */
  private final ArrayList scopes = new ArrayList();

  public VariableContext() {
    restoreDefaults();
  }

  /**
   * Back to a single, empty outermost scope.
   */
  public void restoreDefaults() {
    scopes.clear();
    scopes.add(new HashMap());
  }

  public void beginVariableScope() {
    scopes.add(new HashMap());
  }

  /**
   * Ends the innermost scope and forgets the variables added in it.
   */
  public void endVariableScope() {
    assert scopes.size() > 1;
    scopes.remove(scopes.size() - 1);
  }

  /**
   * Adds the variable under its current name to the innermost scope.
   */
  public void addVariable(VarDecl varDecl) {
    addVariable(varDecl.getName(), varDecl);
  }

  /**
   * Adds varDecl under the given name to the innermost scope.
   */
  public void addVariable(QName name, VarDecl varDecl) {
    ((HashMap) scopes.get(scopes.size() - 1)).put(name.getValueKey(), varDecl);
  }

  /**
   * The declaration in scope for name, searched from the innermost scope out; null if none.
   */
  public VarDecl getVariable(QName name) {
    Object key = name.getValueKey();
    for (int i = scopes.size() - 1; i >= 0; i--) {
      VarDecl varDecl = (VarDecl) ((HashMap) scopes.get(i)).get(key);
      if (varDecl != null) {
        return varDecl;
      }
    }
    return null;
  }

  /**
   * Whether any variable is in scope.
   */
  public boolean hasInScopeVariables() {
    for (int i = 0; i < scopes.size(); i++) {
      if (!((HashMap) scopes.get(i)).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Iterates over the VarDecls of another iterator that pass accept().
   */
  private abstract static class FilterVariableIterator implements Iterator {
    private final Iterator it;
    private VarDecl next;

    FilterVariableIterator(Iterator it) {
      this.it = it;
      advance();
    }

    protected abstract boolean accept(VarDecl varDecl);

    private void advance() {
      next = null;
      while (it.hasNext()) {
        VarDecl varDecl = (VarDecl) it.next();
        if (accept(varDecl)) {
          next = varDecl;
          return;
        }
      }
    }

    public boolean hasNext() {
      return next != null;
    }

    public Object next() {
      if (next == null) {
        throw new NoSuchElementException();
      }
      VarDecl varDecl = next;
      advance();
      return varDecl;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * The external variables (declare variable $x external) among the given VarDecls.
   */
  public static class ExternalVariableIterator extends FilterVariableIterator {
    public ExternalVariableIterator(Iterator it) {
      super(it);
    }

    protected boolean accept(VarDecl varDecl) {
      return varDecl.isExternal();
    }
  }

  /**
   * The prolog variables, internal and external, among the given VarDecls.
   */
  public static class PrologVariableIterator extends FilterVariableIterator {
    public PrologVariableIterator(Iterator it) {
      super(it);
    }

    protected boolean accept(VarDecl varDecl) {
      return varDecl.isProlog();
    }
  }
}
