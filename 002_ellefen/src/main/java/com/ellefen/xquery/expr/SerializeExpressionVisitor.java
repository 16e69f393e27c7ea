/*
 * Turns an XQuery expression tree back into query text by visiting each node and appending to one
 * shared FastStringBuffer. The toString overloads store the debug, abbreviated and pretty-print
 * flags and the buffer in fields, then call the root's accept, which dispatches to the matching
 * visit method. Each visit writes its keywords and recurses into its children through accept. The
 * shared indent field holds the column that appendNL returns to. Constructs such as FLWOR, if,
 * quantified and element constructors save it, measure the current column from the buffer, and
 * restore it afterwards. Parentheses are added only where getPrecedenceWeight says a child binds
 * no tighter than its parent, and character and string content is escaped by two static helpers.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.XQueryException;

/**
 * Visitor whose visit methods write text only and return nothing; all output accumulates in b, so
 * the buffer and flags must be set before any visit runs.
 */
public class SerializeExpressionVisitor implements ExpressionVisitor {

	/**
	 * Sentinel quote meaning "none"; element content passes it so that neither quote character is
	 * escaped.
	 */
	private static final char NO_CHAR = 0xffff;
	/**
	 * Platform line separator; getCurrentIndent searches for its last character to find where the
	 * current output line begins.
	 */
	public final static String EOL = System.getProperty("line.separator"); 
	private static final char QUOTE = '\"';
	
	/**
	 * When true, namespace URIs and original names are added as XQuery comments, so the text still
	 * parses as a query.
	 */
	protected boolean printDebugInformation;
	/**
	 * When true and not in debug mode, axis steps use the short forms @, .. and //.
	 */
	protected boolean abbreviated;
	/**
	 * Pretty printing writes newlines and indentation; without it appendNL writes a single space.
	 * Every toString overload that takes no prettyPrint argument passes false, overriding this
	 * default.
	 */
	protected boolean prettyPrint = true;
	/**
	 * Output buffer shared by all visit methods; it is replaced on every full toString call.
	 */
	protected FastStringBuffer b;
	/**
	 * Column that appendNL indents to after each newline; indent and rindent, parentheses and
	 * nested constructs change it, and several visits save and restore it.
	 */
	protected int indent = 0;
	
	/**
	 * Lets callers invoke accept directly with their own buffer; the flags keep whatever values
	 * they last had.
	 */
	public void setBuffer(FastStringBuffer buffer){
		this.b = buffer;
	}
	

	public void setAbbreviated(boolean abbreviated){
		this.abbreviated = abbreviated;
	}
	

	/**
	 * Appends raw text with no escaping and no indentation.
	 */
	public void append(String s) {
		b.append(s);
	}
	

	public FastStringBuffer getBuffer(){
		return b;
	}
	
	/**
	 * Serializes with full syntax, no debug comments and no pretty printing into a fresh buffer.
	 */
	public String toString(Expression expr) throws XQueryException{
		return toString(expr, false);
	}
	

	public FastStringBuffer toString(Expression expr, boolean printDebugInformation, FastStringBuffer buffer) 
	throws XQueryException {
		// Delegates with abbreviated false, which ends up with prettyPrint false as well.
		return toString(expr, printDebugInformation, false, buffer);
	}
	
	public String toString(Expression expr, boolean printDebugInformation) throws XQueryException{
		return toString(expr, printDebugInformation, false);
	}
	
	/**
	 * Returns the string representation of the Expression.
	 * 
	 * @param expr the expression
	 * @param printDebugInformation true if debug information should be added to the output string
	 * @param abbreviated true if abbreviated syntax is used in non debug mode; otherwise full syntax is used
	 * @return the string representation of the Expression.
	 * @throws com.ellefen.xquery.util.XQueryException
	 */
	public String toString(Expression expr, boolean printDebugInformation, boolean abbreviated) 
	throws XQueryException {
		// Passing through the four-argument buffer overload also sets prettyPrint to false.
		return toString(expr, printDebugInformation, abbreviated, new FastStringBuffer()).toString();
	}
	
	/**
	 * Returns the string representation of the Expression.
	 * 
	 * @param expr the expression
	 * @param printDebugInformation true if debug information should be added to the output string
	 * @param abbreviated true if abbreviated syntax is used in non debug mode; otherwise full syntax is used
	 * @param prettyPrint true if pretty printing parameter is to be used
	 * @return the string representation of the Expression.
	 * @throws com.ellefen.xquery.util.XQueryException
	 */
	public String toString(Expression expr, boolean printDebugInformation, boolean abbreviated, boolean prettyPrint) 
	throws XQueryException {
		// The only String-returning overload that lets the caller turn on pretty printing.
		return toString(expr, printDebugInformation, abbreviated, prettyPrint,new FastStringBuffer()).toString();
	}
	
	/**
	 * Returns the string representation of the Expression in a FastStringBuffer.
	 * 
	 * @param expr the expression
	 * @param printDebugInformation true if debug information should be added to the output string
	 * @param abbreviated true if abbreviated syntax is used in non debug mode; otherwise full syntax is used
	 * @param buffer the FastStringBuffer in which the string is stored
	 * @return the FastStringBuffer in which the string is stored
	 * @throws XQueryException
	 */
	public FastStringBuffer toString(Expression expr, boolean printDebugInformation, boolean abbreviated, FastStringBuffer buffer) 
	throws XQueryException {
		return toString(expr, printDebugInformation, abbreviated,false,buffer);
	}
	
	/**
	 * Returns the string representation of the Expression in a FastStringBuffer.
	 * 
	 * @param expr the expression
	 * @param printDebugInformation true if debug information should be added to the output string
	 * @param abbreviated true if abbreviated syntax is used in non debug mode; otherwise full syntax is used
	 * @param prettyPrint true if pretty printing parameter is to be used
	 * @param buffer the FastStringBuffer in which the string is stored
	 * @return the FastStringBuffer in which the string is stored
	 * @throws XQueryException
	 */
	public FastStringBuffer toString(Expression expr, boolean printDebugInformation, boolean abbreviated,boolean prettyPrint, FastStringBuffer buffer) 
	throws XQueryException {
		// Only an assertion; with assertions disabled, a null expression fails later at the accept
		// call.
		assert expr != null;
		this.printDebugInformation = printDebugInformation;
		this.abbreviated = abbreviated;
		this.b = buffer;
		this.prettyPrint = prettyPrint;
		
		// Starts the indent at the column where the buffer's last line currently ends, so output
		// appended into existing text lines up under its insertion point.
		getCurrentIndent();
		
		expr.accept(this);

		return buffer;
	}

	@Override
	public void visit(AdditiveExpr expr) throws XQueryException {
		// Each operand is parenthesized only when needed. For example, in (1 + 2) * 3 the additive
		// child has weight 7, which is at most the multiplicative parent's 8, so it keeps its
		// parentheses.
		appendParenthesizedExpression(expr.getLeftHandSide());
		b.append(' ');
		b.append(expr.getOperatorAsString());
		b.append(' ');
		appendParenthesizedExpression(expr.getRightHandSide());
	}

