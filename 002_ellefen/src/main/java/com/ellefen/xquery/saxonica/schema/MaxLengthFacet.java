/*
 * Upper-bound length facet. It reuses LengthFacet's parsing, storage and value measuring, and
 * changes only the test, to length <= requiredLength, and the rules applied when a type derived by
 * restriction declares it. Its restriction check compares against the immediate base type's
 * facets, and walks further up the chain only when that base has a length facet.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;

/**
* This class represents a schema maxLength facet
* <br><br>
* The MaxLengthFacet class represents the "maxLength" facet of a schema-defined simpleType.
*/

public class MaxLengthFacet extends LengthFacet {

	public String getName() {
		return "maxLength";
	}

    // check legality of applying a maxLength facet, taking into account the base type

	public void checkFacetRestriction(UserSimpleType currentType, SimpleType baseType) throws SchemaException, ValidationException {
		// Nothing is checked when the base is not a UserSimpleType.
		if (baseType instanceof UserSimpleType) {
			UserSimpleType parent = (UserSimpleType)baseType;
            Facet f = parent.getFacet("length");
            if (f!=null) {
                // Under a base length of 5 the only allowed maxLength is 5, and that value must
                // also appear in some ancestor that has no length facet, matching LengthFacet's
                // rule for the same pair of facets.
                if (requiredLength != f.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet conflicts with the length of the base type");
                }
                boolean ok = false;
                SchemaType st = baseType;
                while (st instanceof UserSimpleType) {
                    f = ((UserSimpleType)st).getFacet("maxLength");
                    if (f!=null && f.toLong()==requiredLength && ((UserSimpleType)st).getFacet("length")==null) {
                        ok = true;
                        break;
                    }
                    st = st.getBaseType();
                }
                if (!ok) {
                    throw new SchemaException("A type cannot have both a length and a maxLength facet unless"
                            + " it is derived from a type having the same maxLength and no length facet");

                }
            }
            f = parent.getFacet("minLength");
            if (f!=null) {
                // maxLength must not fall below the base minLength (base minLength 3 rejects
                // maxLength 2) or rise above the base maxLength (base maxLength 10 rejects 11), so
                // restriction can only narrow the range.
                if (requiredLength < f.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is shorter than the minLength of the base type");
                }
            }
			f = parent.getFacet("maxLength");
			if (f != null) {
				if (requiredLength > f.toLong()) {
					throw new SchemaException("In a type derived by restriction, the maxLength facet is longer than the maxLength of the base type");
				}
			}
		}
	}

	/**
	 * A 7-character value passes maxLength 7 and fails maxLength 6.
	 */
	public boolean testLength(int length) {
		return (length <= requiredLength);
	}
}
