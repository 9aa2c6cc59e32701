// Small stand-in for the unavailable SQL parser library (MySQL mode), covering only what the
// project's visitors read; the shared rules are in imports/CommonParser.g4.
parser grammar OBParser;

options { tokenVocab = OBLexer; }

import CommonParser;

select_stmt : simple_select (UNION ALL? simple_select)* (LIMIT literal (COMMA literal)?)? (FOR UPDATE)? ;
update_stmt : UPDATE table_references SET update_asgn (COMMA update_asgn)* (WHERE expr)? ;
delete_stmt : DELETE FROM tbl_name (WHERE expr)? ;
bool_pri
    : bool_pri IS not? NULLX
    | bool_pri (COMP_EQ | COMP_NSEQ | COMP_NE | COMP_LT | COMP_LE | COMP_GT | COMP_GE) predicate
    | predicate
    ;
predicate
    : bit_expr not? IN LeftParen (select_stmt | expr (COMMA expr)*) RightParen
    | bit_expr not? BETWEEN bit_expr AND predicate
    | bit_expr not? (LIKE | REGEXP) bit_expr
    | bit_expr
    ;
