package com.ellefen.xquery.extractor.algebra;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfLTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfRTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfAbs;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCeiling;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfConcat;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfContains;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfFloor;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfLowerCase;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfReplace;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRound;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStartsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStringLength;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringAfter;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringBefore;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfTranslate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfUpperCase;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;
import java.sql.Types;
import java.util.List;

/**
 * Translates XQuery function calls into algebra nodes. Each handler pushes its single result onto
 * _returnStack rather than returning it.
 */
public class GenerateAlgebraVisitor extends NotSupportedExpressions
{
    /**
     * Every visit pushes exactly one translated expression here for the caller to pop.
     */
    private UnsynchronizedStack _returnStack = null;    // return stack
    protected GenerationContext _generationContext = null;                   // generation-context
    private ExtractorSession _session;                  // session information
    /**
     * Predicate used with forEachR in concat to test for string types.
     */
    private XQType.BooleanFunction XQTypeIsXsString = new XQType.BooleanFunction() {
        public boolean f(XQType x) { return x.isXsString(); }
    };

    /**
     * Builds the aggregate for a function call and pushes it onto the return stack. Kind 4 (SUM)
     * takes one or two arguments, and the second is passed to addChecksFcAggregateSum as a
     * modifier. Every other kind takes exactly one argument.
     */
    private void visitFcAggregate(FunctionCall expr, int kind, List args) throws XQueryException
    {
        Expression aggregate = null;
        Expression modifier = null;

        assert args != null;
        assert kind != 4 || args.size() == 1 || args.size() == 2 : "Aggregate function SUM must have one or two arguments";
        assert kind == 4 || args.size() == 1 : "Aggregate functions must have one argument";

        Expression operand = (Expression)args.get(0);
        if (kind == 4 && args.size() == 2)
            modifier = (Expression)args.get(1);

        switch(operand.getExpressionKind())
        {
            case 35:
                {
                    UnOpProject proj = (UnOpProject)operand;
                    boolean distinct = proj.getDistinct();

                    Expression item = ((UnOpProject)operand).getFirstAttribute();
                    if (item.getExpressionKind() == 40)
                        item = ((RenameItem)item).getOperand();

                    // aggregate is still null here, so only the item kind decides the branch. For
                    // kind 36 the projection is renamed into a relation and aggregated over its
                    // first attribute, and distinct is passed as false. Otherwise the aggregate
                    // runs over the projection's operand and keeps the projection's distinct flag.
                    if (aggregate == null && item.getExpressionKind() == 36)
                    {
                        RenameRelation rename = new RenameRelation(proj, _generationContext.getRelationName());
                        aggregate = new FunAggregate(kind, new AttributeExpression(rename, proj.getFirstAttribute()), false);
                        aggregate = new UnOpAggregate(rename, aggregate, _generationContext);
                    }
                    else
                    {
                        aggregate = new FunAggregate(kind, item, distinct);
                        aggregate = new UnOpAggregate(((UnOpProject)operand).getOperand(), aggregate, _generationContext);
                    }
                }
                break;
            // A merge is always renamed first, and the aggregate reads the first attribute of its
            // first projection through that rename.
            case 7:
                {
                    BinOpMerge merge = (BinOpMerge)operand;
                    RenameRelation rename = new RenameRelation(merge, _generationContext.getRelationName());
                    aggregate = new FunAggregate(kind, new AttributeExpression(rename, merge.getFirstUnOpProject().getFirstAttribute()), false);
                    aggregate = new UnOpAggregate(rename, aggregate, _generationContext);

                }
                break;
            default:
                // A scalar expression or a one-row subquery passes through as its own aggregate.
                // Any other operand kind is reported through notSupported.
                if (Expression.IsExpression(operand) || Expression.IsOneRowSubquery(operand))
                    aggregate = operand;
                else
                    notSupported(expr);
                break;
        }

        // SUM always goes through the extra checks, even when there is no modifier.
        if (kind == 4)
            aggregate = addChecksFcAggregateSum(aggregate, modifier);

        _returnStack.push(aggregate);
    }

    private void visitFcAbs(List arguments) throws XQueryException
    {
        XfAbs abs = new XfAbs(arguments);

        _returnStack.push(abs);
    }

    private void visitFcCeiling(List arguments) throws XQueryException
    {
        XfCeiling ceiling = new XfCeiling(arguments);

        _returnStack.push(ceiling);
    }

    private void visitFcFloor(List arguments) throws XQueryException
    {
        XfFloor floor = new XfFloor(arguments);

        _returnStack.push(floor);
    }

