/*
 * Builds the Key, Unique or KeyRef object for an identity-constraint element, chosen by its
 * fingerprint, then names it and registers it with the schema in prepareAttributes. validate
 * checks that the children are an optional leading annotation, one selector and then at least one
 * field. postValidate copies the IdentitySelector and IdentityField objects from those children
 * into the constraint.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.IdentityConstraint;
import com.ellefen.xquery.saxonica.schema.IdentityField;
import com.ellefen.xquery.saxonica.schema.IdentitySelector;
import com.ellefen.xquery.saxonica.schema.Key;
import com.ellefen.xquery.saxonica.schema.KeyRef;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.Unique;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.saxon.om.StandardNames;

public class XSDIdentityConstraint extends SchemaElement {

	private IdentityConstraint identityConstraint = null;

    public XSDIdentityConstraint() {
    }

	public void prepareAttributes() throws SchemaException {
		AttributeCollection atts = getAttributeList();

		// 605 = keyref
		if (getFingerprint() == StandardNames.XS_KEYREF) {
			allowAttributes(atts, new String[] {"id", "name", "refer"});
		} else {
			allowAttributes(atts, new String[] {"id", "name"});
		}

		String name = atts.getValue("", "name");
		int fp;
		if (name==null) {
			missingAttribute("name");
			// A placeholder name keeps getNameCode and the rest of the setup running after the
			// missing attribute is reported.
			name = "saxon-error-" + getLocalPart() + "-name";
		}
		fp = getNameCode(name, 1);

		if (getFingerprint() == StandardNames.XS_KEYREF) {
			String refer = atts.getValue("", "refer");
			if (refer==null) {
				missingAttribute("refer");
				// Returning leaves identityConstraint null, so nothing is registered and
				// postValidate does nothing.
				return;
			}
			int keyfp;
			try {
   			    keyfp = getFingerprint(refer, 0);
			} catch (SchemaException err) {
				// An unresolvable refer gets a placeholder fingerprint so a KeyRef can still be
				// built after the error is reported.
				keyfp = getNamePool().allocate("", "http://saxon.sf.net/", "_nonexistent_key_definition_");
				error(err.getMessage());
			}
			identityConstraint = new KeyRef(keyfp);
		} else if (getFingerprint() == StandardNames.XS_UNIQUE) { // unique
			identityConstraint = new Unique();
		} else {
			identityConstraint = new Key();
		}

        PreparedSchema schema = getSchema();
        identityConstraint.setConfiguration((SchemaAwareConfiguration)(getConfiguration()));
		identityConstraint.setLocator(this);
		identityConstraint.setNameCode(fp);
		// The lookup uses the name code masked to its low 20 bits; a duplicate is reported but the
		// new constraint is still added below.
		if (schema.getIdentityConstraint(fp & 0xfffff)!=null) {
			duplicate("identity constraint", name);
		}
		processId();
		schema.addIdentityConstraint(identityConstraint);
	}

	public IdentityConstraint getIdentityConstraint() {
		return identityConstraint;
	}

	public void validate(SchemaCompiler compiler) throws SchemaException {
		boolean foundAnnotation = false;
		boolean foundSelector = false;
		boolean foundField = false;
		for (AxisIterator it = iterateAxis((byte) 3);;) {
		    NodeInfo p = (NodeInfo)it.next();
		    if (p==null) {
				break;
		    }
		    int fp = p.getFingerprint();
		    switch (fp) {
		    case 583: // annotation
				if (foundAnnotation) {
					duplicateElement("annotation");
		    	}
				// An annotation must come before any selector or field.
				if (foundSelector || foundField) {
					mustBeFirstElement("annotation");
				}
				foundAnnotation = true;
				break;
			case 622: // selector
				// A selector after any field is rejected, as is a second selector; fields may
				// repeat.
				if (foundField) {
					mustPrecede("selector", "field");
				}
				if (foundSelector) {
					duplicateElement("selector");
				}
				foundSelector = true;
				break;
			case 598: // field
				foundField = true;
				break;
			default:
				illegalElement(p);
			}
		}
		// A selector and at least one field are both required.
		if (!foundSelector) {
			missingChildElement("selector");
		}
		if (!foundField) {
			missingChildElement("field");
		}
	}

	public void postValidate(SchemaCompiler compiler) throws SchemaException {
		if (identityConstraint==null) {
			return;
		}
		for (AxisIterator it = iterateAxis((byte) 3);;) {
            NodeInfo p = (NodeInfo)it.next();
		    if (p==null) {
			    break;
		    }
            switch (p.getFingerprint()) {
            // Fields are passed to addField in document order.
            case StandardNames.XS_SELECTOR:
            	IdentitySelector sel = ((XSDFieldOrSelector)p).getIdentitySelector();
            	identityConstraint.setSelector(sel);
            	break;
            case StandardNames.XS_FIELD:
            	IdentityField fld = ((XSDFieldOrSelector)p).getIdentityField();
            	identityConstraint.addField(fld);
            	break;
            }
        }
	}
}
