package com.ellefen.xquery;

import com.ellefen.xquery.expr.BaseURIDecl;
import com.ellefen.xquery.expr.BoundarySpaceDecl;
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.CopyNamespacesDecl;
import com.ellefen.xquery.expr.DefaultCollationDecl;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DefaultNamespaceDecl;
import com.ellefen.xquery.expr.EmptyOrderDecl;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.ModuleImport;
import com.ellefen.xquery.expr.NamespaceDecl;
import com.ellefen.xquery.expr.OrderingModeDecl;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.RevalidationDecl;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.util.AppendIterator;
import com.ellefen.xquery.util.EmptyIterator;
import com.ellefen.xquery.util.FilterIterator;
import com.ellefen.xquery.util.StringUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Contains the static context for a query module.</p>
 * 此staticcontext被包含于module
 *
 * <p>Note that for no-module queries the query's module is the
 * main module.</p>
 */
public final class ModuleStaticContext extends StaticContext.ModuleProperties implements FunctionContext {

    //----------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------

    /**
     * A zero length array of StaticContexts.
     * 空的staticcontext
     * 
     */
    public static final ModuleStaticContext[] EmptyArray = new ModuleStaticContext[0];

    /**
     * An empty Map.
     */
    private static final Map EmptyMap = Collections.EMPTY_MAP;    
    
    /**
     * Built-in functions.
     */
    static final FunctionContext BuiltInFunctions
    = BuiltInFunctionContext.newInstance();
    
    //----------------------------------------------------------------
    // Data members
    //----------------------------------------------------------------

    /**
     * The URI of the module, can be null for the main module.
     */
    private String moduleURI;
    
    /**
     * The prefix used for the module, can be null when the moduleURI is null.
     */
    private String modulePrefix;
    
    /**
     * The static context.
     */
    private StaticContext staticContext;
    
    /**
     * The location URI of the module, can be null for an unknown location.
     */
    private String locationURI;

    /**
     * <p>5.8, 5.8.4 This property contains the function references that are
     * in scope. Built-in functions are automatically in scope.</p>
     */
    private Map userDefinedFunctions;
    
    /**
     * The set of imported modules, maps module URI to arrays holding
     * the namespace prefix followed by the module location URIs.
     */
    private Map importedModules;
    
    /**
     * The number of external variables.
     */
    private int nrOfExternalVariables;
    
    //----------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------

    /**
     * Creates a new ModuleStaticContext.
     */
    public ModuleStaticContext() {
        // The main module has no module URI, location or prefix.
        this(null, null, null);
    }

    /**
     * Creates a new ModuleStaticContext.
     */
    public ModuleStaticContext(String moduleURI, String locationURI, String modulePrefix) {
        this.moduleURI = moduleURI;
        this.locationURI = locationURI;
        this.modulePrefix = modulePrefix;
        // Every module-level property starts undeclared, so the getters fall back to the static
        // context's defaults.
        restoreDefaults();
    }

    //----------------------------------------------------------------
    // Miscellaneous
    //----------------------------------------------------------------

    public void restoreDefaults() {
        super.restoreDefaults();

        baseURI = null;
        boundarySpacePolicy = null;
        constructionMode = null;
        copyNamespacesPreserveMode = null;
        copyNamespacesInheritMode = null;
        defaultCollation = null;
        defaultEmptyOrder = null;
        orderingMode = null;
        revalidationMode = null;
        // The shared immutable EmptyMap marks "nothing declared yet". Every writer swaps in its
        // own map before putting, and readers test for it by identity.
        importedModules = EmptyMap;
        userDefinedFunctions = EmptyMap;
        variables = EmptyMap;
        nrOfExternalVariables = 0;
    }


    //----------------------------------------------------------------
    // Modules
    //----------------------------------------------------------------

    /**
     * Returns the URI of the module, can return null for the main module.
     */
    public String getModuleURI() {
        return moduleURI;
    }

    /**
     * Returns the prefix of the module, can return null when the
     * {@link #getModuleURI() moduleURI} is null.
     */
    public String getModulePrefix() {
        return modulePrefix;
    }
    
    /**
     * Changes the module. The static context is notified when the
     * module URI or the location URI differs from the current one.
     */
    public void changeModule(String newModuleURI, String newLocationURI, String newModulePrefix) {
        if (StringUtility.equals(moduleURI, newModuleURI) && StringUtility.equals(locationURI, newLocationURI)) {
            return;
        }
        // Notified before the fields change, so the static context still sees the old URI through
        // this and receives the new one as the argument. A change of prefix alone neither notifies
        // nor updates the prefix. This requires setStaticContext to have run.
        staticContext.moduleChanged(this, newModuleURI);
        moduleURI = newModuleURI;
        locationURI = newLocationURI;
        modulePrefix = newModulePrefix;
    }
    