    private void visitFcRound(List arguments) throws XQueryException
    {
        XfRound round = new XfRound(arguments);

        _returnStack.push(round);
    }

    private void visitFcConcat(FunctionCall expr) throws XQueryException
    {
        final ExpressionList args = expr.getArguments();

        assert args != null && args.size() >= 2 : "String-function concat must have two or more arguments";

        Expression ex;
        List arguments = AlgebraTools.CreateList(args.size());

        ExpressionIterator iter = args.iterator();

        for (; iter.hasNext();)
        {
            com.ellefen.xquery.expr.Expression arg = (com.ellefen.xquery.expr.Expression)iter.next();

            ex = translate(arg);

            XQType type = arg.getXQType();
            // Booleans are cast to CHAR. Types that pass XQTypeIsXsString through forEachR, and
            // empty types, are used as they are. Anything else, including an argument with no
            // static type, is cast to VARCHAR, so every concat operand reaches XfConcat as
            // character data.
            if(type!= null && type.isXsBoolean())
                arguments.add(new XfCast(ex, new JdbcType(Types.CHAR)));
            else if(type!= null && (type.forEachR(XQTypeIsXsString) || type.isEmpty()))
                arguments.add(ex);
            else
                arguments.add(new XfCast(ex, new JdbcType(Types.VARCHAR)));
        }

        XfConcat concat = new XfConcat(arguments);

        _returnStack.push(concat);
    }

    private void visitFcStringLength(List arguments) throws XQueryException
    {
        XfStringLength strLen = new XfStringLength(arguments);

        _returnStack.push(strLen);
    }

    private void visitFcUpperCase(List arguments) throws XQueryException
    {
        XfUpperCase ucase = new XfUpperCase(arguments);

        _returnStack.push(ucase);
    }

    private void visitFcLowerCase(List arguments) throws XQueryException
    {
        XfLowerCase lcase = new XfLowerCase(arguments);

        _returnStack.push(lcase);
    }

    private void visitFcTranslate(List arguments) throws XQueryException
    {
        XfTranslate trans = new XfTranslate(arguments);
        _returnStack.push(trans);
    }

    private void visitFcContains(List arguments) throws XQueryException
    {
        XfContains contains = new XfContains(arguments);
        _returnStack.push(contains);
    }

    private void visitFcStartsWith(List arguments) throws XQueryException
    {
        XfStartsWith startsWith = new XfStartsWith(arguments);
        _returnStack.push(startsWith);
    }

    private void visitFcEndsWith(List arguments) throws XQueryException
    {
        XfEndsWith endsWith = new XfEndsWith(arguments);
        _returnStack.push(endsWith);
    }

    private void visitFcSubstringBefore(List arguments) throws XQueryException
    {
        XfSubstringBefore subBef = new XfSubstringBefore(arguments);
        _returnStack.push(subBef);
    }

    private void visitFcSubstringAfter(List arguments) throws XQueryException
    {
        XfSubstringAfter subAfter = new XfSubstringAfter(arguments);
        _returnStack.push(subAfter);
    }

    private void visitFcSubstring(List arguments) throws XQueryException
    {
       XfSubString substring = new XfSubString(arguments);
       _returnStack.push(substring);
    }

    private void visitFcReplace(List arguments) throws XQueryException
    {
       XfReplace replace = new XfReplace(arguments);
       _returnStack.push(replace);
    }

    private void visitFcTrue(List arguments) throws XQueryException
    {
        assert arguments == null || arguments.size() == 0 : "Boolean-function not must have zero arguments";
        _returnStack.push(new LitBoolean(true));
    }

    private void visitFcFalse(List arguments) throws XQueryException
    {
        assert arguments == null || arguments.size() == 0 : "Boolean-function not must have zero arguments";
        _returnStack.push(new LitBoolean(false));
    }

    private void visitFcNot(FunctionCall expr, List arguments) throws XQueryException
    {
        Expression expr1;
        assert arguments != null && arguments.size() == 1 : "Boolean-function not must have one argument";

        expr1 = (Expression)arguments.get(0);
        boolean nillableForOracle = true;
        // On database type 2 the algebra tree decides nullability. Elsewhere the argument's static
        // XQuery type decides, and an untyped argument is treated as nillable.
        if (this._session.databaseType == 2)// Oracle-specific
        { 
          nillableForOracle = isNillableForOracle(expr1);
        }
        else
        {
          if (expr.getArguments().get(0).getXQType() != null)
          nillableForOracle=expr.getArguments().get(0).getXQType().isNillable();
        }
        
        // If the operand may be null, or on database type 6 when it has kind 10, the negation is
        // built as a conditional that yields false or true rather than through createUnOpNot.
        if (nillableForOracle || (this._session.databaseType == 6 && expr1.getExpressionKind()
            == 10))
        {
          Expression ex = checkBooleanExpression(expr1);
          expr1 = new IfThenElse(ex, new LitBoolean(false), new LitBoolean(true));
        }
        else
          expr1 = createUnOpNot(expr1);

        _returnStack.push(expr1);
    }

