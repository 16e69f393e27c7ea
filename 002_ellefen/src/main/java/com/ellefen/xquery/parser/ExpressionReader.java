package com.ellefen.xquery.parser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Helper class that can read the expression from a file or stream,for example.
 * When reading a file or stream, it checks the encoding and considers the BOM
 * or the "encoding" declaration to determine the charset.
 */
public class ExpressionReader {
  static final char NEW_LINE = '\n';
  static final char PSEUDO_NEW_LINE = '\r';
  static final char WS09 = '\t';
  static final char WS20 = '\u0020';

  // === BYTE ORDER MARKS: =====================================================
  private static final byte FE = (byte) 0xFE;
  private static final byte EF = (byte) 0xEF;
  private static final byte FF = (byte) 0xFF;
  private static final byte BB = (byte) 0xBB;
  private static final byte BF = (byte) 0xBF;
  private static final byte OO = (byte) 0x00;

  /**
   * Read the query from the file and recognize the encoding with the byte order mark (BOM).
   * 
   * @param queryStream A file stream to read the query from. This could be a
   *          "query file" or a "library-module" which is compiled together with
   *          the query.
   * @return The query text, or null if queryStream is null.
   * @throws IOException
   * @throws UnsupportedEncodingException 
   */
  public static String readExpressionAsString(InputStream queryStream) throws IOException, UnsupportedEncodingException {
    return readExpressionAsString(readExpressionAsReader(queryStream));
  }
  
  /**
   * Read the query from the reader and drop a leading byte order mark (BOM).
   * 
   * @param queryReader A reader to read the query from. This could be a
   *          "query file" or a "library-module" which is compiled together with
   *          the query.
   * @return The query text, or null if queryReader is null.
   */
  public static String readExpressionAsString(Reader queryReader) throws IOException {
    if (queryReader == null) {
      return null;
    }
    
    char[] chunk = new char[1024];
    StringBuffer query = new StringBuffer();
    boolean is1stRead = true;
    while (true) {
      int charsRead = queryReader.read(chunk, 0, chunk.length);
      if (charsRead == -1) {
        break;
      }
      // Skip a BOM at the start of the first chunk.
      int skipOffset = 0;
      if (is1stRead) {
        is1stRead = false;
        // Decoders such as UTF-8 or UTF-16BE keep a BOM as the character U+FEFF, so it is dropped
        // here. Only the first chunk is checked, so a U+FEFF later in the text is kept.
        if (chunk[0] == '\ufeff') {
          skipOffset = 1;
          charsRead--;
        }
      }
      query.append(chunk, skipOffset, charsRead);
    }
    
    return query.toString();
  }
  
  /**
   * Read the query from the file and recognize the encoding with the byte order mark (BOM).
   * 
   * @param queryStream A file stream to read the query from. This could be a
   *          "query file" or a "library-module" which is compiled together with
   *          the query.
   * @return The Reader for the queryStream, or null if queryStream is null.
   * @throws IOException
   * @throws UnsupportedEncodingException 
   */
  public static Reader readExpressionAsReader(InputStream queryStream) throws IOException, UnsupportedEncodingException {
    // A null stream gives a null reader, and readExpressionAsString(Reader) then returns null.
    if (queryStream == null) {
      return null;
    }
    
    InputStream bomStream = queryStream;
    
    if (!queryStream.markSupported()) {
      // detectEncoding peeks at the head and rewinds, which needs mark/reset, and
      // BufferedInputStream provides it. The reader must then read from bomStream, because the
      // peeked bytes sit in its buffer.
      bomStream = new BufferedInputStream(queryStream);
      assert bomStream.markSupported();
    }
    
    // Detect the encoding from the BOM or the version declaration.
    String queryFileEncoding = detectEncoding(bomStream);

    // The reader decodes from the first byte, so a BOM reaches the text as U+FEFF;
    // readExpressionAsString(Reader) removes it.
    return new InputStreamReader(bomStream, queryFileEncoding);
  }

