/*
 * Holds a comment's text taken from an EventValue. The text is computed and validated once in the
 * constructor when the value is static, otherwise on every doRuntimeStuff.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.stream.Validator;
import com.ellefen.xquery.util.XQueryException;

/**
 * Internal representation of an event for a comment text.
 */
public class CommentEventObject extends EventObject {

  private final EventValue _comment;

  private String _commentString = null;

  public CommentEventObject(EventValue comment) throws XQueryException {
    super(5);
    assert comment != null;
    _comment = comment;
    if (_comment.isStaticallyCalculated()) {
      // A static value is computed here without a generator, so the text is ready before any
      // runtime pass.
      computeAndValidate(null);
    }
  }


  public EventObject doRuntimeStuff(EventGenerator parser) throws XQueryException
  {
    super.doRuntimeStuff(parser); // updates the node id
    if (!_comment.isStaticallyCalculated()) {
      computeAndValidate(parser);
    }
    return null;
  }
  
  private void computeAndValidate(EventGenerator parser) throws XQueryException {
    // A null result becomes "", so after any computation getText returns a string, and validation
    // always sees that stored string.
    _commentString = checkNotNullString(_comment.computeString( parser));
    Validator.validateComment(this);
  }
 
  public String getText()
  {
    return _commentString;
  }

  public String toStringShort() {
    return "COMMENT=" + _comment.toString().replaceAll("\n", "\n       ");
  }

}
