/*
 * Turns an XQuery constructor expression into a chain of event producers and plays that chain back
 * as a stream reader. compile first collects every variable's local name into a sorted array whose
 * positions index the bindings. EventCompiler then walks the expression tree, creating producers
 * per node and linking each to the next, while tracking which namespace prefixes are in scope and
 * which are already emitted. initialize supplies the variable values and rewinds the reader. _next
 * pulls events from the current producer and, when it runs dry, moves to the next one, carrying
 * over the state that producer needs.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.NamespaceScopeVisitor;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AttrCharContent;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.ElementCharContent;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.DecimalValue;
import com.ellefen.xquery.saxon.value.DoubleValue;
import com.ellefen.xquery.saxon.value.IntegerValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.DelegateXQueryStreamReader;
import com.ellefen.xquery.stream.Validator;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Reader whose events come from the linked producers; it has no delegate of its own until the
 * first _next call points xqsr at one.
 */
public class ExpressionToXQueryStreamReader extends DelegateXQueryStreamReader {

  /**
   * Producer currently supplying events; null before the first _next after initialize, and again
   * once the chain is exhausted.
   */
  private EventProducer eventProducer;
  /**
   * Head of the compiled chain, set once by compile; every replay restarts from here.
   */
  private EventProducer start;

  /**
   * Maps each variable's local name to its Integer position in externalVariables, which is also
   * its slot in variableBindings.
   */
  protected Map varNamesToIndices;

  // The sorted list of external variable names. A variable's position here is
  // its index in variableBindings.
  private String[] externalVariables;

  // The ordered values of external variables.
  Sequence[] variableBindings;

  /**
   * Set when the last producer is exhausted, so further _next calls return 0 without touching the
   * chain.
   */
  private boolean atEnd;

  /**
   * Built only through compile; the base reader starts with no delegate because _next assigns xqsr
   * itself.
   */
  private ExpressionToXQueryStreamReader() {
    super(null);
  }

  /**
   * External variable names are collected before compiling, so the index table is complete before
   * any producer holding this reader is built. Throws XQueryException for expression kinds the
   * compiler does not handle.
   */
  public static ExpressionToXQueryStreamReader compile (Expression e, ModuleStaticContext routineCtx) throws XQueryException {
    ExpressionToXQueryStreamReader xqsr = new ExpressionToXQueryStreamReader();

    xqsr.buildExternalVariables(e);

    EventProducer eventStream = new EventCompiler(xqsr).compile(e, routineCtx);

    // Only the head is kept; the rest of the chain is reached through each producer's next link.
    xqsr.start = eventStream;
    return xqsr;
  }

  private void buildExternalVariables (Expression e) throws XQueryException {
    // Indices follow the sorted order of the set, so they depend only on which names occur, not on
    // where they appear. Example: references to b, a, b give externalVariables [a, b], with a at 0
    // and b at 1.
    varNamesToIndices = new HashMap();

    ExprGetAllVariableNamesVisitor visitor = new ExprGetAllVariableNamesVisitor();
    e.accept(visitor);

    SortedSet vars = visitor.allVariableNames;
    String[] varArr = new String[vars.size()];

    int i=0;
    for (Iterator vi = vars.iterator() ; vi.hasNext() ; ) {
      String var = (String)vi.next();
      varArr[i] = var;
      varNamesToIndices.put(var, new Integer(i));
      i++;
    }
    externalVariables = varArr;
  }

  /**
   * Returns the field itself; callers order the Sequence array for initialize to match it.
   */
  public String[] getExternalVariables() {
    return externalVariables;
  }
  
  /**
   * Resets playback: clearing eventProducer and atEnd makes the next _next restart the chain from
   * start, so one compiled reader can be replayed with new bindings. The array is stored as given.
   */
  public void initialize(Sequence[] externalVariables) {
    this.variableBindings = externalVariables;
    this.eventProducer = null;
    this.atEnd = false;
  }
  
  /**
   * Returns the next event code, with 0 meaning the whole chain is done. Each producer returns 0
   * at the end of its own part; the loop then moves to the producer linked after it, passing over
   * producers that yield nothing at once, until one yields a nonzero code or the chain ends.
   */
  protected int _next() throws XQueryException {
    if (atEnd) {
      return 0;
    }
    if (eventProducer == null) {
      // First call after initialize: the head starts with both carried-over flags false because
      // nothing precedes it.
      start.initialize(false, false);
      xqsr = start;
      eventProducer = start;
    }
    // Both fields are moved together below, so here they must name the same producer.
    assert eventProducer == xqsr;

    int nextValue = eventProducer.next();
    while (nextValue == 0) {
      // At the end of this sub-stream, try to get the next one
      boolean lastWasAtomicValue = eventProducer.lastWasAtomicValue();
      boolean isDefaultNSDeclared = eventProducer.isDefaultNSDeclared();
      boolean lookedAhead = eventProducer.lookedAhead();
      eventProducer = eventProducer.nextEventProducer();
      if (eventProducer == null) {
        xqsr=null;
        eventProducer = null;
        atEnd = true;
        return 0;  // No more sub-streams
      }

      if (lookedAhead) {
        // The next EventProducer has already been initialized and advanced
        nextValue = eventProducer.getEventType();
      } else {
        // Otherwise the next producer is set up with the finished one's state and asked for its
        // first event; a 0 here repeats the loop.
        eventProducer.initialize(lastWasAtomicValue, isDefaultNSDeclared);
        nextValue = eventProducer.next();
      }
    }

    // For event code 13 the producer's stream is given this reader as the stream to resume.
    if (nextValue == 13) {
      eventProducer.getStream().setResumeStream(this);
    }
    // xqsr now names the producer that supplied nextValue, so later queries about the current
    // event reach it.
    xqsr = eventProducer;
    return nextValue;
  }

