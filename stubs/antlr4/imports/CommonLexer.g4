// Small stand-in for the unavailable SQL parser library: the tokens both modes share, covering
// only what the project's visitors read. Each mode defines QUOTED_NAME.
lexer grammar CommonLexer;

// Every mode's own tokens, declared in both so the two vocabularies number alike: the build
// writes a single OBLexer.tokens for both modes.
tokens { LIMIT, REGEXP, COMP_NSEQ, REGEXP_LIKE }

SELECT : 'select' ; DISTINCT : 'distinct' ; FROM : 'from' ; WHERE : 'where' ;
GROUP : 'group' ; BY : 'by' ; HAVING : 'having' ; ORDER : 'order' ; ASC : 'asc' ; DESC : 'desc' ;
FOR : 'for' ; UPDATE : 'update' ; UNION : 'union' ; ALL : 'all' ; SET : 'set' ; DELETE : 'delete' ;
AS : 'as' ; JOIN : 'join' ; INNER : 'inner' ; LEFT : 'left' ; RIGHT : 'right' ; OUTER : 'outer' ;
CROSS : 'cross' ; ON : 'on' ; USING : 'using' ; AND : 'and' ; OR : 'or' ; NOT : 'not' ; IS : 'is' ;
NULLX : 'null' ; IN : 'in' ; BETWEEN : 'between' ; LIKE : 'like' ;

COMP_EQ : '=' ; COMP_NE : '!=' | '<>' ; COMP_LT : '<' ; COMP_LE : '<=' ; COMP_GT : '>' ; COMP_GE : '>=' ;
PLUS : '+' ; MINUS : '-' ; STAR : '*' ; DIV : '/' ; MOD : '%' ; DOT : '.' ; COMMA : ',' ;
LeftParen : '(' ; RightParen : ')' ; QUESTIONMARK : '?' ; DELIMITER : ';' ;

NUMBER : [0-9]+ ('.' [0-9]*)? | '.' [0-9]+ ;
STRING : '\'' (~'\'' | '\'\'')* '\'' ;
NAME : [a-z_] [a-z0-9_$#]* | QUOTED_NAME ;
WS : [ \t\r\n]+ -> skip ;
// Any other character becomes a token no rule accepts, so the parser fails on it.
ERROR_CHAR : . ;
