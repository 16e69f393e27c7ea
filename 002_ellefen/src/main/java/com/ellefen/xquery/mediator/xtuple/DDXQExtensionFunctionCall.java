/*
 * Wraps a reflected Java constructor or method as a query function call, so that a query can
 * invoke Java code and use its result. init records the target member, its parameter and return
 * classes, the per-argument descriptions and a result converter, and must run before iterate. At
 * run time iterate evaluates the argument expressions lazily and call turns them into Java values
 * through setupParams, convertToJava and convertArgumentArray. call then invokes the member by
 * reflection and passes the returned object to the result converter, which yields a sequence
 * iterator. getItemType and computeCardinality derive the static type of the call from the Java
 * return class alone.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.conversion.Converter;
import com.ellefen.xquery.mediator.conversion.ItemConverterFactory;
import com.ellefen.xquery.mediator.conversion.JavaConverter;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionTool;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.FunctionCall;
import com.ellefen.xquery.saxon.expr.MappingFunction;
import com.ellefen.xquery.saxon.expr.MappingIterator;
import com.ellefen.xquery.saxon.expr.PJConverter;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.StructuredQName;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.pattern.AnyNodeTest;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnyItemType;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ExternalObjectType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.Base64BinaryValue;
import com.ellefen.xquery.saxon.value.HexBinaryValue;
import com.ellefen.xquery.saxon.value.ObjectValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.typing.Quantifier;

/**
 * A function call to a Java extension function: a constructor, a static or instance method,
 * or a method of a built-in instance.
 */
public class DDXQExtensionFunctionCall extends FunctionCall {
  /**
   * Sentinel cardinality for an argument whose declared type is a Java object. The Argument
   * constructor sets it, and setupParams tests for it to take the wrapped object instead of
   * checking the occurrence in the usual way.
   */
  public final static int PSEUDO_QUANTIFIER_JAVA_OBJECT = -1000;

  /**
   * Static description of an argument of the extension function.
   */
  public static final class Argument {
    /**
     * cardinality holds an occurrence code from Utils.getOccurrence or the sentinel above; an
     * atomicType of -1 makes setupParams skip atomization of the argument.
     */
    public final int cardinality, atomicType;
    public final String typeName;
    /**
     * Passed to the occurrence checks and quantifier exceptions, so that an error names the
     * argument's position in the call.
     */
    public final MappedExpressionLocation loc;

    /**
     * Builds one Argument per actual argument of the parsed call, typed by the matching parameter
     * of its single function declaration. A call without an argument list yields an empty array.
     * Parameters without a declared type fall back to the inferred type of the argument
     * expression, which the assert limits to built-in declarations.
     */
    public static Argument[] createArray(com.ellefen.xquery.expr.FunctionCall expr, String locationUri) {
      assert expr != null;
      assert expr.getFunctionDeclarations().length == 1
          || expr.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_FORMAT_NUMBER;
      FunctionDecl decl = expr.getFunctionDeclarations()[0];
      ExpressionList args = expr.getArguments();
      ExpressionList params = decl.getParameters();
      // Holds 0 only for the format-number built-in; otherwise -1, which no loop index equals, so
      // the numeric override below never fires for other functions.
      int internalServiceAllowsNumeric = expr.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_FORMAT_NUMBER ? 0 : -1;
      Argument[] argArray = new Argument[args == null ? 0 : args.size()];
      for (int i = 0; i < argArray.length; i++) {
        com.ellefen.xquery.expr.Expression arg = args.get(i);
        XQType type = ((Param) params.get(i)).getXQType();
        // the first argument of this built-in function is a single numeric value
        if (i == internalServiceAllowsNumeric) {
          // The clone is used so that setting the occurrence leaves the shared XQType.numeric
          // object as it is.
          type = ((XQType) XQType.numeric.clone()).setOccurrence(Quantifier.ZERO_OR_ONE);
        }
        if (type == null) {
          assert decl.isBuiltIn();
          type = arg.getXQType();
        }
        // Positions are 1-based: the third argument (i == 2) is reported as argument 3.
        MappedExpressionLocation location = new MappedExpressionLocation(expr, locationUri, MappedExpressionLocation.FUNCTION, expr.getName().toString(), i + 1);
        argArray[i] = new Argument(arg, type, location);
      }
      return argArray;
    }

    public Argument(int card, int argType, String typeName, MappedExpressionLocation location) {
      this.cardinality = card;
      this.atomicType = argType;
      this.typeName = typeName;
      this.loc = location;
    }
    