  /**
   * Builds the producer chain in one pass over the expression tree. Each compile method returns
   * the head of what it built and leaves last at its tail, so callers link the tail of one part to
   * the head of the next. The namespace fields describe the scope of the element being compiled
   * and are swapped out and restored around each element.
   */
  private static class EventCompiler {
    ExpressionToXQueryStreamReader xqsr;
    /**
     * Tail of the producers most recently built; updated by every compile method, including nested
     * ones.
     */
    EventProducer last;
    /**
     * One-shot position inside an Expr at which compileExpr must begin, set by the attribute scan
     * of a direct element; compileExpr resets it to 0 as soon as it reads it.
     */
    int startIndex = 0;
    
    /**
     * Prefix to URI for every namespace in scope at the current point, with null as the key for
     * the default namespace.
     */
    HashMap allDeclaredNamespaces;
    /**
     * Prefix to URI for bindings already emitted on the current element or an enclosing one, used
     * so a name's prefix is not declared again.
     */
    HashMap allUsedNamespaces = new HashMap();
    /**
     * Flat list of prefix, URI pairs to declare on the current element's start event, in order of
     * first use.
     */
    ArrayList currentUsedNamespaces;
    /**
     * Prefixes already in currentUsedNamespaces, so each is listed at most once per element.
     */
    private HashSet currentUsedPrefixes;

    private EventCompiler (ExpressionToXQueryStreamReader xqsr) {
      this.xqsr = xqsr;
    }

    /**
     * Seeds the in-scope namespaces from the static context, then compiles the body as the first
     * item of a sequence.
     */
    private EventProducer compile(Expression expr, ModuleStaticContext staticContext)
        throws XQueryException {
      
      allDeclaredNamespaces = new HashMap();
      Collection namespaceDecls = staticContext.getInScopeNamespaces(true).values();
      for (Iterator iter = namespaceDecls.iterator() ; iter.hasNext() ; ) {
        NamespaceContext.NamespaceDeclaration namespaceDecl =
          (NamespaceContext.NamespaceDeclaration)iter.next();
        allDeclaredNamespaces.put(namespaceDecl.prefix, namespaceDecl.uri);
      }

      if (expr.getExpressionKind() == Expression.PATH_EXPR) {
        // A path of two steps: the namespace attributes of the leading element
        // constructor declare in-scope namespaces, and its single content
        // expression is what gets compiled.
        PathExpr pathExpr = (PathExpr) expr;
        assert pathExpr.getSteps().get(0).getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR;
        assert ((DirElemConstructor)pathExpr.getSteps().get(0)).getContent().size() == 1;
        assert ((AxisStep)pathExpr.getSteps().get(1)).toString().equals("child::*") ||
               ((AxisStep)pathExpr.getSteps().get(1)).toString().equals("attribute::*");
        // Declarations on the wrapper are put after the static context's, so they replace entries
        // with the same prefix.
        DirElemConstructor fakeDirElemConstructor =
          (DirElemConstructor) pathExpr.getSteps().get(0);
        for (ExpressionIterator iter=fakeDirElemConstructor.getAttributes().iterator(); iter.hasNext(); ) {
          Attribute namespaceAttribute = (Attribute) iter.next();
          assert (namespaceAttribute.getName().getPrefix() == null &&
                  namespaceAttribute.getName().getLocalPart().equals("xmlns")) ||
                 namespaceAttribute.getName().getPrefix().equals("xmlns") ;
          assert namespaceAttribute.getName().getNamespaceURI().equals("http://www.w3.org/XML/1998/namespace");
          String prefix = NamespaceScopeVisitor.getDeclaredNamespacePrefix(namespaceAttribute.getName());
          // An empty prefix means the default namespace, keyed by null as everywhere else in these
          // maps.
          if (prefix.length() == 0) {
            prefix = null;
          }
          // The AttrCharContent has a single character string that is the URI.
          allDeclaredNamespaces.put(prefix, 
              ((AttrCharContent)namespaceAttribute.getValue().getContent().get(0)).getCharacters());
        }
        // Only the wrapper's content is compiled; the wrapper element itself produces no events.
        expr = fakeDirElemConstructor.getContent().get(0);
      }

      return compile(expr, true);
    }

