/*
 * Holds the exact-length constraint of a user-defined simple type and applies it to values.
 * requiredLength is set from schema text or from an int, and when a type is derived by restriction
 * it is checked against the length facets of the base type and of the type itself. testAtomicValue
 * measures each value according to its kind and passes the count to testLength. MaxLengthFacet and
 * MinLengthFacet override testLength to turn the same stored number into an upper or lower bound,
 * so the parsing and measuring here are shared by all three.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.AnyURIValue;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Base64BinaryValue;
import com.ellefen.xquery.saxon.value.HexBinaryValue;
import com.ellefen.xquery.saxon.value.QualifiedNameValue;
import com.ellefen.xquery.saxon.value.StringValue;

/**
* This class represents a schema length facet
* <br><br>
* The LengthFacet class represents the "length" facet of a schema-defined simpleType.
*/

public class LengthFacet extends Facet {

	public String getName() {
		return "length";
	}

	public String getValue() {
		return "" + requiredLength;
	}

	public long toLong() {
		return (long)requiredLength;
	}

	/**
	 * Negatives raise an unchecked exception; zero is accepted, so a length of 0 admits only empty
	 * values.
	 */
	public void setIntegerValue(int value) {
		if (value<0) {
			throw new IllegalArgumentException("length facet < 0");
		}
		requiredLength = value;
	}

	/**
	 * Non-numeric text such as "abc" and negative numbers such as "-1" both raise SchemaException,
	 * while "0" is accepted.
	 */
	public void setValue(String value) throws SchemaException {
		try {
			requiredLength = Integer.parseInt(value);
		} catch (NumberFormatException err) {
			throw new SchemaException("Value of " + getName() + " facet " +
					Err.wrap(value, 4) + " is not an integer");
		}
		if (requiredLength < 0) {
			throw new SchemaException("Value of " + getName() + " facet " +
					Err.wrap(value, 4) + " must be a positive integer");
		}
	}

