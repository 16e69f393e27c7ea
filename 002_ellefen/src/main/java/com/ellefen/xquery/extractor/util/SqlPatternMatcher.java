package com.ellefen.xquery.extractor.util;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for pattern matching and database specific function construction.
 * Only used to process '%ARGn%' tokens. Reports exceptions in replace() for %ARG0% tokens
 * and for %ARGn% tokens where n > number of arguments passed to replace().
 */
public class SqlPatternMatcher
{
    /**
     * Matches %ARG, one or more ASCII digits and a closing %. Matching ignores case, so %arg2%
     * counts too.
     */
    private final static String regex = "\\%ARG\\d+\\%";
    private static final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    private Matcher matcher;
    private ArrayList allMatches;
    /**
     * Pattern.split drops trailing empty pieces but keeps a leading one: "%ARG1% || %ARG2%" gives
     * "" and " || ", so two matches but only two pieces.
     */
    private String[] strings;  // input string, split on regex
    private CharSequence input;

    private static class Match
    {
        /**
         * @param argNumber The number to replace in funcCall. Specified in regex function call like "%ARG1%" to indicate the first argument. 
         * @param start The start index into funcCall where the match occurs. 
         * @param end The end index into funcCall where the match ends.  
         */
        Match(int argNumber, int start, int end)
        {
            assert start >= 0;
            assert end >= 0;
            assert end > start;
            this.argNumber = argNumber;
              this.start = start;
            this.end = end;
           }
        @Override
        public String toString()
        {
            return "Match at " + start + " to " + end + " for argument " + argNumber;
        }
        private int argNumber;
        private int start;
        private int end;
    };  // Match class

    // Construct the matcher for the given function call.
    public SqlPatternMatcher(CharSequence funcCall)
    {
        assert funcCall != null;
        this.input = funcCall;
        // All tokens are found once in getAllMatches; that scan consumes this matcher.
        this.matcher   = pattern.matcher(funcCall);
        this.strings   = pattern.split(funcCall);
        getAllMatches();
        return;
    }

    // sqlfuncCall should be of the form 'sqlfuncName(%ARG1%, %ARG2%, %ARG3%)
    public void replace(SqlProfile.SQLFragment a_sqlFragment, SqlProfile.SQLExpression a_arg) throws XQueryException
    {
        assert a_sqlFragment != null;
        assert a_arg != null;
        ArrayList args = new ArrayList(1);
        args.add(a_arg);
        replace(a_sqlFragment, args);
        return;
    }

    // replace the %ARGn% tokens with the corresponding argument expressions
    public void replace(SqlProfile.SQLFragment a_sqlFragment, List a_args) throws XQueryException
    {
        assert a_sqlFragment != null;
        assert a_args != null;
        assert a_args.size() > 0;
        assert allMatches != null;

        // Output interleaves pieces and arguments: the first piece, then each argument followed by
        // the next piece. "LEFT(%ARG1%, %ARG2%)" splits into "LEFT(", ", " and ")" around two
        // matches.
        int i = 0; // index into array of strings
        if (strings.length > 0)
            a_sqlFragment.append(strings[i++]);

        for (int j = 0; j < allMatches.size(); j++)
        {
            int argNumber = ((Match)allMatches.get(j)).argNumber;
            // Argument numbers are 1-based. The check runs while appending, so on failure the
            // fragment already holds the text before the bad token.
            if (0 >= argNumber || argNumber > a_args.size())
            {
                String[] ss = {input.toString(), "%ARG" + argNumber + "%"};
                throw new XQueryException("EX0087", ExtractorMessage.Messages, ss);
            }
            // One argument may be referenced several times or not at all; unreferenced arguments
            // are ignored.
            SqlProfile.SQLExpression sqlExpression = (SqlProfile.SQLExpression)a_args.get(argNumber - 1);
            assert sqlExpression != null;
            a_sqlFragment.append(sqlExpression);
            // Covers the missing trailing piece when the text ends in a token.
            if (i < strings.length)
                a_sqlFragment.append(strings[i++]);
        }            
        return;
    }


    private void getAllMatches ()
    {
        allMatches = new ArrayList();

        while (matcher.find())
        {
            int start = matcher.start();
            int end   = matcher.end();
            String s  = matcher.group();
            assert s != null;
            int argNumber = getArgNumber(s);
            Match match = new Match(argNumber, start, end);
            boolean ok = allMatches.add(match);
            assert ok;
        }
        return;
    }

    // s is an argument reference like %ARGn%
    // return the number specified, like 4 in %ARG4%
    private int getArgNumber(String s)
    {
        assert s != null;
        assert s.substring(0, 4).compareToIgnoreCase("%arg") == 0;
        assert s.length() > 5;
        // Strips "%ARG" and the final "%": "%ARG12%" gives 12 and "%ARG01%" gives 1. A digit
        // string too large for an int throws NumberFormatException while the matcher is
        // constructed.
        return Integer.valueOf(s.substring(4, s.length() - 1));
    }
}