  /**
   * Detect the encoding with the byte order mark (BOM) or with the encoding declaration.
   * 
   * @param in
   * @return the encoding, or "UTF-8" if none is detected
   * @throws IOException
   */
  public static String detectEncoding(InputStream in) throws IOException {
    if (in == null) {
      return null;
    }

    assert in.markSupported(): "Input stream has not mark/reset support.";

    // ------ Read SRC file with all possible encodings: BOM-aware ------
    // The Byte-Order-Mark (BOM) at the start of the text indicates which of them is being used as defined by Unicode (BOM header):
    // 00 00 FE FF=UTF-32, big-endian
    // FF FE 00 00=UTF-32, little-endian
    // FE FF=UTF-16, big-endian
    // FF FE=UTF-16, little-endian
    // EF BB BF=UTF-8
    String srcFileEncoding = null;
    int headLen = 512;
    // Mark, read up to 512 bytes and reset, so the reader built afterwards starts again at the
    // first byte, BOM included. One read may return fewer than 512 bytes. On an empty stream
    // bytesRead is -1, every test below fails and the result is UTF-8.
    in.mark(headLen);
    byte[] theHeadLen = new byte[headLen];
    int bytesRead = in.read(theHeadLen, 0, headLen);
    in.reset();

    // The four-byte UTF-32 marks are tested before the two-byte UTF-16 ones because "FF FE 00 00"
    // also begins with "FF FE" and would otherwise be taken as UTF-16LE.
    if (srcFileEncoding == null && bytesRead >= 4) {
      // Case "00 00 FE FF"
      if (theHeadLen[0] == OO && theHeadLen[1] == OO && theHeadLen[2] == FE && theHeadLen[3] == FF) {
        srcFileEncoding = "UTF-32BE";
      }
      // Case "FF FE 00 00"
      else if (theHeadLen[0] == FF && theHeadLen[1] == FE && theHeadLen[2] == OO && theHeadLen[3] == OO) {
        srcFileEncoding = "UTF-32LE";
      }
    }

    if (srcFileEncoding == null && bytesRead >= 2) {
      // Case "FE FF"
      if (theHeadLen[0] == FE && theHeadLen[1] == FF) {
        srcFileEncoding = "UTF-16BE";
      }
      // Case "FF FE"
      else if (theHeadLen[0] == FF && theHeadLen[1] == FE) {
        srcFileEncoding = "UTF-16LE";
      }
    }

    if (srcFileEncoding == null && bytesRead >= 3) {
      // UTF-8.
      // Case "EF BB BF"
      if (theHeadLen[0] == EF && theHeadLen[1] == BB && theHeadLen[2] == BF) {
        srcFileEncoding = "UTF-8";
      }
    }

    // UTF-32 without a mark is tested before UTF-16 because UTF-32 text also passes the UTF-16
    // test below. For example, UTF-32BE "00 00 00 78 00 00 00 71" has zeros at indexes 0, 2, 4 and
    // 6.
    if (srcFileEncoding == null && bytesRead >= 16) {
      // ...check for UTF-32 Big or Little Endian file w/o BOM
      // Case "00xx 00xx 00xx 00xx"
      if (theHeadLen[0] == OO && theHeadLen[1] == OO && theHeadLen[4] == OO && theHeadLen[5] == OO && theHeadLen[8] == OO && theHeadLen[9] == OO && theHeadLen[12] == OO && theHeadLen[13] == OO) {
        srcFileEncoding = "UTF-32BE";
      }
      // Case "xx00 xx00 xx00 xx00"
      else if (theHeadLen[2] == OO && theHeadLen[3] == OO && theHeadLen[6] == OO && theHeadLen[7] == OO && theHeadLen[10] == OO && theHeadLen[11] == OO && theHeadLen[14] == OO
              && theHeadLen[15] == OO) {
        srcFileEncoding = "UTF-32LE";
      }
    }

    if (srcFileEncoding == null && bytesRead >= 8) {
      // Check (heuristically) for a UTF-16 Big or Little Endian file w/o BOM
      // Case "0020 0048 0045 004C"
      if (theHeadLen[0] == OO && theHeadLen[2] == OO && theHeadLen[4] == OO && theHeadLen[6] == OO) {
        srcFileEncoding = "UTF-16BE";
      }
      // Case "2000 4800 4500 4C00"
      else if (theHeadLen[1] == OO && theHeadLen[3] == OO && theHeadLen[5] == OO && theHeadLen[7] == OO) {
        srcFileEncoding = "UTF-16LE";
      }
    }

    // Else, use the encoding from the version declaration, if there is one,
    // else, use UTF-8 per default
    if (srcFileEncoding == null) {
      // No encoding defined per BOM: check the prolog.
      // Read the version declaration at the beginning of the query and extract the encoding, e.g. 'xquery version "1.0" encoding "utf-8"'
      if (srcFileEncoding == null) {
        // ASCII is tried first; the EBCDIC table is consulted only when the ASCII scan finds no
        // declaration.
        srcFileEncoding = guessCharset(theHeadLen, bytesRead, new AsciiCharacterSet());
      }
      if (srcFileEncoding == null) {
        srcFileEncoding = guessCharset(theHeadLen, bytesRead, new EbcdicCharacterSet());
      }
      // No charset specified per prolog.
      srcFileEncoding = (srcFileEncoding == null) ? "UTF-8" : srcFileEncoding;
    }
    assert srcFileEncoding != null;
    
    return srcFileEncoding;    
  }