	public void checkFacetRestriction(UserSimpleType currentType, SimpleType baseType) throws SchemaException, ValidationException {

        // check that any length facet specified is consistent with the length facets on the base type

		if (baseType instanceof UserSimpleType) {
			// The base-type checks run only when the base is a UserSimpleType; for any other base
			// they are skipped.
			UserSimpleType parent = (UserSimpleType)baseType;
			Facet myFacetOnParent = parent.getFacet("length");
			if (myFacetOnParent != null) {
				// A length inherited from the base cannot be altered: base length 5 allows only a
				// derived length of 5.
				if (requiredLength != ((LengthFacet)myFacetOnParent).requiredLength) {
					throw new SchemaException("In a type derived by restriction, the length facet must not be changed");
				}
			}
            myFacetOnParent = parent.getFacet("minLength");
			if (myFacetOnParent != null) {
				// The exact length must lie within the base's bounds: with base minLength 3 and
				// maxLength 10, a length of 2 or 11 fails and 6 passes.
				if (requiredLength < myFacetOnParent.toLong()) {
					throw new SchemaException("In a type derived by restriction, the length facet is shorter than the minLength of the base type");
				}
				// A fixed bound pins the value, so a fixed base minLength of 3 accepts only length
				// 3.
				if (myFacetOnParent.isFixed() && requiredLength != myFacetOnParent.toLong()) {
					throw new SchemaException("The minLength facet is fixed in the base type and cannot be varied");
				}
			}
			myFacetOnParent = parent.getFacet("maxLength");
			if (myFacetOnParent != null) {
				if (requiredLength > myFacetOnParent.toLong()) {
					throw new SchemaException("In a type derived by restriction, the length facet is longer than the maxLength of the base type");
				}
				if (myFacetOnParent.isFixed() && requiredLength != myFacetOnParent.toLong()) {
					throw new SchemaException("The maxLength facet is fixed in the base type and cannot be varied");
				}
			}
		}


        // check that any length facet specified is consistent with the length facets on the derived type

		Facet otherFacet = currentType.getFacet("minLength");
		// The type's own minLength may sit beside length only if it does not exceed it and was
		// inherited unchanged.
		if (otherFacet != null) {
			if (otherFacet.toLong() > requiredLength) {
				throw new SchemaException("The minLength facet is longer than the length facet");
			}
            long min = otherFacet.toLong();

            // check that the other facet was imposed in the base type for this derived type
            
            boolean ok = false;
            SchemaType st = baseType;
            // Walks up the chain of user-defined bases looking for an ancestor with the same
            // minLength and no length facet. For example, length 5 with minLength 2 passes if some
            // base declares minLength 2 without a length, and fails if minLength 2 appears only
            // together with a length or not at all. The walk ends at the first base that is not a
            // UserSimpleType.
            while (st instanceof UserSimpleType) {
                Facet f = ((UserSimpleType)st).getFacet("minLength");
                if (f!=null && f.toLong()==min && ((UserSimpleType)st).getFacet("length")==null) {
                    ok = true;
                    break;
                }
                st = st.getBaseType();
            }
            if (!ok) {
                throw new SchemaException("A type cannot have both a length and a minLength facet unless "
                        + " it is derived from a type having the same minLength and no length facet");

            }
		}
		otherFacet = currentType.getFacet("maxLength");
		// Mirrors the minLength rule for maxLength: length 5 with maxLength 4 fails at once, and
		// maxLength 8 passes only if an ancestor holds maxLength 8 with no length facet.
		if (otherFacet != null) {
			if (otherFacet.toLong() < requiredLength) {
				throw new SchemaException("The maxLength facet is shorter than the length facet");
			}
            long max = otherFacet.toLong();

            // check that the other facet was imposed in the base type for this derived type

            boolean ok = false;
            SchemaType st = baseType;
            while (st instanceof UserSimpleType) {
                Facet f = ((UserSimpleType)st).getFacet("maxLength");
                if (f!=null && f.toLong()==max && ((UserSimpleType)st).getFacet("length")==null) {
                    ok = true;
                    break;
                }
                st = st.getBaseType();
            }
            if (!ok) {
                throw new SchemaException("A type cannot have both a length and a maxLength facet unless " +
                        " it is derived from a type having the same maxLength and no length facet");

            }
		}
	}

	public boolean testAtomicValue(AtomicValue av) {
		try {
			if (av instanceof StringValue) {
				StringValue sv = (StringValue)av;
				return testLength(sv.getStringLength());
			} else if (av instanceof AnyURIValue) {
			    // anyURI values are converted to xs:string so they are counted in characters like
			    // strings; a failed conversion surfaces as XPathException and the value fails.
			    AtomicValue sv = av.convert(BuiltInAtomicType.STRING, true, null).asAtomic();
				return testLength(((StringValue)sv).getStringLength());
			} else if (av instanceof HexBinaryValue) {
				HexBinaryValue hbv = (HexBinaryValue)av;
				// Binary values are measured in octets, not in characters of their lexical form,
				// so hex "0A1B" has length 2.
				return testLength(hbv.getLengthInOctets());
			} else if (av instanceof Base64BinaryValue) {
				Base64BinaryValue bbv = (Base64BinaryValue)av;
				return testLength(bbv.getLengthInOctets());
			} else if (av instanceof QualifiedNameValue) {
                // length facet always passes
				return true;
            } else {
                // Any other kind of value means the facet sits on a type it does not apply to, and
                // this raises an error instead of quietly passing or failing.
                throw new AssertionError("Length facet found on unexpected type");
            }
		} catch (XPathException err) {
			return false;
		}
	}

	/**
	 * Exact match. The subclasses override this with <= and >= and reuse all the measuring done in
	 * testAtomicValue.
	 */
	public boolean testLength(int length) {
		return (length == requiredLength);
	}

	/**
	 * Package-visible so that subclasses and the restriction checks can read another facet's bound
	 * directly; both setters reject negative values.
	 */
	int requiredLength;

}
