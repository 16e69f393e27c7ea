package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.algebra.AlgebraPrepareContext;
import com.ellefen.xquery.mediator.algebra.ExprGetAllReferencedDecl;
import com.ellefen.xquery.mediator.algebra.ExprIsPassThrough;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>Normalize</code> normalizes expressions by making the FLWOR
 * structure explicit.
 */
public class Normalize
{

    // --- Normalize methods.

    /**
     *
     * Normalize the query body and all declarations it references.
     * <p>
     * Referenced function and global variable declarations are normalized
     * first; user defined functions that qualify are marked as
     * 'pass through' functions and left unchanged.
     * <p>
     * Unreferenced declarations are removed from the static context.
     *
     * @param context the prepare context
     * @param expr the body of the query
     * @return the normalized body of the query as FLWOR expression
     * @throws XQueryException
     */

    public static Expression normalize(AlgebraPrepareContext context, Expression expr) throws XQueryException
    {
        assert(context != null);
        assert(context.getStaticContext() != null);
        // The context's pass-through map must still be empty, so this runs once per prepare
        // context, before the map is filled below.
        assert(((PrepareContextImpl)context).getAllPassThroughFunctionDecl().isEmpty());
        assert(expr != null);
        assert(expr.getParent() != null);
        assert(expr.getParent().getExpressionKind() == Expression.MAIN_MODULE);

        NormalizeVisitor nvisitor = new NormalizeVisitor();
        boolean inlineFunctions = ((PrepareContextImpl)context).getInlineFunctions();
        // The visitor's inlining setting is touched only when inlining is requested.
        if( inlineFunctions ) nvisitor.setInlining(inlineFunctions);
        Map normalizedPassThroughFunctions = new HashMap();
        // Referenced declarations are normalized depth first, before the body; the body serves as
        // the root for main-module declarations.
        Expression nexpr = normalize(context, nvisitor, expr, expr, new ArrayList(), normalizedPassThroughFunctions);
        // Collected from the normalized body; this list drives both the removal and the FLWOR pass
        // below.
        List allReferencedDecl = ExprGetAllReferencedDecl.getAllReferencedDecl(nexpr);
        // Remember the pass through functions in the prepare context
        ((PrepareContextImpl)context).setAllPassThroughFunctionDecl(normalizedPassThroughFunctions);
        log(normalizedPassThroughFunctions);

        // Discard all declarations that are not
        // directly or indirectly referenced.
        removeAllUnreferencedDecl(
            context.getStaticContext(),
            allReferencedDecl);

        // Transform the referenced declarations into FLWOR expressions.
        for (Iterator i = allReferencedDecl.iterator(); i.hasNext();) {
            Expression e = (Expression)i.next();
            nvisitor.ensureFLWOR(e);
            log(e);
        }

        // Transform the top level expression into a FLWOR expression
        Expression result = nvisitor.ensureFLWOR(nexpr);
        log(result);
        return result;
    }

    /**
    *
    * Normalize an expression.
    *
    * Expressions are normalized recursively: first the referenced custom functions and GVD are normalize, then the root expression.
    *
    *
    * @param context
    * @param nvisitor
    * @param expr
    * @param rootExpr the top level query expression
    * @param parents
    * @param normalizedPassThroughFunctions
    * @return the normalized expression, or expr itself if it is a pass through function declaration
    * @throws XQueryException
    */
   private static Expression normalize(AlgebraPrepareContext context,
                                             NormalizeVisitor nvisitor,
                                             Expression expr,
                                             Expression rootExpr,
                                             List parents,
                                             Map normalizedPassThroughFunctions) throws XQueryException {
       assert(context.getStaticContext() != null);
       assert(nvisitor != null);
       assert(expr != null);
       assert(rootExpr != null);
       assert(rootExpr.getParent() != null);
       assert(rootExpr.getParent().getExpressionKind() == Expression.MAIN_MODULE);
       // Only the top-level body, a FunctionDecl (kind 33) or a VarDecl (kind 70) comes here,
       // matching the switch below.
       assert(expr.getExpressionKind() == Expression.VAR_DECL && expr != rootExpr) ||
              (expr.getExpressionKind() == Expression.FUNCTION_DECL && expr != rootExpr) ||
              expr == rootExpr;
       assert(parents != null);
       // Callers skip declarations already in parents, so each declaration is normalized at most
       // once.
       assert(!parents.contains(expr));
       assert(normalizedPassThroughFunctions != null);
       assert(!normalizedPassThroughFunctions.containsKey(expr));

       // parents is never trimmed, so it acts as a visited set for the whole run; this stops
       // recursion through functions that call themselves or each other.
       boolean added = parents.add(expr);
       assert(added);

       // Normalize recursively all function and global variable declarations.

       for (Iterator i = ExprGetAllReferencedDecl.getAllDirectlyReferencedDecl(expr).iterator(); i.hasNext();) {
           Expression referencedDecl = (Expression)i.next();
           if( !parents.contains(referencedDecl) ) normalize(context, nvisitor, referencedDecl, rootExpr, parents, normalizedPassThroughFunctions);
       }

       ModuleStaticContext module = null;
       // Stays null for declarations of library modules; the body and main-module declarations use
       // rootExpr.
       Expression declExpr = null;
       StaticContext staticContext = context.getStaticContext();
       TypeVisitor   typeVisitor   = context.getTypeVisitor();
       boolean    passThrough = false;

       switch( expr.getExpressionKind() )
       {
       case Expression.FUNCTION_DECL:
           {
               FunctionDecl d = (FunctionDecl)expr;
               assert(d.isUserDefined());
               // User-defined functions are looked up by name and arity.
               module = staticContext.getModuleOfFunction(d.getName(), d.nrOfParameters());

               // For functions of the main module, normalize with the root expression.
               if (module.getModuleURI() == null)
               {
                   declExpr = rootExpr;
               }

               // Unless rewrite rules are turned off, check for pass through functions.
               if (!((PrepareContextImpl)context).getNoRewriteRules() &&
                   d.isUserDefined() &&
                   !d.isSQLAdaptorExtension() &&
                   !d.isExternal() &&
                   !d.isUpdatingFunction() )
               {
                   // When isPassThrough returns true, d must be in the map, as the assertion
                   // checks. Rewrite rules off, external, updating and SQL adaptor functions are
                   // never tested and never pass through.
                   passThrough = ExprIsPassThrough.isPassThrough(d, normalizedPassThroughFunctions, context);                                 
                   assert((passThrough && normalizedPassThroughFunctions.containsKey(d)) ||
                          !passThrough);
                   if( passThrough )
                       {
                           d.setPassThrough(true);
                       }
               }
               break;
           }

       case Expression.VAR_DECL:
           {
               VarDecl d = (VarDecl)expr;
               assert(d.isProlog());
               assert(!d.isExternal());
               module = staticContext.getModuleOfVariable(d.getName());

               if (module.getModuleURI() == null)
               {
                   declExpr = rootExpr;
               }

               break;
           }

       default:
           assert(expr == rootExpr);
           module = staticContext.getMainModule();
           declExpr =  rootExpr;
           break;
       }

       assert(module != null);

       // Pass through functions are returned unchanged.

       if (passThrough)
       {
           // The visitor is never called here, so a pass-through declaration keeps its form and
           // its parent link.
           return expr;
       }

       expr.setParent(null);
       return nvisitor.normalize(module,
                 typeVisitor,
                 declExpr,
                 expr,
                 normalizedPassThroughFunctions.keySet());
   } // normalize

