package com.ellefen.xquery.extractor.sql.generic;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.AlgebraTypeVisitor;
import com.ellefen.xquery.extractor.algebra.DefaultCompleteVisitor;
import com.ellefen.xquery.extractor.algebra.GenerateAlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.ExpressionList;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpExists;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStringLength;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;
import java.util.List;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

public abstract class GenericAlgebraVisitor extends DefaultCompleteVisitor {


    /**
     * _pragmas and _algebraTypeVisitor stay null until their setters are called, and most methods
     * use them without a check.
     */
    protected ExtractorPragma       _pragmas           = null;
    protected ExtractorSession      _session           = null;
    protected AlgebraTypeVisitor    _algebraTypeVisitor = null;

    // To avoid computing expression types we'll use
    // a bit field where the informations about the
    // computed types will be stored.
    protected final static int UnionItem_oneNotNullColumnFound        = 1 << 0;
    /**
     * Each flag is a single bit placed four bits apart, so one int per column holds all of them.
     */
    protected final static int UnionItem_moreThenOneNotNullColumnFound   = 1 << 4;
    protected final static int UnionItem_foundFixedChar               = 1 << 8;
    protected final static int UnionItem_foundVarchar                 = 1 << 12;
    protected final static int UnionItem_foundNCharacterSet           = 1 << 16;


    // Possible values for checkArgumentsSupported
    protected final static int FUNCTION_UNSUPPORTED_CLOB_ARGS            = 1;
    protected final static int FUNCTION_UNSUPPORTED_LONG_ARGS            = 2;
    /**
     * In value, 3 equals 1|2, but the switch compares whole values, so the codes are not tested as
     * bits.
     */
    protected final static int FUNCTION_UNSUPPORTED_CLOB_OR_LONG_ARGS    = 3;
    

    /****************************************************************
     *         Constructor and primary interface to other
     *          components (to avoid session container)
     ****************************************************************/
    public GenericAlgebraVisitor(ExtractorSession session) {
        _session = session;
    }
    
    public final void setPragmas(ExtractorPragma pragma) {
        _pragmas = pragma;
    }
    
    public final void setAlgebraTypeVisitor(AlgebraTypeVisitor algebraTypeVisitor) {
        _algebraTypeVisitor = algebraTypeVisitor;
    }

    /****************************************************************
     *          Visit methods common to all drivers
     ****************************************************************/


