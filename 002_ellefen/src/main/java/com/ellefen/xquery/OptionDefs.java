package com.ellefen.xquery;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.Message;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OptionDefs
{
	private final static Message Messages = XQXMLMessage.Messages;

	private static String supportedNamespace = "http://www.datadirect.com/xquery";

	private Map optionDefs;

	public OptionDefs()
	{
		optionDefs = new HashMap();
	}

	/**
	 * Set an OptionDef at index in our mapping.
	 * It's required that index must not be associated to an OptionDef yet.
	 */
	public void set(int index, OptionDef value)
	{
		// PRECONDITIONS
		assert index >= 0;
		assert value != null;
		assert value.name != null;

		Integer key = new Integer(index);
		// put must not replace an existing entry; each index holds one definition for the life of
		// this map.
		OptionDef oldValue = (OptionDef) optionDefs.put(key, value);

		assert oldValue == null;
	}

	/**
	 * Get the number of Option Definitions.
	 * @return the number of Option Definitions.
	 */
	public int getNrOfOptionDefs()
	{
		return optionDefs.size();
	}
	
	/**
	 * Get the associated OptionDef that was previously mapped at the specified index.
	 * @return the OptionDef associated to index. May return null if no mapping occured.
	 */
	public OptionDef getOptionByNumber(int index)
	{
		// PRECONDITIONS
		assert index >= 0;

		Integer key = new Integer(index);
		return (OptionDef) optionDefs.get(key);
	}

	/**
	 * Get all defined options that are SQL options.
	 * @return a OptionDefs that is filled with all the defined SQL options.
	 */
	public OptionDefs getAllSqlOptions()
	{
		OptionDefs result = new OptionDefs();

		// The copy keeps each option's original index, so numbers stay valid against both maps.
		Iterator itor = this.optionDefs.entrySet().iterator();
		while (itor.hasNext())
		{
			Map.Entry entry = (Map.Entry) itor.next();
			Integer index = (Integer) entry.getKey();
			OptionDef optionDef = (OptionDef) entry.getValue();

			if ( optionDef.isSQLOption() )
			{
				result.set(index, optionDef);
			}
		}

		return result;
	}

	/**
	 * Get all the mapped index.
	 */
	public Iterator getAllNumber()
	{
		// The order is HashMap order, not numeric.
		return optionDefs.keySet().iterator();
	}

	public Object typeOptionValue(int optionNumber, String value)
		throws XQueryException
	{
		// The index must be mapped. getOptionByNumber returns null otherwise, and this call would
		// fail with a NullPointerException.
		return getOptionByNumber(optionNumber).typeValue(value, null);
	}

	public String getOptionNameFromIndex(int optionDefIndex)
	{
		return getOptionByNumber(optionDefIndex).name;
	}

	public int getOptionNumberFromName(String optionName)
	{
		Integer result = null;

		Iterator itor = optionDefs.entrySet().iterator();
		while (itor.hasNext())
		{
			Map.Entry entry = (Map.Entry) itor.next();

			OptionDef v = (OptionDef) entry.getValue();
			// The first match in HashMap order wins, so names differing only in case would make
			// the result unpredictable.
			if (v.name.equalsIgnoreCase(optionName))
			{
				result = (Integer) entry.getKey();
				break;
			}
		}

		// -1 means no definition has this name. processOption relies on that.
		return (result != null) ? result.intValue() : -1;
	}

	public boolean isSQLOption(int optionNumber)
	{
		return getOptionByNumber(optionNumber).isSQLOption();
	}

	public boolean isMediatorOption(int optionNumber)
	{
		return getOptionByNumber(optionNumber).isMediatorOption();
	}

	/**
	 * Process an OptionDecl.
	 * @param opt Decl must not be null.
	 * @param ignoreUnknown if true, no exception will be raised because of options outside the supported namespace
	 * @return the option index corresponding to opt.
	 * @throws XQueryException if opt is not a valid option.
	 */
	public int processOption(OptionDecl opt, boolean ignoreUnknown)
		throws XQueryException
	{
		// PRECONDITIONS
		assert opt != null;

		// Options whose namespace is null or differs from supportedNamespace are foreign. With
		// ignoreUnknown they yield -1 before their type is checked. Otherwise the error code
		// follows the declared type: 1 gives SC0009 and 2 gives SC0010.
		if (opt.getName().getNamespaceURI() == null
				|| !opt.getName().getNamespaceURI().equals(supportedNamespace))
		{
			if (ignoreUnknown)
			{
				return -1;
			}
			
			switch (opt.getType())
			{
				case 1 :
					throw new XQueryException(
											  "SC0009",
											  Messages,
											  opt.getName().toString());

				case 2 :
					throw new XQueryException(
											  "SC0010",
											  Messages,
											  opt.getName().toString());

				default :
					assert false;
			}
		}

		String localPart = opt.getName().getLocalPart();
		// The lookup ignores case, so "Mediator-BatchSize" finds "mediator-batchsize".
		int index = getOptionNumberFromName(localPart);

		if (index == -1)
		{
			// "sql-options" gets its own error, SC0014, instead of the generic unknown-option
			// error SC0004.
			if (localPart.equalsIgnoreCase("sql-options"))
			{
				throw new StaticAnalyzer.StaticAnalysisException("SC0014",
												  null,
												  opt.getName().getLineNumber(),
												  opt.getName().getColumnNumber(),
												  -1);
			}
			else
			{
				Object[] params = new Object[] {opt.getName().getLocalPart(), supportedNamespace};
				throw new StaticAnalyzer.StaticAnalysisException("SC0004",
												  null,
												  opt.getName().getLineNumber(),
												  opt.getName().getColumnNumber(),
												  -1,
												  params);
			}
		}

		Integer key = new Integer(index);
		OptionDef od = (OptionDef) optionDefs.get(key);

		// verify may change opt: it fills in an undeclared type and stores the typed value.
		// Callers see opt modified after this returns.
		od.verify(opt);

		return index;	
	}

	//
	// Option definition types: OptionDecl.MEDIATOR or OptionDecl.SQL_ADAPTOR.
	//
	public static abstract class OptionDef
	{
		public final String name;
		public final int type;

		private OptionDef(String name, int type)
		{
			// PRECONDITIONS
			assert name != null;
			// No other type is allowed.
			assert (type == OptionDecl.MEDIATOR) || (type == OptionDecl.SQL_ADAPTOR);

			this.name = name;
			this.type = type;
		}

		/**
		 * Create an OptionDecl than fits the specified value for this.
		 */
		public OptionDecl createOptionDecl(String value) throws XQueryException
		{
			// The QName uses the supported namespace, so processOption accepts the declaration
			// this creates.
			return new OptionDecl(type,
								  new QName("ellefen", name, "http://www.datadirect.com/xquery"),
								  value,
								  typeValue(value, null));
		}

		/**
		 * Verify if opt is completely valid for the receiver.
		 */
		public final void verify(OptionDecl opt) throws XQueryException
		{
			// PRECONDITIONS
			assert opt != null;
			assert name.equalsIgnoreCase(opt.getName().getLocalPart());

			//
			// Verify that the type of the option is the right one
			//
			if (opt.getType() == -1)
			{
				// The type is not defined; default to the right one
				opt.setType(type);
			}
			else if (opt.getType() != type)
			{
				// On a mismatch the error code follows the declared type, not the definition's. A
				// type-2 declaration of a mediator option gives SC0010.
				switch (opt.getType())
				{
					case 1 :
						throw new XQueryException(
								  "SC0009",
								  OptionDefs.Messages,
								  opt.getName().toString());

					case 2 :
						throw new XQueryException(
								  "SC0010",
								  OptionDefs.Messages,
								  opt.getName().toString());

					default :
						// The option type is not mediator/sql.
						// This would mean that OptionDecl is broken.
						assert false;
				}
			}
			
			//
			// Verify that the value is valid
			//
			opt.setTypedValue(typeValue(opt.getValue(), opt));
		}

		public abstract Object typeValue(String value, OptionDecl opt)
					throws XQueryException;

		public final boolean isSQLOption()
		{
			return (type == OptionDecl.SQL_ADAPTOR);
		}

		public final boolean isMediatorOption()
		{
			return (type == OptionDecl.MEDIATOR);
		}

		protected final XQueryException createUnknownOptionValuePatternException(
			String value,
			OptionDecl opt,
			String optionValuePattern,
			Throwable originalException)
		{
			Object[] params = new Object[] {value, optionValuePattern};
			return new StaticAnalyzer.StaticAnalysisException("SC0007",
											   null,
											   opt != null ? opt.getLineNumber() : -1,
											   opt != null ? opt.getColumnNumber() : -1,
											   -1,
											   params, 
											   originalException);
		}

		public String toString()
		{
			// Example: "mediator-batchsize(1)".
			return new StringBuffer().append(name).append("(").append(type).append(")").toString();
		}
	}

	//
	// Special typed options.
	//	- Integer Option
	//	- Boolean Option
	//	- String Option
	//

	/**
	 * Generic Integer typed option.
	 * This is the same as "String Option" except that only Integer
	 * value are allowed.
	 */
	public static class IntegerOption extends OptionDef
	{
		protected final String exceptionPattern;

		public IntegerOption(
						String name,
						int type,
						String exceptionPattern)
		{
			super(name, type);

			// PRECONDITIONS
			assert exceptionPattern != null;

			this.exceptionPattern = exceptionPattern;
		}

		public Object typeValue(String value, OptionDecl context) throws XQueryException
		{
			Integer result = null;
			NumberFormatException nfe = null;
			try
			{
				result = new Integer(value);
			}
			catch (NumberFormatException e)
			{
				nfe = e;
			}
			finally
			{
				// This check runs in finally, so every failed parse, including a null value,
				// becomes an SC0007 exception that wraps the NumberFormatException.
				if (result == null)
				{
					throw createUnknownOptionValuePatternException(
															value, context,
															exceptionPattern,
															nfe);
				}
			}

			return result;
		}
	}

	/**
	 * Special option where value will always be of type String.
	 */
	public static class StringOption extends OptionDef
	{
		public StringOption(
						String name,
						int type)
		{
			super(name, type);
		}

		public Object typeValue(String value, OptionDecl context) throws XQueryException
		{
			return value;
		}
	}

	/**
	 * Special option that has 'yes'/'no' value only
	 */
	public static class BooleanOption extends FixedValueOption
	{
	 	/**
	 	 * Order matches BooleanTypedValues: "yes" maps to TRUE and "no" maps to FALSE.
	 	 */
	 	private final static String[] BooleanUntypedValues =
			{
					"yes",
					"no"
			};

		private final static Boolean[] BooleanTypedValues =
			{
					Boolean.TRUE,
					Boolean.FALSE
			};

		public BooleanOption(
						String name,
						int type)
		{
			super(name, type, BooleanUntypedValues, BooleanTypedValues);
		}
	}

	public static class FixedValueOption extends OptionDef
	{
		protected final String[] untypedValues;
		protected final Object[] typedValues;
	
		public FixedValueOption(
						String name,
						int type,
						String[] untypedValues,
						Object[] typedValues)
		{
			super(name, type);

			// PRECONDITIONS
			assert untypedValues != null;
			this.untypedValues = untypedValues;

			assert typedValues != null;
			this.typedValues = typedValues;

			// The two arrays are parallel: entry i of untypedValues types to entry i of
			// typedValues.
			assert untypedValues.length == typedValues.length;
		}

		public Object typeValue(String value, OptionDecl context) throws XQueryException
		{
			// Matching ignores case, so "YES" maps to Boolean.TRUE. The typed value is taken at
			// the same index as the matched string.
			for (int i = 0; i < untypedValues.length; ++i)
			{
				if (untypedValues[i].compareToIgnoreCase(value) == 0)
				{
					return typedValues[i];
				}
			}

			throw createUnknownOptionValueException(value, context, null);
		}

		protected final XQueryException createUnknownOptionValueException(
			String value,
			Expression context,
			Throwable original)
		{
			// This builds the allowed list, e.g. "yes", "no", with quotes, for message SC0005.
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < untypedValues.length; ++i)
			{
				if (i > 0)
					b.append(", ");
				b.append("\"").append(untypedValues[i]).append("\"");
			}

			Object[] params = new Object[] {
									value,
									b.toString()
								};

			return new StaticAnalyzer.StaticAnalysisException("SC0005",
											   null,
											   context != null ? context.getLineNumber() : -1,
											   context != null ? context.getColumnNumber() : -1,
											   -1,
											   params,
											   original);
		}
	}

	public static class KeyValueOption extends OptionDef
	{
		public KeyValueOption(
						String name,
						int type)
		{
			super(name, type);
		}

		public Object typeValue(String value, OptionDecl context) throws XQueryException
		{
			Object result;
			try
			{
				// Any conversion error is rethrown as SC0013. When context is null, the line and
				// column are -1 and the option name is null.
				result = StaticContext.convertToProperties(value);
			}
			catch (XQueryException e)
			{
				int lineNumber = -1;
				int columnNumber = -1;

				if (context != null)
				{
					lineNumber = context.getLineNumber();
					columnNumber = context.getColumnNumber();
				}
				throw new StaticAnalyzer.StaticAnalysisException("SC0013",
												  null,
												  lineNumber,
												  columnNumber,
												  -1,
												  new Object[] {
													context != null ? context.getName() : null, e.getRawMessage()
												  },
												  e);
			}

			return result;
		}

	}

	/**
	 * The MediatorBatchSize option.
	 * We allow two different value styles:
	 *		- "<size>"
	 *		- "<minsize>,<maxsize>"
	 */
	public static class MediatorBatchSizeOption extends OptionDef
	{
		public MediatorBatchSizeOption()
		{
			super("mediator-batchsize", 1);
		}

		public Object typeValue(String value, OptionDecl context) throws XQueryException
		{
			Integer[] result = null;
			NumberFormatException nfe = null;

			try
			{
				// "n,m" format. (n <= m, 0 <= n, 0 <= m)
				int commaIndex = (value == null) ? -1 : value.indexOf(',');

				if (commaIndex != -1)
				{
					int min = Integer.parseInt(value.substring(0, commaIndex));
					int max = Integer.parseInt(value.substring(commaIndex + 1));

					if ((min >= 0) && (max >= 0) && (max >= min))
					{
						result = new Integer[]{new Integer(min), new Integer(max)};
					}
				}
				else
				{
					int n = Integer.parseInt(value);

					if (n >= 0)
					{
						result = new Integer[] {new Integer(0), new Integer(n)};
					}
				}
			}
			catch (NumberFormatException e)
			{
				nfe = e;
			}

			if (result == null)
			{
				throw createUnknownOptionValuePatternException(
														value, context,
														"<size> or <minsize>,<maxsize>",
														nfe);
			}

			return result;
		}
	}

	/**
	 * Special option do deal with sql-decimal-cast option.
	 * Either we have no value,
	 * or we have "n,m" value pattern, where n,m are Integers.
	 */
	public static class SqlDecimalCastOption extends OptionDef
	{
		public SqlDecimalCastOption()
		{
			super("sql-decimal-cast", 2);
		}

		public Object typeValue(String value, OptionDecl context) throws XQueryException
		{
			// A declaration with no value is valid and types to null. A value without a comma is
			// rejected, and precision and scale have no range check. "18,4" gives {18,4}.
			if (value == null)
			{
				return null;
			}

			Integer[] result = null;
			NumberFormatException nfe = null;
			try
			{
				// "n,m" format.
				int commaIndex = (value == null) ? -1 : value.indexOf(',');
				if (commaIndex != -1)
				{
					int precision = Integer.parseInt(value.substring(0, commaIndex));
					int scale = Integer.parseInt(value.substring(commaIndex + 1));

					result = new Integer[] {new Integer(precision), new Integer(scale) };
				}
			}
			catch (NumberFormatException e)
			{
				nfe = e;
			}

			if (result == null)
			{
				throw createUnknownOptionValuePatternException(
														value, context,
														"<precision>,<scale>",
														nfe);
			}

			return result;
		}
	}
}