    public Argument(com.ellefen.xquery.expr.Expression arg, XQType type, MappedExpressionLocation location) {
      // A Java-object type gets the sentinel cardinality; any other type keeps its occurrence
      // code. The display form of the type becomes the name used in error messages.
      this(type.isJavaObject() ? PSEUDO_QUANTIFIER_JAVA_OBJECT : Utils.getOccurrence(type), Utils.getAtomicType(type), type.toDisplayType().toString(), location);
    }
  }

  
  /**
   * The four call kinds that call switches on; init picks one from the reflected member and from
   * ddxqBuiltInInstance.
   */
  private static final int JAVA_CONSTRUCTOR = 0;
  private static final int JAVA_STATIC_METHOD = JAVA_CONSTRUCTOR + 1;
  private static final int JAVA_INSTANCE_METHOD = JAVA_STATIC_METHOD + 1;
  private static final int JAVA_DDXQ_BUILTIN_METHOD = JAVA_INSTANCE_METHOD + 1;

  /**
   * Reflected members are transient, so they are skipped if the expression is serialized.
   */
  private transient AccessibleObject theObject;
  private transient Class theObjectClass;
  /**
   * Type of the object/instance: a constructor {@link Constructor} or a method {@link Method}.
   */
  private int theObjectType;
  /**
   * The name of the Java method.
   */
  private StructuredQName functionName;
  /**
   * Context information about the returned value.
   */
  private JavaConverter.OccurenceContext occCntxt;
  /**
   * The Saxon configuration.
   */
  private Configuration config;
  /**
   * Handed to the result converter and to the object converter, which use it to build or unwrap
   * nodes.
   */
  private ObjectModelFactory omFactory;
  /**
   * Java function return type, preset to <code>null</code>.
   */
  private Class resultClass;
  /**
   * Java result converter.
   */
  private JavaConverter resultConverter;
  /**
   * Number of arguments.
   */
  private int nrOfArguments;
  /**
   * Argument expression arrays.
   */
  private Argument[] arguments;
  /**
   * Java function parameters, preset to <code>null</code>.
   */
  private Class[] argumentJavaTypes;
  /**
   * When non-null at the time init runs, the call becomes JAVA_DDXQ_BUILTIN_METHOD and the method
   * is invoked on this object. iterate then also reports failures with a different message. The
   * constructor clears it, so it must be assigned after construction and before init to take
   * effect.
   */
  Object ddxqBuiltInInstance;

  /**
   * A extension function call: a call to a Java object or an atomic operation.
   */
  public DDXQExtensionFunctionCall(ObjectModelFactory factory) {
    super();
    this.omFactory = factory;
    this.ddxqBuiltInInstance = null;
  }

  
  /**
   * Records the target and the static facts about it. Anything that is neither a Constructor nor a
   * Method is rejected with message ME1205. A null resultConverter is replaced by one chosen from
   * xqType and from whether the Java result is an array. The converter also receives
   * solutionIdentifier as its projection identifier.
   */
  public void init(StructuredQName functionNameParam,
                   int line, int column,
                   Configuration config,
                   AccessibleObject theObjectParam, Class theObjectClassParam,
                   Argument[] arguments,
                   XQType xqType,
                   JavaConverter resultConverter,
                   String solutionIdentifier) throws XPathException {
    assert functionNameParam != null;
    assert arguments != null;
    assert xqType != null;
    assert config != null;
    this.functionName = functionNameParam;
    this.theObject = theObjectParam;
    this.theObjectClass = theObjectClassParam;
    this.arguments = arguments;
    this.nrOfArguments = arguments.length;
    MappedExpressionLocation location = new MappedExpressionLocation(line, column, null, MappedExpressionLocation.FUNCTION, functionNameParam.getDisplayName(), 0);
    // An empty declared type is recorded with occurrence -1; the location has no URI and argument
    // position 0, which marks the call itself rather than one of its arguments.
    this.occCntxt = new JavaConverter.OccurenceContext(xqType.isEmpty() ? -1 : xqType.getOccurrence(), xqType.toDisplayType().toString(), location);
    this.config = config;
    this.resultConverter = resultConverter;
    
    setFunctionName(functionNameParam);
    if (theObjectParam instanceof Constructor) {
      Constructor constructor = (Constructor) theObjectParam;
      theObjectType = DDXQExtensionFunctionCall.JAVA_CONSTRUCTOR;
      argumentJavaTypes = constructor.getParameterTypes();
      resultClass = constructor.getDeclaringClass();
    } else if (theObjectParam instanceof Method) {
      Method method = (Method) theObjectParam;
      // A static method is invoked without a receiver, while an instance method takes its receiver
      // from the first query argument.
      theObjectType = Modifier.isStatic(method.getModifiers()) ? JAVA_STATIC_METHOD : JAVA_INSTANCE_METHOD;
      argumentJavaTypes = method.getParameterTypes();
      resultClass = method.getReturnType();
    } else {
      Object[] fctNameObj = {theObjectParam};
      String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1205", fctNameObj);
      throw new XPathException(msg);
    }
    // This overrides the static or instance classification, so a built-in method is always invoked
    // on ddxqBuiltInInstance.
    if (ddxqBuiltInInstance != null) {
      theObjectType = JAVA_DDXQ_BUILTIN_METHOD;
    }
    // An instance method has one more query argument than Java parameters: a method declared with
    // 2 parameters is called with 3 arguments, the first being the receiver.
    assert this.nrOfArguments == (theObjectType != JAVA_INSTANCE_METHOD ? this.argumentJavaTypes.length : this.argumentJavaTypes.length + 1);

    // Decides which converter getJavaConverter picks when the caller supplied none.
    boolean isJavaArrayResult = resultClass.isArray();
    if (isJavaArrayResult) {
      int symbolicAtomicTypeId = xqType.getBuiltInAtomicTypeId();
      if (symbolicAtomicTypeId == 40 || symbolicAtomicTypeId == 41) {
        // for these types an array is only a sequence when the declared occurrence allows many items
        isJavaArrayResult = occCntxt.occurence == 3 || occCntxt.occurence == 2;
      }
    }
    if (resultConverter == null) {
      resultConverter = com.ellefen.xquery.mediator.conversion.Utils.getJavaConverter(xqType, isJavaArrayResult);
    }
    // The field is assigned again after the fallback, so it holds the chosen converter whether it
    // was passed in or selected above.
    this.resultConverter = resultConverter;
    this.resultConverter.setProjectionIdentifier(solutionIdentifier);
    this.argument = new Expression[0];
  }