    /**
     * Errs toward true: any kind not listed is treated as possibly null. Kinds 17, 18, 41, 42 and
     * 44 are never null. Binary operators and if-then-else are nullable when either side is.
     */
    private boolean isNillableForOracle(Expression expr) throws XQueryException {

      switch(expr.getExpressionKind())
      {  
        case 3:
            // Only a plain column attribute (kind 1) can use the column's nullable flag from
            // metadata. Any other underlying expression counts as nullable.
            if (((AttributeExpression)expr).getUnderlyingExpr().getExpressionKind()==1)
              return  ((Attribute)((AttributeExpression)expr).getUnderlyingExpr()).getAttributeMetaData().getType().getNullable();        
            else
              return true;
        case 17:
        case 18:        
        case 41:        
        case 42:
        case 44:
          return false;
        case 10:
        case 11:
            return isNillableForOracle(((BinaryOperator)expr).getLeftOperand()) 
            || isNillableForOracle(((BinaryOperator)expr).getRightOperand());        
        case 45:
            // A bind marker's nullability comes from the quantifier of its external variable.
            return Quantifier.nillable(((BindMarker)expr).getExternalVariable().getXQuantifier());    
        case 15:
            return isNillableForOracle(((IfThenElse)expr).getThen()) 
            || isNillableForOracle(((IfThenElse)expr).getElse());        
      }      
      return true;
    }

    private void visitFcDateTime(List arguments) throws XQueryException
    {
        assert arguments != null && arguments.size() == 2 : "Constructor function fn:dateTime must have two arguments";
        XfDateTime fdt = new XfDateTime(arguments);

        _returnStack.push(fdt);
    }

    private void visitFcCurrentDateTime(List arguments) throws XQueryException
    {
        XfCurrentDateTime fcurdt ;
        assert arguments == null || arguments.size() == 0 : "Context-function current-date-time must have zero arguments";
        fcurdt = new XfCurrentDateTime();
       
        _returnStack.push(fcurdt);
    }

    private void visitFcCurrentDate(List arguments) throws XQueryException
    {
        XfCurrentDate fcurdt;
        assert arguments == null || arguments.size() == 0 : "Context-function current-date must have zero arguments";
        fcurdt = new XfCurrentDate();
        
        _returnStack.push(fcurdt);

    }

    private void visitFcCurrentTime(List arguments) throws XQueryException
    {
        XfCurrentTime fcurtiem ;
        assert arguments == null || arguments.size() == 0 : "Context-function current-time must have zero arguments";
        
        fcurtiem = new XfCurrentTime();

        _returnStack.push(fcurtiem);
    }

    private void visitFcEllefenDecimal(List arguments) throws XQueryException
    {
        assert arguments != null && arguments.size() == 3 : "Ellefen-function decimal must have three arguments";
        DfDecimal dec = new DfDecimal(arguments);
        _returnStack.push(dec);
    }
    //
    // aggregation of the first projected item
    //
    private void visitFcXMLAgg(FunctionCall expr) throws XQueryException
    {
        Expression arg0;

        arg0 = (Expression)(translate(expr.getArguments().get(0)));
        assert arg0.getExpressionKind() == 35;

        UnOpProject proj = (UnOpProject)arg0;
        Expression op = (Expression)proj.getItemList().get(0);
        op = UnOpProject.GetRealExpression(op);

        Expression agg = new FunAggregate(5, op, false);
        UnOpAggregate xmlAgg = new UnOpAggregate(proj.getOperand(), agg, _generationContext);

        _returnStack.push(xmlAgg);
    }