  /**
   * Charset guessing based on the version declaration
   * 'xquery version "1.0" encoding "..."' at the start of a query.
   * 
   * @param data the head of the query
   * @param length size of the <param>data</param>
   * @param cs the character set used to decode the data
   * @return String the declared encoding, or null if none was found
   */
  private static String guessCharset(byte[] data, int length, CharacterSet cs) {
    // Scans the prolog token by token. Whitespace, comments and string literals are skipped, and
    // "xquery" and "version" are consumed. Any other character ends the scan with null. For
    // 'xquery version "1.0" encoding "utf-8"' the "1.0" literal is skipped and "utf-8" is
    // returned.
    assert data != null;
    assert cs != null;

    String encoding = null;
    // The loop ends as soon as encoding is set, either to a declared name or to the "unknown"
    // sentinel.
    for (int i = 0; i < length && encoding == null; ++i) {
      int ch = cs.code(data[i]);

      switch (ch) {
      //@formatter:off
      case '\n': case '\r': case ' ': case '\t':
        continue;
      
      // Skip a comment, which may be nested.
      case '(':
        // Look for a potential comment, i.e. (:
        if (i + 1 >= length || (cs.code(data[i + 1]) != ':')) {
          // A lone '(' only leaves the switch, so the scan continues with the next byte.
          break;
        }
        // Nesting counts open comments. For "(: a (: b :) c :)" it goes 1, 2, 1, 0.
        int nesting = 1;
        // Skipping this ':' keeps "(:)" from being read as an immediate ":)" close.
        ++i; // The ':' is not really nesting 1.
        while (++i < length) {
          if (cs.code(data[i]) == ':' && i + 1 < length && cs.code(data[i + 1]) == ')') {
            ++i;
            if (--nesting == 0) {
              break;
            }
          }
          else if (cs.code(data[i])=='(' && i + 1 < length && cs.code(data[i + 1])==':') {
            nesting++;
          }
        }
        // After a closed comment, i rests on its ')' and the loop's ++i moves past it. An unclosed
        // comment consumes the rest of the head.
        break;
      case '\"': case '\'':
        // Skip a string literal.
        ++i;
        // Stops on the matching quote, which the loop's ++i then steps over. An unterminated
        // literal consumes the rest of the head.
        while ((i < length) && (ch != cs.code(data[i]))) {
          ++i;
        }
        break;
      case 'x':
        if (i + 1 >= length || cs.code(data[i + 1]) != 'q'
          || i + 2 >= length || cs.code(data[i + 2]) != 'u'
          || i + 3 >= length || cs.code(data[i + 3]) != 'e'
          || i + 4 >= length || cs.code(data[i + 4]) != 'r'
          || i + 5 >= length || cs.code(data[i + 5]) != 'y') {
          // Any other word starting with 'x' ends the scan without an encoding.
          encoding = "unknown";
        }
        else {
          i += 5;
        }
        break;
      case 'v':
        if (i + 1 >= length || cs.code(data[i + 1]) != 'e'
          || i + 2 >= length || cs.code(data[i + 2]) != 'r'
          || i + 3 >= length || cs.code(data[i + 3]) != 's'
          || i + 4 >= length || cs.code(data[i + 4]) != 'i'
          || i + 5 >= length || cs.code(data[i + 5]) != 'o'
          || i + 6 >= length || cs.code(data[i + 6]) != 'n') {
          encoding = "unknown";
        }
        else {
          i += 6;
        }
        break;
      case 'e':
        if (i + 1 >= length || cs.code(data[i + 1]) != 'n'
          || i + 2 >= length || cs.code(data[i + 2]) != 'c'
          || i + 3 >= length || cs.code(data[i + 3]) != 'o'
          || i + 4 >= length || cs.code(data[i + 4]) != 'd'
          || i + 5 >= length || cs.code(data[i + 5]) != 'i'
          || i + 6 >= length || cs.code(data[i + 6]) != 'n'
          || i + 7 >= length || cs.code(data[i + 7]) != 'g') {
          // A word starting with 'e' other than "encoding" does not end the scan.
          continue;
        }
        i += 7;
        if (i + 1 >= length) {
          encoding = "unknown";
        }
        else {
          // Skip the whitespace before the encoding literal.
          do {
            // Stops on the last byte of the head, so ch then holds the first non-blank character
            // or that final byte.
            ++i;
            ch = cs.code(data[i]);
          } while (i + 1 < length && (ch == NEW_LINE || ch == PSEUDO_NEW_LINE || ch == WS09 || ch == WS20));
          if (ch == '\"' || ch == '\'') {
            StringBuffer result = new StringBuffer();
            ++i;
            while (i < length) {
              char ci = (char) cs.code(data[i]);
              if (ch == ci) {
                break;
              }
              else {
                result.append(ci);
              }
              ++i;
            }
            // An empty literal leaves encoding null, so scanning goes on.
            if (result.length() > 0) {
              encoding = result.toString();
            }
          }
        }
        break;
      default:
        encoding = "unknown";
        break;
      }
    }
    
    // The sentinel is compared by reference, so only the literal set in this method matches. A
    // declared encoding is built from a buffer as a new string, so it is returned even if its text
    // reads "unknown".
    return encoding == "unknown"? null : encoding;
  }