    /**
     * Some bind markers cannot be bound directly, so they are embedded
     * into a cast function.
     */
    public final void visit(BindMarker bindMarker) throws XQueryException
    {
        Expression father = bindMarker.getFather();
        // Profile 1016 takes precedence over the other two rules.
        if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.USE_CASTS_AROUND_BINDMARKERS)) {
            // cast every bind marker that is not already cast to its own type;
            // fixed-length types are cast to their variable-length counterparts
            if (father != null &&
                (father.getExpressionKind() != Expression.XF_CAST || 
                 (((XfCast) father).getTargetType()).getCode() != bindMarker.getJdbcTypeCode()))
            {
                // A marker whose father is already a cast to the marker's own type code is left
                // alone. A marker with no father is never cast but is still visited.
                JdbcType bmType = bindMarker.getJdbcType();
                switch (bmType.getCode())
                {
                    case Types.BINARY:
                        bmType = new JdbcType(Types.VARBINARY);
                        break;
                    case Types.CHAR:
                        bmType = new JdbcType(Types.VARCHAR);
                        break;
                    case JdbcType.NCHAR:
                        bmType = new JdbcType(JdbcType.NVARCHAR);
                        break;
                }
                XfCast xfcast = new XfCast(bindMarker, bmType);
                father.replaceChild(bindMarker, xfcast);
                _algebraTypeVisitor.typeTreeNewExpressionsOnly(xfcast);
            }
            // The marker is visited even when it was just wrapped in a cast.
            super.visit(bindMarker);
        } else if (father != null && father.getExpressionKind() == Expression.RENAME_ITEM &&
            GenericSqlVisitor.isTopProject(father.getFather()))
        {
            // This applies only when the father is a kind 40 item directly under the top project.
            // NUMERIC and DECIMAL markers are cast to their own type and not visited further;
            // other types are visited normally.
            switch (bindMarker.getJdbcTypeCode()) {
                case Types.NUMERIC:
                case Types.DECIMAL:
                    {
                        XfCast xfcast = new XfCast(bindMarker, new JdbcType( bindMarker.getJdbcTypeCode()));
                        father.replaceChild(bindMarker, xfcast);
                        _algebraTypeVisitor.typeTreeNewExpressionsOnly(xfcast);
                    }
                    break;
                default:
                    super.visit(bindMarker);
                    break;
            }
        } else if (father != null && father.getExpressionKind() == Expression.DF_XMLQUERY && 
            ((_session.databaseType == ExtractorSession.ORACLE) || 
             (_session.databaseType == ExtractorSession.SQLSERVER && (bindMarker.getJdbcTypeCode() == JdbcType.XML))))
        {
          // Database type 2 casts every marker under a kind 140 father, while database type 1
          // casts only code 4000. The marker is not visited afterwards.
          XfCast xfcast = new XfCast(bindMarker, new JdbcType( bindMarker.getJdbcTypeCode()));
          father.replaceChild(bindMarker, xfcast);
          _algebraTypeVisitor.typeTreeNewExpressionsOnly(xfcast);
        } else super.visit(bindMarker);
    }

    /**
     * Adds casts for the NULL columns of a union when the profile asks for it.
     */
    public void visit(BinOpMerge binOpMerge) throws XQueryException
    {
        // The children are visited before the casts are added to this merge.
        super.visit(binOpMerge);
        if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.USE_CASTS_AROUND_NULLS)) {
            // Checking if we have columns with all "NULLs" ...             
            addCastsForNullColumns(binOpMerge);
        }
    }

    /**
     * Add Cast to varchar for the item.
     */
    protected final void addCastToVarChar(Expression item) throws XQueryException {
        // A cast to CHAR or 3001 is retargeted in place to VARCHAR or 3002. Any other item is
        // wrapped in a new cast.
        if (item.getExpressionKind() == Expression.XF_CAST &&
            ((XfCast) item).getTargetType().getCode() == Types.CHAR)
        {
            ((XfCast) item).setTargetType(new JdbcType(Types.VARCHAR));
            // remove the JdbcType to recompute it:
            item.setJdbcType(null);
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(item);
        } else if (item.getExpressionKind() == Expression.XF_CAST &&
                   ((XfCast) item).getTargetType().getCode() == JdbcType.NCHAR)
        {
            ((XfCast) item).setTargetType( new JdbcType(JdbcType.NVARCHAR));
            item.setJdbcType(null);
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(item);
        } else
        {
            // national character set items are cast to the national varchar type:
            Expression father = item.getFather();
            int newCastType = item.getJdbcType().isNCharacterSet() ?
                              3002          : Types.VARCHAR;
            Expression castItem = _session._algebraTools.createCast(item, newCastType);
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(castItem);
            father.replaceChild(item, castItem);
        }
    }

    /**
     * Add casts to varchar for  the then and else in the case of a IfThenElse.
     */
    protected final void addCastsForCharColumns(IfThenElse ifThenElse) throws XQueryException {

        // When trailing spaces are ignored, no casts are added.
        if(_pragmas.ignoreTrailingSpaces())
            return;

        Expression thenPart = ifThenElse.getThen();
        Expression elsePart = ifThenElse.getElse();
        // Each cast clears the IfThenElse type and retypes it, because that type depends on both
        // branches.
        if(needCastToVarcharIfThenElse(thenPart, elsePart)) {
            addCastToVarChar(thenPart);
            ifThenElse.setJdbcType(null);
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(ifThenElse);
        }
        // This test reads the then part from the IfThenElse again instead of using thenPart, so it
        // sees the cast that may just have been added, not the fixed char expression that was
        // there before.
        if (needCastToVarcharIfThenElse(elsePart, ifThenElse.getThen())) {
            addCastToVarChar(elsePart);
            ifThenElse.setJdbcType(null);
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(ifThenElse);
        }
    }

    /**
     * Overwritten for each driver which need a cast from fixed char to varchar in the
     * case of an IfThenElse. 
     * Each drivers has it's own logic based on backend type and precision.
     */
    protected boolean needCastToVarcharIfThenElse(Expression operand, Expression otherOperand) throws XQueryException {
        // With assertions disabled this returns false, so no casts are added.
        assert(false): "Function needCastToVarcharIfThenElse must be implemented when db calls addCastsForCharColumns";
        return false;
    }


    /**
     * Add casts to varchar the last char columns.
     */
    protected final void addCastsForCharColumns(BinOpMerge binOpMerge) throws XQueryException {

        if(_pragmas.ignoreTrailingSpaces())
            return;

        // As with the NULL casts, a merge under another merge is skipped here.
        if(binOpMerge.getFather() != null &&
           binOpMerge.getFather().getExpressionKind() == Expression.BIN_OP_MERGE)
            return;
        List projects = binOpMerge.getAllUnOpProjects();

        // Collect for each column the type information over all the projects.
        int[] inNrOfProjectLists = getInNrOfProjectLists(projects);

        int listSize = projects.size();
        for (int projectIndex = 0; projectIndex < listSize; projectIndex++) {

            // addCastsForCharColumns called with each project list.
            addCastsForCharColumns((UnOpProject) projects.get(projectIndex), inNrOfProjectLists);
        } // foreach project list ...
    }

    /**
     * Computes the informations we will have to know in the parameters list.
     * It is assumed that the lengths of the projects are equal.
     */
    protected final int[] getInNrOfProjectLists(List projects){
        // The list must hold at least one project. Every project is read only up to the first
        // project's item count, so none may have fewer items.
        int colsInBinOpMerge = ((UnOpProject) projects.get(0)).getItemList().size();
        int[] inNrOfProjectLists = new int[colsInBinOpMerge];
        Expression currentItem = null;
        List currentItemList   = null;
        int projectNature      = UnionItem_oneNotNullColumnFound;
        JdbcType jdbcType         = null;

        int nrProjects = projects.size();
        for (int projectIndex = 0; projectIndex < nrProjects; projectIndex++){
            currentItemList = ((UnOpProject) projects.get(projectIndex)).getItemList();
            for (int itemIndex = 0; itemIndex < colsInBinOpMerge; itemIndex++)
            {
                currentItem = ((Expression) currentItemList.get(itemIndex));
                // An item that is kind 23 after its rename and casts are stripped sets no flags.
                if (getRealItem(currentItem).getExpressionKind() != Expression.LIT_NULL) {
                    // The first not-null item of a column sets bit 0 and every later one sets bit
                    // 4, so bit 4 means at least two not-null items.
                    if ( (inNrOfProjectLists[itemIndex] & UnionItem_oneNotNullColumnFound) != UnionItem_oneNotNullColumnFound) {
                        inNrOfProjectLists[itemIndex] |= UnionItem_oneNotNullColumnFound;
                    } else {
                        inNrOfProjectLists[itemIndex] |= UnionItem_moreThenOneNotNullColumnFound;
                    }

                    // The per-item flags are reset here and then ORed into the column word, so
                    // they are never replaced. Example: two CHAR items in one column give 1|256
                    // from the first and 16|256 from the second, which makes 273. A VARCHAR item
                    // in a third branch adds 4096.
                    projectNature = 0;
                    jdbcType = currentItem.getJdbcType();
                    if (jdbcType.isFixedCharacterLength())   projectNature|=UnionItem_foundFixedChar;
                    else
                      if (jdbcType.isVariableCharacterLength()) projectNature|=UnionItem_foundVarchar;
                    if (jdbcType.isNCharacterSet()) projectNature|=UnionItem_foundNCharacterSet;

                    // For each case : adding the type (var char or char)
                    inNrOfProjectLists[itemIndex] |= projectNature;
                }
            }
        }
        return inNrOfProjectLists;
    }

    /**
     * addCastsForCharColumns called with a project list.
     */
    private final void  addCastsForCharColumns(
                             UnOpProject unOpProject, 
                             int[] inNrOfProjectLists) throws XQueryException
    {
        List projectList = unOpProject.getItemList();
        if (null != projectList) {
            int listSize = projectList.size();
            for (int index = 0; index < listSize; index++) {
                RenameItem renItem = (RenameItem) projectList.get(index);
                                                
                // Items that carry an original id QName, and kind 23 items, are never cast.
                if (renItem.getOriginalIdQName() != null ||
                    getRealItem(renItem).getExpressionKind() == Expression.LIT_NULL)
                      continue;      
                
                if (needCastForBinOpMergeItem(renItem, inNrOfProjectLists[index]))
                  addCastToVarChar(renItem.getOperand());
                
            } // for each item i in Project List            
        }
    }

    protected boolean needCastForBinOpMergeItem(RenameItem renItem, int metaInfo) throws XQueryException {

        // This is true only when the column has two or more not-null items, none of them VARCHAR,
        // and this item's operand has a fixed length. A word of 273 casts a fixed char item; a
        // word of 4369 (273|4096) casts none.
        if (renItem.getOriginalIdQName() == null                                 &&
            getRealItem(renItem).getExpressionKind() != Expression.LIT_NULL &&
            (metaInfo & UnionItem_moreThenOneNotNullColumnFound) == UnionItem_moreThenOneNotNullColumnFound &&
            ((metaInfo & UnionItem_foundVarchar) != UnionItem_foundVarchar) &&
            renItem.getOperand().getJdbcType().isFixedCharacterLength()) 
        {
            return true;
        }
        return false;
      }


      /**
       * Add result name columns for all items which have a NULL value below 
       * in the tree. This means that in such cases we must add the columns for each
       * item below in the sorting in the order given in the item sorting.
       */
      protected final void addNullSortColumnsToUnOpSort(UnOpSort unOpSort) throws XQueryException {

          Expression oper = unOpSort.getOperand();
          Expression item = null;

          List itemList  = unOpSort.getSortSpecificationList();
          int    listSize = itemList.size();

          Expression nullPrecedenceColumn = null;
          
          for (int index = 0; index < listSize; index++) {
              SortSpecification sorter = (SortSpecification) itemList.get(index);

              // check if for the current sorting we need to add a column:
              if(GenericSqlVisitor.needNullWeightChange(_session.metadata, sorter)) {
              
                  // Compute direction:
                  int  direction = (GenericSqlVisitor.isNullAtStart(sorter)) ? 0 : 1;
    
    
                  // The direction is 0 when the sorter puts nulls at the start, 1 otherwise.
                  item = sorter.getOperand();
                  // Must make the difference between a stable ORDER BY:
                  // In this case we must add for each branch the corespondent
                  //  column and use it in the resulting column ...
                  if (item.getExpressionKind()== Expression.ATTRIBUTE_EXPRESSION &&
                      ((AttributeExpression) item).getTableInstance() == null)
                  {
                      // An unqualified attribute refers to a result column. Every project of the
                      // union gets its own precedence column, and the sort then refers to the
                      // shared column by name.
                      nullPrecedenceColumn = null;
                      // An operand of kind 35 is handled as a single UnOpProject; any other kind
                      // is cast to BinOpMerge.
                      if(oper.getExpressionKind() == Expression.UN_OP_PROJECT){
                          nullPrecedenceColumn = addSortColumnToProject((UnOpProject) oper, item, null);
                      } else {
                          List allProjects = ((BinOpMerge) oper).getAllUnOpProjects();
                          // The first project names the new column, and every other project reuses
                          // that name so the union columns line up.
                          nullPrecedenceColumn = addSortColumnToProject((UnOpProject) allProjects.get(0), item, null);
                          int nbProjects = allProjects.size();
                          for(int i = 1; i < nbProjects; i++)
                          {
                              addSortColumnToProject((UnOpProject) allProjects.get(i), item, nullPrecedenceColumn);
                          }
                      }
                      item = new AttributeExpression(null, nullPrecedenceColumn);
                  } else {
                      // handling the not literal case :
                      item  = GenerateAlgebraVisitor.getNotNullPred(item, false, false);
                      // getNotNullPred must not fold to a kind 17 literal here, since the result
                      // is used as an IfThenElse condition.
                      assert (item.getExpressionKind() != Expression.LIT_BOOLEAN);
                      // Not-null rows sort with 0 and null rows with 1.
                      item = new IfThenElse(item, new LitGeneric(0), new LitGeneric(1));
                  }
    
    
                  SortSpecification precedenceSorter = new SortSpecification(item, direction);
                  precedenceSorter.setFather(unOpSort);
                  // The precedence sort is inserted before the original one. The index++ and
                  // listSize++ keep the loop on the original entries, so the new entry is never
                  // examined again.
                  itemList.add(index, precedenceSorter);
                  // skip over the original sort specification, which moved one position down.
                  index++;
                  listSize++;
                  _algebraTypeVisitor.typeTreeNewExpressionsOnly(precedenceSorter);
              }
    
            // finally reset the nulls position of the original sorting.
            sorter.setNullsPosition(0);
        } // foreach i in SortSpecification list
    }

    /**
     * Adding to an UnOpProject a sorting column to have the correct position in 
     * the union.
     *
     * This function will add a RenameItem with an IfThenElse to the Project if 
     * it has the same name as the original anonymous item.
     */
      protected Expression addSortColumnToProject(UnOpProject unOpProject, Expression item, Expression precedenceColumn)
          throws XQueryException
      {
          Expression currentItem = null;
          List itemList  = unOpProject.getItemList();
          int    listSize = itemList.size();
          boolean found = false;
          // Only the first item whose name matches is used.
          for (int index = 0; index < listSize && !found; index++) {
              currentItem = (Expression) itemList.get(index);
              // position the cursor at the found element:
              if (currentItem.getName().equals(item.getName())) {

                  found = true;
                  Expression currOper = ((RenameItem) currentItem).getOperand();
                  // check if we will need to add a representation for
                  // NULL PRECEDENCE:
                  Expression positionColumn = GenerateAlgebraVisitor.getNotNullPred(currOper, false, false);
                  Expression ifThenElse = null;
                  // A predicate folded to a LitBoolean gives a constant instead: false gives 1 and
                  // true gives 0, the same values the IfThenElse below produces.
                  if (positionColumn.getExpressionKind() == Expression.LIT_BOOLEAN) {
                      if (!((LitBoolean) positionColumn).getValue()) {
                          ifThenElse = new LitGeneric(1);
                      } else {
                          ifThenElse = new LitGeneric(0);
                      }
                  } else {
                      ifThenElse = new IfThenElse(positionColumn, new LitGeneric(0), new LitGeneric(1));
                  }
                  // The first project gets a newly named item, and later projects reuse the
                  // passed-in name. The returned column is the one created for the first project
                  // in every case.
                  if(precedenceColumn == null) {
                      currentItem = unOpProject.addItem(ifThenElse);
                      precedenceColumn = currentItem;
                  } else
                      currentItem = unOpProject.addItemWithoutRename(new RenameItem(ifThenElse, precedenceColumn.getName()));
                  _algebraTypeVisitor.typeTree(currentItem);

              }
          }
          // the column should have been added to the project.
          assert (found);
          return precedenceColumn;
      }

      /**
       * In the case the user has requested the option to check 
       * for VARCHAR columns where we have class cast we will allways add to the 
       * list of columns ordered an additional column containing the length of the 
       * string,in such way making the difference of PAD SPACE and NO PAD SPACE rules of 
       * SQL92
       *
       * The exception for columns which have fixed length is inoduced only for
       * performance reasons only.
       */
      protected final void addStringLengthVarCharColsToUnOpSort(UnOpSort unOpSort) throws XQueryException {

          // this only affects varchar columns
          if (!_pragmas.extraChecksForTrailingSpaces()) {
              return;
          }

          List itemList         = unOpSort.getParameterList();
          int  listSize         = itemList.size();

          // The walk goes backwards so that inserting after the current entry never shifts the
          // entries still to be visited.
          for (int index = listSize - 1; index >= 0; index--) {
              SortSpecification sortSpec = (SortSpecification) itemList.get(index);

              // rule out all cases which are not interesting for adding this column
              JdbcType jdbcType = sortSpec.getJdbcType();
              if (!jdbcType.isString()) continue;
              // The same exclusion applies here: fixed-length character columns with a positive
              // precision are skipped.
              if (jdbcType.isFixedCharacterLength() && (jdbcType.getPrecision() > 0)) continue;

              // we need to add a column at least once :
              // This algorithm is still waisting resources. It would be better to add
              // all the columns and then rewrite the expression in the current way.
              Expression oper            = unOpSort.getOperand();
              Expression item             = sortSpec.getOperand();
              Expression lengthColumn     = null;

              // Must make the difference between a stable ORDER BY:
              // In this case we must add for each branch the corespondent
              //  column and use it in the resulting column ...
              if (item.getExpressionKind()== Expression.ATTRIBUTE_EXPRESSION &&
                  ((AttributeExpression) item).getTableInstance() == null)
              {
                  lengthColumn = null;
                  if (oper.getExpressionKind() == Expression.UN_OP_PROJECT) {
                      lengthColumn = addStringLengthItem((UnOpProject) oper, item.getName(), null);
                  } else {
                      List allProjects = ((BinOpMerge) oper).getAllUnOpProjects();
                      lengthColumn = addStringLengthItem((UnOpProject) allProjects.get(0), item.getName(), null);
                      int nbProjects = allProjects.size();
                      for (int i = 1; i < nbProjects; i++) {
                          addStringLengthItem((UnOpProject) allProjects.get(i), item.getName(), lengthColumn.getName());
                      }
                  }
                  item = new AttributeExpression(null, lengthColumn);
              } else if (item.getExpressionKind()== Expression.LIT_NULL) {
                  // the column is not needed for NULLS
                  item = new LitGeneric(0);
              } else {
                  // this is OK, in case we have string concatenation, but it will only be 
                  // correct if the type of expressions will be correct computed.
                  item = new XfStringLength(item.cloneExpression());
              }

              // The length sort goes directly after its column with the same direction, so it only
              // orders rows whose column values already compare equal.
              SortSpecification lengthRequirement = new SortSpecification( item, sortSpec.getSortDirection());
              lengthRequirement.setFather(unOpSort);
              if (index < listSize - 1) {
                  itemList.add(index + 1, lengthRequirement);
              } else {
                  itemList.add( lengthRequirement);
              }
              _algebraTypeVisitor.typeTreeNewExpressionsOnly(lengthRequirement);
          } // foreach i in SortSpecification list
      }

      
      /**
       * Adding to an UnOpProject an item with the length of a column.
       * 
       *  This function will search for specified column and 
       * then if is not null, add a new item with the string length of 
       * the column. 
       * 
       *  It should work as addSortColumnToProject.
       *  */
      private final Expression addStringLengthItem(UnOpProject unOpProject, String itemName, String newItemName)
          throws XQueryException
      {
          Expression oper = null;
          Expression item = unOpProject.getAttribute(itemName);

          // The result is null when the project has no item with that name.
          if (item != null) {
              Expression currentItem = getRealItem(item);
              Expression itemLength = null;
              // A kind 23 item gets the constant length 0 instead of an XfStringLength.
              if(currentItem.getExpressionKind() == Expression.LIT_NULL)                  
                  itemLength = new LitGeneric(0);
              else
                  itemLength = new XfStringLength(((RenameItem) item).getOperand().cloneExpression());
          
             if(newItemName == null)
                  oper = unOpProject.addItem(itemLength);
              else
                  oper = unOpProject.addItemWithoutRename(new RenameItem(itemLength, newItemName));

              _algebraTypeVisitor.typeTreeNewExpressionsOnly(oper);
          }
          return oper;
      }

      /**
       * Checks whether a distinct project needs an additional string length
       * column: it must have a single item of a string type which is not
       * a fixed length character type with a known precision.
       */
      private final boolean needLengthTestDistinctValues(UnOpProject unOpProject) {
        // First exception, the project list must have 1 parameter
          List itemList = unOpProject.getItemList();
          Expression operand = null;
          // Only projects with exactly one item are handled.
          if (itemList.size() != 1) return false;
          
          // Second exception, at least this column must be a VARCHAR.
          operand = (Expression) itemList.get(0);
          JdbcType jdbcType = operand.getJdbcType();
          if (!jdbcType.isString()) return false;
          // Fixed-length character types with a positive precision are excluded; a precision of 0
          // or less still qualifies.
          if (jdbcType.isFixedCharacterLength() && (jdbcType.getPrecision() > 0)) return false;
          return true;
      }

      /**
       * needLengthTestDistinctValues must be called before and it is assumed 
       * that the necessary preconditions hold.
       */
      private final String addStringLengthFirstItem(UnOpProject unOpProject, String distinctStringLength)
          throws XQueryException
      {

        String newColumnName = null;
        Expression oper = null;
        List itemList = unOpProject.getItemList();

        // assumed needLengthTestDistinctValues returned true before
        // calling this
        assert (itemList.size() == 1);

          oper = (Expression) itemList.get(0);
          XfStringLength itemLength = new XfStringLength(((RenameItem) oper).getOperand().cloneExpression());

          // Only the call with a null name creates a new name and returns it. Later calls pass
          // that name in and get null back.
          if(distinctStringLength == null) {
            oper = unOpProject.addItem(itemLength);
            newColumnName = oper.getName();
          }
          else
            oper = unOpProject.addItemWithoutRename(new RenameItem(itemLength, distinctStringLength));
          _algebraTypeVisitor.typeTreeNewExpressionsOnly(oper);
          return newColumnName;
    }

      /**
       * The function will add a string length column to distinct projects
       * having a single string item.
       */
    protected final void  checkStringTrailingSpaces(RenameRelation renameRelation) throws XQueryException {
        // this only affects varchar columns
        if (!_pragmas.extraChecksForTrailingSpaces()) {
            return;
        } 

        Expression oper = renameRelation.getOperand();    
        switch (oper.getExpressionKind()) {
        
            case Expression.BIN_OP_MERGE:
                {
                    BinOpMerge binOpMerge      = (BinOpMerge) oper;  
                    // For a distinct merge only the first project is tested, but the length column
                    // is added to every project.
                    if (binOpMerge.getDistinct() != true) break;
                    UnOpProject unOpProject    = binOpMerge.getFirstUnOpProject();

                    if (needLengthTestDistinctValues(unOpProject)) {
                        String distinctStringLength = null;
                        List allProjects = binOpMerge.getAllUnOpProjects();
                        int nbProjects = allProjects.size();
                        for(int i = 0; i < nbProjects; i++) 
                        {
                            oper = (Expression) allProjects.get(i);
                            if(i==0)
                                distinctStringLength = addStringLengthFirstItem((UnOpProject) oper, null);
                            else
                                addStringLengthFirstItem((UnOpProject) oper, distinctStringLength);
                        }
                    } 
                }
                break;
            case Expression.UN_OP_PROJECT:
                {
                    UnOpProject unOpProject = (UnOpProject) oper;
                    // A project that is not distinct is left unchanged.
                    if(unOpProject.getDistinct() != true) 
                        break;
                    if(needLengthTestDistinctValues(unOpProject)) {
                        addStringLengthFirstItem(unOpProject, null);
                    }
                }
                break;
            default:
                break;
        }
  }