  /**
   * Forwards the context to the converter. copy shares the converter, so every copy of this call
   * sees the context that was set last.
   */
  public void setExecutionContext(ExecutionContext ec) {
    resultConverter.setExecutionContext(ec);
  }
  
  /**
   * Prefers the column recorded in init and uses the inherited value only when that column is
   * negative.
   */
  public int getColumnNumber() {
    return occCntxt.loc.columnNumber >= 0 ? occCntxt.loc.columnNumber : super.getColumnNumber();
  }
  
  public int getLineNumber() {
    return occCntxt.loc.lineNumber >= 0 ? occCntxt.loc.lineNumber : super.getLineNumber();
  }
  
  
  /**
   * Check number/type of arguments. No check is done here.
   */

  protected void checkArguments(ExpressionVisitor visitor) throws XPathException {
    // At this point we already know that the arg count matches.
    // Type checking is done at runtime.
  }

  /**
   * Copy an expression. The properties are shared with the original expression.
   *
   * @return the copy of the original expression
   */

  public Expression copy() {
    // Shallow copy: the reflected member, argument descriptions, Java types and converter are
    // shared between the original and the clone.
    DDXQExtensionFunctionCall newClone = new DDXQExtensionFunctionCall(omFactory);
    // the following properties are read only, hence no need of deep copy.
    newClone.functionName = this.functionName;
    newClone.theObject = this.theObject;
    newClone.theObjectClass = this.theObjectClass;
    newClone.arguments = this.arguments;
    newClone.nrOfArguments = this.nrOfArguments;
    newClone.occCntxt = this.occCntxt;
    newClone.config = this.config;
    newClone.resultConverter = this.resultConverter;
    // Also registers the name with the superclass, as init does.
    newClone.setFunctionName(functionName);

    // the following properties are set in init.
    // No need to do deep copy.
    newClone.theObjectType = this.theObjectType;
    newClone.argumentJavaTypes = this.argumentJavaTypes;
    newClone.resultClass = this.resultClass;
    newClone.resultConverter = this.resultConverter;
    newClone.ddxqBuiltInInstance = this.ddxqBuiltInInstance;

    // the argument expressions are shared, not copied.
    newClone.argument = this.argument;
    return newClone;
  }

  /**
   * PreEvaluate: this is called at compile time to replace the function call with its result if all the arguments
   * are constant.
   */

  public Expression preEvaluate(ExpressionVisitor visitor) {
    // cannot be done at compile time
    return this;
  }

  /**
   * Main entry point. Iterate over the result of the function.
   *
   * @exception XPathException if the function call fails
   */

  public SequenceIterator iterate(XPathContext context) throws XPathException {
    // Evaluate all the arguments lazily
    ValueRepresentation[] params = new ValueRepresentation[argument.length];

    for (int i = 0; i < params.length; i++) {
      // One lazily evaluated value per argument expression, kept in the same order so that index j
      // matches arguments[j] in setupParams.
      params[i] = ExpressionTool.lazyEvaluate(argument[i], context, 10);
    }
    // Any XPathException from the call is rewrapped as message ME1207, which names the reflected
    // member, or as ME0510, which names the function for a built-in instance. Either way the error
    // carries the call's recorded line, column and URI.
    try {
      return call(params, context);
    } catch (XPathException e) {
      String messageID = "ME1207";
      Object[] values = {theObject.toString(), e.getMessage()};
      if (ddxqBuiltInInstance != null) {
        messageID = "ME0510";
        values[0] = functionName.toString() + "()";
      }
      XQueryException reason = new XQueryException(messageID, MediatorMessage.Messages, values, e, occCntxt.loc.lineNumber,
          occCntxt.loc.columnNumber, occCntxt.loc.locationUri);
      throw new XPathException(reason);
    }
  }