    /**
     * Returns the static context of this module static context.
     */
    public StaticContext getStaticContext() {
        return staticContext;
    }
    
    /**
     * Sets the static context for this module static context.
     */
     void setStaticContext(StaticContext staticContext) {
        // The static context can be set only once and never to null; assertions guard both.
        assert staticContext != null;
        assert this.staticContext == null;
        this.staticContext = staticContext;
    }
    
    public String toString() {
        return moduleURI == null
        ? ":main:"
        : moduleURI + ( locationURI == null ? "" : (" at " + locationURI) );
    }
    
    /**
     * Returns the location of the module, may return null when, for example,
     * the module's location is unknown.
     */
    public String getLocationURI() {
        return locationURI;
    }
    
    //----------------------------------------------------------------
    // StaticContext.ModuleProperties
    //----------------------------------------------------------------

    public String getBaseURI() {
        // A null field means the module's prolog did not declare the setting. The value then falls
        // back to the static context's module defaults, so setStaticContext must have been called
        // first. The same pattern applies to the getters below.
        if (baseURI == null) {
            return staticContext.moduleDefaults.baseURI;
        }
        return baseURI;
    }
    
    public int getBoundarySpacePolicy() {
        if (boundarySpacePolicy == null) {
            return staticContext.moduleDefaults.boundarySpacePolicy;
        }
        return boundarySpacePolicy;
    }
    
    public int getConstructionMode() {
        if (constructionMode == null) {
            return staticContext.moduleDefaults.constructionMode;
        }
        return constructionMode;
    }
    
    public boolean isCopyNamespacesPreserveModeEnabled() {
        if (copyNamespacesPreserveMode == null) {
            return staticContext.moduleDefaults.copyNamespacesPreserveMode;
        }
        return copyNamespacesPreserveMode;
    }
    
    public boolean isCopyNamespacesInheritModeEnabled() {
        if (copyNamespacesInheritMode == null) {
            return staticContext.moduleDefaults.copyNamespacesInheritMode;
        }
        return copyNamespacesInheritMode;
    }
    
    public String getDefaultCollation() {
        if (defaultCollation == null) {
            return staticContext.moduleDefaults.defaultCollation;
        }
        return defaultCollation;
    }
    
    public int getDefaultEmptyOrder() {
        if (defaultEmptyOrder == null) {
            return staticContext.moduleDefaults.defaultEmptyOrder;
        }
        return defaultEmptyOrder.intValue();
    }
    
    public int getRevalidationMode() {
        if (revalidationMode == null) {
            return staticContext.moduleDefaults.revalidationMode;
        }
        return revalidationMode;
    }
    
    //----------------------------------------------------------------
    // FunctionContext
    //----------------------------------------------------------------

    public void addFunction(FunctionDecl function) {
        assert function != null;
        if (userDefinedFunctions == EmptyMap) {
            userDefinedFunctions = new LinkedHashMap();
        }

        QName name = function.getName();
        Object key = name.getValueKey();
        FunctionDecl[] functions = (FunctionDecl[]) userDefinedFunctions.get(key);
        if (functions == null) {
            // This is the first function with this name
            userDefinedFunctions.put(key, new FunctionDecl[]{function});
            return;
        }
        
        // We already know functions with the name name. there are
        // two cases:
        //
        // 1. There already is a function with the same number of
        // arguments, we redefine the function.
        // 2. There is no function with the same number of arguments,
        // we add the function to the list.

        int size = function.nrOfParameters();
        for (int i = 0; i < functions.length; i++) {
            if (size == functions[i].nrOfParameters()) {
              // The array is replaced in place rather than copied, so every holder of this array
              // sees the new declaration. That includes arrays already returned by getFunction or
              // getUserDefinedFunction, and any context that took the array over through merge.
              functions[i] = function;
              return;
            }
        }
        
        // The name and the number of parameters is unique, add the function
        // to the end.
        FunctionDecl[] newFunctions = new FunctionDecl[functions.length + 1];
        System.arraycopy(functions, 0, newFunctions, 0, functions.length);
        newFunctions[functions.length] = function;
        userDefinedFunctions.put(key, newFunctions);
    }
    