   /**
     * Removes all variable and function declarations that are not
     * referenced directly or indirectly by the top level query
     * expression.
     *
     * @param staticContext the static context that contains the
     * declarations that may be removed
     * @param referencedDecl A list of FunctionDecl and VarDecl objects
     * referenced directly or indirectly by the top level query
     * expression.
     */
    private static void removeAllUnreferencedDecl(StaticContext staticContext,
    							  List referencedDecl)
    {
        assert(staticContext != null);
        assert(referencedDecl != null);

	// Remove all unreferenced global variable declarations.

	for (Iterator mi = staticContext.getModules(); mi.hasNext();) {
            ModuleStaticContext msc = (ModuleStaticContext)mi.next();
            for (Iterator vi = msc.getPrologVariables(); vi.hasNext();) {
		VarDecl d = (VarDecl)vi.next();
		assert(d.isProlog());
		// External prolog variables are always kept, even when unreferenced.
		if (!d.isExternal() && !referencedDecl.contains(d)) vi.remove();
            }
	}

	// Remove all unreferenced user defined functions.

	for (Iterator mi = staticContext.getModules(); mi.hasNext();) {
            ModuleStaticContext msc = (ModuleStaticContext)mi.next();
            for (Iterator i = msc.getUserDefinedFunctions(); i.hasNext();) {
		FunctionDecl d = (FunctionDecl)i.next();
		if (!referencedDecl.contains(d)) {
                    msc.removeUserDefinedFunction(d.getName(), d.nrOfParameters());
		}
            }
	}
   }  // removeAllUnreferencedDecl

    private static void log(Expression decl)
    {
        assert(decl != null);

        // The log text, including decl.toString, is built only when logging is enabled.
        if (logger.isLoggable())
        {
            String target = null;

            switch( decl.getExpressionKind() )
            {
            case Expression.FUNCTION_DECL:
                {
                    FunctionDecl d = (FunctionDecl)decl;
                    target = "function declaration " + d.getName().toString()+ " (original name " + d.getOriginalName().toString() + ")";
                    break;
                }
            case Expression.VAR_DECL:
                {
                    VarDecl d = (VarDecl)decl;
                    target = "global variable " + d.getName().toString() + " (original name " + d.getOriginalName().toString() + ")";
                    break;
                }
            default:
                target = "main query body";
                break;
            }

            logger.log("Normalized expression of " + target + eol + decl.toString(false, true, true));
        }
    } // log

    private static void log(Map normalizedPassThroughFunctions)
    {
        assert(normalizedPassThroughFunctions != null);

        if (logger.isLoggable() && !normalizedPassThroughFunctions.isEmpty())
        {
            for (Iterator fdi = normalizedPassThroughFunctions.keySet().iterator(); fdi.hasNext();)
            {
                FunctionDecl fd = (FunctionDecl)fdi.next();
                logger.log("Passthrough user defined function -> " + fd.toString());
            }
        }
    } // log

    // --- Class variables.

    private static Logger logger  = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;
    /**
     * Platform line separator, so each logged expression starts on its own line.
     */
    private static String       eol     = System.getProperty("line.separator");

}