  /**
   * Invokes the constructor or method and converts its result.
   */
  private SequenceIterator call(ValueRepresentation[] instParams, XPathContext context) throws XPathException {
    // The receiver of an instance method is not a Java parameter, so three query arguments fill an
    // array of two.
    Object[] params = new Object[theObjectType != JAVA_INSTANCE_METHOD ? instParams.length : instParams.length - 1];
    // Fills params in place and returns the receiver, which stays null unless this is an instance
    // method.
    Object instance = setupParams(instParams, params, context);

    Object result = null;
    try {
      // Constructors build a new object, static methods get no receiver, instance methods get the
      // converted first argument and built-ins get ddxqBuiltInInstance.
      switch (theObjectType) {
      case JAVA_CONSTRUCTOR:
        result = ((Constructor) theObject).newInstance(params);
        break;
      case JAVA_STATIC_METHOD:
        result = ((Method) theObject).invoke(null, params);
        break;
      case JAVA_INSTANCE_METHOD:
        result = ((Method) theObject).invoke(instance, params);
        break;
      case JAVA_DDXQ_BUILTIN_METHOD:
        assert instance == null;
        assert ddxqBuiltInInstance != null;
        result = ((Method) theObject).invoke(ddxqBuiltInInstance, params);
        break;
      default:
        assert false;
      }
      // The converter turns the Java result into a sequence, using the declared occurrence and
      // type kept in occCntxt.
      return resultConverter.convertToSequenceIterator(result, omFactory, context, occCntxt);
    }catch(IllegalAccessException e) {
      String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1201");
      throw new XPathException(msg, e);
    }catch(IllegalArgumentException e) {
      String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1202");
      throw new XPathException(msg, e);
    }catch(NullPointerException e) {
      String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1203");
      throw new XPathException(msg, e);
    }catch (InvocationTargetException e) {
      // An XPathException thrown by the Java code itself passes through unchanged. Any other
      // exception is printed when tracing is on and then wrapped with its toString in message
      // ME1204.
      Throwable targetException = e.getTargetException();
      if (targetException instanceof XPathException) {
        throw(XPathException)targetException;
      } else {
        if (context.getController().isTracing() || context.getController().getConfiguration().isTraceExternalFunctions()) {
          e.getTargetException().printStackTrace();
        }
        Object[] arg = {e.getTargetException().toString()};
        String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1204", arg);
        throw new XPathException(msg,targetException);
      }
    }catch(InstantiationException e) {
      // Raised by Constructor.newInstance when the declaring class is abstract.
      throw new XPathException(e);
    }catch(XQueryException e) {
      throw new XPathException(e);
    }
  }    
  
 
  /**
   * Converts each query argument into the Java value for its parameter and returns the receiver of
   * an instance method. For an instance method jType starts the loop at 1, past the receiver, and
   * argOffset of -1 maps query argument j to Java parameter j - 1. Failures other than
   * XPathException are wrapped with message ME1206.
   */
  private Object setupParams(ValueRepresentation[] instParams, Object[]params,
                             XPathContext context) throws XPathException {
    assert instParams.length == nrOfArguments;

    Object instance = null;
    int jType = 0;
    int argOffset = 0;
    if (theObjectType == JAVA_INSTANCE_METHOD) {
      jType = 1;
      argOffset = -1;
      // First arg is the instance
      Value instValue = Value.asValue(instParams[0]);
      try {
        // The receiver is checked with occurrence code 0, the same code that makes an empty
        // non-array argument fail further down.
        Utils.checkOccurrence(0, instValue, arguments[0].typeName, arguments[0].loc);
      } catch (XQueryException e) {
        String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1215");
        throw new XPathException(msg, e);
      }
      // A Java-object receiver is unwrapped from its first item. If the sequence is empty the
      // receiver stays null, and invoke then fails with the NullPointerException that call reports
      // as ME1203.
      if (arguments[0].cardinality == PSEUDO_QUANTIFIER_JAVA_OBJECT) {
        SequenceIterator iterator = instValue.iterate();
        Item firstItem = iterator.next();
        if (firstItem != null) {
          ObjectValue objValue = (ObjectValue) firstItem;
          instance = objValue.getObject();
        }
      } else {
        // atomization if required, as for the other arguments.
        if (arguments[0].atomicType != -1) {
          // Each item is mapped to the argument's atomic type, and the mapped sequence is gathered
          // into a SequenceExtent before conversion.
          instValue = new SequenceExtent(new MappingIterator(instValue.iterate(), Utils.getAtomizationMappingFunction(arguments[0].atomicType, context)));
        }
        try {
          // The receiver is converted to the class that declares the method.
          instance = convertToJava(instValue, context, theObjectClass);
        } catch (XQueryException e) {
          if (e instanceof XPathException) {
            throw(XPathException) e;
          } else {
            String msg = MediatorMessage.Messages.getMessage("ME1206");
            throw new XPathException(msg, e);
          }
        }
      }
    }

    for (int j = jType; j < nrOfArguments; j++) {
      Value paramValue = Value.asValue(instParams[j]);
      try { // try-catch to normalize exceptions
        // check that the cardinality of the argument matches the function.
        int argCardinality = arguments[j].cardinality;
        int argType = arguments[j].atomicType;
        try {
          if (argCardinality == PSEUDO_QUANTIFIER_JAVA_OBJECT) {
            // A Java-object argument bound to an array parameter skips the occurrence check. It is
            // given occurrence code 3, which convertArgumentArray accepts for any number of items.
            if (argumentJavaTypes[j + argOffset].isArray()) {
              // a Java object array is passed as is
              argCardinality = 3;
            } else {
              Utils.checkOccurrence(1, paramValue, arguments[j].typeName, arguments[j].loc);
            }
          } else {
            Utils.checkOccurrence(argCardinality, paramValue, arguments[j].typeName, arguments[j].loc);
          }
        } catch (XQueryException e) {
          if (e instanceof XPathException) {
            throw(XPathException) e;
          } else {
            throw new XPathException(e);
          }
        }

        // atomization if required.
        if (argType != -1) {
          // Same atomization as for the receiver, so a node argument reaches conversion as atomic
          // values of the declared type.
          MappingFunction mf = Utils.getAtomizationMappingFunction(argType, context);
          SequenceIterator iterator = paramValue.iterate();
          MappingIterator mapIt = new MappingIterator(iterator, mf);
          paramValue = new SequenceExtent(mapIt);
        }
        // An array parameter takes an empty sequence as null without any count check. Any other
        // sequence is converted item by item.
        if (argumentJavaTypes[j + argOffset].isArray()) {
          if (argCardinality == PSEUDO_QUANTIFIER_JAVA_OBJECT) {
            SequenceIterator iter = paramValue.iterate();
            ObjectValue objValue = (ObjectValue) iter.next();
            params[j + argOffset] = objValue.getObject();
          } else if (paramValue.getCardinality() == 8192) { // empty sequence
            // Do not fail if argument passed as an empty sequence; pass null instead.
            params[j + argOffset] = null;
          } else {
            params[j + argOffset] = convertArgumentArray(paramValue, argCardinality, j, argOffset, context);
          }
        } else {
          // For a scalar parameter an empty sequence becomes null, unless the occurrence code is
          // 0, in which case a zero-quantifier error is thrown.
          if (paramValue.getCardinality() == 8192) { // empty sequence
            // an empty sequence is passed as null unless the quantifier forbids it
            if (argCardinality == 0) {
              throw MediatorMessage.createZeroQuantifierException(arguments[j].typeName, arguments[j].loc);
            }
            params[j + argOffset] = null;
          } else {
            params[j + argOffset] = convertToJava(paramValue, context, argumentJavaTypes[j + argOffset]);
            // For an Object parameter that expects a single value, a List produced by the
            // conversion is replaced by its only element.
            if (argumentJavaTypes[j + argOffset] == Object.class
                && (argCardinality == 0 || argCardinality == PSEUDO_QUANTIFIER_JAVA_OBJECT)
                && params[j + argOffset] instanceof List) {
              List list = (List) params[j + argOffset];
              assert list.size() == 1;
              params[j + argOffset] = list.get(0);
            }
          }
        }
      } catch (XQueryException e) {
        if (e instanceof XPathException) {
          throw(XPathException) e;
        } else {
          String msg = MediatorMessage.Messages.getMessage("ME1206");
          throw new XPathException(msg, e);
        }
      }
    }
    return instance;
  }
  
  
  /**
   * Converts a query value to paramJavaType. An ObjectValue yields its wrapped object. A QName or
   * DOM node target goes through the item object converter. Other non-byte targets go through a
   * PJConverter chosen from the value's item type and cardinality. byte and byte[] targets take
   * the bytes of a binary value directly, and otherwise only the first item.
   */
  private Object convertToJava(Value paramValue, XPathContext context, Class paramJavaType) throws XPathException,
      XQueryException {
    if (paramValue instanceof ObjectValue) {
      // such object is immutable, so the wrapped object is returned directly
      return ((ObjectValue) paramValue).getObject();
    }

    // Every target except byte and byte[] is handled in this branch; the binary handling further
    // down applies only to those two.
    if (paramJavaType != byte.class && paramJavaType != byte[].class) {
      // conversion to other java types.
      if (paramJavaType != QName.class && !Node.class.isAssignableFrom(paramJavaType)) {
        // The converter is chosen once from the item type and cardinality of the whole value, then
        // applied either to its single item or to the value itself.
        PJConverter converter = PJConverter.allocate(config,
            paramValue.getItemType(context.getConfiguration().getTypeHierarchy()), paramValue.getCardinality(), paramJavaType);

        if (paramValue instanceof SequenceExtent) {
          SequenceExtent itemList = (SequenceExtent) paramValue;
          SequenceIterator iter = itemList.iterate();
          Item item = iter.next();
          if (item == null) {
            // the param value is empty return null.
            return null;
          }
          if (iter.next() != null) {
            // there is more than one element, we leave the sequence
            // as is.
            return paramValue;
          }
          // now convert this as the right type
          return converter.convert(item, paramJavaType, context);
        } else {
          return converter.convert(paramValue, paramJavaType, context);
        }

      } else {

        Converter converter = ItemConverterFactory.getInstance().getObjectConverter();
        // Takes the value as a single item for conversion to a DOM node or a QName.
        Item oneItem = Value.asItem(paramValue);
        return converter.convert(omFactory, oneItem);
      }
    }

    // conversion to binary data.
    if (paramValue instanceof HexBinaryValue) {
      return ((HexBinaryValue) paramValue).getBinaryValue();
    }
    if (paramValue instanceof Base64BinaryValue) {
      return ((Base64BinaryValue) paramValue).getBinaryValue();
    }

    PJConverter converter = PJConverter.allocate(config, paramValue.getItemType(context.getConfiguration().getTypeHierarchy()),
        paramValue.getCardinality(), paramJavaType);

    // special treatment for sequence extent: only its first item is converted
    if (paramValue instanceof SequenceExtent) {
      SequenceExtent itemList = (SequenceExtent) paramValue;

      SequenceIterator iter = itemList.iterate();
      Item item = iter.next();
      if (item == null) {
        // the param value is empty return null.
        return null;
      }
      return converter.convert(item, paramJavaType, context);
    } else {
      return converter.convert(paramValue, paramJavaType, context);
    }
  }  