    public Iterator getExternalUserDefinedFunctions() {
        // Each map value is an array of declarations for one name. The iterator flattens these
        // arrays and keeps only external functions.
        if (userDefinedFunctions == EmptyMap || userDefinedFunctions.isEmpty()) {
          return EmptyIterator.Instance;
        }
        Iterator functions = userDefinedFunctions.values().iterator();
        return new ExternalUserDefinedFunctionIterator(functions);
    }
    
    public FunctionDecl[] getFunction(QName name, int size) {
        // Once the name has any user defined entry, the built-in functions of that name are never
        // consulted. Removing the last user function keeps the key with an empty array, so that
        // name then yields an empty result instead of the built-ins.
        FunctionDecl[] functions = userDefinedFunctions == EmptyMap ? null : (FunctionDecl[])userDefinedFunctions.get(name.getValueKey());
        if (functions == null) {
            functions = BuiltInFunctions.getFunction(name, size);
        }
        assert functions != null;
        if (functions.length == 0) {
            // Quick check
            return functions;
        }
        // Returns the stored array itself, not a copy. Callers that write into it change this
        // context.
        if (functions.length == 1 && functions[0].nrOfParameters() == size) {
            // Quick check
            return functions;
        }
        
        // Get all functions with the size number of parameters
        FunctionDecl[] result = EmptyFunctionDeclArray;
        for (int i = 0; i < functions.length; i++) {
            if (functions[i].nrOfParameters() == size) {
                FunctionDecl[] newResult = new FunctionDecl[result.length + 1];
                System.arraycopy(result, 0, newResult, 0, result.length);
                newResult[result.length] = functions[i];
                result = newResult;
            }
        }
        return result;
    }
    
    public FunctionDecl[] getFunction(QName name) {
        FunctionDecl[] functions = userDefinedFunctions == EmptyMap ? null : (FunctionDecl[])userDefinedFunctions.get(name.getValueKey());
        if (functions == null) {
            functions = BuiltInFunctions.getFunction(name);
        }
        return functions;
    }

    public FunctionDecl removeUserDefinedFunction(QName name, int size) {
        // This function can only be called to undefine a user defined
        // function and is therefore designed around those restrictions:
        // - Built-ins do not need to be searched because they cannot
        //   be removed.
        // - When the last function of a particular name is removed,
        //   the key is not removed from the hash table.
        FunctionDecl[] functions = userDefinedFunctions == EmptyMap ? null : (FunctionDecl[])userDefinedFunctions.get(name.getValueKey());
        if (functions == null) {
            return null;
        }
        
        for (int i = 0; i < functions.length; i++) {
            if (functions[i].nrOfParameters() == size) {
                FunctionDecl function = functions[i];

                // We know i < functions.length
                FunctionDecl[] newFunctions = new FunctionDecl[functions.length - 1];
                System.arraycopy(functions, 0, newFunctions, 0, i);
                // Copies the elements after i down by one. Removing index 1 of [f0, f1, f2] gives
                // [f0, f2]. The key stays even if the array becomes empty.
                System.arraycopy(functions, i + 1, newFunctions, i, functions.length - i - 1);
                userDefinedFunctions.put(name.getValueKey(), newFunctions);
                return function;
            }
        }
        return null;
    }
    
    public FunctionDecl[] getUserDefinedFunction(QName name) {
        // Yields an empty array when nothing has been declared in this module at all, but null
        // when other functions exist and this name is not among them.
        return userDefinedFunctions == EmptyMap ? EmptyFunctionDeclArray : (FunctionDecl[])userDefinedFunctions.get(name.getValueKey());
    }
    
    public Iterator getFunctions() {
        return new AllFunctionIterator(this);
    }
    
    public Iterator getUserDefinedFunctions() {
        return getUserDefinedFunctions(false);
    }
        
    /**
     * Returns all user defined functions, optionally iterating over a copy.
     */
    public Iterator getUserDefinedFunctions(boolean clone) {
        if (userDefinedFunctions == EmptyMap || userDefinedFunctions.isEmpty()) {
            return EmptyIterator.Instance;
        }
        else if (clone) {
            // Iterate over a copy so the map can be modified while iterating.
            LinkedHashMap functions = new LinkedHashMap(userDefinedFunctions);
            return new FunctionDeclArrayIterator(functions.values().iterator());
        }
        return new FunctionDeclArrayIterator(userDefinedFunctions.values().iterator());
    }
    