   private void visitFcEllefenGenericFunction(FunctionCall expr, boolean isDistinct) throws XQueryException
   {
       DfSqlGenericFunction generic;
       String name;
       name = expr.getName().getLocalPart();

       final ExpressionList args = expr.getArguments();
       List arguments = translate(args);

       // a single atomic parameter that takes a sequence makes the call an aggregate
       boolean isAggregatedType = false;
       // The call is an aggregate only when it has exactly one argument and that single declared
       // parameter is atomic with occurrence 2 or 3. Exactly one declaration is expected.
       if(args!=null && args.size()==1)
       {
          FunctionDecl[] decls = expr.getFunctionDeclarations();
          assert decls.length == 1;            
          XQType ftype = decls[0].getParameters().get(0).getXQType();
          if(ftype!=null && ftype.isAtomicType())
          {
              switch(ftype.getOccurrence())
              {
                  case 2:                                                  
                  case 3:
                       isAggregatedType = true;
                      break;
              }
          }
       }
            

       generic = new DfSqlGenericFunction(name, arguments, isDistinct);
       generic.setXExpression(expr);
       
       // For built-in ids 9 and 10, the arguments at indexes 2, 4, 6 and so on must be kind 18.
       // Otherwise EX0099 is raised at the offending argument's position. The message always names
       // the third declared parameter.
       if(generic.getBuiltInFunctionId() == 10
            || generic.getBuiltInFunctionId() == 9)
        {
            for(int i = 2 ; i < arguments.size() ; i += 2)
            {
                if (((Expression)arguments.get(i)).getExpressionKind() != 18)
                {
                    com.ellefen.xquery.expr.Expression arg = (com.ellefen.xquery.expr.Expression)args.get(i);
                    VarName errName = ((Param) expr.getFunctionDeclarations()[0].getParameters().get(2)).getName();
                    throw new XQueryException("EX0099", ExtractorMessage.Messages,
                            new Object[] {errName.getName(),
                            expr.getName().toString()}, arg.getLineNumber(),
                            arg.getColumnNumber(), null);
                }
            }        
        }
       
       if(isAggregatedType)
       {
           Expression operand = (Expression)arguments.get(0);
           switch(operand.getExpressionKind())
           {
               // The merge is renamed, and argument 0 is replaced by the first item of the merge's
               // first projection, read through the rename. The aggregate then runs over the
               // renamed relation.
               case 7:
                   {
                       Expression item = ((BinOpMerge)operand).getFirstUnOpProject();
                       item =  (Expression)((UnOpProject)item).getItemList().get(0);
                       RenameRelation rename = new RenameRelation(operand, _generationContext.getRelationName());
                       item = new AttributeExpression(rename, item);
                       arguments.set(0, item);
                       // The replaced argument is re-parented to the generic function so the tree
                       // stays consistent.
                       item.setFather(generic);                       
                       UnOpAggregate extractorAgg = new UnOpAggregate(rename, generic, _generationContext);
                       _returnStack.push(extractorAgg);
                   }
                   break;
               case 35:
               case 36:
                  {
                       // Argument 0 is replaced by the projection's first item after unwrapping,
                       // and the call aggregates over the projection's operand. Items after the
                       // first are not used.
                       Expression item = (Expression)((UnOpProject)operand).getItemList().get(0);
                       item = UnOpProject.GetRealExpression(item);
                       arguments.set(0, item);
                       item.setFather(generic);
                       UnOpAggregate extractorAgg = new UnOpAggregate(((UnOpProject)operand).getOperand(), generic, _generationContext);
                       _returnStack.push(extractorAgg);
                   }
                   break;
               // A non-relational operand is still projected over a DummyTable, so the
               // aggregate-typed call yields a relation.
               default:
                  {
                       UnOpProject extractorProj = new UnOpProject(new DummyTable(), generic, _generationContext);
                       _returnStack.push(extractorProj);
                   }
           }
       }
       else
       _returnStack.push(generic);
  }

   
   private void visitFcEllefenLTrim(List arguments) throws XQueryException
   {
       DfLTrim ltrim;
       assert arguments != null && arguments.size() == 1 : "Ellefen-function ltrim must have one argument";
       ltrim = new DfLTrim(arguments);
       _returnStack.push(ltrim);

   }

   private void visitFcEllefenRTrim(List arguments) throws XQueryException
   {
       DfRTrim rtrim;
       assert arguments != null && arguments.size() == 1 : "Ellefen-function rtrim must have one argument";
       rtrim = new DfRTrim(arguments);
       _returnStack.push(rtrim);
   }
   
    private String getLiteralStrChars(com.ellefen.xquery.expr.Expression e)
    {
        assert e.getExpressionKind() == 79;
        assert ((Literal)e).getType() == 1703;

        return((Literal)e).getCharacters();
    }

    private int getLiteralInt(com.ellefen.xquery.expr.Expression e)
    {
        assert e.getExpressionKind() == 79;

        // Integer.valueOf throws NumberFormatException for text that is not a decimal int,
        // including values outside the int range.
        return Integer.valueOf(((Literal)e).getCharacters()).intValue();
    }
    
