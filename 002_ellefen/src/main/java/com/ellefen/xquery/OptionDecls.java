package com.ellefen.xquery;

import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** This represents the list of explicitly specified option declarations. */
public class OptionDecls {

/**
 * Constructor.
 * @param optionDefs The option definitions used to process explicitly specified option declarations.
 */
public OptionDecls(OptionDefs optionDefs) {
    // At least one definition is required, because every declaration gets its type from
    // processOption.
    assert optionDefs != null;
    assert optionDefs.getNrOfOptionDefs() > 0;

    this.optionDefs = optionDefs;

    /* By default we have no option declarations. */
    optionDecls = new HashMap();
}

/**
 * Adds an option declaration after processing it with the option definitions.
 * Will replace an option declaration of the same type if already present.
 * @param optionDecl The option declaration to add.
 * @param processClientInfo Passed on to the option definitions when processing the option.
 * @return Returns the replaced option declaration, or null if none was replaced or the option was not added.
 * @throws XQueryException If the option cannot be processed.
 */
public OptionDecl set(OptionDecl optionDecl, boolean processClientInfo) throws XQueryException {
    assert optionDecl != null;

    /* A type of -1 means the option is not stored. */
    int type = optionDefs.processOption (optionDecl, processClientInfo);
    OptionDecl prevOptionDecl = null;

    // A declaration that processes to -1 is dropped, and null is returned just as for a newly
    // added type, so the return value alone does not tell the two apart.
    if (type != -1) {
        /* Replace if already present. */
        Integer key = new Integer (type);
        prevOptionDecl = (OptionDecl)optionDecls.put (key, optionDecl);
    }
    return prevOptionDecl;
}

/**
 * Set the option declarations collection directly.
 * @param type Option declaration type.
 * @param optionDecl Corresponding option declaration.
 * @return Returns replaced option decl for given (type, optionDecl) pair (null if not replaced).
 */
public OptionDecl set (int type, OptionDecl optionDecl) throws XQueryException {
    // This skips processOption, so the caller must pass the type that processing would yield;
    // merge relies on keys matching that type.
    assert optionDecl != null;
    assert optionDecl.getType() != -1;

    Integer key = new Integer (type);
    return (OptionDecl)optionDecls.put (key, optionDecl);
}

/**
 * Obtain the number of explicitly specified option declarations.
 */
public int getNrOfOptionDecls() {
    return optionDecls.size();
}

/**
 * Obtain an option declaration by type.
 * @param type Type of requested option declaration (must be a valid option declaration identifier).
 * @return Returns null if not set for given type.
 */
public OptionDecl getOptionDecl(int type) {
    // A type of -1 is never stored, so only non-negative types can be present.
    assert type >= 0;

    Integer key = new Integer (type);
    return (OptionDecl)optionDecls.get (key);
}

/**
 * Obtain an Iterator over all explicitly specified option declarations.
 */
public Iterator getAllOptionDecls () {
    /* Return an iterator over all option declarations. */
    return optionDecls.values().iterator();
}

/**
 * Merge the option declarations with the specified collection of option declarations,
 * with values for duplicate types being replaced.
 * @param optionDecls Collection of explicitly specified option declarations.
 */
public void merge(OptionDecls optionDecls) throws XQueryException {
    assert optionDecls != null;

    // Entries are copied with their existing keys and are not processed again. For a duplicate
    // type, the incoming declaration replaces the one held here.
    Iterator iterator = optionDecls.optionDecls.entrySet().iterator();
    while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        Integer key = (Integer)entry.getKey();
        OptionDecl value = (OptionDecl)entry.getValue();

        assert value != null;
        assert value.getType() != -1;
        assert key.intValue() == this.optionDefs.processOption (value, false);

        /* Add/Replace value. */
        this.optionDecls.put (key, value);
    }
}

    /** Map of type Integer to OptionDecl. */
    private Map optionDecls;
    /** Option definitions. */
    private OptionDefs optionDefs;
}