    public boolean isInScopeFunction(QName name) {
        boolean result = userDefinedFunctions == EmptyMap ? false : userDefinedFunctions.containsKey(name.getValueKey());
        if (!result) {
            result = BuiltInFunctions.isInScopeFunction(name);
        }
        return result;
    }
    
    public boolean isInScopeFunction(QName name, int size) {
        // As in getFunction, a user defined entry for the name hides built-ins of that name, even
        // when none of its arities match.
        FunctionDecl[] functions = userDefinedFunctions == EmptyMap ? null : (FunctionDecl[])userDefinedFunctions.get(name.getValueKey());
        if (functions == null) {
            return BuiltInFunctions.isInScopeFunction(name, size);
        }
        
        for (int i = 0; i < functions.length; i++) {
            if (functions[i].nrOfParameters() == size) {
                return true;
            }
        }
        return false;
    }
    
    //----------------------------------------------------------------
    // ModuleStaticContext
    //----------------------------------------------------------------

    /**
     * Adds that this module imported the module identified by
     * the moduleURI from the specified location and with the
     * prefix.
     * 
     * @param modulePrefix the prefix used for the imported module
     * @param moduleURI the URI of the imported module
     * @param moduleLocation the location of the imported module
     */
    public void addImportedModule(String modulePrefix, String moduleURI, String moduleLocation) {
        assert moduleURI != null;
        assert moduleLocation != null;
        
        String[] locations = null;
        if (importedModules == EmptyMap) {
          importedModules = new HashMap();
          // The prefix is stored only with the first import of a URI. Later imports of the same
          // URI add locations but keep the first prefix.
          locations = new String[] { modulePrefix, moduleLocation };
          importedModules.put(moduleURI, locations);
          return;
        }
        
        locations = (String[])importedModules.get(moduleURI);
        if (locations == null) {
            locations = new String[] { modulePrefix, moduleLocation };
            importedModules.put(moduleURI, locations);
            return;
        }

        // Check whether we already have the location
        // skip the first entry because it is the import prefix
        for (int i = 1; i < locations.length; i++) {
            if (moduleLocation.equals(locations[i])) {
                return;
            }
        }
        
        // Add the location to the array
        String[] newLocations = new String[locations.length + 1];
        System.arraycopy(locations, 0, newLocations, 0, locations.length);
        newLocations[locations.length] = moduleLocation;
        importedModules.put(moduleURI, newLocations);
    }
    
    /**
     * Returns whether a module with the specified moduleURI
     * has been imported.
     */
    public boolean hasImportedModule(String moduleURI) {
        return importedModules.containsKey(moduleURI);
    }
    
