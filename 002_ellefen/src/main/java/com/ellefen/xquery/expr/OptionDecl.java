/*
 * Represents an option declaration: a kind (mediator or SQL adaptor), an option QName, the value
 * as written, and an optional parsed value. The many integer constants are the possible parsed
 * values of different options. Their numbers overlap across groups, so a value has meaning only
 * together with the option name. toString rebuilds the declaration text from the name and the
 * value.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class OptionDecl extends Expression
{
   // types
   public static final int MEDIATOR = 1;
   public static final int SQL_ADAPTOR = 2;
   
   // SQL_Options
   public static final int SQL_MERGE_JOIN = 0;
   public static final int SQL_SORTED_OUTER_UNION = 1;
   public static final int SQL_OUTER_JOIN = 2;
   public static final int SQL_NESTED_LOOP = 3;   
   /**
    * This group restarts at 0, so SQL_UPDATE_DETECT equals SQL_MERGE_JOIN; the option name decides
    * which one applies.
    */
   public static final int SQL_UPDATE_DETECT = 0;
   public static final int SQL_UPDATE_DEFER = 1;
   
   // SQL_UPDATE_DEFER
   public static final int SQL_UPDATE_DEFER_DEFAULT = 0;
   public static final int SQL_UPDATE_DEFER_GTEMPTABLE = 1;
   public static final int SQL_UPDATE_DEFER_TEMPTABLE = 2;
   public static final int SQL_UPDATE_DEFER_JDBCBATCH = 3;

   // MEDIATOR_Options values
   
   public static final int MEDIATOR_IN_MEMORY = 0;
   public static final int MEDIATOR_NESTED_LOOP = 1;
   public static final int MEDIATOR_INLINE_FOR_JOIN = 2;
   public static final int MEDIATOR_NO_INLINE_FOR_JOIN = 3;
   public static final int MEDIATOR_DEFAULT = 4;
   /**
    * The groups from here on start at 1, not at 0 like the groups before them.
    */
   public static final int TVRETYPING_ALWAYS = 1;
   public static final int TVRETYPING_DEEP = 2;
   public static final int TVRETYPING_SHALLOW = 3;
   public static final int FORCE_RETYPE_YES = 1;
   public static final int FORCE_RETYPE_NO = 2;
   public static final int FORCE_RETYPE_CHANGED = 3;
   public static final int ORDER_BY_ON_VALUES_YES = 1;
   public static final int ORDER_BY_ON_VALUES_NO = 2;
   public static final int ORDER_BY_ON_VALUES_NO_SUBQUERY = 3;
   public static final int REWRITE_EXISTS_TO_COUNT_IN_YES = 1;
   public static final int REWRITE_EXISTS_TO_COUNT_IN_NO = 2;
   public static final int REWRITE_EXISTS_TO_COUNT_IN_CASE = 3;
   
   /**
    * The type may also be -1, which setType accepts but getTypeAsString reports as UnknownType.
    */
   private int type; // Mediator or SQLAdaptor
   private QName name;
   private String value;
   /**
    * Holds whatever object was supplied as the parsed value, or null; it is stored without any
    * check.
    */
   private Object typedValue;

   public OptionDecl(int type, QName name, String value, Object typedValue)
   {
      setType(type);
      setName(name);
      setValue(value);
      setTypedValue(typedValue);
   }
   
   public int getType()
   {
      return type;
   }
   
   public String getTypeAsString()
   {
      String typeString;
      
      switch(getType())
      {
      case(MEDIATOR):
         typeString = "mediator";
         break;
      case(SQL_ADAPTOR):
         typeString = "sql-adaptor";
         break;
      default:
         assert (false);
         typeString = "UnknownType";
      }
         
      return typeString;
   }
   
   public boolean isMediatorOption()
   {
      return type == MEDIATOR;
   }
   
   public boolean isSQLAdaptorOption()
   {
      return type == SQL_ADAPTOR;
   }
   
   public void setType(int value)
   {
      // -1 is accepted besides the two kinds, so isMediatorOption and isSQLAdaptorOption can both
      // return false.
      assert (value == -1
                || value == MEDIATOR || value == SQL_ADAPTOR);
      type = value;
   }

   
   public QName getName()
   {
      return name;
   }
   
   public void setName(QName value)
   {
      assert value != null;
      
      expressionPropertyChanged(name, value);
      
      name = value;
   }
   
   public String getValue()
   {
      return value;
   }
   
   public void setValue(String value)
   {
      assert value != null;
      
      this.value = value;
   }
   
   public Object getTypedValue()
   {
      return typedValue;
   }
   
   public Boolean getTypedValueAsBoolean()
   {
    
      // A plain cast: null gives null, and a typed value that is not a Boolean throws
      // ClassCastException.
      return  (Boolean)typedValue;
   }
   
   public void setTypedValue(Object typedValue)
   {
      this.typedValue = typedValue;
   }

   public int getExpressionKind()
   {
      return Expression.OPTION_DECL;
   }
   
   public void accept(ExpressionVisitor visitor) throws XQueryException
   {
      visitor.visit(this);
   }

   public Expression _cloneExpression(CloneContext context) throws XQueryException
   {
      QName copyName = name.cloneQName(context);

      // Only the name is cloned; the value string and the typed value object are the same
      // references in the copy.
      OptionDecl copy = new OptionDecl(type, copyName, value, typedValue);
      
      cloneCommonExpressionProperties(context, this, copy);
      
      return copy;
   }
   
   public String toString()
   {
      // For name a:b and value x this yields declare option a:b "x", with the name printed through
      // its own toString.
      return "declare option " + name + " \"" + value + "\"";
   }

}