/**
     * Get the real item: remove the rename and the cast from the item and helps 
     * determine if this is a NULL or column;
     */
    protected final Expression getRealItem(Expression item)
    {
        // This strips at most one RenameItem and then any number of nested casts. For example, a
        // RenameItem over two XfCast nodes over x returns x.
        if (item.getExpressionKind() == Expression.RENAME_ITEM)
          item = ((RenameItem) item).getOperand();
        while (item.getExpressionKind() == Expression.XF_CAST)
          item = ((XfCast) item).getExpression();
        return item;
    }

    /**
     * NULL items of the union are cast to the type of the first
     * not null item found in the same column of another project.
     */
    protected final void addCastsForNullColumns(BinOpMerge binOpMerge) throws XQueryException {


        // A merge whose father is also a merge returns at once, so only the outer merge of such a
        // chain adds casts.
        if (binOpMerge.getFather() != null &&
            binOpMerge.getFather().getExpressionKind() == Expression.BIN_OP_MERGE)
            return;

        List                projects           = binOpMerge.getAllUnOpProjects();
        int                 nrOfColumns        = ((UnOpProject) projects.get(0)).getItemList().size();
        Expression[]        columnReferences   = new Expression[nrOfColumns];
        int                 foundColumns       = 0;
        List                currentProjectList = null;

        boolean foundNull = false;
        int nrProjects = projects.size();
        // The scan stops once every column has a reference item.
        for (int projectIndex = 0; projectIndex < nrProjects && foundColumns < nrOfColumns; projectIndex++) {

            currentProjectList = ((UnOpProject) projects.get(projectIndex)).getItemList();
            for (int itemIndex = 0; itemIndex < nrOfColumns; itemIndex++) {

                RenameItem unionMergeSelectItem = (RenameItem) currentProjectList.get(itemIndex);

                // remember the first not null item of each column
                Expression currentItem = unionMergeSelectItem.getOperand();
                if (currentItem.getExpressionKind() != Expression.LIT_NULL &&
                    columnReferences[itemIndex] == null) {
                    columnReferences[itemIndex] = currentItem;
                    foundColumns++;
                    // foundNull is set when a not-null item has been recorded, not when a NULL has
                    // been seen.
                    foundNull = true;
                }
            }
        }
        
        if(foundNull) { // column found:
            for (int projectIndex = 0; projectIndex < nrProjects; projectIndex++) {
  
                currentProjectList = ((UnOpProject) projects.get(projectIndex)).getItemList();
                for (int itemIndex = 0; itemIndex < nrOfColumns; itemIndex++) {
  
                    RenameItem unionMergeSelect = (RenameItem) currentProjectList.get(itemIndex);
  
                    // replace each NULL item with a cast NULL
                    Expression itemOperand = unionMergeSelect.getOperand();
                    // Only direct kind 23 operands are replaced; a NULL already under a cast is
                    // left as it is.
                    if (itemOperand.getExpressionKind() == Expression.LIT_NULL &&
                        columnReferences[itemIndex] != null) {
                        XfCast castItem =
                            new XfCast(unionMergeSelect.getOperand(), needCastForNullColumn(columnReferences[itemIndex]));
                        unionMergeSelect.setOperand(castItem);
                        _algebraTypeVisitor.typeTreeNewExpressionsOnly(castItem);
                    }
                }
            } // foreach project do {add a cast ...}        
        }
    }

    /**
     * Returns the type to which a NULL item is cast, given the not null
     * reference item of the same column.
     */
    protected JdbcType needCastForNullColumn(
        Expression reference) throws XQueryException
    {
        // The reference must not be null.
        assert(reference != null);
        JdbcType refType = reference.getJdbcType();

        // get the mapped type to decide what to do:
        int refTypeMapped = refType.getMappedType();
        // When profile 1051 is on, a CHAR reference gives VARCHAR and 3001 gives 3002. Otherwise
        // the reference's own JdbcType is returned.
        if (refTypeMapped == Types.CHAR &&
            _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION))
            return new JdbcType(Types.VARCHAR);
        else if (refTypeMapped == 3001 &&
                 _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION))
            return new JdbcType(JdbcType.NVARCHAR);
        else
            return refType;
    }

    /**
     * Throws an exception if an argument of the function has a type
     * which is not supported according to functionLongStatus.
     */

    protected final void checkArgumentsSupported(XFunction xFun, int functionLongStatus) throws XQueryException
    {
        List args = xFun.getArguments();
        if(args == null) return;
        JdbcType valueType = null;
        Expression currentParam = null;
        int nrParam = args.size();
        for(int i=0; i< nrParam; i++) {
            currentParam   = (Expression) args.get(i);
            valueType   = currentParam.getJdbcType();
            // For any other status value, no argument is checked.
            switch (functionLongStatus) {
                case FUNCTION_UNSUPPORTED_CLOB_OR_LONG_ARGS:
                  switch (valueType.getMappedType()) {
                      case Types.LONGVARCHAR:
                      case JdbcType.LONGNVARCHAR:
                      case Types.CLOB:
                      case JdbcType.NCLOB:
                        throwExceptionUnsupportedType(xFun, currentParam, valueType);
                        break;
                      default:
                          break;
                  }
                    break;
                  case FUNCTION_UNSUPPORTED_CLOB_ARGS:
                    switch (valueType.getMappedType()) {
                          case Types.CLOB:
                          case JdbcType.NCLOB:
                            throwExceptionUnsupportedType(xFun, currentParam, valueType);
                              break;
                          default:
                              break;
                      }
                    break;
                  case FUNCTION_UNSUPPORTED_LONG_ARGS:
                    switch (valueType.getMappedType()) {
                          case Types.LONGVARCHAR:
                          case JdbcType.LONGNVARCHAR:
                            throwExceptionUnsupportedType(xFun, currentParam, valueType);
                            break;
                          default:
                                break;
                      }
                      break;
              default:
                break;
            }
        }
    }

    private final void throwExceptionUnsupportedType(XFunction xFun, Expression currentParam,
                                               JdbcType valueType)
      throws XQueryException
    {
        com.ellefen.xquery.expr.Expression xExpr = currentParam.getXExpression();
        // The position is -1 when the argument has no XQuery expression.
        Integer lineNumber   = new Integer(((xExpr != null) ? xExpr.getLineNumber() : -1   ));
        Integer columnNumber = new Integer(((xExpr != null) ? xExpr.getColumnNumber() : -1 ));
        String  functionName= xFun.getFunctionName();

        throw new XQueryException("EX9005", ExtractorMessage.Messages,
                                  new Object[] { lineNumber, columnNumber, valueType.getTypeName(), functionName } );
    }

    
    public void visit(UnOpChange unOpChange) throws XQueryException
    {
        super.visit(unOpChange);
        if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.USE_CASTS_AROUND_NULLS)) {
            List itemList = unOpChange.getParameterList();
            int listSize = itemList.size();
            // The parameter list holds pairs, with the target at each even index and its value at
            // the following odd index.
            for (int index = 0; index <  listSize; index+=2) {
                Expression item = null;
                item = (Expression) itemList.get(index);
                Expression expressionItem = null;
                expressionItem = (Expression) itemList.get(index+1);
                checkNull(item, expressionItem);
            }
        }
    }

    public void visit(UnOpExists exists) throws XQueryException
    {
        super.visit(exists);

        boolean doRewritting = false;
        // A value of 1 always rewrites. A value of 3 rewrites only when some ancestor at any depth
        // is of kind 15 or 101. Any other value never rewrites.
        switch (_pragmas.rewriteExistsIntoCount()) {
            case 1:
                doRewritting = true;
                break;
            case 3:
                Expression current = exists.getFather();
                while(current != null && !doRewritting) {
                    switch (current.getExpressionKind()) {
                        case Expression.IF_THEN_ELSE:
                        case Expression.XF_CAST:
                            // exists is used in a cast, must have a boolean => use count
                            doRewritting = true;
                            break;
                        default:
                    }
                    current = current.getFather();
                }
            break;
        default:
        }
        if (doRewritting) {
            Expression aggregate = changeExists2Compare(exists);
            // The exists must have a father, and the replacement is expected to succeed.
            boolean result = exists.getFather().replaceChild(exists, aggregate);
            assert (result);
        }
    }

    protected Expression changeExists2Compare(UnOpExists exists) throws XQueryException
    {
        Expression result = null;
        Expression operand = exists.getOperand();
        switch (operand.getExpressionKind()) {
            case Expression.BIN_OP_MERGE:
                List allProjects = ((BinOpMerge) operand).getAllUnOpProjects();
                int nbProjects = allProjects.size();
                Expression compare = null;
                for (int i = 0; i < nbProjects; i++) {
                    compare = changeExists2Compare((UnOpProject) allProjects.get(i), exists.getNot());
                    // The first project's comparison starts the chain, and each following one is
                    // combined with it in a BinOpBoolean (0 when negated, else 1). Three projects
                    // give Bool(Bool(c1, c2), c3).
                    if (result == null) result = compare;
                    else {
                        BinOpBoolean classicQuery = new BinOpBoolean(exists.getNot() ? 
                                                    0 : 1, result, compare);
                        result = classicQuery;
                    }
                }
                // Only the merge case is typed here, because the single project case is typed
                // inside the overload.
                _algebraTypeVisitor.typeTreeNewExpressionsOnly(result);
                break;
            case Expression.UN_OP_PROJECT:
                result = changeExists2Compare((UnOpProject) operand, exists.getNot());
                break;
            default:
               // Any other operand kind returns null.
               assert (false);
        }
        return result;
    }

    protected Expression changeExists2Compare(UnOpProject unOpProject, boolean not)
        throws XQueryException
    {
        List        projectList = unOpProject.getItemList();
        Expression  item        = (Expression) projectList.get(0);
        assert ( item.getExpressionKind() == Expression.RENAME_ITEM);
        RenameItem  current     = (RenameItem) item;
        // The project is changed in place: its first item's operand becomes a FunAggregate, and
        // the project is then compared with the literal 0. Items after the first are not touched.
        FunAggregate    count       = new FunAggregate( 1, current.getOperand(), false);
        current.setJdbcType(null);
        current.setOperand(count);
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(current);
        BinOpCompare    classicQuery= new BinOpCompare( (not) ? 0 : 1, unOpProject, new LitGeneric(0));        
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(classicQuery);
        return classicQuery;
    }

    private final void checkNull(Expression item, Expression expressionItem)
    {
        if (expressionItem.getExpressionKind() == Expression.RENAME_ITEM)
            expressionItem = ((RenameItem) expressionItem).getOperand();

        switch (expressionItem.getExpressionKind()) {
            case Expression.LIT_NULL:
                {
                    // The NULL is cast to the target's type. The new cast is not retyped here.
                    XfCast castNull = new XfCast(expressionItem, item.getJdbcType());
                    Expression father = expressionItem.getFather();
                    father.replaceChild(expressionItem, castNull);
                }
                break;
            case Expression.UN_OP_PROJECT:
                // A target ExpressionList is paired by index with the project's parameters, so it
                // must have at least as many entries.
                if (item.getExpressionKind() == Expression.EXPRESSION_LIST) {
                    List values = ((ExpressionList) item).getExprList();
                    List projList = ((UnOpProject) expressionItem).getParameterList();
                    int listSize = projList.size();
                    for (int index = 0; index < listSize; index++) {
                        Expression ritem = (Expression) projList.get(index);
                        checkNull((Expression) values.get(index), ritem);
                    }
                } else {
                    UnOpProject  project = (UnOpProject) expressionItem;

                    // A single target requires a project with exactly one parameter.
                    assert (project.getParameterList().size() == 1);

                    Expression projectItem = (Expression) project.getParameterList().get(0);
                    checkNull(item, projectItem);
                }
                break;
            default:
        }
    }

    protected final void upOpChangeNoSubselectInValues(
        UnOpChange unOpChange) throws XQueryException
    {
        Expression item = (Expression) unOpChange.getParameterList().get(0);

        // A first parameter of kind 51 means the list is already in the list form, so nothing is
        // rewritten.
        if(item.getExpressionKind() == Expression.EXPRESSION_LIST)
            return;

        // The rewrite happens only when at least one entry contains a subquery.
        if(!supportsNoSubqueriesInsertList(unOpChange.getParameterList())) {
            //createTheVALUES Select:   
            List changeList = unOpChange.getParameterList();
            ExpressionList valuesList = new ExpressionList(changeList.size()/2);
            Expression projList;
            // A single pair whose value is a relation keeps that relation as the value side.
            if (changeList.size() == 2 &&
                Expression.IsRelation((Expression) changeList.get(1))) // only one column
            {
              valuesList.addExpression((Expression) changeList.get(0));
              projList = (Expression) changeList.get(1);
            } else {
                // Example: [c1, v1, c2, v2] becomes the pair (ExpressionList(c1, c2), project of
                // v1 and v2 over a DummyTable).
                UnOpProject project = new UnOpProject(new DummyTable(),
                    Expression.GetMapper(unOpChange.getRoot()).getGenerationContext());            
    
                int listSize = changeList.size();
                for(int i=0; i< listSize; i+=2) {
                    valuesList.addExpression((Expression) changeList.get(i));
                    project.addItem((Expression) changeList.get(i+1));
                } // for 0 to listSize
                projList = project;
            }
            // The list is cleared first, so exactly one pair remains.
            changeList.clear();
            unOpChange.addValuePair( (Expression) valuesList, projList);
            unOpChange.setJdbcType(null);
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(unOpChange);
        }
    }

    protected final boolean supportsNoSubqueriesInsertList(List changeList) 
        throws XQueryException
    {
        int listLength = changeList.size();
        for(int i=0;i< listLength;i++)
          if (Expression.ContainsSubQry((Expression) changeList.get(i)))
            return false;
        return true;
    }
}