    /**
     * Returns whether a module with the specified moduleURI
     * has been imported from the specified moduleLocation.
     */
    public boolean hasImportedModule(String moduleURI, String moduleLocation) {
        // A null URI counts as not imported. In that case the location is expected to be null too.
        if (moduleURI == null) {
            assert moduleLocation == null;
            return false;
        }
        
        String[] locations = (String[])importedModules.get(moduleURI);
        if (locations != null) {
            // Starts at index 1, because index 0 holds the stored prefix and only the locations
            // take part in the comparison.
            for (int i = 1; i < locations.length; i++) {
                if (StringUtility.equals(moduleLocation, locations[i])) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Returns the module prefix specified by the query for this module.
     * The first prefix specified by the query is returned.
     */
    public String getImportedModulePrefix(String moduleURI) {
        String[] locations = (String[])importedModules.get(moduleURI);
        if (locations != null) {
            assert locations.length > 0;
            return locations[0];
        }
        return null;
    }
    
    /**
     * Returns all imported modules.
     */
    public Iterator getImportedModules() {
        if (importedModules == EmptyMap) {
            return EmptyIterator.Instance;
        }
        // Keeps only those modules of the static context whose URI and location were recorded by
        // addImportedModule in this module.
        return new ImportedModuleIterator(staticContext.getModules());
    }
    
    /**
     * Returns the URIs of all imported modules.
     */
    public Iterator getImportedModuleURIs() {
        if (importedModules == EmptyMap) {
            return EmptyIterator.Instance;
        }
        return importedModules.keySet().iterator();
    }
        
    /**
     * Returns the all entries stored in the internal imported modules map.
     * The entry's key is the module's uri, the entry's value holds the
     * prefix used followed by one or many locations.
     */
    public Iterator getImportedModuleEntries() {
        if (importedModules == EmptyMap) {
            return EmptyIterator.Instance;
        }
        return importedModules.entrySet().iterator();
    }
    
    /**
     * Returns whether this module has any imported modules.
     */
    public boolean hasImportedModules() {
        // Also works before any import, because EmptyMap reports itself empty.
        return !importedModules.isEmpty();
    }

    //----------------------------------------------------------------
    // Namespaces
    //----------------------------------------------------------------

    /**
     * Takes over the default namespaces and the current namespaces
     * of the specified namespace context.
     */
    void setNamespaces(NamespaceContextImpl namespaces) {
        assert namespaces != null;

        defaultElementTypeNamespace = namespaces.getDefaultElementTypeNamespaceDeclaration();
        defaultFunctionNamespace = namespaces.getDefaultFunctionNamespaceDeclaration();
        
        // Some quick checks that the module does not
        // contain any non-global namespaces.
        Map currentNamespaces = namespaces.getCurrentNamespaces();
        assert currentNamespaces != null;
        assert checkNamespaces(currentNamespaces);
        // An empty map leaves any namespaces already held by this context in place.
        if (currentNamespaces.isEmpty()) {
          return;
        }
        this.namespaces = currentNamespaces;
    }
    
    /**
     * Ensures that all namespaces are global.
     */
    private boolean checkNamespaces(Map currentNamespaces) {
        Iterator nsIt = currentNamespaces.values().iterator();
        while (nsIt.hasNext()) {
            NamespaceContext.NamespaceDeclaration ns = (NamespaceContext.NamespaceDeclaration)nsIt.next();
            if (!ns.isGlobal()) {
                assert false;
                return false;
            }
        }
        return true;
    }
    
    //----------------------------------------------------------------
    // Variables
    //----------------------------------------------------------------

    /**
     * The prolog variables of this module, keyed by the value key of
     * their names.
     */
    private Map variables;

    /**
     * Returns the number of external variables.
     */
    public int nrOfExternalVariables() {
        return nrOfExternalVariables;
    }
    
    public int getOrderingMode() {
        if (orderingMode == null) {
            return staticContext.moduleDefaults.orderingMode;
        }
        return orderingMode;
    }

    //----------------------------------------------------------------
    // Prolog components
    //----------------------------------------------------------------

    /**
     * Adds a variable to the static context. Variables declared
     * global in the query's prolog are module properties.
     */
     public void addVariable(VarDecl variable) {
         assert variable != null;
         assert variable.isProlog();
         if (variables == EmptyMap) {
             variables = new HashMap();
         }
         VarDecl previousValue = (VarDecl) variables.put(variable.getName().getValueKey(), variable);
         // Keeps the counter in step with replacements. A new or replacing external variable adds
         // one, an internal one replacing an external subtracts one, and external-for-external or
         // internal-for-internal leaves it unchanged.
         if (variable.isExternal() && (previousValue == null || !previousValue.isExternal())) {
             ++nrOfExternalVariables;
         } else if (!variable.isExternal() && previousValue != null && previousValue.isExternal()) {
             --nrOfExternalVariables;
         }
     }
    
     public VarDecl removeVariable(QName name) {
         assert name != null;
         if (variables == EmptyMap) {
             return null;
         }
         VarDecl var = (VarDecl) variables.remove(name.getValueKey());
         if (var != null && var.isExternal()) {
             --nrOfExternalVariables;
         }
         return var;
     }
    
    
    /**
     * Removes all external variables from this module.
     */
    public void removeExternalVariables() {
        if (variables == EmptyMap) {
            return;
        }
        Iterator it = variables.entrySet().iterator();
        while (it.hasNext()) {
           Map.Entry entry = (Map.Entry) it.next();
           VarDecl var = (VarDecl) entry.getValue();
           if (var.isExternal()) {
               it.remove();
           }
        }
        // Every external variable has just been removed, so the count is reset directly rather
        // than decremented.
        nrOfExternalVariables = 0;
    }

    /**
     * Adds the variables declared in the specific module to this
     * module's variables.
     */
    void addVariables(ModuleStaticContext moduleContext) {
        assert moduleContext != null;
        if (moduleContext.variables == EmptyMap || moduleContext.variables.isEmpty()) {
          return;
        }
        Iterator it = moduleContext.variables.values().iterator();
        while (it.hasNext()) {
            VarDecl variable = (VarDecl) it.next();
            _addVariable(variable);
        }
    }

    void _addVariable(VarDecl variable) {
        assert variable != null;
        // An existing but empty map is also replaced.
        if (variables == EmptyMap || variables.isEmpty()) {
          variables = new HashMap();
        }
        // Callers must not add a name already present. Unlike addVariable, this does not handle
        // replacement, and the counter only ever increases here.
        assert !variables.containsKey(variable.getName().getValueKey());
        variables.put(variable.getName().getValueKey(), variable);
        if (variable.isExternal()) {
            ++nrOfExternalVariables;
        }
    }
    
    /**
     * Returns the external variables.
     */
    public Iterator getExternalVariables() {
        if (variables == EmptyMap) {
            return EmptyIterator.Instance;
        }
        Iterator it = variables.values().iterator();
        return new VariableContext.ExternalVariableIterator(it);
    }

    /**
     * Returns all variables of this module.
     */
    public Iterator getVariables() {
        if (variables == EmptyMap) {
            return EmptyIterator.Instance;
        }
        return variables.values().iterator();
    }
    
    /**
     * Returns the variable declaration identified by the name.
     */
    public VarDecl getVariable(QName name) {
        assert name != null;
        if (variables == EmptyMap) {
            return null;
        }
        return (VarDecl) variables.get(name.getValueKey());
    }
    
    /**
     * Returns the prolog variables, both global internal
     * and external variables.
     */
    public Iterator getPrologVariables() {
        if (variables == EmptyMap) {
            return EmptyIterator.Instance;
        }
        Iterator it = variables.values().iterator();
        return new VariableContext.PrologVariableIterator(it);
    }

    /**
     * Returns whether this module has a prolog variable.
     */
    public boolean hasPrologVariables() {
        return getPrologVariables().hasNext();
    }
    
    /**
     * Returns whether a variable with the specified name is in scope.
     */
    public boolean isInScopeVariable(QName name) {
        assert name != null;
        if (variables == EmptyMap) {
            return false;
        }
        return variables.containsKey(name.getValueKey());
    }
    
    /**
     * Visits this module's prolog variables and user defined functions.
     *
     * @param functor the functor called for each visited expression
     */
    public void visit(StaticContext.VisitFunctor functor) throws XQueryException {
        visit(functor, null);
    }
    
    /**
     * Visits this module's prolog variables and user defined functions,
     * followed by the specified expression when it is not null.
     */
    public void visit(StaticContext.VisitFunctor functor, Expression expr) throws XQueryException {
        assert functor != null;

        Iterator variables = null;

        // Visits prolog variables first, then user defined functions, then the optional
        // expression.
        variables = getPrologVariables();
        while (variables.hasNext()) {
            VarDecl variable = (VarDecl) variables.next();
            functor.visit((Expression) variable);
        }
        
        Iterator functions = getUserDefinedFunctions();
        while (functions.hasNext()) {
            FunctionDecl function = (FunctionDecl) functions.next();
            functor.visit(function);
        }
        
        if (expr != null) {
            functor.visit(expr);
        }
    }
        
    /**
     * Merges the specified static context into this static context.
     * The filter controls which context components are merged.
     */
    public void merge(ModuleStaticContext moduleContext, StaticContext.Filter filter) throws XQueryException {
        super.merge(moduleContext, filter);

        if (filter.acceptVariables()) {
            addVariables(moduleContext);
        }

        if (filter.acceptFunctions()) {
            if (moduleContext.userDefinedFunctions != EmptyMap && !moduleContext.userDefinedFunctions.isEmpty()) {
                if (userDefinedFunctions == EmptyMap) {
                    userDefinedFunctions = new LinkedHashMap();
                }
                // putAll replaces whole arrays per name. If both contexts define the same name,
                // the arities defined only in this context for that name are dropped. The arrays
                // are shared with moduleContext afterwards, not copied.
                userDefinedFunctions.putAll(moduleContext.userDefinedFunctions);
            }
        }
    }

    /**
     * Creates a prolog containing the components accepted by the filter.
     */
    public Prolog createProlog(StaticContext.Filter filter) throws XQueryException {
        assert filter != null;
        ExpressionList expressions = new DefaultExpressionList();

        if (filter.acceptBaseURI()) {
            String baseURI = getBaseURI();
            if (baseURI != null) {
                expressions.add(new BaseURIDecl(new Literal(Literal.STRING, baseURI)));
            }
        }
       
        if (filter.acceptBoundarySpacePolicy()) {
            int boundarySpacePolicy = getBoundarySpacePolicy();
            // Only a policy other than 2001 produces a declaration. Construction, copy-namespaces
            // and revalidation declarations are always emitted when the filter accepts them.
            if (boundarySpacePolicy != 2001) {
                expressions.add(new BoundarySpaceDecl(boundarySpacePolicy));
            }
        }
       
        if (filter.acceptCollations()) {
            String defaultCollation = getDefaultCollation();
            if (defaultCollation != null) {
                expressions.add(new DefaultCollationDecl(new Literal(Literal.STRING, defaultCollation)));
            }
        }
       
        if (filter.acceptOrderingMode()) {
            int orderingMode = getOrderingMode();
            if (orderingMode != 2210) {
                expressions.add(new OrderingModeDecl(orderingMode));
            }
        }
       
        if (filter.acceptDefaultEmptyOrder()) {
            int defaultEmptyOrder = getDefaultEmptyOrder();
            if (defaultEmptyOrder != -1) {
                expressions.add(new EmptyOrderDecl(defaultEmptyOrder));
            }
        }

        if (filter.acceptConstructionMode()) {
            int constructionMode = getConstructionMode();
            expressions.add(new ConstructionDecl(constructionMode));
        }

        if (filter.acceptCopyNamespacesMode()) {
            boolean preserveMode = isCopyNamespacesPreserveModeEnabled();
            boolean inheritMode = isCopyNamespacesInheritModeEnabled();
            expressions.add(new CopyNamespacesDecl(preserveMode, inheritMode));
        }

        if (filter.acceptRevalidationMode()) {
            int validate = getRevalidationMode();
            expressions.add(new RevalidationDecl(validate));
        }

        // 命名空间
        if (filter.acceptNamespaces()) {
            if (filter.acceptDefaultElementTypeNamespace()) {
                String defaultElementNamespace = getDefaultElementTypeNamespace();
                if (defaultElementNamespace != null && defaultElementNamespace != Constants.DefaultElementTypeNamespace) {
                    Literal ns = new Literal(Literal.STRING, defaultElementNamespace);
                    expressions.add(new DefaultNamespaceDecl(2100, ns));
                }
            }
           
            if (filter.acceptDefaultFunctionNamespace()) {
                String defaultFunctionNamespace = getDefaultFunctionNamespace();
                if (defaultFunctionNamespace != null && defaultFunctionNamespace != "http://www.w3.org/2005/xpath-functions") {
                    Literal ns = new Literal(Literal.STRING, defaultFunctionNamespace);
                    expressions.add(new DefaultNamespaceDecl(2101, ns));
                }
            }
           
            Iterator namespacePrefixes = getNamespacePrefixes(filter.acceptXQueryPredefinedNamespaces(),
                                                              filter.acceptDataDirectPredefinedNamespaces(),
                                                              filter.acceptReservedNamespaces()
                                                              );
            while (namespacePrefixes.hasNext()) {
                String prefix = (String) namespacePrefixes.next();
                String namespaceURI = getNamespaceURI(prefix);
                expressions.add(new NamespaceDecl(prefix, new Literal(Literal.STRING, namespaceURI)));
            }
        }

        // 导入module
        if (filter.acceptImportedModules()) {
            if (hasImportedModules()) {
                // Imported modules declarations need to precede the
                // variable and function declarations
                Iterator importIt = getImportedModuleEntries();
                while (importIt.hasNext()) {
                    Map.Entry entry = (Map.Entry) importIt.next();
                    String namespaceURI = (String) entry.getKey();
                    String[] schemaLocations = (String[]) entry.getValue();
                    ExpressionList locationHints = new DefaultExpressionList();
                    // The hint list is attached to the import before it is filled. Hints added
                    // afterwards still appear because the same list instance is held.
                    expressions.add(new ModuleImport(null, new Literal(Literal.STRING, namespaceURI), locationHints));
                    // Index 0 holds the import prefix, so location hints start at 1. The prefix
                    // itself is not written out, because the import is built with a null prefix.
                    for (int i = 1; i < schemaLocations.length; ++i) {
                        locationHints.add(new Literal(Literal.STRING, schemaLocations[i]));
                    }
                }
            }
        }

        if (filter.acceptVariables()) {
            Iterator variables = getPrologVariables();
            // Declarations must follow the variables they use, so the map's arbitrary order is
            // replaced by a dependency order.
            variables = sortPrologVariables(variables);
            while (variables.hasNext()) {
                VarDecl decl = (VarDecl) variables.next();
                if (decl.isExternal()) {
                    // External declarations are passed through cloneExpression. Internal ones are
                    // added as the instances held by this context.
                    decl = (VarDecl) decl.cloneExpression();
                }
                expressions.add(decl);
            }
        }

        if (filter.acceptFunctions()) {
            Iterator functions = getUserDefinedFunctions();
            while (functions.hasNext()) {
                FunctionDecl function = (FunctionDecl) functions.next();
                expressions.add(function);
            }
        }

        return new Prolog(expressions);
    }

    /**
     * Consumes the given iterator completely and returns a new one over the same declarations in
     * dependency order.
     */
    public static Iterator sortPrologVariables(Iterator variables) {
        assert variables != null;

        // Quick and dirty implementation of sorting variables.
        List decls = new ArrayList();
        while (variables.hasNext()) {
            VarDecl decl = (VarDecl) variables.next();
            assert decl.isProlog();
            decls.add(decl);
        }

        List orderedDecls = new ArrayList(decls.size());
        Set declared = new HashSet();
        Iterator declsIt = decls.iterator();
        while (declsIt.hasNext()) {
            VarDecl decl = (VarDecl) declsIt.next();
            sortPrologVariablesAddVariable(decl, orderedDecls, decls, declared);
        }

        // Holds as long as no two declarations share a value key.
        assert decls.size() == orderedDecls.size();
        return orderedDecls.iterator();
    }
    
    /**
     * Adds the variable to the ordered list after the variables that are
     * referenced from within its declaration.
     */
     private static void sortPrologVariablesAddVariable(VarDecl decl, List orderedDecls, List declsList, Set declared) {
         assert decl != null;
         assert decl.isProlog();
         assert orderedDecls != null;
         assert declared != null;
         if (declared.contains(decl.getValueKey())) {
           return;
         }
         declared.add(decl.getValueKey());
        
         // First add all the variables that are referenced inside the
         // current variable's declaration. External variables are skipped.
         if (!decl.isExternal()) {
             Iterator declsIt = declsList.iterator();
             while (declsIt.hasNext()) {
                 VarDecl candidate = (VarDecl) declsIt.next();
                 if (candidate == decl) {
                     continue;
                 }
                 // Each candidate's references are the places that use that candidate. If one of
                 // them lies somewhere under decl, then decl depends on the candidate, so the
                 // candidate must be ordered first. The whole parent chain is walked, and repeated
                 // hits are absorbed by the declared set.
                 ExpressionIterator refIt = candidate.getReferences();
                 while (refIt.hasNext()) {
                     Expression ref = refIt.next();
                     Expression parent = ref.getParent();
                     while (parent != null) {
                         if (parent == decl) {
                             sortPrologVariablesAddVariable(candidate, orderedDecls, declsList, declared);
                         }
                         parent = parent.getParent();
                     }
                 }
             }
         }
        
         orderedDecls.add(decl);
     }

    /**
     * Iterator that returns the user defined functions of a module
     * followed by the built-in functions.
     */
    private static class AllFunctionIterator extends AppendIterator {
        private Iterator nextIterator;
        
        public AllFunctionIterator(ModuleStaticContext module) {
            super(module.getUserDefinedFunctions());
            nextIterator = BuiltInFunctions.getFunctions();
        }
        
        /**
         * Hands out the built-in function iterator once. Every later call yields null.
         */
        protected Iterator nextIterator() {
            Iterator nextIterator = this.nextIterator;
            this.nextIterator = null;
            return nextIterator;
        }
    }
    
    /**
     * Filters the external user defined functions.
     */
    private static class ExternalUserDefinedFunctionIterator extends FilterIterator {
        public ExternalUserDefinedFunctionIterator(Iterator iterator) {
            // Flattens the per-name arrays into single declarations before filtering out the
            // non-external ones.
            super(new FunctionContext.FunctionDeclArrayIterator(iterator));
        }
        
        protected boolean accept(Object item) {
            assert ((FunctionDecl)item).isUserDefined();
            return ((FunctionDecl)item).isExternal();
        }
    }
    
    /**
     * Filters the modules that were imported by this module.
     */
    private class ImportedModuleIterator extends FilterIterator {        
        public ImportedModuleIterator(Iterator modules) {
            super(modules);
        }
        
        protected boolean accept(Object obj) {
            ModuleStaticContext moduleContext = (ModuleStaticContext) obj;
            return hasImportedModule(moduleContext.getModuleURI(), moduleContext.getLocationURI());
        }
    }

}
