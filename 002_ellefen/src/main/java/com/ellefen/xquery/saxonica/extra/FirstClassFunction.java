package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.StaticContext;
import com.ellefen.xquery.saxon.expr.SuppliedParameterReference;
import com.ellefen.xquery.saxon.expr.UserFunctionCall;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.functions.FunctionLibrary;
import com.ellefen.xquery.saxon.functions.VendorFunctionLibrary;
import com.ellefen.xquery.saxon.om.StructuredQName;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.value.ObjectValue;

/**
 * This class represents a first-class function (typically a function reference) considered as an XPath
 * value. It is defined as a subclass of ObjectValue, which in turn is a subclass of AtomicValue, in order
 * to ensure that references to functions can be passed around like any other XPath value. 
 */

public class FirstClassFunction extends ObjectValue {

    /**
     * Constructor
     * @param call the function call (must be a bound functionCall)
     */

    public FirstClassFunction(UserFunctionCall call) {
        // The call is kept as the wrapped object, and getArity and invoke cast it back, so it must
        // always be a UserFunctionCall.
        super(call);
        // The value is labelled xs:anyAtomicType so that it can be passed around like any other
        // atomic value.
        setTypeLabel(BuiltInAtomicType.ANY_ATOMIC);
    }

    /**
     * Get the arity of the function: the number of expected arguments.
     * @return the arity
     */

    public int getArity() {
        // The arity is that of the bound call, so it equals the number of placeholder arguments
        // supplied in bind.
        return ((UserFunctionCall)getObject()).getNumberOfArguments();
    }

    /**
     * Factory method to make a FirstClassFunction from a function name and arity
     * @param name   the function name
     * @param arity  the number of arguments the function must accept
     * @param env    the static context of the caller
     * @throws com.ellefen.xquery.saxon.trans.XPathException if there is no user-defined function
     * with this name and arity
     * @return the constructed FirstClassFunction
     */

    public static FirstClassFunction bind(StructuredQName name, int arity, StaticContext env)
                                                    throws XPathException {
        FunctionLibrary lib = env.getFunctionLibrary();
        // There is one placeholder per argument. With arity 0 the array is empty and a
        // zero-argument function is looked up.
        Expression[] args = new Expression[arity];
        for (int i=0; i<arity; i++) {
            // supply placeholder arguments so the library can match the requested arity
            args[i] = new SuppliedParameterReference(i);
        }
        Expression fcall = lib.bind(name, args, env);
        // Only a confirmed user-defined call is accepted. Any other result of the library lookup,
        // for the same name and arity, ends in the error below.
        if (fcall instanceof UserFunctionCall && ((UserFunctionCall)fcall).isConfirmed()) {
            return new FirstClassFunction((UserFunctionCall)fcall);
        } else {
            throw new XPathException("There is no user-defined function named " + name.getClarkName() +
                    " with " + arity + VendorFunctionLibrary.pluralArguments(arity));
        }
    }

    /**
     * Invoke the function
     * @param arguments the values to be supplied as arguments to the function
     * @param context the dynamic evaluation context
     * @return the result of invoking the function
     * @throws com.ellefen.xquery.saxon.trans.XPathException if any dynamic error occurs
     */

    public ValueRepresentation invoke(ValueRepresentation[] arguments, XPathContext context)
            throws XPathException {
        UserFunctionCall call = (UserFunctionCall)getObject();
        // The arguments go straight to the bound call. No check is made here that their count
        // matches getArity.
        return call.dynamicCall(arguments, context);
    }
}