  /**
   * Converts every item with convertToJava to the array's component type, checks the item count
   * against argCardinality and then builds an array of the parameter's exact class. The Java type
   * is looked up at currIdx + jOffset, but the argument description at currIdx, because the
   * description array also covers the receiver.
   */
  private Object convertArgumentArray(Value iterator,
                                       int argCardinality, int currIdx, int jOffset,
                                       XPathContext context) throws XQueryException {
    Class type = argumentJavaTypes[currIdx + jOffset];
    Class compType = type.getComponentType();
    assert compType != null;

    ArrayList alist = new ArrayList();
    for (SequenceIterator iter = iterator.iterate();;) {
      Item nextItem = iter.next();
      if (nextItem == null)
        break;
      // This must reflect the method convertToJava:
      Object conversion = convertToJava(Value.asValue(nextItem), context, compType);
      alist.add(conversion);
    }

    // An empty sequence is rejected unless the cardinality is 3 or 1. More than one item is rejected
    // unless the cardinality is 3 or 2.
    if (alist.size() == 0 && argCardinality != 3 && argCardinality != 1) {
      throw MediatorMessage.createZeroQuantifierException(arguments[currIdx].typeName, arguments[currIdx].loc);
    }
    if (alist.size() > 1 && argCardinality != 3 && argCardinality != 2) {
      throw MediatorMessage.createMoreThanOneQuantifierException(arguments[currIdx].typeName, arguments[currIdx].loc);
    }

    Object result;
    // manage special cases to avoid array conversions & reduce GC collection
    if (type == Document[].class) {
      result = alist.toArray(new Document[alist.size()]);
    } else if (type == Element[].class) {
      result = alist.toArray(new Element[alist.size()]);
    } else if (type == Attr[].class) {
      result = alist.toArray(new Attr[alist.size()]);
    } else if (type == Comment[].class) {
      result = alist.toArray(new Comment[alist.size()]);
    } else if (type == ProcessingInstruction[].class) {
      result = alist.toArray(new ProcessingInstruction[alist.size()]);
    } else if (type == Text[].class) {
      result = alist.toArray(new Text[alist.size()]);
    } else if (type == Node[].class) {
      result = alist.toArray(new Node[alist.size()]);
    } else if (type == String[].class) {
      result = alist.toArray(new String[alist.size()]);
    } else if (type == Boolean[].class) {
      result = alist.toArray(new Boolean[alist.size()]);
    } else if (type == BigDecimal[].class) {
      result = alist.toArray(new BigDecimal[alist.size()]);
    } else if (type == Float[].class) {
      result = alist.toArray(new Float[alist.size()]);
    } else if (type == Double[].class) {
      result = alist.toArray(new Double[alist.size()]);
    } else if (type == BigInteger[].class) {
      result = alist.toArray(new BigInteger[alist.size()]);
    } else if (type == Long[].class) {
      result = alist.toArray(new Long[alist.size()]);
    } else if (type == Integer[].class) {
      result = alist.toArray(new Integer[alist.size()]);
    } else if (type == Short[].class) {
      result = alist.toArray(new Short[alist.size()]);
    } else if (type == Byte[].class) {
      result = alist.toArray(new Byte[alist.size()]);
    } else if (type == QName[].class) {
      result = alist.toArray(new QName[alist.size()]);
    } else if (type == URI[].class) {
      result = alist.toArray(new URI[alist.size()]);
    } else if (type == boolean[].class) {
      // Each primitive array is filled by unboxing its elements, which must already be instances
      // of the matching wrapper class.
      boolean[] booleanData = new boolean[alist.size()];
      for (int i = 0; i < alist.size(); i++) {
        booleanData[i] = ((Boolean) alist.get(i)).booleanValue();
      }
      result = booleanData;
    } else if (type == float[].class) {
      float[] floatData = new float[alist.size()];
      for (int i = 0; i < alist.size(); i++) {
        floatData[i] = ((Float) alist.get(i)).floatValue();
      }
      result = floatData;
    } else if (type == double[].class) {
      double[] doubleData = new double[alist.size()];
      for (int i = 0; i < alist.size(); i++) {
        doubleData[i] = ((Double) alist.get(i)).doubleValue();
      }
      result = doubleData;
    } else if (type == long[].class) {
      long[] longData = new long[alist.size()];
      for (int i = 0; i < alist.size(); i++) {
        longData[i] = ((Long) alist.get(i)).longValue();
      }
      result = longData;
    } else if (type == int[].class) {
      int[] intData = new int[alist.size()];
      for (int i = 0; i < alist.size(); i++) {
        intData[i] = ((Integer) alist.get(i)).intValue();
      }
      result = intData;
    } else if (type == short[].class) {
      short[] shortData = new short[alist.size()];
      for (int i = 0; i < alist.size(); i++) {
        shortData[i] = ((Short) alist.get(i)).shortValue();
      }
      result = shortData;
    } else if (type == byte[].class) {
      // concat those byte arrays or bytes into a continuous array
      byte[] byteData = new byte[0];
      for (int i = 0; i < alist.size(); i++) {
        Object obj = alist.get(i);
        if (obj instanceof byte[]) {
          byte[] bb = (byte[]) obj;
          if (byteData.length == 0) {
            // optimize for common case of a single binary.
            byteData = bb;
          } else {
            byte[] oldByteData = byteData;
            byteData = new byte[byteData.length + bb.length];
            System.arraycopy(oldByteData, 0, byteData, 0, oldByteData.length);
            System.arraycopy(bb, 0, byteData, oldByteData.length, bb.length);
          }
        } else {
          assert obj instanceof Byte;
          Byte bb = (Byte) obj;
          byte[] oldByteData = byteData;
          byteData = new byte[oldByteData.length + 1];
          System.arraycopy(oldByteData, 0, byteData, 0, oldByteData.length);
          byteData[oldByteData.length] = bb.byteValue();
        }
      }
      result = byteData;
    } else if (type == byte[][].class) {
      // Each byte[] becomes one row, each byte becomes a one-byte row and each byte[][] adds all
      // its rows. For example, {1, 2} followed by the byte 3 gives the rows {1, 2} and {3}.
      byte[][] byteArrayData = new byte[0][];
      for (int i = 0; i < alist.size(); i++) {
        Object obj = alist.get(i);
        if (obj instanceof byte[][]) {
          byte[][] bb = (byte[][]) obj;
          if (byteArrayData.length == 0) {
            // optimize for common case of a single binary.
            byteArrayData = bb;
          } else {
            byte[][] oldByteArrayData = byteArrayData;
            byteArrayData = new byte[byteArrayData.length + bb.length][];
            System.arraycopy(oldByteArrayData, 0, byteArrayData, 0, oldByteArrayData.length);
            System.arraycopy(bb, 0, byteArrayData, oldByteArrayData.length, bb.length);
          }
        } else {
          if (obj instanceof byte[]) {
            byte[] bb = (byte[]) obj;
            byte[][] oldByteArrayData = byteArrayData;
            byteArrayData = new byte[byteArrayData.length + 1][];
            System.arraycopy(oldByteArrayData, 0, byteArrayData, 0, oldByteArrayData.length);
            byteArrayData[oldByteArrayData.length] = bb;
          } else {
            assert obj instanceof Byte;
            Byte bb = (Byte) obj;
            byte[][] oldByteArrayData = byteArrayData;
            byteArrayData = new byte[oldByteArrayData.length + 1][];
            System.arraycopy(oldByteArrayData, 0, byteArrayData, 0, oldByteArrayData.length);
            byteArrayData[oldByteArrayData.length] = new byte[] {bb.byteValue()};
          }
        }
      }
      result = byteArrayData;
    } else {
      // Any other component type gets an array created reflectively with that component class.
      Object defaultArray = Array.newInstance(compType, alist.size());
      result = alist.toArray((Object[])defaultArray);
    }
    return result;
  }

