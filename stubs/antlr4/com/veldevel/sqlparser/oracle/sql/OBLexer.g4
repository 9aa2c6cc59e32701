// Small stand-in for the unavailable SQL parser library (Oracle mode), covering only what the
// project's visitors read; the shared tokens are in imports/CommonLexer.g4.
lexer grammar OBLexer;

options { caseInsensitive = true; }

import CommonLexer;

REGEXP_LIKE : 'regexp_like' ;
fragment QUOTED_NAME : '"' ~'"'+ '"' ;
