/*
 * Parses text such as "a=1;b={x},{y}" into an insertion-ordered map from each key to an array of
 * string values, and can write the map back out as text. A Control supplies the delimiter, escape,
 * open and close characters, decides case sensitivity and validates each key's values. The inner
 * Parser walks the buffer once inside the constructor, stores pairs through putValue and is then
 * dropped. Lookups go through getValue, which lower-cases the key exactly as putValue did when the
 * control is case-insensitive.
 */
package com.ellefen.xquery.util;

import com.ellefen.xquery.XQXMLMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyValueParser {
  /**
   * DefaultControl uses ';' between pairs, ',' between values, '\' as escape and braces to enclose
   * values; both instances reject keys that have more than one value.
   */
  public static final DefaultControl DEFAULT_CONTROL = new DefaultControl(false);
  public static final DefaultControl DEFAULT_CONTROL_CASESENSITIVE = new DefaultControl(
      true);

  public KeyValueParser(String buffer, Control control) throws XQueryException {
    this(buffer, control, null, null);
  }

  public KeyValueParser(String buffer, Control control, String[] names,
      String[] values) throws XQueryException {
    assert buffer != null;
    assert control != null;

    _parser = new Parser(buffer);
    _control = control;
    // Parsing happens here, so any syntax or validation error reaches the caller as an
    // XQueryException from the constructor; afterwards only the map is kept.
    _parser.parse();
    _parser = null;
  }

  // parses a single value for a known key
  private KeyValueParser(String key, String value, Control control)
      throws XQueryException {
    assert key != null;
    assert value != null;
    assert control != null;

    _parser = new Parser(value);
    _control = control;
    // Skips key parsing and treats the whole string as the value part, so a value of "{a},{b}"
    // takes the array branch and gives two elements.
    putValue(key, _parser.parseValue(key));
    _parser = null;
  }

  /**
   * Parses one value string for a known key without building a key=value buffer, e.g. "{a},{b}"
   * gives ["a","b"] under a MultiValueControl that lists the key, while DEFAULT_CONTROL throws
   * KVP001 for the same input.
   */
  public static String[] parseValue(String key, String value, Control control)
      throws XQueryException {
    assert key != null;
    assert value != null;
    assert control != null;

    KeyValueParser parser = new KeyValueParser(key, value, control);
    return parser.getValueArray(key);
  }

  public boolean containsKey(String key) {
    return getValue(key) != null;
  }

  public String[] getValueArray(String key) {
    return getValue(key);
  }

  /**
   * Several values become "{a},{b}"; a single value is wrapped in braces only when the control
   * names the key as multi-valued, and a missing key gives null.
   */
  public String getValueAsString(String key) {
    String[] value = getValue(key);
    if (value == null)
      return null;

    if (value.length == 1) {
      if (_control.isMultiValueKey(key))
        return "{" + value[0] + "}";
      else
        return value[0];
    } else {
      String retVal = "";
      for (int i = 0; i < value.length; i++) {
        if (i > 0)
          retVal += ",";
        retVal += "{" + value[i] + "}";
      }
      return retVal;
    }
  }

  /**
   * True only when the key is present with two or more elements; a multi-value key holding one
   * element returns false.
   */
  public boolean isMultiValue(String key) {
    String value[] = getValue(key);
    if (value == null) {
      return false;
    } else if (value.length > 1) {
      return true;
    }
    return false;
  }

  public boolean isMultiValueKey(String key) {
    return _control.isMultiValueKey(key);
  }

  /**
   * Returns the one value or null for an absent key; a key holding several values throws
   * IllegalArgumentException, so such keys must be read with getValueArray.
   */
  public String get(String key) {
    String[] value = getValue(key);
    if (value == null) {
      return null;
    }
    if (value.length == 1) {
      return value[0];
    }
    assert value.length > 0;
    throw new IllegalArgumentException();
  }

  /**
   * Keys come back in first-insertion order and, under a case-insensitive control, in lower case.
   */
  public Iterator keys() {
    return _values.keySet().iterator();
  }

  public int size() {
    return _values.size();
  }

  /**
   * Writes every value between the control's open and close characters, so parsing "a=1" and
   * writing it back gives "a={1}".
   */
  public String toString() {
    FastStringBuffer temp = new FastStringBuffer();

    Iterator keys = _values.keySet().iterator();
    int count = 0;
    while (keys.hasNext()) {
      if (count > 0) {
        temp.append(_control._pairDelimiter);
      }

      String key = (String) keys.next();
      temp.append(key);
      temp.append('=');

      String[] values = (String[]) _values.get(key);
      assert values != null;
      assert values.length > 0;
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          temp.append(_control._valueDelimiter);
        }
        temp.append(_control._open);
        temp.append(values[i]);
        temp.append(_control._close);
      }

      count++;
    }

    return temp.toString();
  }

  /**
   * A repeated key replaces the earlier values but keeps its first position in the LinkedHashMap.
   */
  private void putValue(String key, String[] values) {
    if (_control.isCaseSensitive()) {
      _values.put(key, values);
    } else {
      key = key.toLowerCase();
      _values.put(key, values);
    }
  }

  private String[] getValue(String key) {
    if (_control.isCaseSensitive()) {
      return (String[]) _values.get(key);
    } else {
      key = key.toLowerCase();
      return (String[]) _values.get(key);
    }
  }

  /**
   * Holds the cursor over one buffer: _pos is the next character to read, and _level counts open
   * characters nested inside the current enclosed element.
   */
  private class Parser {
    protected String _buffer = null;
    private int _pos = 0;
    private int _level;

    Parser(String buffer) {
      _buffer = buffer;
    }

    private void parse() throws XQueryException {
      if (_buffer == null || _buffer.length() == 0)
        return;

      // Reads key=value pairs until the buffer is used up. parseKey stops on '=' without consuming
      // it, which is why the assert and the increment follow.
      do {
        String key = parseKey();
        assert _buffer.charAt(_pos) == '=';
        _pos++;
        String[] values = parseValue(key);
        putValue(key, values);
      } while (_pos < _buffer.length());
    }

    /**
     * Scans up to '='. A pair or value delimiter inside the key throws KVP003 with that character
     * and the text read so far, and reaching the end without '=' throws KVP004. An input such as
     * "=x" gives the empty key.
     */
    private String parseKey() throws XQueryException {
      int fromIndex = _pos;
      for (; _pos < _buffer.length(); _pos++) {
        char ch = _buffer.charAt(_pos);
        if (!_control.isValidKeyCharacter(ch)) {
          throw new XQueryException("KVP003", XQXMLMessage.Messages,
              new Object[] { String.valueOf(ch),
                  _buffer.substring(fromIndex, _pos) });
        } else if (_control.isEqualCharacter(ch))
          return _buffer.substring(fromIndex, _pos);
      }
      throw new XQueryException("KVP004", XQXMLMessage.Messages,
          new Object[] { _buffer.substring(fromIndex, _pos) });
    }

    // value can be empty
    private String[] parseValue(String key) throws XQueryException {
      // empty value
      if (_pos == _buffer.length()) {
        // A '=' at the very end of the buffer gives one empty-string value, e.g. "a=" becomes
        // [""].
        String[] value = new String[1];
        value[0] = "";
        _control.validate(key, value);
        return value;
      }

      char ch = _buffer.charAt(_pos);
      // single value (not enclosed)
      if (!_control.isOpen(ch)) {
        // An unenclosed value runs up to the next pair delimiter, which is consumed. A value
        // delimiter stays as text here, so "a=x,y;b=1" gives a the single value "x,y", and
        // "a=;b=1" gives a [""].
        String[] value = new String[1];
        value[0] = parseArrayElement(true);
        _control.validate(key, value);
        return value;
      }

      // array value (each element is enclosed)
      ArrayList elements = new ArrayList();
      // Zero-length typed array so that toArray returns a String[].
      String[] array = new String[0];
      while (_pos < _buffer.length()) {
        ch = _buffer.charAt(_pos);
        if (_control.isOpen(ch)) {
          _pos++;
          // _pos has already moved past the open character, so the element starts inside it;
          // parseArrayElement returns after consuming the matching close.
          String element = parseArrayElement(false);
          elements.add(element);
          // _level is -1 only when the loop stopped on the matching close; running off the end
          // leaves it at 0 or more, so "a={x" throws KVP008.
          if (_level != -1) {
            throw new XQueryException("KVP008", XQXMLMessage.Messages,
                new Object[] { key });
          }
        } else if (_control.isValueDelimiter(ch)) {
          // A value delimiter must be followed by another element: end of buffer throws KVP006,
          // and a second delimiter or a pair delimiter, as in "{a},;", throws KVP005.
          _pos++;
          if (_pos == _buffer.length())
            throw new XQueryException("KVP006");
          else if (_control.isPairDelimiter(_buffer.charAt(_pos))
              || _control.isValueDelimiter(_buffer.charAt(_pos))) {
            throw new XQueryException("KVP005", XQXMLMessage.Messages,
                new Object[] { String.valueOf(_buffer.charAt(_pos)) });
          }
        } else if (_control.isPairDelimiter(ch)) {
          // The pair delimiter ends this key's array and is consumed, so parse resumes at the next
          // key; any other stray character between elements, as in "{a}x", throws KVP005.
          _pos++;
          String[] value = (String[]) elements.toArray(array);
          _control.validate(key, value);
          return value;
        } else
          throw new XQueryException("KVP005", XQXMLMessage.Messages,
              new Object[] { String.valueOf(ch) });
      }

      String[] value = (String[]) elements.toArray(array);
      _control.validate(key, value);
      return value;
    }

    /**
     * Copies characters, dropping escape characters and keeping the characters they escape. In an
     * enclosed element, nested open/close pairs and pair delimiters are kept as text: "{a{b}c}"
     * yields "a{b}c", with _level going 1, 0 and then -1 at the last close. A single value ends
     * only at a pair delimiter or at the end.
     */
    private String parseArrayElement(boolean isSingleValue)
        throws XQueryException {
      _level = 0;
      FastStringBuffer sb = new FastStringBuffer();
      while (_pos < _buffer.length()) {
        char ch = _buffer.charAt(_pos);
        if (_control.isOpen(ch)) {
          if (!isSingleValue)
            _level++;
          sb.append(ch);
          _pos++;
        } else if (_control.isClose(ch)) {
          if (!isSingleValue) {
            _level--;
            if (_level < 0) {
              _pos++;
              break;
            }
          }
          sb.append(ch);
          _pos++;
        } else if (_control.isPairDelimiter(ch)) {
          if (isSingleValue) {
            _pos++;
            break;
          } else {
            sb.append(ch);
            _pos++;
          }
        } else if (_control.isEscape(ch)) {
          // parseEscape moves onto the escaped character and the increment below steps past it, so
          // "\;" contributes ";" without ending the value.
          sb.append(parseEscape());
          _pos++;
        } else {
          sb.append(ch);
          _pos++;
        }
      }
      return sb.toString();
    }

    /**
     * An escape as the last character throws KVP007.
     */
    private char parseEscape() throws XQueryException {
      _pos++;
      if (_pos == _buffer.length())
        throw new XQueryException("KVP007", XQXMLMessage.Messages);
      else
        return _buffer.charAt(_pos);
    }
  }

  public static abstract class Control {
    private final char _pairDelimiter;
    private final char _valueDelimiter;
    private final char _escape;
    private final char _open;
    private final char _close;
    private final boolean _caseSensitive;

    public Control(char pairDelimiter, char escape, char open, char close,
        boolean caseSensitive) {
      // Sets the value delimiter to char 0, so only a NUL character in the input would act as one.
      this(pairDelimiter, (char) 0, escape, open, close, caseSensitive);
    }

    public Control(char pairDelimiter, char valueDelimiter, char escape,
        char open, char close, boolean caseSensitive) {
      _pairDelimiter = pairDelimiter;
      _valueDelimiter = valueDelimiter;
      _escape = escape;
      _open = open;
      _close = close;
      _caseSensitive = caseSensitive;
    }

    boolean isSymbol(char ch) {
      if (ch == _pairDelimiter || ch == _valueDelimiter || ch == _escape
          || ch == _open || ch == _close)
        return true;
      else
        return false;
    }

    boolean isOpen(char ch) {
      if (ch == _open)
        return true;
      else
        return false;
    }

    boolean isClose(char ch) {
      if (ch == _close)
        return true;
      else
        return false;
    }

    boolean isValueDelimiter(char ch) {
      if (ch == _valueDelimiter)
        return true;
      else
        return false;
    }

    boolean isPairDelimiter(char ch) {
      if (ch == _pairDelimiter)
        return true;
      else
        return false;
    }

    boolean isEscape(char ch) {
      if (ch == _escape)
        return true;
      else
        return false;
    }

    boolean isCaseSensitive() {
      return _caseSensitive;
    }

    /**
     * Keys may contain any character except the pair and value delimiters; open, close and escape
     * characters are taken literally.
     */
    boolean isValidKeyCharacter(char ch) {
      if (ch == _pairDelimiter)
        return false;
      if (ch == _valueDelimiter)
        return false;
      return true;
    }

    /**
     * The key/value separator is fixed at '=' and cannot be configured.
     */
    boolean isEqualCharacter(char ch) {
      if (ch == '=')
        return true;
      else
        return false;
    }

    /**
     * Called with every parsed value array; throwing aborts the whole parse.
     */
    public abstract void validate(String key, String[] values)
        throws XQueryException;

    /**
     * Consulted by getValueAsString for brace wrapping and by MultiValueControl.validate.
     */
    public abstract boolean isMultiValueKey(String key);
  }

  public static class DefaultControl extends Control {
    public DefaultControl(boolean caseSensitive) {
      super(';', ',', '\\', '{', '}', caseSensitive);
    }

    /**
     * Allows at most one value per key, e.g. "a={x},{y}" throws KVP001 with the key.
     */
    public void validate(String key, String[] values) throws XQueryException {
      if (values != null && values.length > 1) {
        throw new XQueryException("KVP001", XQXMLMessage.Messages,
            new Object[] { key });
      }
    }

    public boolean isMultiValueKey(String key) {
      return false;
    }
  }

  public static class MultiValueControl extends DefaultControl {
    private HashSet _multiValueKeys = new HashSet();

    public MultiValueControl(String[] multiValueKeys, boolean caseSensitive) {
      super(caseSensitive);
      assert multiValueKeys != null;

      // Names are stored lower-cased and isMultiValueKey lower-cases its argument, so this match
      // ignores case even under a case-sensitive control.
      for (int i = 0; i < multiValueKeys.length; i++)
        _multiValueKeys.add(multiValueKeys[i].toLowerCase());
    }

    public void validate(String key, String[] values) throws XQueryException {
      if (!isMultiValueKey(key) && values != null && values.length > 1) {
        throw new XQueryException("KVP001", XQXMLMessage.Messages,
            new Object[] { key });
      }
    }

    public boolean isMultiValueKey(String key) {
      if (_multiValueKeys.contains(key.toLowerCase())) {
        return true;
      }
      return false;
    }
  }

  private Control _control;

  private Parser _parser;

  /**
   * Each array holds at least one element, because the array branch starts only at an open
   * character and the other branches build one-element arrays; toString relies on this.
   */
  private final Map _values = new LinkedHashMap();
}
