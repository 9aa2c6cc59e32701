/*
 * Maps parse-tree nodes from the mysql and oracle grammar packages onto one shared set of operator
 * constants. Predicate nodes yield the LIKE, IN, BETWEEN and regex kinds, and Bool_pri nodes yield
 * the comparison and IS kinds. Each mapping tests tokens in a fixed order and returns at the first
 * match. Anything unmatched becomes OTHER, so callers must treat OTHER as unclassified rather than
 * as a real operator.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model;

import com.veldevel.sqlparser.mysql.sql.OBParser;

public enum Operator {
    IS,

    // ("<=")
    COMP_LE,
    // ("<")
    COMP_LT,
    // ("=")
    COMP_EQ,
    // ("<=>")
    COMP_NSEQ,
    // (">=")
    COMP_GE,
    // (>)
    COMP_GT,
    // !=
    COMP_NE,

    /**
     * The NOT_ forms below are picked when the matched parse node also has a not child.
     */
    IN,
    NOT_IN,
    BETWEEN,
    NOT_BETWEEN,
    LIKE,
    NOT_LIKE,
    REGEXP,
    NOT_REGEXP,
    IS_NOT,
    OTHER;


    /**
     * Negation applies only to the keyword that matched. For example, a node with IN and a not
     * child gives NOT_IN, and a node with none of the four keywords gives OTHER.
     */
    public static Operator from(OBParser.PredicateContext ctx) {
        if (ctx.LIKE() != null) {
            if (ctx.not() != null) {
                return NOT_LIKE;
            }
            return LIKE;
        }
        if (ctx.IN() != null) {
            if (ctx.not() != null) {
                return NOT_IN;
            }
            return IN;
        }
        if (ctx.BETWEEN() != null) {
            if (ctx.not() != null) {
                return NOT_BETWEEN;
            }
            return BETWEEN;
        }

        if (ctx.REGEXP() != null) {
            if (ctx.not() != null) {
                return NOT_REGEXP;
            }
            return REGEXP;
        }
        return OTHER;
    }

    /**
     * Follows the same order as the mysql variant, but the regex case keys on the REGEXP_LIKE
     * token. It still maps to REGEXP or NOT_REGEXP, so both grammars share those constants.
     */
    public static Operator from(com.veldevel.sqlparser.oracle.sql.OBParser.PredicateContext ctx) {
        if (ctx.LIKE() != null) {
            if (ctx.not() != null) {
                return NOT_LIKE;
            }
            return LIKE;
        }
        if (ctx.IN() != null) {
            if (ctx.not() != null) {
                return NOT_IN;
            }
            return IN;
        }
        if (ctx.BETWEEN() != null) {
            if (ctx.not() != null) {
                return NOT_BETWEEN;
            }
            return BETWEEN;
        }

        if (ctx.REGEXP_LIKE() != null) {
            if (ctx.not() != null) {
                return NOT_REGEXP;
            }
            return REGEXP;
        }
        return OTHER;
    }


    /**
     * COMP_NSEQ is tested first, then the other comparison tokens, then IS. Only IS consults the
     * not child, so a node with IS and not gives IS_NOT while comparison tokens ignore it.
     */
    public static Operator from(OBParser.Bool_priContext ctx) {
        if (ctx.COMP_NSEQ() != null) {
            return COMP_NSEQ;
        }
        if (ctx.COMP_NE() != null) {
            return COMP_NE;
        }

        if (ctx.COMP_EQ() != null) {
            return COMP_EQ;
        }
        if (ctx.COMP_GT() != null) {
            return COMP_GT;
        }
        if (ctx.COMP_LE() != null) {
            return COMP_LE;
        }
        if (ctx.COMP_LT() != null) {
            return COMP_LT;
        }
        if (ctx.COMP_GE() != null) {
            return COMP_GE;
        }

        if (ctx.IS() != null) {
            if (ctx.not() != null) {
                return IS_NOT;
            }
            return IS;
        }
        return OTHER;
    }

    /**
     * Matches the mysql Bool_pri mapping except that there is no COMP_NSEQ check, so nodes from
     * this grammar never yield COMP_NSEQ.
     */
    public static Operator from(com.veldevel.sqlparser.oracle.sql.OBParser.Bool_priContext ctx) {
        if (ctx.COMP_NE() != null) {
            return COMP_NE;
        }

        if (ctx.COMP_EQ() != null) {
            return COMP_EQ;
        }
        if (ctx.COMP_GT() != null) {
            return COMP_GT;
        }
        if (ctx.COMP_LE() != null) {
            return COMP_LE;
        }
        if (ctx.COMP_LT() != null) {
            return COMP_LT;
        }
        if (ctx.COMP_GE() != null) {
            return COMP_GE;
        }

        if (ctx.IS() != null) {
            if (ctx.not() != null) {
                return IS_NOT;
            }
            return IS;
        }
        return OTHER;
    }
}
