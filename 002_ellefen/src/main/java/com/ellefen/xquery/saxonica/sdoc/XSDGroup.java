/*
 * Handles a schema group element in two roles. At top level it builds a named
 * ModelGroupDefinition; elsewhere it builds a ModelGroupParticle that refers to a group by name
 * and is registered with the schema at once. prepareAttributes must run first and reads names and
 * occurrence bounds. validate then checks the child elements, and postValidate attaches compositor
 * children to the definition and, under a redefine parent, links the new definition to the group
 * it replaces.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxonica.schema.ModelGroup;
import com.ellefen.xquery.saxonica.schema.ModelGroupDefinition;
import com.ellefen.xquery.saxonica.schema.ModelGroupParticle;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Iterator;

public class XSDGroup extends SchemaElement {

	// A top-level schema <xs:group> element defines a named ModelGroupDefinition,
	// referenced by groupDeclaration.
	// A particle (non-top-level) schema <xs:group> element defines a ModelGroupParticle
	// that refers to a group by name, referenced by modelGroupParticle.

	private ModelGroupDefinition groupDeclaration = null;
	private ModelGroupParticle modelGroupParticle = null;
	/**
	 * foundMinOccurs and foundMaxOccurs record that the attribute was present on a particle, and
	 * validate reads them to reject an all child.
	 */
	private boolean foundMinOccurs = false;
	private boolean foundMaxOccurs = false;
	/**
	 * True when the parent is a redefine element; postValidate uses it to decide whether to link
	 * to the redefined group.
	 */
	private boolean isRedefinition;

    public XSDGroup() {
    }


	public void prepareAttributes() throws SchemaException {
		PreparedSchema schema = getSchema();
		isRedefinition = getParent() instanceof XSDRedefine;

		AttributeCollection atts = getAttributeList();

		if (isTopLevel()) {
			groupDeclaration = new ModelGroupDefinition((SchemaAwareConfiguration)(getConfiguration()), this);
			allowAttributes(atts, new String[] {"id", "name"});
			requireAttribute(atts, "name");
		} else {
			modelGroupParticle = new ModelGroupParticle((SchemaAwareConfiguration)(getConfiguration()), this);
            // The particle is added to the schema's components as soon as it is created, before
            // its ref fingerprint is set.
            schema.addComponent(modelGroupParticle);
			allowAttributes(atts, new String[] {"id", "maxOccurs", "minOccurs", "ref"});
			requireAttribute(atts, "ref");
		}

		String name = atts.getValue("", "name");
		if (name!=null && groupDeclaration!=null) {
			int fp;
			try {
				fp = getNameCode(name, 1);
			} catch (SchemaException err) {
				error(err.getMessage());
				// After the bad name is reported, a fixed fallback code is used so the definition
				// still gets a name code.
				fp = 574;
			}
			groupDeclaration.setNameCode(fp);
		}

		String maxOccurs = atts.getValue("", "maxOccurs");
		if (maxOccurs!=null && modelGroupParticle!=null) {
			foundMaxOccurs = true;
			if (groupDeclaration!=null) {
				mutuallyExclusiveAttributes("name", "maxOccurs");
			} else {
				int max = processMaxOccurs(maxOccurs);
				modelGroupParticle.setMaxOccurs(max);
			}
		}

		String minOccurs = atts.getValue("", "minOccurs");
		if (minOccurs!=null && modelGroupParticle!=null) {
			foundMinOccurs = true;
			if (groupDeclaration!=null) {
				mutuallyExclusiveAttributes("name", "minOccurs");
			} else {
				int min = processMinOccurs(minOccurs);
				modelGroupParticle.setMinOccurs(min);
			}
		}

       // Checks the bounds after both are set: for example minOccurs=3 with maxOccurs=2 reports an
       // error, while a maximum of -1 skips the comparison.
       if (modelGroupParticle != null) {
	       int max = modelGroupParticle.getMaxOccurs();
	       if (max != -1) {
		       if (modelGroupParticle.getMinOccurs() > max) {
			       error("maxOccurs must not be less than minOccurs");
		       }
	       }
       }

		String ref = atts.getValue("", "ref");
		if (ref!=null && modelGroupParticle!=null) {
			if (groupDeclaration!=null) {
				mutuallyExclusiveAttributes("name", "ref");
			} else {
				int ref_fp;
				try {
					// The ref is resolved to a fingerprint here; on failure the method returns
					// without setting it and without calling processId.
					ref_fp = getFingerprint(ref, 0);
				} catch (SchemaException err) {
					error(err.getMessage());
					return;
				}
				modelGroupParticle.setFingerprint(ref_fp);
			}
		}

		processId();
	}

	public ModelGroupDefinition getGroupDeclaration() {
		return groupDeclaration;
	}

	public ModelGroupParticle getGroupReference() {
		return modelGroupParticle;
	}

	public void validate(SchemaCompiler compiler) throws SchemaException {
		boolean foundAnnotation = false;
		NodeInfo previous = null;
		// previous holds the last compositor seen, so annotation is accepted only while no
		// compositor has come before it.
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
				if (previous!=null) {
					mustBeFirstElement("annotation");
				}
				foundAnnotation = true;
				break;
			case 582: // all
				// An all child also rejects minOccurs and maxOccurs found on this element before
				// the shared compositor checks.
				if (foundMinOccurs) {
					mutuallyExclusiveElementAndAttribute("all", "minOccurs");
				}
				if (foundMaxOccurs) {
					mutuallyExclusiveElementAndAttribute("all", "maxOccurs");
				}
				// and fall through
			case 589:
			case 623:
				// Only one compositor is allowed, and a group particle with ref may have none.
				if (previous!=null) {
					mutuallyExclusive(p.getDisplayName(), previous.getDisplayName());
				}
				if (modelGroupParticle!=null) {
					mutuallyExclusiveElementAndAttribute(p.getDisplayName(), "ref");
				}
				previous = p;
				break;
			default:
				illegalElement(p);
			}
		}
	}

	public void postValidate(SchemaCompiler compiler) throws SchemaException {
		if (groupDeclaration==null) {
			// it's not a top-level group declaration
			return;
		}
		for (AxisIterator iter = iterateAxis((byte) 3);;) {
			NodeInfo p = (NodeInfo)iter.next();
			if (p==null) {
				break;
			}
			int fp = p.getFingerprint();
			switch (fp) {
			case 582:
			case 589:
			case 623:
				// Each compositor child's particle is added to the definition in document order.
				ModelGroupParticle m = ((XSDCompositor)p).getModelGroupParticle();
				groupDeclaration.addParticle(m);
				break;
			}
		}

		if (isRedefinition) {
			PreparedSchema redefSchema2 = ((XSDRedefine)getParent()).getExternalSchema();
			PreparedSchema originalRedefSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
			// Without both the external and the redefined schema there is nothing to link, so
			// redefinition handling stops.
			if (redefSchema2==null || originalRedefSchema==null) {
				return;
			}

			ModelGroupDefinition oldGroup = redefSchema2.getGroup(groupDeclaration.getFingerprint());
			if (oldGroup==null) {
				throw new SchemaException("Group " + Err.wrap(groupDeclaration.getName()) +
					" is not defined in the schema being redefined");
			}

			// If the new group refers to itself, that reference has been rewired to the old group;
			// otherwise the old group is recorded as the one redefined. Either way the new
			// definition is then added to the original schema.
			if (!patchUpSelfReferences(groupDeclaration.iterateParticles(), groupDeclaration.getFingerprint(), oldGroup, false)) {
				groupDeclaration.setRedefinedModelGroupDefinition(oldGroup);
			}
			originalRedefSchema.addGroup(groupDeclaration);
		}
	}

	/**
	 * Walks the particles recursively, descending into nested compositors but not into other named groups. found is
	 * carried through the recursion, so a second self-reference anywhere throws. A self-reference
	 * must have minOccurs=1 and maxOccurs=1.
	 */
	private boolean patchUpSelfReferences(Iterator particles, int groupRef, ModelGroupDefinition oldGroup, boolean found) throws SchemaException {
		PreparedSchema originalRedefSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
		boolean foundSelfRef = found;
		while (particles.hasNext()) {
			Object m = particles.next();
			if (m instanceof ModelGroupParticle) {
				if (((ModelGroupParticle)m).getFingerprint() == groupRef) {
					if (foundSelfRef) {
						throw new SchemaException(
							"Redefined group " + Err.wrap(groupDeclaration.getName()) +
							" contains more than one reference to itself");
					} else {
						foundSelfRef = true;
					}
					ModelGroupParticle m2 = (ModelGroupParticle)m;
					if (m2.getMinOccurs() != 1) {
						throw new SchemaException(
							"Redefined group " + Err.wrap(groupDeclaration.getName()) +
							" must have minOccurs=1");
					}
					if (m2.getMaxOccurs() != 1) {
						throw new SchemaException(
							"Redefined group " + Err.wrap(groupDeclaration.getName()) +
							" must have maxOccurs=1");
					}
					String targetNamespace = getXSDSchema().getTargetNamespace();
                    NamePool pool = getNamePool();
					String localName = pool.getLocalName(m2.getFingerprint());
					// Example: a self-reference to group g whose particle hash code is 12345
					// becomes g_12345 in the target namespace; the particle takes the low 20 bits
					// as its fingerprint and the old group takes the full code, so the reference
					// names the old definition.
					String uniqueName = localName + '_' + m2.hashCode();
					int uniqueCode = pool.allocate("", targetNamespace, uniqueName);
					m2.setFingerprint(uniqueCode & 0xfffff);
					oldGroup.setNameCode(uniqueCode);

					// Registers the renamed old group in the original schema under its new name.
					originalRedefSchema.addGroup(oldGroup);
				} else if (((ModelGroupParticle)m).isResolved()) {
					ModelGroup mgd;
					try {
						mgd = ((ModelGroupParticle)m).getGroup();
					} catch (UnresolvedReferenceException err) {
						getNamePool();
						throw new SchemaException("Reference to model group declaration could not be resolved");
					}
					if (!(mgd instanceof ModelGroupDefinition)) {
						// Passing foundSelfRef down and back keeps a single flag across all
						// nesting levels.
						foundSelfRef = patchUpSelfReferences(mgd.iterateParticles(), groupRef, oldGroup, foundSelfRef);
					}
				}
			}
		}
		return foundSelfRef;
	}

}