    /**
     * Casts the single argument to jdbcType, or avoids the cast when it is not needed. Exactly one
     * result is pushed on every path.
     */
    private void createCastArg0(ExpressionList args, int jdbcType) throws XQueryException
    {
        assert args.size() == 1;

        XQType type0 = args.get(0).getXQType();

        Expression firstArg = (Expression)translateAndAtomize(args).get(0);
        // A boolean expression is turned into a value first, because it cannot be cast directly.
        if(Expression.IsBooleanExpression(firstArg))
            firstArg = CreateBooleanValue(firstArg);

        // If the static atomic type, or its common base type when there is one, already maps to
        // jdbcType, the argument is pushed without a cast. Type ids -1, -2, -3 and 43 are excluded
        // from this shortcut, and so is any argument containing an XML query.
        if (type0!= null && type0.isAtomicType())
        {
            XQType base = XQType.getCommonBaseType(type0);
            int builtInType = base!=null?base.getBaseBuiltInTypeId():type0.getBaseBuiltInTypeId();

            if ( builtInType != -1 &&
                 builtInType != -3 &&
                 builtInType != -2 &&
                 builtInType != 43 &&
               SqlUtil.MapAtomic2JDBCType(builtInType) == jdbcType && !AlgebraTools.hasXMLQuery(firstArg))
            {
                _returnStack.push(firstArg);
                return;
            }
        }

        // A literal of type 4 is retyped in place instead of being wrapped in a cast. This only
        // happens for DATE, TIME and TIMESTAMP; other targets fall through to the cast.
        if ( firstArg.getExpressionKind() == 18 && ((LitGeneric)firstArg).getLiteralType() == 4 )
        {
            switch(jdbcType)
            {
                case Types.DATE:
                    ((LitGeneric)firstArg).setLiteralType(6);
                    _returnStack.push(firstArg);
                    return;
                case Types.TIME:
                    ((LitGeneric)firstArg).setLiteralType(7);
                    _returnStack.push(firstArg);
                    return;
                // The 'T' separator becomes a space, so "2001-02-03T04:05:06" becomes "2001-02-03
                // 04:05:06". Only the first occurrence matters, since a dateTime literal has one
                // 'T'.
                case Types.TIMESTAMP:
                    ((LitGeneric)firstArg).setLiteralType(5);
                    ((LitGeneric)firstArg).setValue(((LitGeneric)firstArg).getValue().replace('T', ' '));
                    _returnStack.push(firstArg);
                    return;
            }
        }
        
        // Booleans cast to VARCHAR use CHAR instead, which matches the concat handling.
        if (jdbcType == Types.VARCHAR)
        {
            com.ellefen.xquery.expr.Expression qryArg = (com.ellefen.xquery.expr.Expression)args.get(0);

            if (qryArg.getXQType() != null && qryArg.getXQType().isXsBoolean())
                jdbcType = Types.CHAR;
        }

        firstArg = _session._algebraTools.createCast(firstArg, jdbcType);
        _returnStack.push(firstArg);
    }
    
    /**
     * Adds item to a projection or to every branch of a merge, and returns the projection produced
     * for the first branch. Any other kind returns null.
     */
    private static Expression AddItem(Expression merge, Expression item) throws XQueryException
    {
        assert merge != null;
        assert item != null;
              
        Expression proj = null;

        switch(merge.getExpressionKind())
        {
            case 7:
                {
                    List projects= ((BinOpMerge)merge).getAllUnOpProjects();
                    // The first branch receives a clone and may rename the item. The resulting
                    // projection is then cloned into every other branch without a rename, so all
                    // branches expose the same item.
                    proj = AddItem((Expression)projects.get(0), item.cloneExpression());
                    int size = projects.size();
                    for(int i = 1 ; i < size ; i++)
                    {
                        AddItemWithoutRename((Expression)projects.get(i), proj.cloneExpression());
                    }
                 }
                 break;
            case 35:
                proj = ((UnOpProject)merge).addItem(item);
                break;
            default:
                assert false;
                break;
         }

         return proj;
    }

    /**
     * Recurses through nested merges. The first projection takes item itself and later ones take
     * clones, so no node is shared between branches.
     */
    private static void AddItemWithoutRename(Expression merge, Expression item) throws XQueryException
    {
        assert merge != null;
        assert item != null;

        switch(merge.getExpressionKind())
        {
            case 7:
                {
                    List projects = ((BinOpMerge)merge).getAllUnOpProjects();
                    int size = projects.size();
                    for( int i=0; i<size; i++)
                    {
                        AddItemWithoutRename((Expression)projects.get(i), (i==0? item:item.cloneExpression()));
                    }
                }
                break;
            case 35:
                    ((UnOpProject)merge).addItemWithoutRename(item);
                    break;
            default:
                assert false;
                break;
        }
    }   
}
