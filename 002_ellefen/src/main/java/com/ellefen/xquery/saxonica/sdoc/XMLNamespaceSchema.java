/*
 * Builds a prepared schema for the XML namespace in code, with four attribute declarations. One
 * attribute takes a union of a type given by fingerprint and a named zero-length string type.
 * Another takes a token-based type restricted to two enumerated values, and the last two use
 * built-in atomic types. Each type and declaration is assembled directly and added to one
 * SingleNamespaceSchema, which is returned.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.AttributeDecl;
import com.ellefen.xquery.saxonica.schema.EnumerationFacet;
import com.ellefen.xquery.saxonica.schema.LengthFacet;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.schema.UserAtomicType;
import com.ellefen.xquery.saxonica.schema.UserUnionType;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * This class creates a pre-prepared schema containing the built-in components of the XML namespace "http://www.w3.org/XML/1998/namespace".
 */

public class XMLNamespaceSchema {

    public static PreparedSchema buildSchema(SchemaAwareConfiguration config) {

        // Every declaration below is added to this single schema object.
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "http://www.w3.org/XML/1998/namespace");

        List unionMembers = new ArrayList(2);

        TypeReference ref1 = new TypeReference(555, config, null);
        unionMembers.add(ref1);

        // a named type in the Saxon namespace restricting xs:string to length zero
        UserAtomicType anonType1 = new UserAtomicType(config);
        TypeReference baseTypeRef = new TypeReference(513, config, null);
        anonType1.setBaseTypeReference(baseTypeRef);
        // The zero-length string type gets a name in a separate namespace and is added to the
        // schema, so ref2 below can refer to it by fingerprint.
        int nSpaceQ = config.getNamePool().allocate("saxon", "http://saxon.sf.net/", "zero-length-string");
        anonType1.setNameCode(nSpaceQ);
        schema.addType(anonType1);

        List facets = new ArrayList(1);
        LengthFacet lengthFacet = new LengthFacet();
        // A length of zero means the only value accepted is the empty string.
        lengthFacet.setIntegerValue(0);
        facets.add(lengthFacet);
        anonType1.setFacetList(facets);

        TypeReference ref2 = new TypeReference(anonType1.getFingerprint(), config, null);
        unionMembers.add(ref2);

        // The union gets no base reference or name here; it is used only as the attribute's type.
        UserUnionType uType = new UserUnionType(config);
        uType.setMemberTypeReferences(unionMembers);

        // attribute whose type is the union of type 555 and the zero-length string
        AttributeDecl spaceAtt = new AttributeDecl(schema.getConfiguration(), true);
        spaceAtt.setNameCode(387);
        spaceAtt.setSimpleType(uType);
        schema.addAttributeDecl(spaceAtt);

        // token restricted to the values "default" and "preserve"
        UserAtomicType spaceModeType = new UserAtomicType(config);
        baseTypeRef = new TypeReference(559, config, null);
        spaceModeType.setBaseTypeReference(baseTypeRef);
        List enumFacets = new ArrayList(1);
        EnumerationFacet enumFacet1 = new EnumerationFacet();
        enumFacet1.setValue("default");
        EnumerationFacet enumFacet2 = new EnumerationFacet();
        enumFacet2.setValue("preserve");
        enumFacets.add(enumFacet1);
        enumFacets.add(enumFacet2);
        spaceModeType.setFacetList(enumFacets);
        try {
            // A null compiler is passed; any SchemaException is rethrown as an AssertionError, so
            // buildSchema declares no checked exception.
            spaceModeType.mergeEnumerationFacets(null);
        } catch (SchemaException e) {
            throw new AssertionError(e.getMessage());
        }

        AttributeDecl spaceModeAtt = new AttributeDecl(schema.getConfiguration(), true);
        spaceModeAtt.setNameCode(386);
        spaceModeAtt.setSimpleType(spaceModeType);
        schema.addAttributeDecl(spaceModeAtt);

        // attribute of type xs:anyURI

        AttributeDecl langAtt = new AttributeDecl(schema.getConfiguration(), true);
        langAtt.setNameCode(385);
        // Built-in types are attached directly, with no reference to resolve.
        langAtt.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(langAtt);

        // Build the xml:id attribute.

        AttributeDecl idAtt = new AttributeDecl(schema.getConfiguration(), true);
        idAtt.setNameCode(388);
        idAtt.setSimpleType(BuiltInAtomicType.ID);
        schema.addAttributeDecl(idAtt);

        // Returned as the PreparedSchema supertype.
        return schema;
    }




}
