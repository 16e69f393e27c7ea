package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
* A Wildcard, either as declared in an &lt;xs:anyAttribute> element,
 * or as declared in an &lt;xs:any> element.
 */

public class Wildcard extends SchemaStructure implements SchemaComponent, SerializableSchemaComponent, Term {

    // allowedNamespaces holds the permitted namespace URIs ("" representing absence) when the
    // constraint is a positive list; disallowedNamespace holds the banned namespace URI ("" for absence)
    // when the constraint is negative. If both are null, any namespace is allowed.

    protected Set allowedNamespaces = null;

    private String disallowedNamespace = null;

    /**
     * Defaults to "strict" until setProcessContents is called; only "skip", "lax" and "strict" are
     * ranked by isNotStronger.
     */
    private String processContents = "strict";

    // set when a combination of wildcards cannot be expressed in this model
    private boolean inexpressible = false;

    /**
     * Set only by makeIntersection or makeUnion when the result cannot be held as a positive list
     * or a single banned namespace; the other fields are then not a faithful description.
     */
    public boolean isInexpressible() {
        return inexpressible;
    }

    /**
     * An empty allowed set from setNoNamespacesAllowed is non-null, so it counts as allowing
     * nothing, not as allowing any.
     */
    public final boolean allowsAny() {
        return allowedNamespaces==null && disallowedNamespace==null;
    }

    /**
     * Declare that a particular namespace is allowed
     * @param namespace the namespace URI, or "" for the non-namespace
     */

    public void addAllowedNamespace(String namespace) {
        if (allowedNamespaces==null) {
            allowedNamespaces = new HashSet(3);
        }
        allowedNamespaces.add(namespace);
    }

    /**
     * Replaces any existing list with an empty one, which matches no namespace; later
     * addAllowedNamespace calls extend it.
     */
    public void setNoNamespacesAllowed() {
        allowedNamespaces = new HashSet(3);
    }

    /**
     * Declare a namespace that is not allowed
     * @param namespace the namespace URI to be banned, or "" if the non-namespace is to be banned.
     */

    public void setDisallowedNamespace(String namespace) {
        disallowedNamespace = namespace;
    }

    /**
     * Get the prohibited namespace, if there is one.
     * @return the prohibited namespace URI (or "" for the non-namespace if one has been
     * registered; otherwise null
     */

    public String getDisallowedNamespace() {
        return disallowedNamespace;
    }

    /**
     * Test whether a namespace is allowed (assuming processContents is strict)
     * @param test the namespace to be tested
     * @return true if content from this namespace is allowed
     */