	@Override
	public void visit(AndExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getLeftHandSide());
		// The right operand goes on a new line after "and ", and indent grows by four so any of
		// its continuation lines align after the keyword; in compact mode appendNL writes just a
		// space.
		appendNL();
		
		String token = "and ";
		
		this.indent(token);
		appendParenthesizedExpression(expr.getRightHandSide());
		this.rindent(token);
	}

	@Override
	public void visit(AnyItemType type) throws XQueryException {
		b.append("item()");
	}

	@Override
	public void visit(AnyKindTest test) throws XQueryException {
		b.append("node()");
	}

	@Override
	public void visit(AtomicType type) throws XQueryException {
		b.append(type.getName());
	}

	@Override
	public void visit(AttrCharContent content) throws XQueryException {
		// The content type picks which quote delimits the enclosing attribute value, and only that
		// quote is escaped. Any other type leaves quote at NO_CHAR once assertions are disabled.
		int quote = NO_CHAR;
		switch (content.getType()) {
		case 1900:
			quote = QUOTE;
			break;
		case 1901:
			quote = '\'' ;
			break;
		default:
			assert false;
			break;
		}

		String unparsedCharacters = content.getUnparsedCharacters();
		// Text kept in its unparsed form is written verbatim, without any escaping.
		if (unparsedCharacters == null) {
			printCharacterContent(content,(char)quote);
		}
		else {
			b.append(unparsedCharacters);
		}
	}

	@Override
	public void visit(Attribute attribute) throws XQueryException {
		b.append(attribute.getName());
		b.append('=');
		// The value's own visit writes the surrounding quotes.
		attribute.getValue().accept(this);
	}

	@Override
	public void visit(AttributeTest test) throws XQueryException {
		b.append("attribute");
		printLpar();
		
		// A type name is written only after an attribute name, giving attribute(), attribute(n) or
		// attribute(n, t).
		if (test.hasAttributeName()) {
			test.getAttributeName().accept(this);
			
			if (test.hasTypeName()) {
				b.append(", ");
				test.getTypeName().accept(this);
			}
		}
		
		printRpar();
	}

	@Override
	public void visit(AttributeValue value) throws XQueryException {
		int quote = NO_CHAR;
		switch (value.getType()) {
		
		case 1800:
			quote = QUOTE;
			break;
		case 1801:
			quote = '\'';
			break;
		default:
			assert false;
			break;
		}

		// The same quote opens and closes the value, and the character content children escape
		// exactly this character.
		b.append((char)quote);

		ExpressionList content = value.getContent();
		if (content != null) {
			int size = content.size();
			for (int i=0; i < size; i++) {
				Expression child = content.get(i);
				// Literal text goes straight into the value; any other child is an enclosed
				// expression written inside braces.
				switch (child.getExpressionKind()) {
				case Expression.ATTR_CHAR_CONTENT:
					child.accept(this);
					break;

				default:
					printBracedExpression(child);
					break;
				}
			}
		}

		b.append((char)quote);
		
	}

	@Override
	public void visit(AxisStep step) throws XQueryException {
		Expression parent = step.getParent(); 
		// In abbreviated mode the child axis writes no prefix at all and the attribute axis writes
		// only @. Two special cases return early, so they also skip the node test.
		if (abbreviated) {
			
			switch (step.getAxis()){
			
				case AxisStep.CHILD:
					break;
				
				case AxisStep.ATTRIBUTE:
					b.append('@');
					break;
					
				case AxisStep.DESCENDANT_OR_SELF:
					// A node() step without predicates inside a path is only written
					// when it is the first or the last step of that path
					if (step.getNodeTest().getExpressionKind() == Expression.ANY_KIND_TEST && !step.hasPredicates()
							&& step.getParent() != null && step.getParent().getExpressionKind() == Expression.PATH_EXPR) {
						ExpressionList steps = ((PathExpr)parent).getSteps();
						if (steps.get(steps.size()-1) != step && steps.get(0) != step) {
							return;
						}
					}
					b.append(step.getAxisAsString()).append("::");
					break;

				case AxisStep.PARENT:
					// parent::node() becomes "..", followed by its predicates; the node test
					// itself is not written.
					if (step.getNodeTest().getExpressionKind() == Expression.ANY_KIND_TEST) {
						b.append("..");
						printPredicates(step);
						return;
					}
					b.append(step.getAxisAsString()).append("::");
					break;
					
				default:
					b.append(step.getAxisAsString()).append("::");
					break;
				}
		} else {
			b.append(step.getAxisAsString()).append("::");
		}
		
		// When predicates follow, the node test goes through the precedence check; kinds that have
		// no weight in getPrecedenceWeight are still written bare.
		if (step.hasPredicates()) {
			appendParenthesizedExpression(step.getNodeTest());
		}
		else {
			step.getNodeTest().accept(this);
		}

		printPredicates(step);
		
	}

	@Override
	public void visit(BaseURIDecl decl) throws XQueryException {
		b.append("declare base-uri ");
		decl.getURI().accept(this);
	}

	@Override
	public void visit(BoundarySpaceDecl decl) throws XQueryException {
		b.append("declare boundary-space ");
		b.append(decl.getPolicyAsString());
	}

	@Override
	public void visit(CaseClause clause) throws XQueryException {
		b.append("case ");
		

		// The optional binding gives "case $v as T return e"; without it the form is "case T
		// return e".
		VarName varName = clause.getVarName();
		if (varName != null) {
			varName.accept(this);
			b.append(" as ");
		}
		
		clause.getSequenceType().accept(this);
		b.append(" return ");
		appendParenthesizedExpression(clause.getReturnExpression());
	}

	@Override
	public void visit(CastableExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getExpression());
		b.append(" castable as ");
		expr.getSingleType().accept(this);
	}

	@Override
	public void visit(CastExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getExpression());
		b.append(" cast as ");
		expr.getSingleType().accept(this);
	}

	@Override
	public void visit(CommentTest test) throws XQueryException {
		b.append("comment()");

	}

	@Override
	public void visit(ComparisonExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getLeftHandSide());
		b.append(' ');
		b.append(expr.getOperatorAsString());
		b.append(' ');
		appendParenthesizedExpression(expr.getRightHandSide());
	}

	@Override
	public void visit(CompAttrConstructor constructor) throws XQueryException {
		b.append("attribute ");
		
		Expression name = constructor.getName();
		// A plain QName name is written directly; any computed name expression is wrapped in
		// braces, as in element {$n} {...}.
		if (name.getExpressionKind() == Expression.QNAME) {
			name.accept(this);
		}
		else {
			printBracedExpression(name);
		}
		printBracedExpression(constructor.getExpression());
	}

	@Override
	public void visit(CompDocConstructor constructor) throws XQueryException {
		b.append("document");
		printBracedExpression(constructor.getExpression());
	}

	@Override
	public void visit(CompElemConstructor constructor) throws XQueryException {
		b.append("element ");
		
		Expression name = constructor.getName();
		if (name.getExpressionKind() == Expression.QNAME) {
			name.accept(this);
		}
		else {
			printBracedExpression(name);
		}
		printBracedExpression(constructor.getExpression());
	}

	@Override
	public void visit(CompNCName name) throws XQueryException {
		b.append(name.getName());
	}

	public void visit(QName name) throws XQueryException {
		
		// In debug mode the namespace URI comes first as a comment, or "uri=null" when the name
		// has none.
		if (printDebugInformation) {
			String namespaceURI = name.getNamespaceURI();
			if (namespaceURI == null) {
				b.append("(:uri=null:)");
			}
			else {
				b.append("(:uri=\"");
				b.append(namespaceURI);
				b.append("\":)");
			}
		}
		b.append(name.toString());
	}

	@Override
	public void visit(CompTextConstructor constructor) throws XQueryException {
		b.append("text");
		printBracedExpression(constructor.getExpression());
	}

	@Override
	public void visit(CompCommentConstructor constructor)
			throws XQueryException {
		b.append("comment");
		printBracedExpression(constructor.getExpression());
	}

	@Override
	public void visit(CompPIConstructor constructor) throws XQueryException {
		b.append("processing-instruction ");
		
		Expression piTarget = constructor.getPITarget();
		// A literal NCName target is written bare; a computed target goes inside braces.
		if (piTarget.getExpressionKind() == Expression.COMP_NCNAME) {
			piTarget.accept(this);
		}
		else {
			printBracedExpression(piTarget);
		}
		printBracedExpression(constructor.getCharacters());
	}

	@Override
	public void visit(ConstructionDecl decl) throws XQueryException {
		b.append("declare construction ");
		b.append(decl.getModeAsString());
	}

	@Override
	public void visit(ContextItemExpr expr) throws XQueryException {
		b.append('.');
	}

	@Override
	public void visit(DefaultCollationDecl decl) throws XQueryException {
		b.append("declare default collation ");
		decl.getCollation().accept(this);
	}

	@Override
	public void visit(DefaultNamespaceDecl decl) throws XQueryException {
		b.append("declare default ");
		b.append(decl.getTypeAsString());
		b.append(" namespace ");
		decl.getURI().accept(this);
	}

	@Override
	public void visit(DocumentTest test) throws XQueryException {
		b.append("document-node");
		printLpar();
		
		KindTest elementTest = test.getElementTest();
		if (elementTest != null) {
			elementTest.accept(this);
		}

		printRpar();
	}

	@Override
	public void visit(ElementCharContent content) throws XQueryException {
		String unparsedCharacters = content.getUnparsedCharacters();
		if (unparsedCharacters == null) {
			printCharacterContent(content,NO_CHAR);
		}
		else {
			b.append(unparsedCharacters);
		}
	}

	@Override
	public void visit(DirElemConstructor constructor) throws XQueryException {
		

		
		// The indent is saved so that siblings written after this element are unaffected by the
		// column measured here.
		int savedIndent = indent;
		
		// Measures the column of the '<' about to be written; nested children are indented two
		// columns beyond it.
		getCurrentIndent();
		
		QName name = constructor.getName();
		
		b.append('<');
		b.append(name);
				
		if (constructor.hasAttributes()) {
			b.append(' ');
			// Attributes are separated by a newline or a space, and printExpressionList aligns any
			// following lines at the column where the first attribute starts.
			printExpressionList(constructor.getAttributes(),"",true);
		}
		
		if (constructor.hasContent()) {
			b.append('>');
			// childrenWithContent records that some child other than text was written.
			// elementCharContentPrinted is true while the last output was literal text, so no
			// whitespace is inserted next to text, where it would become part of the text.
			boolean childrenWithContent = false;
			boolean elementCharContentPrinted = false;
			ExpressionList content = constructor.getContent();
			int size = content.size();
			for (int i=0; i < size; i++) {
				Expression child = content.get(i);
				switch (child.getExpressionKind()) {
					case Expression.ELEMENT_CHAR_CONTENT:
						child.accept(this);
						elementCharContentPrinted = true;
						break;
					
					case Expression.DIR_COMMENT_CONSTRUCTOR:
					case Expression.DIR_ELEM_CONSTRUCTOR:
					case Expression.DIR_PI_CONSTRUCTOR:
						childrenWithContent = true;
						// Each nested child is indented two columns deeper for its own line
						// breaks, and the indent is lowered again right after the child.
						this.indent += 2;
						if(prettyPrint && !elementCharContentPrinted)appendNL();
						child.accept(this);
						this.indent -= 2;
						elementCharContentPrinted = false;
						break;
					
					
					default:
						childrenWithContent = true;
						this.indent += 2;
						if(prettyPrint && !elementCharContentPrinted)appendNL();
						printBracedExpression(child);
						this.indent -= 2;
						elementCharContentPrinted = false;
						break;
				}
			}
			// The closing tag gets its own line only after non-text children and only if the last
			// output was not text. So <a>x</a> stays on one line, while <a><b/></a> becomes <a>, a
			// newline with two spaces before <b/>, and a newline before </a>.
			if (childrenWithContent && prettyPrint 
					&& !elementCharContentPrinted)appendNL();
			
			b.append("</");
			b.append(name);
			b.append('>');
		}
		else {
			// An element with no content is written as an empty-element tag.
			b.append("/>");
		}

		indent = savedIndent;
	}

	@Override
	public void visit(DirCommentConstructor constructor) throws XQueryException {
		b.append("<!--");
		// Comment and processing-instruction characters are written without escaping.
		b.append(constructor.getCharacters());
		b.append("-->");
	}

	@Override
	public void visit(DirPIConstructor constructor) throws XQueryException {
		b.append("<?");
		b.append(constructor.getTarget());
		b.append(' ');
		b.append(constructor.getCharacters());
		b.append("?>");
	}

	public void visit(ElementTest test) throws XQueryException {
		b.append("element");
		printLpar();
		
		if (test.hasElementName()) {
			test.getElementName().accept(this);
			
			if (test.hasTypeName()) {
				b.append(", ");
				test.getTypeName().accept(this);

				// The "?" follows the type name and is written only when a type name is present.
				if (test.isNilled()) {
					b.append("?");
				}
			}
		}

		printRpar();
	}

	@Override
	public void visit(EmptyOrderDecl decl) throws XQueryException {
		b.append("declare default order ");
		b.append(decl.getEmptyOrderAsString());
	}

	@Override
	public void visit(Expr expr) throws XQueryException {
		// An empty sequence gives "()", a single item is written bare, and several items are
		// wrapped in parentheses with comma separators.
		if (expr.isEmpty()) {
			b.append("()");
		}
		else if (expr.isSingleton()) {
			printExpressionList(expr.getSequence(), null,false);
		}
		else {
			printLpar();
			printCommaExpressionList(expr.getSequence());
			printRpar();
		}
	}

	@Override
	public void visit(ExpressionList list) throws XQueryException {
		// Items are concatenated with no separator between them.
		int size = list.size();
		for (int index = 0; index < size; index++) {
			list.get(index).accept(this);
		}
		
	}

	@Override
	public void visit(FilterExpr expr) throws XQueryException {
		// The primary expression goes through the precedence check only when predicates follow it.
		if (expr.hasPredicates()) {
			appendParenthesizedExpression(expr.getExpression());
		}
		else {
			expr.getExpression().accept(this);
		}
		printPredicates(expr);
	}
	
	/**
	 * Append a new line. 
	 * @throws XQueryException 
	 */
	private void appendNL() throws XQueryException{
		// With an indent of 4 this writes the line separator and four spaces; in compact mode it
		// writes one space so that tokens stay separated.
		if(prettyPrint){
			b.append(EOL);
			for (int i=0; i<indent; i++){
				b.append(' ');
			}
		}
		else{
			b.append(' ');
		}
	}
	
	/**
	 * Append the given string and indent by its size
	 * @param token
	 * @throws XQueryException 
	 */
	private void indent(String token) throws XQueryException{
		// Pretty printing grows indent by the token length. For example, "return " adds 7, so
		// later lines of the returned expression start under its first character. Every call must
		// be matched by rindent with the same token.
		b.append(token);
		if(prettyPrint)indent+=token.length();
	}
	
	/**
	 * Reset an indent by the size of the given string
	 * @param token
	 * @throws XQueryException 
	 */
	private void rindent(String token) throws XQueryException{
		// Undoes indent(token); outside pretty printing neither call changes the indent.
		if(prettyPrint)indent-=token.length();
	}
	
	/**
	 * Method to get to the current indent
	 * @throws XQueryException 
	 */
	private void getCurrentIndent() throws XQueryException{
		
		// Scans backward for the last character of EOL and sets indent to the number of characters
		// after it. For a buffer "ab\n  for " of length 9 with the newline at index 2, the result
		// is 8 - 2 = 6, the column after "  for ". A buffer with no newline gives its whole
		// length.
		if(prettyPrint){
		
			int i=b.length()-1;
			char last=EOL.charAt(EOL.length()-1);
			while(i>=0 && b.charAt(i)!=last){
				i--;
			}
			indent = b.length()-1 - i ;
		
		}
	}
	
	public void processFLWORVars(ExpressionList vars) throws XQueryException{
		// The for and let clauses are separated by newlines and aligned at the column where the
		// first clause starts.
		printExpressionList(vars,"",true);
	}
	
	public void processWhere(Expression cond) throws XQueryException{
		// A missing where clause writes nothing; otherwise the clause goes on its own line at the
		// FLWOR's column.
		if (cond != null) {
			appendNL();
			String token = "where ";
			this.indent(token);
			appendParenthesizedExpression(cond);
			this.rindent(token);
		}
	}
	
	public void processOrderBy(OrderByClause orderBy) throws XQueryException{
		if (orderBy != null) {
			// In compact mode this space is the only separator, because the clause's own visit
			// starts a new line only when pretty printing.
			b.append(' ');
			appendParenthesizedExpression(orderBy);
		}
	}
	
	public void processReturn(Expression ret) throws XQueryException{
		// The return clause always goes on its own line, aligned with the first clause.
		appendNL();
		String token = "return ";
		this.indent(token);
		appendParenthesizedExpression(ret);
		this.rindent(token);
	}

	@Override
	public void visit(FLWORExpr expr) throws XQueryException {
		// The indent is set to the column where the FLWOR starts, so each clause's appendNL
		// returns there, and it is restored afterwards for the enclosing construct.
		int saveIndent = indent;
		getCurrentIndent();
		processFLWORVars(expr.getVariables());
		processWhere(expr.getWhereClause());
		processOrderBy(expr.getOrderByClause());
		processReturn(expr.getReturnExpression());
		indent = saveIndent;
	}

	@Override
	public void visit(FunctionCall call) throws XQueryException {
		appendFunctionCallName(call);
		
		printLpar();
		// Arguments stay on one line, separated by a comma and a space.
		printCommaExpressionListNoNL(call.getArguments());
		printRpar();
	} 
		
	@Override
	public void visit(FunctionDecl decl) throws XQueryException {
		// Non-external declarations are preceded by a newline in pretty mode, which leaves a blank
		// line after the prolog separator.
		if(prettyPrint && !decl.isExternal())appendNL();
		b.append("declare ");
		if (decl.isUpdatingFunction()) {
			b.append("updating ");
		}
		b.append("function ");
		appendFunctionDeclName(decl);
		printLpar();

		if (decl.hasParameters()) {
			printCommaExpressionListNoNL(decl.getParameters());
		}

		printRpar();

		SequenceType resultType = decl.getResultType();
		if (resultType != null) {
			b.append(" as ");
			resultType.accept(this);
		}

		if (decl.isExternal()) {
			b.append(" external");
		} else {
			// The body is placed between braces on separate lines, at the current indent; it is
			// not indented further.
			printLbrace();
			appendNL();
			decl.getBody().accept(this);
			appendNL();
			printRbrace();
		}
	}

	/**
	 * Writes the name's own string form, so calls get no namespace comment even in debug mode.
	 */
	protected void appendFunctionCallName(FunctionCall call) 
							throws XQueryException{
		b.append(call.getName().toString());
	}
	
	/**
	 * In debug mode the original name follows as a comment, or "originalName=null" when there is
	 * none.
	 */
	protected void appendFunctionDeclName(FunctionDecl decl) 
		throws XQueryException {
		decl.getName().accept(this);
		
		if (printDebugInformation) {
			QName originalName = decl.getOriginalName();
			if (originalName == null) {
				b.append("(:originalName=null:)");
			}
			else {
				b.append("(:originalName=\"");
				originalName.accept(this);
				b.append("\":)");
			}
		}
		
	} 
	
	/**
	 * The layout is "if(cond)", then "then x" and "else y" on new lines aligned under the "if".
	 * The condition sits inside parentheses that raise indent by one.
	 */
	public void visit(IfExpr expr) throws XQueryException {
		
		int saveIndent = indent;
		
		getCurrentIndent();
		String token = "if";
		this.indent(token);
		printLpar();
		
		expr.getIfExpression().accept(this);

		printRpar();
		this.rindent(token);
		appendNL();
		token = "then ";
		this.indent(token);
		
		processThen(expr.getThenExpression());
		this.rindent(token);
		appendNL();
		token = "else ";
		this.indent(token);
		processElse(expr.getElseExpression());
		// The else token is never passed to rindent; restoring saveIndent undoes both that and the
		// measured column.
		indent = saveIndent;

	}
	
	/**
	 * Like processElse, this writes the branch through the precedence check, relative to the
	 * branch's parent.
	 */
	public void processThen(Expression then) throws XQueryException{
		appendParenthesizedExpression(then);
	}
	
	public void processElse(Expression el) throws XQueryException{
		appendParenthesizedExpression(el);
	}

	public void visit(InstanceofExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getExpression());
		b.append(" instance of ");
		expr.getSequenceType().accept(this);
	}

	public void visit(IntersectExceptExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getLeftHandSide());
		b.append(' ');
		b.append(expr.getOperatorAsString());
		b.append(' ');
		appendParenthesizedExpression(expr.getRightHandSide());
	}
	
	/**
	 * The version declaration comes first, then the module declaration, whose visit ends with ';'
	 * and a newline, then the prolog.
	 */
	public void visit(LibraryModule module) throws XQueryException {
		if (module.hasVersionDecl()) {
			module.getVersionDecl().accept(this);
			if(prettyPrint)appendNL();
		}
		module.getModuleDecl().accept(this);
		if (module.hasProlog()) {
			module.getProlog().accept(this);
		}
	}

	public void visit(Literal literal) throws XQueryException{
	  // The literal writes its own representation into the buffer.
	  literal.toString(b);
	}
	
	public void visit(MainModule module) throws XQueryException {
		// The version declaration is followed by a newline only in pretty mode; next come the
		// prolog and then the query body.
		if (module.hasVersionDecl()) {
			module.getVersionDecl().accept(this);
			if(prettyPrint)appendNL();
		}
		if (module.hasProlog()) {
			module.getProlog().accept(this);
		}
		module.getQueryBody().accept(this);
	}

	public void visit(ModuleDecl decl) throws XQueryException {
		b.append("module namespace ");
		b.append(decl.getPrefix());
		b.append(" = ");
		decl.getURI().accept(this);
		b.append(';');
		appendNL();
	}

	public void visit(ModuleImport mi) throws XQueryException{
		b.append("import module ");

		String prefix = mi.getPrefix();
		if (prefix != null) {
			b.append("namespace ");
			b.append(prefix);
			b.append(" = ");
		}
		mi.getTargetNamespace().accept(this);

		if (mi.hasLocations()) {
			b.append(" at ");
			printCommaExpressionList(mi.getLocations());
		}

	}

	public void visit(MultiplicativeExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getLeftHandSide());
		b.append(' ');
		b.append(expr.getOperatorAsString());
		b.append(' ');
		appendParenthesizedExpression(expr.getRightHandSide());
	}

	public void visit(NamespaceDecl decl) throws XQueryException{
		b.append("declare namespace ");
		b.append(decl.getPrefix());
		b.append(" = ");
		decl.getURI().accept(this);
	}

	public void visit(CopyNamespacesDecl decl) throws XQueryException{
		b.append("declare copy-namespaces ");
		// Both modes are written by the declaration's string accessors.
		b.append(decl.isPreserveModeEnabledAsString());
		b.append(", ");
		b.append(decl.isInheritModeEnabledAsString());
	}
	
	public void visit(NameTest test) throws XQueryException{
		b.append(test.getName());
	}

	public void visit(OrderByClause clause) throws XQueryException{
		// The clause starts on a new line in pretty mode. printExpressionList then aligns every
		// order spec at the column reached after the keyword.
		if(prettyPrint)appendNL();
		String token = clause.isStable() ? "stable order by " : "order by ";
		this.indent(token);
		
		printCommaExpressionList(clause.getOrderSpecList());

		this.rindent(token);
	}	

	public void visit(OrderingModeDecl decl) throws XQueryException {
		b.append("declare ordering ");
		b.append(decl.getModeAsString());
	}
	

	public void visit(OrderSpec spec) throws XQueryException {
		spec.getExpression().accept(this);
		// A value of -1 means the modifier was not given, so only explicit modifiers are written.
		if (spec.getOrder() != -1) {
			b.append(' ');
			b.append(spec.getOrderAsString());
		}
		if (spec.getEmptyOrder() != -1) {
			b.append(' ');
			b.append(spec.getEmptyOrderAsString());
		}
		Literal collation = spec.getCollation();
		if (collation != null) {
			b.append(" collation ");
			collation.accept(this);
		}
	}

	public void visit(OrExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getLeftHandSide());
		appendNL();
		String token = "or ";
		this.indent(token);
		appendParenthesizedExpression(expr.getRightHandSide());
		this.rindent(token);
	}

	public void visit(OptionDecl decl) throws XQueryException{
		b.append("declare option ");
		b.append(decl.getName());
		b.append(' ');
		// The option value is written as an escaped, double-quoted string literal.
		printStringLiteral(decl.getValue(), b);
	}
	
	public void visit(Param param) throws XQueryException {
		param.getName().accept(this);
		Expression type = param.getTypeDeclaration();
		if (type != null) {
			b.append(" as ");
			type.accept(this);
		}
	}

	public void visit(PathExpr expr) throws XQueryException {
		// Steps are joined with "/", and each one is parenthesized only if its weight is at most
		// the path's 17. Axis steps and filters have weight 18 and stay bare, while a step that is
		// an additive expression (weight 7) gets parentheses.
		printParenthesizedExpressionList(expr.getSteps(), "/");
	}

	public void visit(PITest test) throws XQueryException {
		b.append("processing-instruction");
		printLpar();

		String piTarget = test.getPITarget();
		if (piTarget != null) {
			b.append(piTarget);
		}

		printRpar();
	}


	public void visit(Pragma pragma) throws XQueryException{
		b.append("(# ");
		
		visit(pragma.getName());
		
		String content = pragma.getContent();
		if (content != null) {
			// A space separates the name from the content only when the content is non-empty.
			if (content.length() > 0) {
				b.append(' ');
			}
			b.append(content);
		}
		
		b.append("#)");
	}
	
	
	public void visit(Prolog prolog) throws XQueryException{
		String separator = ";";
		// Declarations are separated by ";" plus a newline; the last one also gets ";" followed by
		// a newline, and pretty mode adds a blank line.
		if (prolog.hasDeclarations()) {
			printExpressionList(prolog.getDeclarations(),separator,true);
			b.append(separator);
			appendNL();
			if(prettyPrint)appendNL();
		}
	}


	public void visit(QuantifiedExpr expr) throws XQueryException {
		
		int saveIndent = indent; 
		
		// The layout is "some $x in a, $y in b" with the variables aligned after the keyword, then
		// "satisfies c" on a new line at the measured column.
		getCurrentIndent();
		
		String token = null;
		switch (expr.getType()) {
		
			case QuantifiedExpr.SOME:
				token = "some ";
				break;
			case QuantifiedExpr.EVERY:
				token = "every ";
				break;
			default:
				assert false;
				break;
		}

		this.indent(token);
		
		printCommaExpressionList(expr.getVariables());

		this.rindent(token);
		

		appendNL();
		
		token = "satisfies ";
		this.indent(token);
		appendParenthesizedExpression(expr.getSatisfiesExpression());
		this.rindent(token);
		
		indent = saveIndent;
	}

	public void visit(RangeExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getLeftHandSide());
		b.append(" to ");
		appendParenthesizedExpression(expr.getRightHandSide());
	}

	public void visit(SchemaAttributeTest test) throws XQueryException {
		b.append("schema-attribute");
		printLpar();
		test.getAttributeName().accept(this);
		printRpar();
	}

	public void visit(SchemaElementTest test) throws XQueryException{
		b.append("schema-element");
		printLpar();
		test.getElementName().accept(this);
		printRpar();
	}

	public void visit(SchemaImport si) throws XQueryException {
		b.append("import schema ");

		String prefix = si.getPrefix();
		if (prefix != null) {
			b.append("namespace ");
			b.append(prefix);
			b.append(" = ");
		}
		else if (si.isDefaultElementNamespace()) {
			b.append("default element namespace ");
		}
		si.getTargetNamespace().accept(this);

		if (si.hasLocations()) {
			b.append(" at ");
			printCommaExpressionList(si.getLocations());
		}
	}

	public void visit(SequenceType type) throws XQueryException {
		if (type.isEmpty()) {
			b.append("empty-sequence()");
		}
		else {
			type.getItemType().accept(this);
			b.append(type.getOccurrenceIndicatorAsString());
		}
	}

	public void visit(SingleType type) throws XQueryException {
		type.getAtomicType().accept(this);
		if (type.isZeroOrOne()) {
			b.append('?');
		}
	}	

	public void visit(TextTest test) throws XQueryException{
		b.append("text()");
	}
	
	public void visit(TreatExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getExpression());
		b.append(" treat as ");
		expr.getSequenceType().accept(this);
	}

	public void visit(TypeswitchExpr expr) throws XQueryException {
		b.append("typeswitch ");
		printLpar();
		expr.getTypeswitchExpression().accept(this);
		printRpar();

		// The case clauses are indented two columns beyond the inherited indent rather than a
		// measured column, and each goes on its own line.
		indent += 2;

		appendNL();

		printExpressionList(expr.getCaseClauses(),"",true);

		
		appendNL();

		String token = "default ";
		this.indent(token);
		
		VarName defaultVarName = expr.getDefaultVarName();
		if (defaultVarName != null) {
			b.append(' ');
			defaultVarName.accept(this);
		}

		this.rindent(token);
		
		


		// The return part follows the default keyword on the same line.
		token = " return ";
		this.indent(token);
		appendParenthesizedExpression(expr.getDefaultReturnExpression());
		this.rindent(token);


		indent -= 2;
	}

	public void visit(UnaryExpr expr) throws XQueryException{
		b.append(expr.getOperatorAsString());
		appendParenthesizedExpression(expr.getExpression());
	}

	public void visit(UnionExpr expr) throws XQueryException {
		appendParenthesizedExpression(expr.getLeftHandSide());
		b.append(" | ");
		appendParenthesizedExpression(expr.getRightHandSide());
	}
	
	public void visit(ValidateExpr expr) throws XQueryException {
		b.append("validate ");
		b.append(expr.getValidationModeAsString());
		b.append(' ');
		printBracedExpression(expr.getExpression());
	}

	public void visit(VarDecl decl) throws XQueryException {
		// A single visit covers every binding form, and the declaration type selects the keyword.
		// Bound expressions are checked against the declaration's parent instead of the
		// declaration itself.
		switch (decl.getType()) {
			case VarDecl.PROLOG:
				assert decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.PROLOG; 
				b.append("declare variable $");
				appendVarDeclName(decl);
				b.append(' ');
				if (decl.hasTypeDeclaration()) {
					b.append("as ");
					decl.getTypeDeclaration().accept(this);
					b.append(' ');
				}

				if (decl.isExternal())b.append("external");
				if (decl.isExternal(true))b.append("external ");
				if (decl.getExpression() != null) {
					b.append(":= ");
					// Precedence is checked against the declaration's parent. Under a FLWOR
					// (weight 2), "a or b" (weight 3) stays bare, while a nested FLWOR or if
					// (weight 2) is parenthesized. Under a prolog (weight 0), nothing is.
					appendParenthesizedExpression(decl.getExpression(), decl.getParent());
				}
				break;
	
			case VarDecl.FOR:
				assert decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.FLWOR_EXPR; 
				b.append("for $");
				appendVarDeclName(decl);
				b.append(' ');
				if (decl.hasTypeDeclaration()) {
					b.append("as ");
					decl.getTypeDeclaration().accept(this);
					b.append(' ');
				}

				// The positional variable writes "at $i" between the type and "in".
				if (decl.hasPositionalVar()) {
					decl.getPositionalVar().accept(this);
					b.append(' ');
				}
				
				b.append("in ");
				appendParenthesizedExpression(decl.getExpression(), decl.getParent());
				break;
			
			case VarDecl.LET:
				assert decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.FLWOR_EXPR; 
				b.append("let $");
				appendVarDeclName(decl);
				b.append(' ');
				if (decl.hasTypeDeclaration()) {
					b.append("as ");
					decl.getTypeDeclaration().accept(this);
					b.append(' ');
				}

				b.append(":= ");
				appendParenthesizedExpression(decl.getExpression(), decl.getParent());
				break;

			case VarDecl.QUANTIFIED:
				assert decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.QUANTIFIED_EXPR; 
				b.append("$");
				appendVarDeclName(decl);
				b.append(' ');
				if (decl.hasTypeDeclaration()) {
					b.append("as ");
					decl.getTypeDeclaration().accept(this);
					b.append(' ');
				}
	
				b.append("in ");
				appendParenthesizedExpression(decl.getExpression(), decl.getParent());
				break;

			case VarDecl.TYPESWITCH:
			case VarDecl.PARAM:
				b.append("Dummy variable declaration of ");
				b.append(decl.getTypeAsString());
				b.append(" $");
				appendVarDeclName(decl);
				break;

			case VarDecl.POSITIONAL:
				assert decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.VAR_DECL || decl.getParent().getExpressionKind() == Expression.WINDOW_CLAUSE; 
				b.append("at $");
				appendVarDeclName(decl);
				break;


			case VarDecl.TRANSFORM:
				assert decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.TRANSFORM_EXPR; 
				b.append('$');
				appendVarDeclName(decl);
				b.append(":= ");
				appendParenthesizedExpression(decl.getExpression(), decl.getParent());
				break;


			case VarDecl.WINDOW:
				b.append('$');
				appendVarDeclName(decl);
				b.append(' ');
				if (decl.hasTypeDeclaration()) {
					b.append("as ");
					decl.getTypeDeclaration().accept(this);
					b.append(' ');
				}
	
				b.append("in ");
				appendParenthesizedExpression(decl.getExpression(), decl.getParent());
				
				break;

			case VarDecl.WINDOW_CONDITION:
				assert decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.WINDOW_CLAUSE; 
				b.append('$');
				appendVarDeclName(decl);
				break;
			default:
				assert false;
				break;
		}
	}

	/**
	 * Writes the variable name without the '$', which the caller has already written, and adds the
	 * original name as a comment in debug mode.
	 */
	private void appendVarDeclName(VarDecl decl) 
							throws XQueryException {
		decl.getName().accept(this);
		if (printDebugInformation) {
			
			QName originalName = decl.getOriginalName();
			if (originalName == null) {
				b.append("(:originalName=null:)");
			}
			else {
				b.append("(:originalName=\"");
				originalName.accept(this);
				b.append("\":)");
			}
		}
		

	}
	
	/**
	 * Writes the name after '$' without a debug namespace comment.
	 */
	public void visit(VarName name) throws XQueryException {
		b.append('$');
		b.append(name.getName());
	}

	public void visit(VersionDecl decl) throws XQueryException {
		b.append("xquery version ");
		decl.getVersion().accept(this);
		b.append(';');
	}


	/**
	 * Raises indent by one so that lines broken inside the parentheses align just past the '(';
	 * printRpar must balance it.
	 */
	private void printLpar(){
		b.append('(');
		indent++;
	}

	private void printRpar(){
		b.append(')');
		indent--;
	}
	

	private void printLbrace() throws XQueryException{
		b.append('{');
	}
	
	private void printRbrace()throws XQueryException{
		b.append('}');
	}
	
	/**
	 * A null expression gives empty braces "{}".
	 */
	private void printBracedExpression(Expression expr)
		throws XQueryException{
		printLbrace();
		if (expr != null) {
			expr.accept(this);
		}
		printRbrace();
	}

	private void printCommaExpressionList(ExpressionList exprList)
			throws XQueryException {
		printExpressionList(exprList, ",",true);

	}

	private void printCommaExpressionListNoNL(ExpressionList exprList)
								throws XQueryException {
		printExpressionList(exprList,",",false);
	}


	private void printExpressionList(ExpressionList exprList,String delimiter,
								boolean appendNL)
	throws XQueryException {
		
		// A null or empty list writes nothing at all.
		if (exprList == null)return;
		
		int savedIndent = indent;
		
		// Continuation lines align under the first item. Starting at column 4 in pretty mode,
		// items a and b with delimiter "," give "a," then a newline, four spaces and "b".
		getCurrentIndent();
		
		int size = exprList.size();
		if (size>0) {
			Expression expr0 = exprList.get(0);
			expr0.accept(this);
	
			for (int index = 1; index < size; index++) {
				
				b.append(delimiter);
				if(appendNL)appendNL();
				else b.append(' ');
				
				Expression expr = exprList.get(index);
				expr.accept(this);
	
			}
		}
		
		// Restoring the indent keeps the measured column from leaking into whatever the caller
		// writes next.
		indent = savedIndent;
	}
	
	private void printParenthesizedExpressionList(ExpressionList exprList,
					String separator) throws XQueryException {
		// Unlike printExpressionList, this never breaks lines and does not change the indent
		// itself.
		if (exprList == null)return;
		
		int size = exprList.size();
		if (size > 0) {
			appendParenthesizedExpression(exprList.get(0));
	
			for (int index = 1; index < size; index++) {
				b.append(separator);
				appendParenthesizedExpression(exprList.get(index));
			}
		}
	}

	private void printPredicates(StepExpr expr) throws XQueryException {
		if (!expr.hasPredicates()) {
			return;
		}
		ExpressionList predicates = expr.getPredicates();
		int size = predicates.size();
		// Each predicate gets its own brackets, so two predicates are written as [p][q].
		for (int index = 0; index < size; index++) {
			b.append('[');
			predicates.get(index).accept(this);
			b.append(']');
		}
	}

	/**
	 * Used for option values. The output is always enclosed in double quotes, and the markup
	 * characters are written as entity references.
	 */
	static void printStringLiteral(String literal, FastStringBuffer buffer) {
		assert literal != null;
		assert buffer != null;

		final int length = literal.length();
		buffer.append('\"');

		for (int index=0; index < length; index++) {
			char currentChar = literal.charAt(index);
			switch (currentChar) {
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '&':
					buffer.append("&amp;");
					break;
				case '\'':
					buffer.append("&apos;");
					break;
				// A double quote inside the literal is written doubled. The apostrophe is escaped
				// as &apos; instead, because the literal is always delimited by double quotes.
				// Example: a"b<c becomes "a""b&lt;c".
				case '\"':
					buffer.append('\"');
					buffer.append('\"');
					break;
                default:
                	buffer.append(currentChar);
                	break;
			}
		}

		buffer.append('\"');
	}

	private void printCharacterContent(RequiredCharacters characters, char quote) {

		// Escapes the content into the current buffer using the given delimiting quote.
		appendCharacterContent(b,characters.getCharacters(),quote);
		
	}
	
	public static void appendCharacterContent(FastStringBuffer buffer,String content, char quote) {

		// The quote is ' or ", or NO_CHAR for element content, where no quote is escaped. Only the
		// character matching the quote is escaped, so the other quote passes through unchanged.
		assert (quote == '\'' || quote == '\"' || quote == NO_CHAR);
		
		// Only the single quote maps to &apos;; the double quote and NO_CHAR both select &quot;,
		// which is written only when a character equals quote.
		String quoteString = (quote == '\'') ? "&apos;" : "&quot;";
		int length = content.length();

		for (int index=0; index < length; index++) {
			char currentChar = content.charAt(index);
			switch (currentChar) {
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '&':
					buffer.append("&amp;");
					break;

				// Braces are doubled because a single brace in constructor content opens an
				// enclosed expression. With quote '"', the text {x}" becomes {{x}}&quot;.
				case '{':
					buffer.append("{{");
					break;

				case '}':
					buffer.append("}}");
					break;

				default:
					if (currentChar == quote) {
						buffer.append(quoteString);
					}
					else {
						buffer.append(currentChar);
					}
			}
		}
	}

	private void appendParenthesizedExpression(Expression expr) 
					throws XQueryException {
		// Calls getParent on expr, so expr must not be null.
		appendParenthesizedExpression(expr, expr.getParent());
	}

	private void appendParenthesizedExpression(Expression expr,Expression parent) 
					throws XQueryException {
		// The root expression has no parent
		if (parent == null) {
			// A child with no parent is written without parentheses.
			expr.accept(this);
			return;
		}

        int exprWeight = getPrecedenceWeight(expr,parent);
        
        // Return now if there is no need to worry.
        if (exprWeight == 0) {
		    expr.accept(this);
		    return;
		}
	    
		// The parent's weight is taken without its own parent, so an instanceof or treat parent
		// uses its base weight.
		int parentWeight = getPrecedenceWeight(parent,null);
		
		// The child is parenthesized when it binds no tighter than its parent. An or (3) under an
		// and (4) gives (a or b) and c; an and under an or stays bare. Equal weights also get
		// parentheses, so both operands of a subtraction that are themselves additive are wrapped.
		if (exprWeight <= parentWeight) {
			printLpar();
		    expr.accept(this);
			printRpar();
		}
		else {
		    expr.accept(this);
		}
	}

    /**
     * Returns the precedence weight of an expression; 0 means the expression
     * never needs to be parenthesized.
     * 
     * @param expr
     * @param parent the parent of the expression, or null
     * @return the precedence weight of the expression
     */
	private int getPrecedenceWeight(Expression expr,Expression parent) {

		assert expr != null;
		
		switch (expr.getExpressionKind()) {
			case Expression.ADDITIVE_EXPR:
				return 7;

			case Expression.AND_EXPR:
				return 4;

			case Expression.AXIS_STEP:
			case Expression.FILTER_EXPR:
				return 18;

			case Expression.CAST_EXPR:
				return 14;

			case Expression.CASTABLE_EXPR:
				return 13;

			case Expression.COMPARISON_EXPR:
				return 5;

			case Expression.FLWOR_EXPR:
			case Expression.IF_EXPR:
			case Expression.QUANTIFIED_EXPR:
			case Expression.TYPESWITCH_EXPR:
				return 2;

			case Expression.INSTANCEOF_EXPR:
				// Under + or *, instanceof and treat take the parent's weight, so the equal-weight
				// rule parenthesizes them. Otherwise the + or * that follows would read as the
				// sequence type's occurrence indicator.
				if (parent != null) {
					switch (parent.getExpressionKind()) {
						case Expression.ADDITIVE_EXPR:
						case Expression.MULTIPLICATIVE_EXPR:
							return getPrecedenceWeight(parent,null);
					}
				}
				return 11;

			case Expression.INTERSECT_EXCEPT_EXPR:
				return 10;

			case Expression.MULTIPLICATIVE_EXPR:
				return 8;

			case Expression.OR_EXPR:
				return 3;

			case Expression.PATH_EXPR:
			case Expression.VALIDATE_EXPR:
				return 17;

			case Expression.RANGE_EXPR:
				return 6;

			case Expression.TREAT_EXPR:
				if (parent != null) {
					switch (parent.getExpressionKind()) {
						case Expression.ADDITIVE_EXPR:
						case Expression.MULTIPLICATIVE_EXPR:
							return getPrecedenceWeight(parent,null);
					}
				}
				return 12;

			case Expression.UNARY_EXPR:
				return 15;

			case Expression.UNION_EXPR:
				return 9;
		}

		return 0;
	}
	
	public void visit(InsertExpr expr) throws XQueryException {

		// The source and target expressions are written directly, without a precedence check.
		b.append("insert node ");
		
		expr.getSourceExpression().accept(this);
		b.append(' ');
		b.append(expr.getInsertExprTargetChoiceAsString());
		b.append(' ');
		
		expr.getTargetExpression().accept(this);
		
	}

	public void visit(DeleteExpr expr) throws XQueryException {

		b.append("delete node ");
		expr.getTargetExpression().accept(this);
		
	}

	public void visit(RenameExpr expr) throws XQueryException {

		b.append("rename node ");
		
		expr.getTargetExpression().accept(this);
		b.append(" as ");
		expr.getNewNameExpression().accept(this);
		
	}

	public void visit(ReplaceExpr expr) throws XQueryException {
	
		b.append("replace ");
		// With isValueOf the form is "replace value of node t with v"; otherwise it is "replace
		// node t with v".
		if (expr.isValueOf()){
			b.append("value of ");
		}
		b.append("node ");
		
		expr.getTargetExpression().accept(this);
		b.append(" with ");
		expr.getNewValueExpression().accept(this);
		
	}

	public void visit(TransformExpr expr) throws XQueryException {
		
		// The layout is "copy $a := e modify m return r" on one line, with the variables aligned
		// after "copy ".
		int savedIndent = indent;
		
		getCurrentIndent();
		
		String token = "copy ";
		this.indent(token);
		
		printCommaExpressionList(expr.getVariables());

		this.rindent(token);

		token = " modify ";
		
		this.indent(token);
		
		expr.getModifyExpression().accept(this);
		
		this.rindent(token);
		
		token = " return ";
		
		this.indent(token);
		
		expr.getReturnExpression().accept(this);
		
		this.rindent(token);

		indent = savedIndent;

	}

	public void visit(RevalidationDecl decl) throws XQueryException {

		b.append("declare revalidation ");
		b.append(decl.getModeAsString());
	}

	@Override
	public void visit(WindowClause clause) throws XQueryException {
		int saveIndent = indent; 
		
		getCurrentIndent();
		
		b.append("for ");

		// Type 0 is written as tumbling and type 1 as sliding.
		switch (clause.getWindowType()) {
		case 0:
			b.append("tumbling window ");
			break;
		case 1:
			b.append("sliding window ");
			break;
		default:
			assert false;
		break;
		}

		// The cast selects the VarDecl overload, so the binding is written according to its
		// declaration type instead of recursing into this method.
		visit((VarDecl)clause);
		
		// The start and end conditions each begin a new line with two extra spaces in pretty mode;
		// in compact mode appendNL gives a single space.
		appendNL();
		if(prettyPrint)b.append("  ");
		b.append("start");
		if (clause.hasStartItem()) {
			b.append(" ");			
			clause.getStartItem().accept(this);
		}
		if (clause.hasStartItemPosition()) {
			b.append(" ");			
			clause.getStartItemPosition().accept(this);			
		}
		if (clause.hasStartPreviousItem()) {
			b.append(" previous ");
			clause.getStartPreviousItem().accept(this);
		}
		if (clause.hasStartNextItem()) {
			b.append(" next ");
			clause.getStartNextItem().accept(this);						
		}
		b.append(" when ");
		clause.getStartCondition().accept(this);

		// The end keyword, either "end" or "only end", is written only when an end condition
		// exists.
		if (clause.hasEndCondition()) {
			appendNL();
			if(prettyPrint)b.append("  ");
			if (clause.isOnlyEnd()) {
				b.append("only end");
			}
			else {
				b.append("end");				
			}
		}
		if (clause.hasEndItem()){
			b.append(" ");
			clause.getEndItem().accept(this);
		}
		if (clause.hasEndItemPosition()) {
			b.append(" ");
			clause.getEndItemPosition().accept(this);
		}
		if (clause.hasEndPreviousItem()) {
			b.append(" previous ");
			clause.getEndPreviousItem().accept(this);
		}
		if (clause.hasEndNextItem()) {
			b.append(" next ");
			clause.getEndNextItem().accept(this);
		}
		if (clause.hasEndCondition()) {
			b.append(" when ");
			clause.getEndCondition().accept(this);
		}
		
		indent = saveIndent;
		
	}

}
