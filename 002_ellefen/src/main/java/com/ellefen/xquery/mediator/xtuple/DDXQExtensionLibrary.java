/*
 * Gives each front-end function call a generated name that carries its index in a shared list,
 * then turns those names back into bound calls. The add methods record a call and return a name
 * prefix ("EJF" or "DDXQ", then the index, then '_'). bind() parses the index back out, takes the
 * recorded call out of the list, and builds a built-in call or a Java extension call. Streaming
 * adaptor calls are kept in a map keyed by name instead. setExecutionContext reaches only the
 * built-in functions and extension calls bound before it is called, so it must follow binding.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.projection.ProjectionFactory;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.StaticContext;
import com.ellefen.xquery.saxon.functions.FunctionLibrary;
import com.ellefen.xquery.saxon.functions.JavaExtensionFunctionFactory;
import com.ellefen.xquery.saxon.om.StructuredQName;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.typing.XQType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DDXQExtensionLibrary implements FunctionLibrary {
	private final ExpressionEvaluator expressionEvaluator;
	private final Configuration config;

	private List functionCalls; // list of function calls to bind to an external java function or a built-in function

	/**
	 * Passed to each DDXQExtensionFunctionCall that bind() creates.
	 */
	private ObjectModelFactory omFactory;

	/**
	 * Created lazily by the first DDXQ-prefixed bind, so it stays null if no such call is bound.
	 */
	private DDXQBuiltInFunctions builtInFunctions;

	private List extensionFunctionCalls;  //  DDXQExtensionFunctionCalls to pass the execution context to.
	private Map streamingFunctions; // maps a function name to its streaming adaptor call expression.

	/**
	 * Starts with a fresh, empty call list; copies made by copy() share whatever list this
	 * instance holds.
	 */
	public DDXQExtensionLibrary(ExpressionEvaluator expressionEvaluator, ObjectModelFactory objectModelFactory) {
		this(expressionEvaluator, objectModelFactory, new ArrayList());
	}

    private DDXQExtensionLibrary(ExpressionEvaluator expressionEvaluator,
            ObjectModelFactory objectModelFactory, List functionCalls) {
		this.expressionEvaluator = expressionEvaluator;
        // Used to look up the "java" extension function factory and to initialise each extension
        // call.
        this.config = expressionEvaluator.getConfiguration();
        this.omFactory = objectModelFactory;
        this.functionCalls = functionCalls;
    }

	public String addJavaExternalFunction(FunctionCall fc) {
		assert fc != null;
		// the streaming source function is bound separately and is not recorded as a normal call

		if (fc.getName().getNamespaceURI().equals("ddtekjava:com.ellefen.xquery.mediator.plan.StreamingSourcePhysOpImpl")) {
			return null;
		}

		// The index is the list size before adding, so the first call gets "EJF0_" and, with two
		// calls already recorded, the next gets "EJF2_".
		int gid= functionCalls.size();
		functionCalls.add(fc);
		return new StringBuffer().append("EJF").append(gid).append('_').toString();
	}
	/**
	 * Shares the same list and counter as Java calls, so a given index is issued once across both
	 * kinds; a DDXQ index and an EJF index never coincide.
	 */
	public String addDDXQBuiltInFunction(FunctionCall fc) {
		assert fc != null;
		int gid= functionCalls.size();
		functionCalls.add(fc);
		return new StringBuffer().append("DDXQ").append(gid).append('_').toString();
	}

	/**
	 * A later registration under the same name replaces the earlier expression.
	 */
	public void addStreamingAdaptorFunction(String fname, Expression callexpr) {
		// add the call 
		if (streamingFunctions == null)
			streamingFunctions = new HashMap();
		
		streamingFunctions.put(fname, callexpr);
	}

	/**
	 * Any call bound after this runs does not receive the context, since only already-created
	 * objects are updated.
	 */
	public void setExecutionContext(ExecutionContext executionContext) {
		if (builtInFunctions != null)
			builtInFunctions.setExecutionContext(executionContext);
		if (extensionFunctionCalls != null) {
            for (Iterator it = extensionFunctionCalls.iterator(); it.hasNext();) {
                DDXQExtensionFunctionCall fc = (DDXQExtensionFunctionCall) it.next();
                fc.setExecutionContext(executionContext);
            }
		}
	}
    /**
     * Cases are tested in order: the SequenceIt rewrite, DDXQ-prefixed built-ins, the streaming
     * namespace, then EJF-prefixed Java calls. Anything else, including an EJF name without '_',
     * yields null.
     */
    public Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext env) throws XPathException {
        String prefix = functionName.getNamespaceURI();
        String functionLocalName = functionName.getLocalName();

		if ("java:com.ellefen.xquery.mediator.plan.SaxonSourcePhysOpImpl".equals(prefix)
				 && "SequenceIt".equals(functionLocalName)) {
			// we rewrote the expression using an external function
			JavaExtensionFunctionFactory  jef = (JavaExtensionFunctionFactory) config.getExtensionFunctionFactory("java");
			// The Class is resolved on first use and cached in a static field for later binds.
			Class clazz = saxonSourcePhysOpImplClass != null ? saxonSourcePhysOpImplClass : (saxonSourcePhysOpImplClass = classForName("com.ellefen.xquery.mediator.plan.SaxonSourcePhysOpImpl"));
			Method m = null;
			try {
				// Looks up the public method SequenceIt taking a single Value argument.
				m = clazz.getMethod("SequenceIt", new Class[] {valueClass != null ? valueClass : (valueClass = classForName("com.ellefen.xquery.saxon.value.Value")), } );
			} catch (SecurityException e) {
				assert false;
			} catch (NoSuchMethodException e) {
				// this should not happen
				assert false;
			}
			return jef.makeExtensionFunctionCall(functionName, clazz, m, staticArgs);
		} else if ((functionLocalName.startsWith("DDXQ") && 
			("http://www.datadirect.com/xquery".equals(prefix) || "http://www.datadirect.com/xquery/mediator".equals(prefix)))) {
			// For "DDXQ12_count", p is 6, gid parses "12" to 12, and the local name becomes
			// "count".
			int p= functionLocalName.indexOf('_');
			assert p != -1;
			int gid= Integer.parseInt(functionLocalName.substring("DDXQ".length(), p));
			functionLocalName= functionLocalName.substring(p+1);
			StructuredQName originalFunctionName = 
				new StructuredQName(functionName.getPrefix(), prefix, functionLocalName);
			assert gid >= 0 && gid < functionCalls.size();
			// set() returns the recorded call and clears its slot, so each generated name can be
			// bound once; a second bind of the same name would get null.
			FunctionCall fc = (FunctionCall) functionCalls.set(gid, null);
			assert fc != null;
			if (builtInFunctions == null)
				builtInFunctions = new DDXQBuiltInFunctions(expressionEvaluator);
			return builtInFunctions.bind(originalFunctionName, staticArgs, fc);

		} else if (prefix.equals("ddtekjava:com.ellefen.xquery.mediator.plan.StreamingSourcePhysOpImpl")) {
			// The stored expression object itself is returned with its arguments replaced, so
			// repeated binds of one name share and overwrite a single expression.
			com.ellefen.xquery.saxon.expr.FunctionCall fc = (com.ellefen.xquery.saxon.expr.FunctionCall)streamingFunctions.get(functionLocalName);
			assert fc != null;

			fc.setArguments(staticArgs);
			return fc;

		} else if (prefix.startsWith("ddtekjava:")) {
			if (functionLocalName.startsWith("EJF")) {
 				// For "EJF2_foo", p is 4, gid is 2 and the original local name "foo" is restored.
 				int p= functionLocalName.indexOf('_');
				if (p != -1) {
					int gid= Integer.parseInt(functionLocalName.substring("EJF".length(), p));
					functionLocalName= functionLocalName.substring(p+1);
					assert gid >= 0 && gid < functionCalls.size();
					FunctionCall fc = (FunctionCall) functionCalls.set(gid, null);
					AccessibleObject javaFunction= fc.getJavaFunction();
					Class javaBaseClass= fc.getJavaBaseClass();
					assert javaFunction != null;

					StructuredQName originalFunctionName = 
						new StructuredQName(functionName.getPrefix(), prefix, functionLocalName);

					// Argument descriptions, the return type and the source position are taken
					// from the recorded front-end call, not from the static arguments.
					DDXQExtensionFunctionCall.Argument[] arguments= DDXQExtensionFunctionCall.Argument.createArray(fc, null);
					XQType returnType = fc.getXQType();
					DDXQExtensionFunctionCall call = new DDXQExtensionFunctionCall(omFactory);
					call.init(originalFunctionName, fc.getLineNumber(), fc.getColumnNumber(), config, 
						javaFunction, javaBaseClass, arguments, returnType, null,
                        ProjectionFactory.identifierFor(fc));
					call.setArguments(staticArgs);

					// Recorded so a later setExecutionContext can hand the context to this call.
					if (extensionFunctionCalls == null) {
						extensionFunctionCalls = new ArrayList();
					}
					extensionFunctionCalls.add(call);
					return call;
				}
			}
		}
        return null;
    }
    
    public FunctionLibrary copy() {
		// Shares the same call list, so binds in either copy consume the same slots; built-in
		// functions, extension calls and streaming adaptors are not carried over.
		return new DDXQExtensionLibrary(expressionEvaluator, omFactory, functionCalls);
    }
    
    public boolean isAvailable(StructuredQName fname, int arity) {
        throw new UnsupportedOperationException();
    }

    /**
     * Turns a missing class into a NoClassDefFoundError that keeps the original exception as its
     * cause.
     */
    static Class classForName(String n) {
    	try {
    		return Class.forName(n);
    	} catch (ClassNotFoundException e) {
    		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    	}
    }


    static Class classDDXQExtensionLibrary;
	/**
	 * Filled lazily by bind() through classForName.
	 */
	static Class saxonSourcePhysOpImplClass;
	static Class valueClass;
}