  /**
   * The static item type comes only from the Java return class recorded in init, not from the
   * declared query type.
   */
  public ItemType getItemType(TypeHierarchy th) {
    return convertClassToType(getReturnClass());
  }

  /**
   * The order of the tests matters. byte[] is matched before the generic array test, so it becomes
   * hexBinary rather than the integer type of byte. Other arrays take the type of their component,
   * so int[] gives integer. The specific DOM interfaces are tested before Node. void maps to any
   * item, and any class not listed becomes an external object type.
   */
  private ItemType convertClassToType(Class returnClass) {
    if (returnClass == BigDecimal.class) {
      return BuiltInAtomicType.DECIMAL;
    }
    if (returnClass == BigInteger.class) {
      return BuiltInAtomicType.INTEGER;
    }
    if (returnClass == boolean.class
        || returnClass == Boolean.class) {
      return BuiltInAtomicType.BOOLEAN;
    }
    if (returnClass == byte.class
        || returnClass == Byte.class) {
      return BuiltInAtomicType.INTEGER;
    }
    if (returnClass == byte[].class) {
      return BuiltInAtomicType.HEX_BINARY;
    }
    if (returnClass == double.class
        || returnClass == Double.class) {
      return BuiltInAtomicType.DOUBLE;
    }
    if (returnClass == float.class
        || returnClass == Float.class) {
      return BuiltInAtomicType.FLOAT;
    } 
    if (returnClass == int.class
        || returnClass == Integer.class) {
      return BuiltInAtomicType.INTEGER;
    } 
    if (returnClass == long.class
        || returnClass == Long.class) {
      return BuiltInAtomicType.INTEGER;
    }
    if (returnClass == QName.class) {
      return BuiltInAtomicType.QNAME;
    }
    if (returnClass == short.class
        || returnClass == Short.class) {
      return BuiltInAtomicType.INTEGER;
    }
    if (returnClass == String.class) {
      return BuiltInAtomicType.STRING;
    }
    if (returnClass == URI.class) {
      return BuiltInAtomicType.ANY_URI;
    }
    if (returnClass == void.class) {
      return AnyItemType.getInstance();
    }
    if (returnClass.isArray()) {
      return convertClassToType(returnClass.getComponentType());
    }
    if (Attr.class.isAssignableFrom(returnClass)) {
      return NodeKindTest.ATTRIBUTE;
    }
    if (Comment.class.isAssignableFrom(returnClass)) {
      return NodeKindTest.COMMENT;
    }
    if (Document.class.isAssignableFrom(returnClass)) {
      return NodeKindTest.DOCUMENT;
    }
    if (Element.class.isAssignableFrom(returnClass)) {
      return NodeKindTest.ELEMENT;
    }
    if (ProcessingInstruction.class.isAssignableFrom(returnClass)) {
      return NodeKindTest.PROCESSING_INSTRUCTION;
    }
    if (Text.class.isAssignableFrom(returnClass)) {
      return NodeKindTest.TEXT;
    }
    // A DOM node of no more specific kind, or a NodeInfo, can only be typed as any node.
    if (Node.class.isAssignableFrom(returnClass)
        || com.ellefen.xquery.saxon.om.NodeInfo.class.isAssignableFrom(returnClass)) {
      // NodeInfo are normally unwrapped
      //   but you might return it too through a java interface.
      return AnyNodeTest.getInstance();
    }
    // A Source is typed as a document node.
    if (javax.xml.transform.Source.class.isAssignableFrom(returnClass)) {
      return NodeKindTest.DOCUMENT;
    }
    if (Value.class.isAssignableFrom(returnClass)) {
      // a value could contain any kind of item
      return Type.ITEM_TYPE;
    }
    return new ExternalObjectType(returnClass, config);
  }


  
  /**
   * Sequence-like results are typed as zero or more: values, iterators, lists, closures, sources
   * and arrays. byte[] is an array here, so its cardinality is zero or more even though
   * getItemType types it as a single hexBinary. A null return class, as before init runs, gets the
   * same answer.
   */
  public int computeCardinality() {
    Class returnClass = getReturnClass();
    if (returnClass == null) {
      return 57344; // zero or more
    }
    if (Value.class.isAssignableFrom(returnClass)
        || SequenceIterator.class.isAssignableFrom(returnClass) // sequenceIterator of extension function.
        || List.class.isAssignableFrom(returnClass) // list returned by convertToSequence methods.
        || com.ellefen.xquery.saxon.value.Closure.class.isAssignableFrom(returnClass) // closure of extension function.
        || javax.xml.transform.Source.class.isAssignableFrom(returnClass)
        || returnClass.isArray()) {// an array of an atomic type
      return 57344; // zero or more
    }
    // void and reference results may produce nothing; every other primitive always produces
    // exactly one value.
    if (returnClass.isPrimitive()) {
      if (returnClass.equals(void.class)) {// void.
        return 24576; // zero or one
      } else {
        return 16384; // exactly one
      }
    }
    // everything else is a single object, possibly null
    return 24576; // zero or one
  }
  
  
  /**
   * Null until init has run, which computeCardinality checks for.
   */
  private Class getReturnClass() {
    return resultClass;
  }

  /**
   * The call never reads the context item, position or size, since its values come from its
   * arguments alone.
   */
  public boolean usesFocus() {
    return false;
  }
}