    public boolean matches(String test) {
        // The test value must not be null. When nothing is banned, equals(null) is false and the
        // check falls through.
        if (test.equals(disallowedNamespace)) {
            return false;
        }

        // A negative constraint also rejects the absent namespace, so "" never matches while any
        // namespace is banned.
        if (test.equals("") && disallowedNamespace!=null) {
            return false;
        }
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(test);
        }
        return true;
    }

    /**
     * Returns null rather than an empty iterator when there is no positive list; makeIntersection
     * and makeUnion rely on null to mean "negative or any".
     */
    public Iterator getAllowedNamespaces() {
        return (allowedNamespaces==null ? null : allowedNamespaces.iterator());
    }

    /**
    * Get the processContents attribute, value "lax", "skip", or "strict"
    */

    public String getProcessContents() {
        return processContents;
    }

    /**
    * Set the processContents attribute, value "lax", "skip", or "strict"
    */

    public void setProcessContents(String p) {
        processContents = p;
    }

    /**
    * get string representation of the wildcard namespace constraint
    */

    public String toString() {
        // Any banned namespace is shown as "##other", whichever namespace it is.
        if (disallowedNamespace!=null) {
            return "##other";
        }
        if (allowedNamespaces==null) {
            return "##all";
        }
        StringBuffer sb = new StringBuffer(100);
        sb.append('{');
        Iterator iter = allowedNamespaces.iterator();
        while (iter.hasNext()) {
            sb.append((String)iter.next());
            sb.append(' ');
        }
        // Only the opening brace was appended, so the allowed set is empty.
        if (sb.length()==1) {
            return "##nothing (no permitted namespaces)";
        }
        // Swaps the trailing space for "}:*", e.g. "a" and "b" give "{a b}:*" in set iteration
        // order.
        sb.replace(sb.length()-1, sb.length(), "}:*");
        return sb.toString();
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // no checks needed
        return true;
    }

    /**
     * Check that this wildcard is an "intensional subset" of another wildcard, as defined
     * for Element Declarations Consistent.
     *
     * @param parent A wildcard defined in an enclosing type definition or model group definition
     * @return true if this wildcard is a subset of the parent
     */

    public boolean isIntensionalSubset(Wildcard parent) {
                // Trivial case, other wildcard is "allow all"
        if (parent.allowedNamespaces==null && parent.disallowedNamespace==null) {
            return true;
        }

                // Both wildcards ban the same namespace

        if (disallowedNamespace != null) {
            if (disallowedNamespace.equals(parent.disallowedNamespace)) {
                return true;
            }
        }

                // This wildcard is a positive list

        if (allowedNamespaces!=null) {

                // all the namespaces positively allowed in our wildcard must be allowed in the other

            if (parent.allowedNamespaces != null) {
                if (parent.allowedNamespaces.containsAll(allowedNamespaces)) {
                    return true;
                }
            }

                // if the other wildcard's disallowed namespace is not one of our allowed namespaces,
                // then we are a subset.

            if (parent.disallowedNamespace!=null) {
                // The parent rejects its banned namespace and the absent one, so our list must
                // contain neither to be a subset.
                if (!matches(parent.disallowedNamespace) && !matches("")) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Determine whether two intensional wildcards overlap
     *
     * @param other the wildcard to be compared
     * @return true if there is a namespace that matches both wildcards.
     */

    public boolean overlaps(Wildcard other) {
                // If either wildcard is "allow all" they overlap
        if (allowedNamespaces==null && disallowedNamespace==null) {
            return true;
        }
        if (other.allowedNamespaces==null && other.disallowedNamespace==null) {
            return true;
        }

                // If both wildcards are "not other" they overlap

        if (disallowedNamespace != null && other.disallowedNamespace != null) {
            return true;
        }

                // If either wildcard is "not NS XYZ", there is no overlap when the other wildcard
                // allows only the banned namespace and/or the absent namespace.

        if (disallowedNamespace != null && other.allowedNamespaces != null) {
            // "not X" rejects both X and "". A one-entry list that holds either, or a two-entry
            // list holding exactly both, has nothing left in common.
            switch (other.allowedNamespaces.size()) {
                case 1:
                    if (other.allowedNamespaces.contains(disallowedNamespace) ||
                            other.allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
                case 2:
                    if (other.allowedNamespaces.contains(disallowedNamespace) &&
                            other.allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        // Same test with the roles swapped: our list against the other wildcard's banned
        // namespace.
        if (other.disallowedNamespace != null && allowedNamespaces != null) {
            switch (allowedNamespaces.size()) {
                case 1:
                    if (allowedNamespaces.contains(other.disallowedNamespace) ||
                            allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
                case 2:
                    if (allowedNamespaces.contains(other.disallowedNamespace) &&
                            allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

                // Both wildcards consist of a list of allowed namespaces: they overlap unless the
                // intersection of the two sets of namespaces is an empty set.

        if (allowedNamespaces!=null && other.allowedNamespaces!=null) {
            // Copies the other set so that retainAll does not change the other wildcard.
            HashSet intersection = new HashSet(other.allowedNamespaces);
            intersection.retainAll(allowedNamespaces);
            return !intersection.isEmpty();
        }

        // A negative constraint against a list holding some namespace that is neither the banned
        // one nor absent, or two negatives already handled above.
        return true;
    }


    /**
     * Test whether one process contents value is stronger than another
     *
     * @param s first process contents value
     * @param t second process contents value
     * @return true if the second value is at least as strong as the first
     */

    public static boolean isNotStronger(String s, String t) {
        // Ranks by position in the string: "skip" is 0, "lax" is 5, "strict" is 9. An unrecognised
        // value gives -1 and so ranks below "skip".
        String enumeration = "skip lax strict";
        int s_val = enumeration.indexOf(s);
        int t_val = enumeration.indexOf(t);
        return s_val <= t_val;
    }


    /**
     * Return the intersection of two wildcards
     * @param x       one of the wildcards
     * @param y       the other wildcard
     * @return a wildcard which represents the intersection of the namespace sets of the two schema components
     */

    public static Wildcard makeIntersection(Wildcard x, Wildcard y) {
        Iterator iter1 = x.getAllowedNamespaces();
        Iterator iter2 = y.getAllowedNamespaces();
        String n1 = x.getDisallowedNamespace();
        String n2 = y.getDisallowedNamespace();

        final Wildcard v = new Wildcard();
        // The result always takes processContents and locator from x, whichever input shaped it.
        v.setProcessContents(x.getProcessContents());

        // takes the setLocator from x, which is a bit arbitrary.
        v.setLocator(x);
        // A positive list on x keeps only entries y also matches; a negative y drops both its
        // banned namespace and "".
        if (iter1!=null) {
                // w is x intersect y
            v.setNoNamespacesAllowed();
            while (iter1.hasNext()) {
                String ns = (String)iter1.next();
                if (y.matches(ns)) {
                    v.addAllowedNamespace(ns);
                }
            }
        } else if (iter2!=null) {
                // w is y intersect x
            v.setNoNamespacesAllowed();
            while (iter2.hasNext()) {
                String ns = (String)iter2.next();
                if (x.matches(ns)) {
                    v.addAllowedNamespace(ns);
                }
            }
        } else if (n1==null || n2==null) {
                // w is "not n" intersect "all", or vice versa
            if (n1==null) {
                // Returns the argument itself, with its own processContents and locator, not the
                // new wildcard v.
                return y;
            } else {
                return x;
            }
        } else {
                // w is "not n1", assign a value later
            String n3 = null;
            if (n1.equals("")) {
                n3 = n2;    // "not absent" intersect "not n2" is "not n2"
            } else if (n2.equals("")) {
                n3 = n1;    // "not n1" intersect "not absent" is "not n1"
            } else if (n1.equals(n2)) {
                n3 = n1;    // "not n1" intersect "not n1" is "not n1"
            } else {
                // "not n1" intersect "not n2" is "only absent" or "none"
                v.setNoNamespacesAllowed();
                // n3 stays null here, so the setDisallowedNamespace call below leaves v as an
                // empty list flagged inexpressible.
                v.inexpressible = true;
            }
            v.setDisallowedNamespace(n3);
        }

        return v;
    }


    /**
     * Return the union of two wildcards, if it can be expressed
     * @param x       one of the wildcards
     * @param y       the other wildcard
     * @return a wildcard which represents the union of the namespace sets of the two schema components
     */

    public static Wildcard makeUnion(Wildcard x, Wildcard y) {
        Iterator iter1 = x.getAllowedNamespaces();
        Iterator iter2 = y.getAllowedNamespaces();
        String n1 = x.getDisallowedNamespace();
        String n2 = y.getDisallowedNamespace();

        Wildcard w = new Wildcard();
        w.setProcessContents(x.getProcessContents());
        w.setLocator(x);  // takes the setLocator from x, which is a bit arbitrary.

        // Returns the input itself rather than a copy carrying x's processContents.
        if (x.allowsAny()) {
                // w is "allow all"
            return x;
        } else if (y.allowsAny()) {
                // w is "allow all"
            return y;
        } else if (iter1!=null && iter2!=null) {
                // w is { union of all items in iter1 and iter2 } but remove duplicates
            w.setNoNamespacesAllowed();
            while (iter1.hasNext()) {
                w.addAllowedNamespace((String)iter1.next());
            }
            // Entries already in x's list are skipped; the set would drop duplicates anyway.
            while (iter2.hasNext()) {
                String ns = (String)iter2.next();
                if (!x.matches(ns)) {
                    w.addAllowedNamespace(ns);
                }
            }
        } else if (n1!=null && n2!=null) {
                // w is "not n1", assign a value later
            String n3;
            // Banned namespaces that differ cancel out, leaving only the absent namespace
            // excluded, which is stored as "".
            if (n1.equals(n2)) {
                // "not n1" union "not n2" is "not n1" where n1 == n2
                n3 = n1;
            } else {
                // "not n1" union "not n2" is "not absent" where n1 != n2
                n3 = "";
            }
            w.setDisallowedNamespace(n3);
        } else {
            // "not X" union the positive list wildcard1
            Wildcard wildcard1 = iter1!=null ? x : y;
            Wildcard wildcard2 = iter1!=null ? y : x;
            String disallowedNs = (n1!=null ? n1 : n2);

            if (disallowedNs.equals("")) {
                // w is "not absent", unless wildcard1 allows "", in which case w allows all
                if (!wildcard1.matches("")) {
                    w.setDisallowedNamespace("");
                }
            } else if (wildcard1.matches(disallowedNs)) {
                // wildcard1 covers X: w is "not absent", unless wildcard1 allows "", in which case w allows all
                if (!wildcard1.matches("")) {
                    w.setDisallowedNamespace("");
                }
            } else {
                // "not X" union wildcard1, where wildcard1 does not allow X
                if (wildcard1.matches("")) {
                    // The union would exclude only X while still allowing "", which a single
                    // banned namespace cannot express; w keeps no constraint besides this flag.
                    w.inexpressible = true;
                } else {
                    // The list adds nothing outside "not X", so the negative input itself is the
                    // union.
                    w = wildcard2;
                }
            }

        }

        return w;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Serialization support
    //////////////////////////////////////////////////////////////////////////////////

    public void serialize(SchemaModelSerializer out) throws XPathException {
        // The absent namespace is written as "##absent" because an empty string cannot appear as a
        // token in a space-separated list.
        out.startElement("wildcard");
        out.emitAttribute("id", out.getId(this, true));
        out.emitAttribute("processContents", getProcessContents());
        if (allowedNamespaces==null) {
            if (disallowedNamespace==null) {
                out.emitAttribute("constraint", "any");
            } else {
                out.emitAttribute("constraint", "not");
                out.emitAttribute("namespaces",
                        disallowedNamespace.length()==0 ? "##absent" : disallowedNamespace);
            }
        } else {
            out.emitAttribute("constraint", "enumeration");
            FastStringBuffer sb = new FastStringBuffer(200);
            Iterator iter = allowedNamespaces.iterator();
            while (iter.hasNext()) {
                // A separator goes only between entries, so the list has no leading or trailing
                // space.
                if (sb.length()!=0) {
                    sb.append(' ');
                }
                String ns = (String)iter.next();
                sb.append(ns.length()==0 ? "##absent" : ns);
            }
            out.emitAttribute("namespaces", sb.toString());
        }
        out.endElement();
    }

}
