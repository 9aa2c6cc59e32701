// Small stand-in for the unavailable SQL parser library: the rules both modes share, covering
// only what the project's visitors read. Each mode defines select_stmt, update_stmt, delete_stmt,
// bool_pri and predicate.
parser grammar CommonParser;

sql_stmt : (select_stmt | update_stmt | delete_stmt) DELIMITER? EOF ;

simple_select
    : SELECT DISTINCT? select_expr_list (FROM from_list)? (WHERE expr)? group_by? (HAVING expr)? order_by?
    ;
select_expr_list : select_expr (COMMA select_expr)* ;
select_expr : expr (AS? NAME)? ;
from_list : table_references ;
table_references : table_reference (COMMA table_reference)* ;
table_reference : table_factor | joined_table ;
joined_table
    : table_factor ((INNER | CROSS | (LEFT | RIGHT) OUTER?)? JOIN table_factor
        (ON expr | USING LeftParen NAME (COMMA NAME)* RightParen)?)+
    ;
table_factor : tbl_name (AS? NAME)? | LeftParen select_stmt RightParen AS? NAME ;
tbl_name : NAME (DOT NAME)? ;
group_by : GROUP BY expr (COMMA expr)* ;
order_by : ORDER BY sort_key (COMMA sort_key)* ;
sort_key : expr (ASC | DESC)? ;
update_asgn : column_ref COMP_EQ expr ;

expr : NOT expr | expr AND expr | expr OR expr | bool_pri ;
not : NOT ;
bit_expr : bit_expr (STAR | DIV | MOD) bit_expr | bit_expr (PLUS | MINUS) bit_expr | simple_expr ;
simple_expr
    : literal
    | column_ref
    | NAME LeftParen (STAR | DISTINCT? expr (COMMA expr)*)? RightParen
    | LeftParen expr RightParen
    | LeftParen select_stmt RightParen
    ;
column_ref : (NAME DOT)* (NAME | STAR) ;
literal : MINUS? NUMBER | STRING | NULLX | QUESTIONMARK ;
