package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.KindTest;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import com.ellefen.xquery.expr.NodeKind;

/**
 * This class is responsible for resolving path expressions.
 */
public class PathResolver {

    /**
     * Construct a PathResolver instance and initialize it with servicing 
     * facility objects.
     *
     * @param schemaManager SchemaManager instance for type resolution.
     */
    public PathResolver( 
        SchemaManager schemaManager
        )
    {
        assert schemaManager != null;
        schemaManager_ = schemaManager;
    }


    /**
     * No match is reported as an empty type rather than null.
     */
    public XQType noMatch()
    {
        return XQType.createEmpty();
    }

    /**
     * Resolve a path expression step upon a node type.
     */                               
    public XQType resolveStep( 
        XQNodeType sourceType,
        AxisStep step )
    {
        assert sourceType != null;
        assert step != null;

        // The order of these tests matters. A document with a content sequence is taken as
        // preserve before any untyped check. An XMLCol type is kept out of the untyped branch so
        // it can reach the typed walkers. A document without content falls to the abstract walker.
        // A type with no tree node, or a tree node with no type, is unbound and resolved as
        // untyped.
        XTreeWalker treeWalker = null;

        // Create a tree walker appropriate to the source type and step.
        if ( sourceType.isPreserve() ||
             (sourceType.isDocument() && 
                 ((XQDocumentType) sourceType).getContentSequence() != null) )
        {
            // Preserve type.
            treeWalker = getPreserveWalker( sourceType, step );
        }
        else if ( sourceType.isUntyped() && 
                  ! ( sourceType instanceof XQXMLColType ) )
        {
            // Untyped type.
            treeWalker = getUntypedWalker( sourceType, step );
        }
        else if ( sourceType.isAbstract() || 
                  (sourceType.isDocument() && 
                      ((XQDocumentType) sourceType).getContentSequence() == null) )
        {
            // Abstract type.
            treeWalker = getAbstractWalker( sourceType, step );
        }
        else if ( sourceType.getTreeNode() == null || 
                  sourceType.getTreeNode().getXQType() == null )
        {
            // Unbound type.
            treeWalker = getUntypedWalker( sourceType, step );
        }
        else
        {
            // Bound type.
            treeWalker = 
                getTypedWalker(
                    sourceType.getTreeNode().getTree(), sourceType, step );
        }

        // Resolve the step.
        XQType resolvedTypes = treeWalker.resolve( sourceType );
        // A null result from a walker is passed straight back, skipping both widening and subtree
        // linking.
        if ( resolvedTypes == null ) return resolvedTypes;

        // For kind tests on non-preserve types, widen the result with the 
        // comment, processing-instruction and text types the test may 
        // also select.
        if ( XTreeWalker.matchNodeTestUntyped( 
            step, sourceType.getNodeKind() ) )
        {
            // Preserve sources and the listed axis codes are never widened. Node kinds not named
            // in the switch add nothing.
            if ( ! sourceType.isPreserve() &&
                 step.getAxis() != AxisStep.ATTRIBUTE &&
                 step.getAxis() != AxisStep.SELF &&
                 step.getAxis() != AxisStep.PARENT &&
                 step.getAxis() != AxisStep.ANCESTOR &&
                 step.getAxis() != AxisStep.ANCESTOR_OR_SELF )
            {
                if ( step.getNodeTest() instanceof KindTest )
                {
                    switch (( (KindTest) step.getNodeTest()).getNodeKind())
                    {
                    case NodeKind.NODE:
                        resolvedTypes = XQType.union( resolvedTypes, XQType.createComment().setOccurrence( Quantifier.ZERO_OR_MORE ));
                        resolvedTypes = XQType.union( resolvedTypes, XQType.createPI().setOccurrence( Quantifier.ZERO_OR_MORE ));
                        resolvedTypes = XQType.union( resolvedTypes, XQType.createText().setOccurrence( Quantifier.ZERO_OR_MORE ));
                        break;
                    case NodeKind.COMMENT:
                        resolvedTypes = XQType.union( resolvedTypes, XQType.createComment().setOccurrence( Quantifier.ZERO_OR_MORE ));
                        break;
                    case NodeKind.PI:
                        resolvedTypes = XQType.union( resolvedTypes, XQType.createPI().setOccurrence( Quantifier.ZERO_OR_MORE ));
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        // Form the subtrees for the child axis.
        if ( step.getAxis() == AxisStep.CHILD )
        {
            // Generate a subtree for all of the result types.
            try
            {
                // Every result type not yet linked into a tree gets a new XTreeNode under the
                // source type's position. A source without a tree node links nothing.
                resolvedTypes.forEachR( 
                    new XQType.UnaryFunctor()
                    {
                       public XQType f( XQType type )
                       {
                           // Link this type to the current position which is 
                           // the same as the source type under which we are 
                           // gathering results.
                           XTreeNode pos = sourceType.getTreeNode();
                           if ( ((XQNodeType)type).getTreeNode() == null && 
                                pos != null )
                           {
                               new XTreeNode( 
                                   pos.getTree(), pos, (XQNodeType)type );
                           }
                           return null;
                       }
                    });
            }
            catch ( XQueryException ex )
            {
                // forEachR declares XQueryException but this functor throws none, so the catch is
                // treated as unreachable.
                assert false;
            }
        }

        return resolvedTypes;
    }

    public SchemaManager getSchemaManager()
    {
      return schemaManager_;
    }

    /**
     * Organize source types into XQType. 
     * <P>
     * Each node type's occurrence is multiplied by the multiplier of its 
     * tree node, and the types are combined into a union type.
     */
    public XQType xQNodes2XQType( 
        ArrayList list )
    {
        // An empty list yields the empty type from noMatch.
        if ( list.size() == 0 )
        {
            return noMatch();
        }

        // The parent of all the nodes in the collection is only
        // used if they all share the same one.
        XTreeNode parent = null;
        // sameParent turns false as soon as one node has no tree node or a different parent. Then
        // no parent multiplier is applied and occurrence stays 0.
        boolean sameParent = true;

        ArrayList resultList = new ArrayList();
        for ( Iterator i = list.iterator(); i.hasNext(); )
        {
            XQNodeType nodeType = (XQNodeType) i.next();
            XTreeNode treeNode = nodeType.getTreeNode();
            if ( treeNode != null )
            {              
                // Multiply occurrence by the multiplier from the 
                // XTree node.
                nodeType = 
                    (XQNodeType) XQType.copyChangeOccurrence( 
                        nodeType, 
                        Quantifier.product(
                            nodeType.getOccurrence(),
                            treeNode.getMultiplier() ));
                
                // Check parent.
                if ( parent == null )
                {
                    // If the first bound node has a null parent, parent stays null and the next
                    // bound node's parent is taken instead.
                    parent = treeNode.getParent();
                }
                else if ( parent != treeNode.getParent() )
                {
                    sameParent = false;
                }
            }
            else
            {
                sameParent = false;
            }
            resultList.add( nodeType );
        }

        int occurrence = 0;
        if ( parent != null && sameParent )
        {
            // All node types share the same parent in the tree.
            occurrence = parent.getChildMultiplier();
        }
        // The union is built unchecked from the already multiplied types. For two types under one
        // parent, each occurrence is first multiplied by its own node's multiplier. The union's
        // occurrence is then multiplied by the parent's child multiplier.
        XQType resultType = 
            XQType.createUnionUnchecked( resultList, 0 );
        
        // Multiply the result by the occurrence of the parent.
        resultType.setOccurrence( 
            Quantifier.product( occurrence, resultType.getOccurrence() ));

        return resultType;
    }


    /**
     * Organize a XQType into a separate XTree. 
     * 
     * <P>
     * If the tree root (or the type itself) is not an element or document 
     * type then this routine creates an XTree holding just that type.
     */
    public static XTree xQType2XTree( 
        XQNodeType resultType )
    {
        // For a bound type the tree is rebuilt from the type of its root, not from the type passed
        // in. A null root leaves the passed type in use.
        XQNodeType xqType = resultType;
        XTree tree;

        if ( resultType.getTreeNode() != null )
        {
            // Capture the tree node as a type.
            XTreeNode treeNode = 
                resultType.getTreeNode().getTree().getRoot();

            if ( treeNode != null )
            {
                xqType = treeNode.getXQType();
            }
        }

        // Only documents and elements get a walked tree; any other kind becomes a tree holding
        // just that type.
        if ( xqType.isDocument() || xqType.isElement() )
        {
            tree = node2XTree( xqType );
        }
        else
        {
            tree = new XTree( xqType );
        }

        return tree;
    }


    /**
     * Walk the node type creating the XTree structure.
     */
    protected static XTree node2XTree( 
        XQNodeType nodeType )
    {
        XTreeBuilder treeBuilder = new XTreeBuilder( nodeType );
        node2XTree( treeBuilder, nodeType );
        return treeBuilder.getTree();
    }


    /**
     * Walk the node type creating the XTree structure.
     */
    protected static void node2XTree( 
        XTreeBuilder treeBuilder, XQNodeType nodeType )
    {
        // Simple preserve types skip the preserve walk and reach the untyped test below. Documents
        // use the preserve walk even when they are not preserve types. Untyped non-documents add
        // nothing.
        if ( nodeType.isPreserve() && !(nodeType instanceof XQSimplePreserveType) )
        {
            preserve2XTree( treeBuilder, nodeType );
        }
        else if ( nodeType.isDocument() )
        {
            preserve2XTree( treeBuilder, nodeType );
        }
        else if ( ! nodeType.isUntyped() )
        {
            treeBuilder.visitChildren( nodeType );
        }
    }


    /**
     * Walk the preserve node type creating the XTree structure.
     */
    protected static void preserve2XTree( 
         XTreeBuilder treeBuilder,
         final XQNodeType root )
    {
      // A preserve root supplies content and attributes, a document root only content; any other
      // root fails these casts.
      XQType content = 
    	  ( root.isPreserve()) 
		    ? ((XQPreserveType)root).getContentSequence() 
		    : ((XQDocumentType)root).getContentSequence();

	  XQType attributes =
	    ( root.isPreserve()) ?
		  ((XQPreserveType)root).getAttributes() : null;
	
	  // multiplier stays 0 when there is no content. For a sequence, quantifier() is used instead
	  // of the occurrence.
	  int multiplier = 0;
	  if ( content != null ) 
      {
	    multiplier = content.getOccurrence();

	    if ( content.isSequence()) 
        {
	        multiplier = content.quantifier();
	    }
	
        // Each item is created at the builder position saved before it, and the position is then
        // restored. All content items therefore become siblings under the root rather than nesting
        // in one another.
        XQType.Functor functor = new XQType.Functor()
        {
            public void f( XQType type )
            {
                // Skip creating the content sequence and express the tree 
                // directly in terms of the root type node.
                if ( type.isDocument() && 
                     root.getTreeNode() != null )
                {
                    return;
                }

                XTreeNode currentPos = treeBuilder.getPosition();
                treeBuilder.createTreeNode( 
                    root.getTreeNode(), (XQNodeType)type );
                
                // If this is an element type, visit the children which may 
                // contain child types that should be bound.
                if ( type.isElement())
                {
                    // Elements recurse through node2XTree, so their own content is built beneath
                    // the node just created.
                    node2XTree( treeBuilder, (XQNodeType)type );
                }

                treeBuilder.setPosition( currentPos );
            }
        };
        
        try
        {
            // content is not null here but may be empty, in which case no nodes are created.
            if ( ! content.isEmpty())
            {
                content.forEachR( functor );
            }
        }
        catch ( XQueryException ex )
        {
            assert false;
        }
      }

      if ( attributes != null ) 
      {
          // A sequence of attributes is factored into one type, and its occurrence is folded into
          // the multiplier shared with the content.
          if ( attributes.isSequence())
          {
              attributes = attributes.factor();
              multiplier = Quantifier.product(
                  multiplier, attributes.getOccurrence());
          }
          XQType.Functor functor = new XQType.Functor()
          {
             public void f( XQType type )
             {
                 assert type.isAttribute();

                 // Save the position.
                 XTreeNode currentPos = treeBuilder.getPosition();

                 // Create a tree node for the attribute.
                 treeBuilder.createTreeNode( 
                     root.getTreeNode(), (XQNodeType)type );

                 // Restore the position.
                 treeBuilder.setPosition( currentPos );
             }
          };
          
          try
          {
              if ( ! attributes.isEmpty())
              {
                  // Attributes are visited per union member, unlike content, which uses forEachR.
                  attributes.forEachInUnion( functor );
              }
          }
          catch ( XQueryException ex )
          {
              assert false;
          }
      }

      // This runs even when content and attributes are both null, storing 0. root must already
      // have a tree node here.
      root.getTreeNode().setChildMultiplier( multiplier );
    }

    /**
     * Return a PathWalker that includes abstract type resolution semantics 
     * as a mode of resolution.
     *
     * @param nodeType Abstract type to be resolved.
     * @param step The navigation step to perform.
     */
    private XTreeWalker getAbstractWalker( 
        XQNodeType nodeType,
        AxisStep step )
    {
        // tree stays null for an unbound type and is passed as null to the ancestor walkers.
        XTree tree = null;
        if ( nodeType.getTreeNode() != null )
        {
            tree = nodeType.getTreeNode().getTree();
        }

        // Dispatch to an appropriate walker for the selected axis.
        switch ( step.getAxis())
        {
        case AxisStep.SELF:
            // This code reuses the preserve self walker with no tree.
            return new PreserveSelfWalker( null, this, step );

        case AxisStep.PARENT:
            return new AbstractParentWalker( this, step );

        case AxisStep.ANCESTOR:
            return new AncestorWalker( tree, this, step );

        case AxisStep.ANCESTOR_OR_SELF:
            return new AncestorOrSelfWalker( tree, this, step );

        default:
            // All remaining axes are resolved by the abstract tree walker.
            return new AbstractTreeWalker( this, step );
        }
    }


    private XTreeWalker getPreserveWalker( 
        XQNodeType nodeType,
        AxisStep step )
    {
        XTree tree = null;
        if ( nodeType.getTreeNode() != null )
        {
            tree = nodeType.getTreeNode().getTree();
        }

        // Simple preserve types and recursive def preserve types have 
        // special resolution semantics; dispatch to them first.
        if ( nodeType instanceof XQSimplePreserveType )
        {
            // Simple preserve types take precedence for every axis code, so neither switch below
            // ever sees them.
            return new SimplePreserveWalker( tree, this, step );
        }
        else if ( nodeType instanceof XQPreserveType && 
                   ((XQPreserveType)nodeType).isRecursiveDef() )
        {
            // Dispatch to an appropriate walker for the selected axis.
            switch ( step.getAxis())
            {
            // For recursive definitions these codes go to the descendant-or-self walker and the
            // next three to the ancestor-or-self walker. Any other code falls through to the
            // general switch.
            case AxisStep.CHILD:
            case AxisStep.DESCENDANT:
            case AxisStep.SELF:
            case AxisStep.DESCENDANT_OR_SELF:
                return new PreserveDescendantOrSelfWalker( tree, this, step );

            case AxisStep.PARENT:
            case AxisStep.ANCESTOR:
            case AxisStep.ANCESTOR_OR_SELF:
                return new AncestorOrSelfWalker( tree, this, step );

            default:
                // The remaining axes are dispatched below.
                break;
            }
        }

        // Dispatch to an appropriate walker for the selected axis.
        switch ( step.getAxis())
        {
        case AxisStep.CHILD:
            return new PreserveChildWalker( tree, this, step );

        case AxisStep.DESCENDANT:
            return new PreserveDescendantWalker( tree, this, step );

        case AxisStep.ATTRIBUTE:
            return new PreserveAttributeWalker( tree, this, step );

        case AxisStep.SELF:
            return new PreserveSelfWalker( tree, this, step );

        case AxisStep.DESCENDANT_OR_SELF:
            return new PreserveDescendantOrSelfWalker( tree, this, step );

        case AxisStep.FOLLOWING_SIBLING:
            return new PreserveFollowingSiblingWalker( tree, this, step );

        case AxisStep.FOLLOWING:
            return new PreserveFollowingWalker( tree, this, step );

        case AxisStep.PARENT:
            return new PreserveParentWalker( tree, this, step );

        case AxisStep.ANCESTOR:
            return new AncestorWalker( tree, this, step );

        case AxisStep.PRECEDING_SIBLING:
            return new PreservePrecedingSiblingWalker( tree, this, step );

        case AxisStep.PRECEDING:
            return new PreservePrecedingWalker( tree, this, step );

        case AxisStep.ANCESTOR_OR_SELF:
            return new AncestorOrSelfWalker( tree, this, step );

        default:
            break;
        }

        // An axis code not listed is an internal error; the untyped and typed dispatch do the
        // same.
        throw new RuntimeException( Constants.INTERNAL_ERROR );
    }


    /**
     * Return a PathWalker that includes untyped type resolution semantics 
     * as a mode of resolution.
     *
     * @param nodeType Untyped type to be resolved.
     * @param step The step to be applied.
     * @return PathWalker instance.
     */
    private XTreeWalker getUntypedWalker( 
        XQNodeType nodeType,
        AxisStep step )
    {
        XTree tree = null;
        if ( nodeType.getTreeNode() != null )
        {
            tree = nodeType.getTreeNode().getTree();
        }

        // Dispatch to an appropriate walker for the selected axis.
        switch ( step.getAxis())
        {
        // These codes share the generic untyped walker. Only 1200, 1103, 1201 and 1204 get
        // dedicated walkers.
        case AxisStep.CHILD:
        case AxisStep.DESCENDANT:
        case AxisStep.ATTRIBUTE:
        case AxisStep.DESCENDANT_OR_SELF:
        case AxisStep.FOLLOWING_SIBLING:
        case AxisStep.FOLLOWING:
        case AxisStep.PRECEDING_SIBLING:
        case AxisStep.PRECEDING:
            return new UntypedTreeWalker( this, step );

        case AxisStep.PARENT:
            return new UntypedParentWalker( this, step );

        case AxisStep.SELF:
            return new UntypedSelfWalker( this, step );

        case AxisStep.ANCESTOR:
            return new AncestorWalker( tree, this, step );

        case AxisStep.ANCESTOR_OR_SELF:
            return new AncestorOrSelfWalker( tree, this, step );

        default:
            break;
        }

        throw new RuntimeException( Constants.INTERNAL_ERROR );
    }


    /**
     * Return a PathWalker that includes support for resolving paths 
     * against type information maintained within the tree structure. 
     *
     * @param xmlTree XTree instance.
     * @param nodeType Node type.
     * @param step The step to be applied.
     * @return PathWalker instance.
     */
    private XTreeWalker getTypedWalker( 
        XTree xmlTree, XQNodeType nodeType, AxisStep step )
    {
        // Dispatch to an appropriate walker for the selected axis.
        switch ( step.getAxis())
        {
        case AxisStep.CHILD:
            // XMLCol types get column-specific walkers for this code and 1101, 1102, 1104 and
            // 1200. Other bound types get the typed ones, and 1103 uses the typed walker for both.
            if ( nodeType instanceof XQXMLColType )
            {
                return new XMLColumnChildWalker( xmlTree, this, step );
            }
            else
            {
                return new TypedChildWalker( xmlTree, this, step );
            }

        case AxisStep.DESCENDANT:
            if ( nodeType instanceof XQXMLColType )
            {
                return new XMLColumnDescendantWalker( 
                    xmlTree, this, step );
            }
            else
            {
                return new TypedDescendantWalker( xmlTree, this, step );
            }

        case AxisStep.ATTRIBUTE:
            if ( nodeType instanceof XQXMLColType )
            {
                return new XMLColumnAttributeWalker( 
                    xmlTree, this, step );
            }
            else
            {
                return new TypedAttributeWalker( xmlTree, this, step );
            }

        case AxisStep.SELF:
            return new TypedSelfWalker( xmlTree, this, step );

        case AxisStep.DESCENDANT_OR_SELF:
            if ( nodeType instanceof XQXMLColType )
            {
                return new XMLColumnDescendantOrSelfWalker( 
                    xmlTree, this, step );
            }
            else
            {
                return new TypedDescendantOrSelfWalker( xmlTree, this, step );
            }

        // These codes ignore the bound tree and use abstract resolution without any tree.
        case AxisStep.FOLLOWING_SIBLING:
        case AxisStep.FOLLOWING:
        case AxisStep.ANCESTOR:
        case AxisStep.PRECEDING_SIBLING:
        case AxisStep.PRECEDING:
        case AxisStep.ANCESTOR_OR_SELF:
            // These axes are navigated using the abstract logic.
            return new AbstractTreeWalker( this, step );

        case AxisStep.PARENT:
            if ( nodeType instanceof XQXMLColType )
            {
                return new XMLColumnParentWalker( xmlTree, this, step );
            }
            else
            {
                return new TypedParentWalker( xmlTree, this, step );
            }

        default:
            break;
        }

        throw new RuntimeException( Constants.INTERNAL_ERROR );
    }


    private SchemaManager schemaManager_;
}
