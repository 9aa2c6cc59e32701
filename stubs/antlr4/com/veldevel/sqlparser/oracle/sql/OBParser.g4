// Small stand-in for the unavailable SQL parser library (Oracle mode), covering only what the
// project's visitors read; the shared rules are in imports/CommonParser.g4.
parser grammar OBParser;

options { tokenVocab = OBLexer; }

import CommonParser;

select_stmt : simple_select (UNION ALL? simple_select)* (FOR UPDATE)? ;
update_stmt : UPDATE dml_table_clause SET update_asgn (COMMA update_asgn)* (WHERE expr)? ;
dml_table_clause : table_factor ;
delete_stmt : DELETE FROM? table_factor (WHERE expr)? ;
bool_pri
    : bool_pri IS not? NULLX
    | bool_pri (COMP_EQ | COMP_NE | COMP_LT | COMP_LE | COMP_GT | COMP_GE) predicate
    | predicate
    ;
predicate
    : bit_expr not? IN LeftParen (select_stmt | expr (COMMA expr)*) RightParen
    | bit_expr not? BETWEEN bit_expr AND predicate
    | bit_expr not? LIKE bit_expr
    | REGEXP_LIKE LeftParen bit_expr COMMA bit_expr RightParen
    | bit_expr
    ;