    /**
     * Dispatches on expression kind. isFirstInSequence is passed on only to variables and
     * literals, which need to know whether another item precedes them; any unlisted kind fails
     * with XQueryException.
     */
    private EventProducer compile(Expression expr, boolean isFirstInSequence)
        throws XQueryException {
      switch (expr.getExpressionKind()) {
        case Expression.EXPR:
          return compileExpr((Expr)expr);
        case Expression.DIR_ELEM_CONSTRUCTOR:
          return compileDirElemConstructor((DirElemConstructor)expr);
        case Expression.COMP_ELEM_CONSTRUCTOR:
          return compileCompElemConstructor((CompElemConstructor)expr);
        case Expression.DIR_COMMENT_CONSTRUCTOR:
          return compileDirCommentConstructor((DirCommentConstructor)expr);
        case Expression.DIR_PI_CONSTRUCTOR:
          return compileDirPIConstructor((DirPIConstructor)expr);
        case Expression.COMP_PI_CONSTRUCTOR:
          return compileCompPIConstructor((CompPIConstructor)expr);
        case Expression.COMP_ATTR_CONSTRUCTOR:
          return compileCompAttrConstructor((CompAttrConstructor)expr);
        case Expression.COMP_TEXT_CONSTRUCTOR:
          return compileCompTextConstructor((CompTextConstructor)expr);
        case Expression.COMP_COMMENT_CONSTRUCTOR:
          return compileCompCommentConstructor((CompCommentConstructor)expr);
        case Expression.COMP_DOC_CONSTRUCTOR:
          return compileCompDocConstructor((CompDocConstructor)expr);
        case Expression.VAR_NAME:
          return compileVarName((VarName)expr, isFirstInSequence);
        case Expression.LITERAL:
          return compileLiteral((Literal)expr, isFirstInSequence);
        case Expression.ELEMENT_CHAR_CONTENT:
          return compileElementCharContent((ElementCharContent)expr);
        default:
          assert false;
          throw new XQueryException();
      }
    }

    /**
     * True only when the type is known and no part of it can be an attribute. A null type gives
     * false, so a variable of unknown type is treated as one that may yield attributes and is
     * placed in the start element's attribute section.
     */
    boolean noAttribute (XQType t) {
      XQType.BooleanFunction isAttr = new XQType.BooleanFunction() {
        public boolean f (XQType t) {
          return t.isAttribute();
        }
      };
      if (t!=null) {
        return !t.forSomeR(isAttr);
      }
      return false;
    }

