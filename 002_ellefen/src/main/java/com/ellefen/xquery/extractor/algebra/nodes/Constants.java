package com.ellefen.xquery.extractor.algebra.nodes;

/**
 * This interface simply defines constants that are used by subclasses.
 */
public
interface Constants
{
    // boolean operators.
    int AND = 0;
    int OR  = 1;

    /**
     * Each string array is indexed by the codes just above it, so codes and entries must stay in
     * the same order.
     */
    String BOOLEAN_OPERATORS[] = { "AND", "OR"};

    //aggregate functions.
    int AVG   = 0;
    int COUNT = 1;
    int MAX   = 2;
    int MIN   = 3;
    int SUM   = 4;
    int XMLAGG= 5;

    String AGGREGATEOPS[] = {"AVG", "COUNT", "MAX", "MIN", "SUM", "XMLAGG"};

    // comparison operators.
    int EQ_COMPOP  = 0; // Equal to (=)
    int GT_COMPOP  = 1; // Greater than (>)
    int GEQ_COMPOP = 2; // Greater or equal than (>=)
    int LEQ_COMPOP = 3; // Less or equal than (<=)
    int LT_COMPOP  = 4; // Less than (<)
    int NEQ_COMPOP = 5; //Different (!=)

    String COMPOPSSTRINGS[] = {"=", ">", ">=", "<=", "<", "!="};

    // arithmetic operators
    int PLUS_ARITHMETICS         = 0;
    int MINUS_ARITHMETICS        = 1;
    int MULTIPLY_ARITHMETICS     = 2;
    int DIVIDE_ARITHMETICS       = 3;
    int MODULO_ARITHMETICS       = 4;
    int INTEGER_DIVIDE_ARITHMETICS = 5;

    /**
     * Entry order must match the arithmetic codes 0 to 5.
     */
    String ARITHMETICSSTRINGS[] = {"+",  "-", "*", "/", "mod", "idiv"};

    // coding for sort directions
    int ASCENDING_ORDER          = 0;
    int DESCENDING_ORDER         = 1;

    String ORDERSSTRINGS[] = {"ASC", "DESC"};

    // coding for null sort position
    int EMPTY_DEFAULT              = 0;
    int EMPTY_LEAST               = 1;
    int EMPTY_GREATEST            = 2;


    /**
     * Indexed by EMPTY_DEFAULT, EMPTY_LEAST and EMPTY_GREATEST, in that order.
     */
    String NULLSPOSSTRINGS[] = {"", "EMPTY LEAST", "EMPTY GREATEST"};

    // type of outer join
    int LEFT_OUTER_JOIN     = 0;

    /**
     * Only LEFT_OUTER_JOIN exists, so any other join type is out of range for this array.
     */
    String OUTER_JOIN_TYPE[] = { "LEFT OUTER JOIN" };

    // Parts of a dateTime value.
    int YEAR = 1;
    int MONTH = 2;
    int DAY = 3;
    int HOUR = 4;
    int MINUTE = 5;
    int SECOND = 6;

    /**
     * The parts start at 1 but this array starts at 0: YEAR is 1 and maps to DATETIME_PART[0], so
     * look up with part minus 1.
     */
    final String
    DATETIME_PART [] =
    {
            "YEAR",
            "MONTH",
            "DAY",
            "HOUR",
            "MINUTE",
            "SECOND"
    };
}
