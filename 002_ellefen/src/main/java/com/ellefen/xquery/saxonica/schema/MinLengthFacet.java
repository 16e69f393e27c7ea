package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;

/**
* This class represents a schema minLength facet
* <br><br>
* The MinLengthFacet class represents the "minLength" facet of a schema-defined simpleType.
*/

public class MinLengthFacet extends LengthFacet {


	/**
	 * Parsing, storage and value testing are inherited from LengthFacet; only the name, the
	 * restriction checks and the comparison differ.
	 */
	public String getName() {
		return "minLength";
	}

	public void checkFacetRestriction(UserSimpleType currentType, SimpleType baseType) throws SchemaException, ValidationException {
        // first, check that we're not applying a minLength facet as well as a maxLength
        // facet that conflicts with it.

		Facet otherFacet = currentType.getFacet("maxLength");
		if (otherFacet != null) {
			// For example, a minLength of 5 with a maxLength of 3 fails; equal values pass.
			if (otherFacet.toLong() < requiredLength) {
				throw new SchemaException("The minLength facet exceeds the maxLength");
			}
		}

        // then, check the minLength facet against any inherited facets that are
        // derived from the base type

		if (baseType instanceof UserSimpleType) {
			UserSimpleType parent = (UserSimpleType)baseType;
            Facet f = parent.getFacet("length");
            if (f!=null) {
                // If the base has a length facet, this minLength must equal it. It must also have
                // been inherited unchanged from an ancestor that has no length facet.
                if (requiredLength != f.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet conflicts with the length of the base type");
                }
                boolean ok = false;
                SchemaType st = baseType;
                while (st instanceof UserSimpleType) {
                    f = ((UserSimpleType)st).getFacet("minLength");
                    if (f!=null && f.toLong()==requiredLength && ((UserSimpleType)st).getFacet("length")==null) {
                        ok = true;
                        break;
                    }
                    st = st.getBaseType();
                }
                if (!ok) {
                    throw new SchemaException("A type cannot have both a length and a minLength facet unless"
                            + " it is derived from a type having the same minLength and no length facet");

                }
            }
			f = parent.getFacet("minLength");
			if (f != null) {
				// The minLength can only be raised. A base minLength of 2 allows 2 or more.
				if (requiredLength < f.toLong()) {
					throw new SchemaException("In a type derived by restriction, the minLength facet is shorter than the minLength of the base type");
				}
			}
            f = parent.getFacet("maxLength");
            if (f != null) {
                // The minLength cannot exceed the base maxLength. For example, a base maxLength of
                // 4 rejects a minLength of 6.
                if (requiredLength > f.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet is longer than the maxLength of the base type");
                }
            }
		}
	}

	public boolean testLength(int length) {
		// This is an inclusive lower bound: with a minLength of 3, a length of 3 passes and 2
		// fails.
		return (length >= requiredLength);
	}
}