    /**
     * Compiles a direct element constructor into a start element, content producers and an end
     * element, returning the start element with last at the end element. The namespace maps are
     * cloned so declarations made inside do not leak to siblings, and fresh per-element
     * collections gather what this start event must declare; all four are restored before
     * returning.
     */
    EventProducer compileDirElemConstructor(
      DirElemConstructor cons) throws XQueryException {
      boolean fixAttribute = false;
      HashMap savedAllDeclaredNamespaces = allDeclaredNamespaces;
      HashMap savedAllUsedNamespaces = allUsedNamespaces;
      ArrayList savedCurrentUsedNamespaces = currentUsedNamespaces;
      HashSet savedCurrentUsedPrefixes = currentUsedPrefixes;

      allDeclaredNamespaces = (HashMap) savedAllDeclaredNamespaces.clone();
      allUsedNamespaces = (HashMap) savedAllUsedNamespaces.clone();
      currentUsedNamespaces = new ArrayList();
      currentUsedPrefixes = new HashSet();

      EventProducer_StartElement startEle = new EventProducer_StartElement(cons.getName());
      // The element's own name may need a binding that this start event must declare.
      addNamespace(cons.getName());

      if (cons.hasAttributes()) {
        // Need to handle namespace attributes and perhaps other attributes.
        ExpressionList attrs = cons.getAttributes();
        for (ExpressionIterator i = attrs.iterator() ;
             i.hasNext() ; ) {
          Attribute a = (Attribute) i.next();
          String prefix =
            NamespaceScopeVisitor.getDeclaredNamespacePrefix(a.getName());
          // As used here, a null prefix marks an ordinary attribute and a non-null one, possibly
          // empty, a namespace declaration.
          if (prefix == null) { 
            // This is not a namespace decl. Add it to the element.
            addNamespace(a.getName());
            startEle.addAttribute(a.getName(),
              processDirectAttributeContentExpression(a.getValue().getContent()));
          }
          else {
            // An empty prefix declares the default namespace
            if (prefix.length() == 0) {
              prefix=null;
            }
            String uri;
            // A declaration with no value maps the prefix to the empty string.
            if (!a.getValue().hasContent()) {
              uri = "";
            }
            else {
              // The AttrCharContent has a single character string that is the URI.
              uri = ((AttrCharContent)a.getValue().getContent().get(0)).getCharacters();
            }
            // The declaration enters scope for nested names and is also listed for this start
            // event, whether or not anything uses it.
            allDeclaredNamespaces.put(prefix, uri);
            addNamespace(prefix, uri);
          }
        }
      }

      // From here last is the tail of the chain hanging off the start element.
      last = startEle;

      int startIndex_save=0;
      // Leading content that yields attributes is folded into the start element before regular
      // content begins; the scan stops at the first item that is regular content.
      if (cons.hasContent()) {
        boolean foundAllAttributes = true;
        startIndex = 0;
        int numContentExprs = cons.getContent().size();
        int i;
        // i ends one past the item that stopped the scan, hence the i-- below. Example: content
        // [attribute a, $v typed as element, text] stops at i=1, leaves the loop with i=2, and i--
        // gives 1, so $v is the first item compiled as content.
        for (i=0; i<numContentExprs && foundAllAttributes; i++) {
          Expression content = cons.getContent().get(i);
          if (content.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR) {
            CompAttrConstructor compAttrCons = (CompAttrConstructor) content;
            // A static name can be attached directly; setting fixAttribute makes the finished
            // start element get validated.
            if (compAttrCons.getName().getExpressionKind() == Expression.QNAME) {
              addNamespace((QName)compAttrCons.getName());
              startEle.addAttribute((QName) compAttrCons.getName(), 
                  processContentExpression(compAttrCons.getExpression()));
              fixAttribute = true;
            }
            else {
              // A name taken from a variable is known only at run time, so the start element is
              // replaced by one that can append attributes. last follows the replacement only if
              // nothing has been chained after the start element yet; otherwise the existing tail
              // is kept.
              EventProducer saveStartEle = startEle;
              startEle = EventProducer_StartElementAppendAttr.createFromStartElement(
                startEle,
                allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
              if (last == saveStartEle) {
                last = startEle;
              }
              ((EventProducer_StartElementAppendAttr)startEle).
                addAttribute(
                  new VarNameNameProvider(xqsr, (VarName) compAttrCons.getName(),
                                          allDeclaredNamespaces, true),
                  processContentExpression(compAttrCons.getExpression()));
            }
          }
          else if (content.getExpressionKind() == Expression.VAR_NAME) {
            if (noAttribute(content.getXQType())) {
              // This is a regular element content node
              foundAllAttributes = false;
            }
            else {
              // A variable whose type may hold attributes is chained after the current tail and
              // also registered with the appending start element through addEventProducer.
              EventProducer saveStartEle = startEle;
              startEle = EventProducer_StartElementAppendAttr.createFromStartElement(
                startEle,
                allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
              if (last == saveStartEle) {
                last = startEle;
              }
              VarName varName = (VarName) content;
              EventProducer prev = last;
              EventProducer varProducer = compileVarName(varName, true);
              prev.setNextEventProducer(varProducer);
              last = varProducer;
              ((EventProducer_StartElementAppendAttr)startEle).addEventProducer(last);
            }
          }
          else if (content.getExpressionKind() == Expression.EXPR) {
            // An Expr item is scanned the same way, item by item, and may stop partway, leaving
            // its remainder as content.
            ExpressionList exprs = ((Expr)content).getSequence();
            int j;
            int numExprs = exprs.size();
            for (j=0 ; j<numExprs && foundAllAttributes ; j++) {
              Expression expr = exprs.get(j);
              if (expr.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR) {
                CompAttrConstructor compAttrCons = (CompAttrConstructor) expr;
                if (compAttrCons.getName().getExpressionKind() == Expression.QNAME) {
                  addNamespace((QName)compAttrCons.getName());
                  startEle.addAttribute((QName) compAttrCons.getName(), 
                      processContentExpression(compAttrCons.getExpression()));
                  fixAttribute = true;
                }
                else {
                  EventProducer saveStartEle = startEle;
                  startEle = EventProducer_StartElementAppendAttr.createFromStartElement(
                    startEle,
                    allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
                  if (last == saveStartEle) {
                    last = startEle;
                  }
                  ((EventProducer_StartElementAppendAttr)startEle).
                    addAttribute(
                      new VarNameNameProvider(xqsr, (VarName) compAttrCons.getName(),
                                              allDeclaredNamespaces, true),
                      processContentExpression(compAttrCons.getExpression()));
                }
              }
              else if (expr.getExpressionKind() == Expression.VAR_NAME) {
                if (noAttribute(expr.getXQType())) {
                  // This is a regular element content node
                  foundAllAttributes = false;
                }
                else {
                  EventProducer saveStartEle = startEle;
                  startEle = EventProducer_StartElementAppendAttr.createFromStartElement(
                    startEle,
                    allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
                  if (last == saveStartEle) {
                    last = startEle;
                  }
                  VarName varName = (VarName) expr;
                  EventProducer prev = last;
                  // Only the first item of the inner sequence is marked as first, so later ones
                  // know an item precedes them.
                  EventProducer varProducer = compileVarName(varName, j==0);
                  prev.setNextEventProducer(varProducer);
                  last = varProducer;
                  ((EventProducer_StartElementAppendAttr)startEle).addEventProducer(last);
                }
              }
              else {
                // This is a regular element content node
                foundAllAttributes = false;
              }
            }
            // j is one past the stopping item, as with i. Example: inner sequence [attribute a
            // {1}, "x"] stops at j=1, exits with j=2, giving startIndex=1; the outer i-- then
            // points back at this Expr and compileExpr skips the attribute already placed.
            if (!foundAllAttributes) {
              // compileExpr resumes the sequence at the first content node
              startIndex = j-1;
            }
          }
          else {
            // This is a regular element content node
            foundAllAttributes = false;
          }
        }
        if (!foundAllAttributes) {
          // Step back to the item that stopped the scan. When every item was an attribute, i
          // equals the content size and the content loop below does not run.
          i--;
        }
        startIndex_save = i;
      }

      // Bindings gathered for this element, including those found during the scan, are attached in
      // pairs: entry 2k is the prefix and entry 2k+1 its URI.
      for (int i=0 ; i < currentUsedNamespaces.size() / 2 ; i++) {
        startEle.addNamespace((String)currentUsedNamespaces.get(i*2),
                              (String)currentUsedNamespaces.get(i*2+1));
      }

      if (cons.hasContent()) {
        EventProducer lastContentEvent = last;
        ExpressionList content = cons.getContent();
        int startingContentIndex = startIndex_save;
        int contentSize = content.size();
        for (int i=startingContentIndex ; i < contentSize ; i++) {
          // compile returns the head of a part and leaves last at its tail, so the next part hangs
          // off that tail. A null head, as from an empty Expr, adds nothing and the tail stays
          // where it was.
          AbstractEventProducer eventProducer = (AbstractEventProducer) compile(content.get(i), true);
          if (eventProducer != null) {
            lastContentEvent.setNextEventProducer(eventProducer);
            lastContentEvent = last;
          }
        }
        // The end element takes the start element that finally heads the chain, which may be the
        // appending replacement.
        EventProducer endEleProducer = new EventProducer_EndElement(startEle);
        lastContentEvent.setNextEventProducer(endEleProducer);
        last = endEleProducer;
      }
      else {
        EventProducer endEleProducer = new EventProducer_EndElement(startEle);
        last.setNextEventProducer(endEleProducer);
        last = endEleProducer;
      }
      // Restore the enclosing scope before validating and returning, so the caller's namespace
      // state is untouched by this element.
      allDeclaredNamespaces = savedAllDeclaredNamespaces;
      allUsedNamespaces = savedAllUsedNamespaces;
      currentUsedNamespaces = savedCurrentUsedNamespaces;
      currentUsedPrefixes = savedCurrentUsedPrefixes;

      if (fixAttribute) {
        // Attributes with static names were added; validate the start element now.
        Validator.validateStartElement(startEle);
      }
      return startEle;
    }

    /**
     * Compiles a computed element constructor. The name may be a static QName, a string literal
     * resolved against in-scope prefixes, or a variable; the body may be a single attribute
     * constructor, a variable, an Expr scanned for leading attributes as in the direct case, or
     * any other single expression. Namespace state is scoped and restored as in the direct
     * constructor.
     */
    EventProducer compileCompElemConstructor(CompElemConstructor cons) throws XQueryException {
      HashMap savedAllDeclaredNamespaces = allDeclaredNamespaces;
      HashMap savedAllUsedNamespaces = allUsedNamespaces;
      ArrayList savedCurrentUsedNamespaces = currentUsedNamespaces;
      HashSet savedCurrentUsedPrefixes = currentUsedPrefixes;
      
      allDeclaredNamespaces = (HashMap) savedAllDeclaredNamespaces.clone();
      allUsedNamespaces = (HashMap) savedAllUsedNamespaces.clone();
      currentUsedNamespaces = new ArrayList();
      currentUsedPrefixes = new HashSet();

      EventProducer_StartElement startEle;
      if (cons.getName().getExpressionKind() == Expression.QNAME) {
        startEle = new EventProducer_StartElement((QName)cons.getName());
        addNamespace((QName)cons.getName());
      }
      else if (cons.getName().getExpressionKind() == Expression.LITERAL) {
        String name = ((Literal)cons.getName()).getCharacters();
        String uri=null;
        String prefix=null;
        String localPart=null;
        // The split is at the first colon. Example: "p:item" gives prefix p and local part item,
        // with the URI looked up under p; "item" takes the default namespace, which stays null if
        // none is declared.
        int index = name.indexOf(':');
        if (index == -1) {
          // No prefix
          localPart = name;

          // Assume a simple name and use the default namespace.
          uri = (String) allDeclaredNamespaces.get(null);
        }
        else {
          // Prefix
          localPart = name.substring(index+1);
          prefix = name.substring(0, index);
          uri = (String) allDeclaredNamespaces.get(prefix);
        }
        QName n = new QName(prefix, localPart, uri);
        addNamespace(n);
        startEle = new EventProducer_StartElement(n);
      }
      else {
        // A variable-supplied name is resolved at run time, so this producer receives its own
        // copies of the namespace state as it stands before any body content is scanned.
        startEle = new EventProducer_ComplexStartElement(
            new VarNameNameProvider(xqsr, (VarName)cons.getName(), allDeclaredNamespaces, false),
            (HashMap) allUsedNamespaces.clone(),
            (ArrayList) currentUsedNamespaces.clone(),
            (HashSet) currentUsedPrefixes.clone());
      }
      last = startEle;

      if (cons.getExpression() != null) {
        // A lone attribute body leaves the element without content: the end element follows the
        // start element directly.
        if (cons.getExpression().getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR) {
          CompAttrConstructor compAttrCons = (CompAttrConstructor) cons.getExpression();
          if (compAttrCons.getName().getExpressionKind() == Expression.QNAME) {
            addNamespace((QName)compAttrCons.getName());
            startEle.addAttribute((QName) compAttrCons.getName(),
                processContentExpression(compAttrCons.getExpression()));
          }
          else {
            EventProducer saveStartEle = startEle;
            startEle = EventProducer_StartElementAppendAttr.createFromStartElement(
              startEle,
              allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
            if (last == saveStartEle) {
              last = startEle;
            }
            ((EventProducer_StartElementAppendAttr)startEle).
              addAttribute(
                new VarNameNameProvider(xqsr, (VarName) compAttrCons.getName(),
                                        allDeclaredNamespaces, true),
                processContentExpression(compAttrCons.getExpression()));
          }
          last = new EventProducer_EndElement(startEle);
          startEle.setNextEventProducer(last);
        }
        else if (cons.getExpression().getExpressionKind() == Expression.VAR_NAME) {
          // A variable that surely has no attributes is plain content between start and end;
          // otherwise it is handled as a possible source of attributes.
          if (noAttribute(cons.getExpression().getXQType())) {
            AbstractEventProducer contentProducer = (AbstractEventProducer) compile(cons.getExpression(), true);
            EventProducer endEleProducer = new EventProducer_EndElement(startEle);
            last = endEleProducer;
            contentProducer.setNextEventProducer(endEleProducer);
            startEle.setNextEventProducer(contentProducer);
            last = endEleProducer;
          }
          else {
            EventProducer saveStartEle = startEle;
            startEle = EventProducer_StartElementAppendAttr.createFromStartElement(
              startEle,
              allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
            if (last == saveStartEle) {
              last = startEle;
            }
            EventProducer varNameProducer = compileVarName((VarName) cons.getExpression(), true);
            startEle.setNextEventProducer(varNameProducer);
            EventProducer endEleProducer = new EventProducer_EndElement(startEle);
            last = endEleProducer;
            varNameProducer.setNextEventProducer(endEleProducer);
            ((EventProducer_StartElementAppendAttr)startEle).addEventProducer(varNameProducer);
          }
        }
        else if (cons.getExpression().getExpressionKind() == Expression.EXPR) {
          ExpressionList exprs = ((Expr)cons.getExpression()).getSequence();
          int j;
          int numExprs = exprs.size();
          boolean foundAllAttributes = true;
          int startingContentIndex;
          for (j=0 ; j<numExprs && foundAllAttributes ; j++) {
            Expression expr = exprs.get(j);
            if (expr.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR) {
              CompAttrConstructor compAttrCons = (CompAttrConstructor) expr;
              if (compAttrCons.getName().getExpressionKind() == Expression.QNAME) {
                addNamespace((QName)compAttrCons.getName());
                startEle.addAttribute((QName) compAttrCons.getName(),
                    processContentExpression(compAttrCons.getExpression()));
              }
              else if (compAttrCons.getName().getExpressionKind() == Expression.LITERAL) {
                // Unlike the element name, an unprefixed literal attribute name gets no namespace,
                // since its URI stays null; a prefixed one is resolved against the in-scope
                // declarations.
                String name = ((Literal)compAttrCons.getName()).getCharacters();
                String uri=null;
                String prefix=null;
                String localPart=null;
                int index = name.indexOf(':');
                if (index == -1) {
                  // No prefix
                  localPart = name;
                }
                else {
                  // Prefix
                  localPart = name.substring(index+1);
                  prefix = name.substring(0, index);
                  uri = (String) allDeclaredNamespaces.get(prefix);
                }
                QName n = new QName(prefix, localPart, uri);
                addNamespace(n);
                startEle.addAttribute(
                    n,
                    processContentExpression(compAttrCons.getExpression()));
              }
              else {
                EventProducer saveStartEle = startEle;
                startEle = EventProducer_StartElementAppendAttr.createFromStartElement(
                  startEle,
                  allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
                if (last == saveStartEle) {
                  last = startEle;
                }
                ((EventProducer_StartElementAppendAttr)startEle).
                  addAttribute(
                      new VarNameNameProvider(xqsr, (VarName) compAttrCons.getName(),
                                              allDeclaredNamespaces, true),
                      processContentExpression(compAttrCons.getExpression()));
              }
            }
            else if (expr.getExpressionKind() == Expression.VAR_NAME) {
              if (noAttribute(expr.getXQType())) {
                // This is a regular element content node
                foundAllAttributes = false;
              }
              else {
                EventProducer saveStartEle = startEle;
                startEle = EventProducer_StartElementAppendAttr.createFromStartElement(
                  startEle,
                  allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
                if (last == saveStartEle) {
                  last = startEle;
                }

                EventProducer prev = last;
                EventProducer varProducer = compileVarName((VarName) expr, j==0);
                prev.setNextEventProducer(varProducer);
                last = varProducer;
                ((EventProducer_StartElementAppendAttr)startEle).addEventProducer(last);
              }
            }
            else {
              // This is a regular element content node
              foundAllAttributes = false;
            }
          }
          // As in the direct case, j is one past the stopping item. Example: [attribute a {1}, $e
          // typed as element] stops at j=1 and exits with j=2, giving 1; when every item was an
          // attribute, j equals numExprs and no content is compiled.
          if (!foundAllAttributes) {
            startingContentIndex = j-1;
          }
          else {
            startingContentIndex = j;
          }
          EventProducer lastContentEvent=last;
          int contentSize = numExprs;
          // Only the first remaining item is marked as first in its sequence.
          for (int i=startingContentIndex ; i < contentSize ; i++) {
            lastContentEvent.setNextEventProducer((AbstractEventProducer)
                compile(exprs.get(i), i==startingContentIndex));
            lastContentEvent = last;
          }
          EventProducer endEleProducer=new EventProducer_EndElement(startEle);
          lastContentEvent.setNextEventProducer(endEleProducer);
          last = endEleProducer;
        }
        else {
          // compile moves last to the tail of the body, so the end element is linked after that
          // tail.
          startEle.setNextEventProducer(
              (AbstractEventProducer) compile(cons.getExpression(), true));
          EventProducer endEleProducer=new EventProducer_EndElement(startEle);
          last.setNextEventProducer(endEleProducer);
          last = endEleProducer;
        }
      }
      else {
        // Empty constructor.
        last = new EventProducer_EndElement(startEle);
        startEle.setNextEventProducer(last);
      }

      for (int i=0 ; i < currentUsedNamespaces.size() / 2 ; i++) {
        startEle.addNamespace((String)currentUsedNamespaces.get(i*2),
                              (String)currentUsedNamespaces.get(i*2+1));
      }

      allDeclaredNamespaces = savedAllDeclaredNamespaces;
      allUsedNamespaces = savedAllUsedNamespaces;
      currentUsedNamespaces = savedCurrentUsedNamespaces;
      currentUsedPrefixes = savedCurrentUsedPrefixes;

      // Validation runs on the start element that heads the chain, after the enclosing scope is
      // restored.
      if (startEle instanceof EventProducer_StartElement) {
        Validator.validateStartElement(startEle);
      }
      return startEle;
    }


    /**
     * A standalone attribute constructor becomes a single attribute event; a name that is not a
     * QName is read from a variable at run time, resolved with the declared namespace map.
     */
    EventProducer compileCompAttrConstructor(
      CompAttrConstructor cons) throws XQueryException {
      if (cons.getName().getExpressionKind() == Expression.QNAME) {
        last =  new EventProducer_Attribute((QName)cons.getName(),
            processContentExpression(cons.getExpression()));
      }
      else {
        last =  new EventProducer_ComplexAttribute(
            new VarNameNameProvider(xqsr, (VarName) cons.getName(),
                                    allDeclaredNamespaces, true),
            processContentExpression(cons.getExpression()));
      }
      return last;
    }

    /**
     * Direct element text becomes a text event with fixed characters.
     */
    EventProducer compileElementCharContent(ElementCharContent cons) throws XQueryException {
      last = new EventProducer_Text(xqsr, new SimpleContentProvider(cons.getCharacters()));
      return last;
    }

    /**
     * The literal's string form is fixed at compile time; the flag passed on is true when another
     * item precedes it in the same sequence.
     */
    EventProducer compileLiteral(Literal cons, boolean isFirstInSequence) 
        throws XQueryException {
      last = new EventProducer_Text(
          new SimpleContentProvider(literalToString(cons)), !isFirstInSequence, true);
      return last;
    }

    /**
     * containsNamespaceDecls is true when a non-empty default namespace is in use by this element
     * or an enclosing one.
     */
    EventProducer compileVarName(VarName cons, boolean isFirstInSequence) throws XQueryException {
      String uri = (String) allUsedNamespaces.get(null);
      boolean containsNamespaceDecls = 
        (uri != null) && (uri.length() > 0);
      
      last = new EventProducer_Variable(
          xqsr, cons, !isFirstInSequence, containsNamespaceDecls);
      return last;
    }

    EventProducer compileCompTextConstructor(
        CompTextConstructor cons) throws XQueryException {
      // Text content may come from a literal, a computed name or a variable, as
      // processContentExpression allows.
      last = new EventProducer_Text(xqsr, processContentExpression(cons.getExpression()));
      return last;
    }

    EventProducer compileDirCommentConstructor(
        DirCommentConstructor cons) throws XQueryException {
      last = new EventProducer_Comment(cons.getCharacters());
      return last;
    }

    EventProducer compileCompCommentConstructor(
        CompCommentConstructor cons) throws XQueryException {
      last = new EventProducer_ComplexComment(processContentExpression(cons.getExpression()));
      return last;
    }

    EventProducer compileDirPIConstructor(
        DirPIConstructor cons) throws XQueryException {
      last = new EventProducer_ProcessingInstruction(cons.getTarget(), cons.getCharacters());
      return last;
    }

    /**
     * Target and data are both content providers, so either may come from a variable.
     */
    EventProducer compileCompPIConstructor(
        CompPIConstructor cons) throws XQueryException {
      last = new EventProducer_ComplexProcessingInstruction(
          processContentExpression(cons.getPITarget()),
          processContentExpression(cons.getCharacters()));
      return last;
    }

    EventProducer compileCompDocConstructor(
        CompDocConstructor cons) throws XQueryException {
      // The body is compiled as a non-first item. Document start and end events wrap it; an empty
      // body compiles to null and the start links straight to the end.
      EventProducer eventProducer = compile(cons.getExpression(), false);

      // Delimit the stream at the beginning and end with document events.
      EventProducer startDocEvent = new EventProducer_StartDocument();
      EventProducer endDocEvent = new EventProducer_EndDocument();
      if (eventProducer != null) {
        startDocEvent.setNextEventProducer(eventProducer);
        // last is the body's tail here, set by the compile call above.
        last.setNextEventProducer(endDocEvent);
      }
      else {
        startDocEvent.setNextEventProducer(endDocEvent);
      }
      last = endDocEvent;
      return startDocEvent;
    }

    /**
     * Compiles a sequence into chained producers and returns the first, or null when empty.
     * startIndex is read and cleared at once, so only the Expr reached right after a direct
     * element's attribute scan skips its leading items.
     */
    EventProducer compileExpr(Expr cons) throws XQueryException {
      ExpressionList exprList = cons.getSequence();

      int numElements = exprList.size();
      if (numElements == 0) {
        return null;
      }
      
      int startingContentIndex=startIndex;
      startIndex = 0;
      // The first compiled item counts as first in its sequence only when nothing was skipped.
      EventProducer first = compile(exprList.get(startingContentIndex),
                                    startingContentIndex==0);
      EventProducer prev = last;
      int count=exprList.size();
      for (int i=startingContentIndex+1; i < count ; i++) {
        EventProducer next = compile(exprList.get(i),false);
        // Empty nested sequences return null and are skipped, leaving prev at the current tail.
        if (next != null) {
          prev.setNextEventProducer(next);
          prev=last;
        }
      }
      return first;
    }

    /**
     * Numeric literals are parsed and re-rendered through the value classes, so the text emitted
     * is the value's string form rather than the source spelling; strings pass through unchanged.
     * A ValidationException from integer parsing is rethrown unchecked.
     */
    private String literalToString (Literal e) {
      switch (e.getType()) {
      case Literal.DECIMAL:
        return new DecimalValue(new BigDecimal(e.getCharacters())).getStringValue();
      case Literal.DOUBLE:
        return new DoubleValue(Value.stringToNumber(e.getCharacters())).getStringValue();
      case Literal.INTEGER:
        try {
          return IntegerValue.stringToInteger(e.getCharacters()).asAtomic().getStringValue();
        } catch (ValidationException ex) {
          throw new RuntimeException(ex);
        }
      case Literal.STRING:
        return e.getCharacters();
      default:
        assert false;
        return "";
      }
    }

    /**
     * Builds the value provider for an attribute written in a direct constructor. No parts give an
     * empty value, one part a single provider, and several parts one provider each, held in a
     * ComplexContentProvider. Example: a value made of text, a variable and text yields an array
     * of three.
     */
    private ContentProvider processDirectAttributeContentExpression(ExpressionList content)
        throws XQueryException {
      if (content == null || content.size()==0) {
        return new SimpleContentProvider("");
      }
      else if (content.size() == 1) {
        Expression contentExpr = content.get(0);
        if (contentExpr.getExpressionKind() == Expression.ATTR_CHAR_CONTENT) {
          return new SimpleContentProvider(((AttrCharContent)contentExpr).getCharacters());
        } else {
          return processContentExpression(contentExpr);
        }
      }
      else {
        ContentProvider[] contentProviders =
          new ContentProvider[content.size()];
        int i = 0;
        for (ExpressionListIterator iter = content.listIterator();
            iter.hasNext();) {
          Expression expr = iter.next();

          if (expr.getExpressionKind() == Expression.ATTR_CHAR_CONTENT) {
            contentProviders[i++] = new SimpleContentProvider(((AttrCharContent)expr).getCharacters());
          }
          else {
            contentProviders[i++] = processContentExpression(expr);
          }
        }
        return new ComplexContentProvider(contentProviders);
      }
    }

    /**
     * Null gives an empty value; literals and computed names become fixed text, and any other kind
     * is taken to be a variable read at run time.
     */
    private ContentProvider processContentExpression(Expression expr)
      throws XQueryException {
      if (expr == null) {
        return new SimpleContentProvider("");
      }
      switch (expr.getExpressionKind()) {
      case Expression.LITERAL:
        return new SimpleContentProvider(literalToString((Literal)expr));
      case Expression.COMP_NCNAME:
        return new SimpleContentProvider(((CompNCName)expr).getName());
      default:
        assert expr.getExpressionKind() == Expression.VAR_NAME;
        return new VarNameContentProvider(xqsr, (VarName)expr);
      }
    }

    /**
     * Records an explicit namespace declaration for the current element. Within one element only
     * the first binding of a prefix is kept; an enclosing element's binding does not block it, so
     * a redeclaration is listed again here.
     */
    private void addNamespace(String prefix, String uri) {
      assert prefix==null || prefix.length() > 0;
      assert uri != null;
      assert prefix==null || (prefix != null && uri.length() > 0);
      if (!currentUsedPrefixes.contains(prefix)) {
        currentUsedPrefixes.add(prefix);
        currentUsedNamespaces.add(prefix);
        currentUsedNamespaces.add(uri);
        allUsedNamespaces.put(prefix, uri);
      }
      assert uri.equals(allUsedNamespaces.get(prefix));
    }

    /**
     * Records the binding a name relies on only when it has a namespace and its prefix is not
     * already used here or by an enclosing element, so inherited declarations are not repeated.
     */
    private void addNamespace(QName qname) {
      assert (qname.getPrefix() == null) || (qname.getPrefix().length() > 0);
      assert (qname.getNamespaceURI() == null) || (qname.getNamespaceURI().length() > 0);
      if (qname.getNamespaceURI() != null &&
          !allUsedNamespaces.containsKey(qname.getPrefix())) {
        currentUsedPrefixes.add(qname.getPrefix());
        currentUsedNamespaces.add(qname.getPrefix());
        currentUsedNamespaces.add(qname.getNamespaceURI());
        allUsedNamespaces.put(qname.getPrefix(), qname.getNamespaceURI());
      }
    }
  }

  /**
   * Collects the local part of every variable reference in the tree. The TreeSet sorts and removes
   * duplicates, and names are keyed by local part only, so two variables differing just in
   * namespace share one index.
   */
  private static class ExprGetAllVariableNamesVisitor extends AllExpressionVisitor {
    private SortedSet allVariableNames;

    private ExprGetAllVariableNamesVisitor() {
      allVariableNames = new TreeSet();
    }

    public void visit (VarName v) throws XQueryException {
      this.allVariableNames.add(v.getName().getLocalPart());
    }
  }
}