  /**
   * Package-private constructor; every member is static.
   */
  ExpressionReader() {
  }

  /**
   * Character Encoding Interface
   */
  private interface CharacterSet {
    /**
     * 
     * @param aByte
     * @return the ASCII code of the character
     */
    int code(byte aByte);
  }
  //@formatter:on

  /**
   * Pseudo-characterset, no decoding executed.
   */
  private static class AsciiCharacterSet implements CharacterSet {
    public int code(byte aByte) {
      // Masking yields 0..255, so bytes above 0x7F do not become negative codes.
      return aByte & 0xff;
    }
  }

  /**
   * Partial EBCDIC characterset
   */
  private static class EbcdicCharacterSet implements CharacterSet {
    /**
     * Only the bytes listed below are mapped. Any other byte is returned unsigned, exactly as
     * AsciiCharacterSet does.
     */
    public int code(byte aByte) {
      switch (aByte) {
      // *** Digits ***
      case -16:
        return 0x30;              // '0'
      case -15:
        return 0x31;
      case -14:
        return 0x32;
      case -13:
        return 0x33;
      case -12:
        return 0x34;
      case -11:
        return 0x35;
      case -10:
        return 0x36;
      case -9:
        return 0x37;
      case -8:
        return 0x38;
      case -7:
        return 0x39;              // '9'

      // *** Uppercase ***
      case -63:
        return 0x41;              // 'A'
      case -62:
        return 0x42;
      case -61:
        return 0x43;
      case -60:
        return 0x44;
      case -59:
        return 0x45;
      case -58:
        return 0x46;
      case -57:
        return 0x47;
      case -56:
        return 0x48;
      case -55:
        return 0x49;
      case -47:
        return 0x4a;
      case -46:
        return 0x4b;
      case -45:
        return 0x4c;
      case -44:
        return 0x4d;
      case -43:
        return 0x4e;
      case -42:
        return 0x4f;
      case -41:
        return 0x50;
      case -40:
        return 0x51;
      case -39:
        return 0x52;
      case -30:
        return 0x53;
      case -29:
        return 0x54;
      case -28:
        return 0x55;
      case -27:
        return 0x56;
      case -26:
        return 0x57;
      case -25:
        return 0x58;
      case -24:
        return 0x59;
      case -23:
        return 0x5a;              // 'Z'

      // ***lowercase ***
      case -127:
        return 97;                // 'a'
      case -126:
        return 98;
      case -125:
        return 99;
      case -124:
        return 100;
      case -123:
        return 101;
      case -122:
        return 102;
      case -121:
        return 103;
      case -120:
        return 104;
      case -119:
        return 105;
      case -111:
        return 106;
      case -110:
        return 107;
      case -109:
        return 108;
      case -108:
        return 109;
      case -107:
        return 110;
      case -106:
        return 111;
      case -105:
        return 112;
      case -104:
        return 113;
      case -103:
        return 114;
      case -94:
        return 115;
      case -93:
        return 116;
      case -92:
        return 117;
      case -91:
        return 118;
      case -90:
        return 119;              // 'w'
      case -89:
        return 120;
      case -88:
        return 121;
      case -87:
        return 122;
      // *** signs ***
      case 5:
        return 0x09;             // '\t'
      case 21:
        return 0x0a;             // '\n'
      case 13:
        return 0x0d;             // '\r'
      case 64:
        return 0x20;             // ' '
      case 96:
        return 0x2D;             // '-'
      case 93:
        return 0x29;             // ')'
      case 77:
        return 0x28;             // '('
      case 109:
        return 0x5f;             // '_'
      case 122:
        return 0x3a;             // ':'
      case 94:
        return 0x3b;             // ';'
      case 127:
        return 0x22;             // '"'
      case 125:
        return 0x27;             // '\''

      default:
        // pass through as unsigned bytes
        return aByte & 0xff;
      }
    }
  }
}
